package com.dalvitro.evomessenger.update

import kotlin.text.Regex

// Release channel: an update notice pointing either at the Play store or at the
// public download page.
object ReleaseNoticeLogic {

    const val PLAY_INSTALLER = "com.android.vending"

    // Exactly the feed's three-segment shape, nothing else: a `-dev.N` tag is
    // refused. Anchored explicit ranges, so every malformed remote value maps
    // to `Failed` in `fromRemote` rather than throwing.
    private val RELEASE_VERSION =
        Regex("^(\\d{1,6})\\.(\\d{1,6})\\.(\\d{1,6})$")

    fun installSource(installer: String?): InstallSource =
        if (installer?.trim() == PLAY_INSTALLER) InstallSource.PLAY else InstallSource.OTHER

    // Play installs get the store notice; others only when a usable download base is configured.
    fun kind(source: InstallSource, rawBaseUrl: String?): NoticeKind? =
        if (source == InstallSource.PLAY) NoticeKind.PLAY
        else if (UpdateUrl.base(rawBaseUrl) != null) NoticeKind.DOWNLOAD_PAGE
        else null

    // Fixed probe shape: one `VERSION` read below the base URL.
    fun versionUrl(base: String): String = base + "/VERSION"

    // Null (→ Failed, never Latest) for anything malformed, including dev-shaped strings.
    fun parseRelease(text: String?): DevVersion? =
        text?.trim()?.takeIf { RELEASE_VERSION.matches(it) }?.let { DevVersion.parse(it) }

    // Any failure collapses to Failed; same-or-older remote is Latest;
    // strictly newer is Available, labelled with the remote tag.
    fun fromRemote(installedVersion: String, remoteText: String?): NoticeState {
        // The installed version goes through DevVersion.parse directly, so a dev-shaped installed
        // build is accepted here while a dev-shaped remote is not.
        val installed = DevVersion.parse(installedVersion) ?: return NoticeState.Failed
        val remote = parseRelease(remoteText) ?: return NoticeState.Failed
        // An equal remote version falls to Latest.
        return if (remote > installed) {
            // Cannot be null: parseRelease succeeded, so the text matched. The trimmed tag is used
            // as both the version and the label.
            val tag = remoteText!!.trim()
            NoticeState.Available(tag, tag)
        } else {
            NoticeState.Latest
        }
    }

    fun fromPlay(availability: PlayAvailability, versionCode: Int?): NoticeState =
        when (availability) {
            // A missing version code becomes `play:0`. The null label is what makes
            // availableCopyKey pick the Play copy.
            PlayAvailability.AVAILABLE -> NoticeState.Available("play:" + (versionCode ?: 0), null)
            PlayAvailability.NOT_AVAILABLE -> NoticeState.Latest
            PlayAvailability.UNKNOWN -> NoticeState.Failed
        }

    /**
     * Only fromPlay builds Available with a null label.
     */
    fun availableCopyKey(state: NoticeState.Available): String =
        if (state.label != null) "update.available" else "update.availablePlay"

    fun actionCopyKey(kind: NoticeKind): String =
        if (kind == NoticeKind.PLAY) "update.openStore" else "update.openDownload"
}
