package com.dalvitro.evomessenger.ui

import android.os.Build
import com.dalvitro.evomessenger.chat.ConnState
import com.dalvitro.evomessenger.design.Copy
import com.dalvitro.evomessenger.update.DownloadResult
import com.dalvitro.evomessenger.update.NoticeState
import com.dalvitro.evomessenger.update.UpdateCheck
import com.dalvitro.evomessenger.update.UpdatePrefs

/**
 * Rules for the settings screen.
 *
 * It stays free of Context so the contract is testable without a device.
 */
object SettingsModel {

    /** The switches shown in the notice card. */
    val noticeSwitches: List<SwitchKind> = listOf(SwitchKind.NOTIFY)

    /** How the notice card reads a notice state; no state yet means the check is still running. */
    fun noticeUi(state: NoticeState?): UpdateUiState = when (state) {
        null -> UpdateUiState.CHECKING
        NoticeState.Latest -> UpdateUiState.LATEST
        is NoticeState.Available -> UpdateUiState.AVAILABLE
        NoticeState.Failed -> UpdateUiState.CHECK_FAILED
    }

    /** Header order: back, title, version. */
    enum class HeaderPart { BACK, TITLE, VERSION }

    val header: List<HeaderPart> = listOf(HeaderPart.BACK, HeaderPart.TITLE, HeaderPart.VERSION)

    /**
     * The section order:
     *   Account · App · Update (gated) · Support (gated) · About · Logout.
     *
     * The update and support sections are omitted rather than dimmed when
     * they don't apply.
     */
    enum class Section(val id: String) {
        // Declaration order matches the order sections() builds.
        ACCOUNT("account"),
        APP("app"),
        UPDATE("update"),
        SUPPORT("support"),
        ABOUT("about"),
        LOGOUT("logout"),
    }

    /** Support shows unless the caller hides it. */
    fun sections(updateVisible: Boolean, supportVisible: Boolean = true): List<Section> = buildList {
        // Gated sections are skipped, not reordered: sections(false, false) gives ACCOUNT, APP,
        // ABOUT, LOGOUT.
        add(Section.ACCOUNT)
        add(Section.APP)
        if (updateVisible) add(Section.UPDATE)
        if (supportVisible) add(Section.SUPPORT)
        add(Section.ABOUT)
        add(Section.LOGOUT)
    }

    /**
     * Logout goes through a confirm step between the tap and the sign-out.
     */
    enum class LogoutPhase { IDLE, CONFIRMING, SIGNING_OUT }

    /**
     * A tap while confirming or signing out returns the phase unchanged, so repeated taps have no
     * extra effect.
     */
    fun onLogoutTap(p: LogoutPhase): LogoutPhase =
        if (p == LogoutPhase.IDLE) LogoutPhase.CONFIRMING else p

    /**
     * Cancel only leaves CONFIRMING; once SIGNING_OUT has started it changes nothing.
     */
    fun onLogoutCancel(p: LogoutPhase): LogoutPhase =
        if (p == LogoutPhase.CONFIRMING) LogoutPhase.IDLE else p

    /** Only a CONFIRMING state can start the sign-out, so a double tap
     *  never fires it twice. */
    fun onLogoutConfirm(p: LogoutPhase): LogoutPhase =
        if (p == LogoutPhase.CONFIRMING) LogoutPhase.SIGNING_OUT else p

    /** A sign-out already in progress must not be started again. */
    fun startsLogout(signingOut: Boolean): Boolean = !signingOut

    /**
     * Entries that used to live on MoreScreen.
     */
    enum class MovedFromMore(val copyKey: String) {
        /** The MoreScreen entry that opened this screen. */
        SETTINGS_ENTRY("nav.settings"),

        /** The standalone Logout row on MoreScreen ("home.logout"). */
        LOGOUT("home.logout"),
    }

    /** The section a moved entry now lives in; the settings entry has none. */
    fun movedTo(item: MovedFromMore): Section? = when (item) {
        // This entry opens the settings screen itself, so there is no section inside it to land
        // in.
        MovedFromMore.SETTINGS_ENTRY -> null
        MovedFromMore.LOGOUT -> Section.LOGOUT
    }

    /**
     * The version name and version code as two separate lines, each formatted
     * from its own copy template ("common.settings.version" /
     * "settings.versionCode").
     */
    fun versionLines(versionName: String, versionCode: Int): Pair<String, String> =
        Copy.t("common.settings.version", "v" to versionName) to
            Copy.t("settings.versionCode", "versionCode" to versionCode.toString())

    /** Copy key describing the current connection state. */
    fun connectionKey(conn: ConnState): String = when (conn) {
        // Only the online state uses a settings-specific key; the other three share the common
        // connection-status keys.
        ConnState.ONLINE -> "settings.connectionOnline"
        ConnState.CONNECTING -> "common.connection.status.connecting"
        ConnState.RECONNECTING -> "common.connection.status.reconnecting"
        ConnState.OFFLINE -> "common.connection.status.offline"
    }

    /**
     * The update switches, each with its label and hint copy keys.
     */
    enum class SwitchKind(val labelKey: String, val hintKey: String) {
        AUTO_DOWNLOAD("common.update.autoDownload", "settings.autoDownloadHint"),
        AUTO_INSTALL("common.update.autoInstall", "settings.autoInstallHint"),
        NOTIFY("common.update.notify", "common.update.notify.hint"),
    }

    /**
     * What a switch shows. NOTIFY reads as on only when notifications can
     * actually be delivered, i.e. when no POST_NOTIFICATIONS grant is missing.
     */
    fun isOn(
        kind: SwitchKind,
        prefs: UpdatePrefs,
        sdkInt: Int = 0,
        permissionGranted: Boolean = true,
    ): Boolean = when (kind) {
        // Callers that leave sdkInt at 0 never reach the API 33 grant check, so NOTIFY then
        // mirrors prefs.notify.
        SwitchKind.AUTO_DOWNLOAD -> prefs.autoDownload
        SwitchKind.AUTO_INSTALL -> prefs.autoInstall
        // the toggle tells the truth about delivery, not about intent
        SwitchKind.NOTIFY -> notifyEffective(prefs.notify, sdkInt, permissionGranted)
    }

    /** Whether notifications are wanted and not blocked by a missing grant. */
    fun notifyEffective(wants: Boolean, sdkInt: Int, granted: Boolean): Boolean =
        wants && !needsNotificationPermission(sdkInt, granted)

    /**
     * Each kind sets only its own flag through copy, so toggling one switch leaves the other two
     * as they were.
     */
    fun with(prefs: UpdatePrefs, kind: SwitchKind, on: Boolean): UpdatePrefs = when (kind) {
        SwitchKind.AUTO_DOWNLOAD -> prefs.copy(autoDownload = on)
        SwitchKind.AUTO_INSTALL -> prefs.copy(autoInstall = on)
        SwitchKind.NOTIFY -> prefs.copy(notify = on)
    }

    /**
     * What to do once the update check came back: the state to show and
     * whether to start downloading right away.
     */
    data class CheckStep(val ui: UpdateUiState, val startDownload: Boolean)

    /**
     * startDownload is true only for an Available result with autoDownload on; every other outcome
     * shows without downloading.
     */
    fun afterCheck(result: UpdateCheck, prefs: UpdatePrefs): CheckStep = when (result) {
        // an available update starts downloading only when auto-download is on
        is UpdateCheck.Available -> CheckStep(UpdateUiState.AVAILABLE, prefs.autoDownload)
        UpdateCheck.Latest -> CheckStep(UpdateUiState.LATEST, false)
        // Disabled and Failed both read as a failed check
        UpdateCheck.Disabled, UpdateCheck.Failed -> CheckStep(UpdateUiState.CHECK_FAILED, false)
    }

    /**
     * failReasonKey is null exactly when ui is DOWNLOADED, as afterDownload builds it.
     */
    data class DownloadStep(val ui: UpdateUiState, val failReasonKey: String?, val installNow: Boolean)

    /** What to do once a download finished: the state to show, the failure
     *  reason copy key if any, and whether to install now. */
    fun afterDownload(result: DownloadResult, prefs: UpdatePrefs, manual: Boolean): DownloadStep = when (result) {
        // a manual download installs right away; otherwise only with auto-install on
        is DownloadResult.Verified ->
            DownloadStep(UpdateUiState.DOWNLOADED, null, installNow = manual || prefs.autoInstall)
        /**
         * Each failure kind maps to its own reason key, and none installs, whatever manual or
         * autoInstall say.
         */
        DownloadResult.HashMismatch -> DownloadStep(UpdateUiState.DOWNLOAD_FAILED, "update.reasonHash", false)
        is DownloadResult.Rejected -> DownloadStep(UpdateUiState.DOWNLOAD_FAILED, "update.reasonSignature", false)
        DownloadResult.Failed -> DownloadStep(UpdateUiState.DOWNLOAD_FAILED, "update.reasonNetwork", false)
    }

    /** The runtime POST_NOTIFICATIONS grant exists only on API 33+. */
    fun needsNotificationPermission(sdkInt: Int, granted: Boolean): Boolean =
        sdkInt >= Build.VERSION_CODES.TIRAMISU && !granted

    /** Turning on asks for the grant when it is missing; turning off asks nothing. */
    data class NotifyToggle(val wants: Boolean, val requestPermission: Boolean)

    /**
     * wants follows the tap even when the grant is missing, and showNotifyBlocked then reports the
     * gap. Example: on with sdkInt 33 and no grant gives wants true and requestPermission true; on
     * sdkInt 32 nothing is requested.
     */
    fun onNotifyToggle(on: Boolean, sdkInt: Int, granted: Boolean): NotifyToggle =
        NotifyToggle(wants = on, requestPermission = on && needsNotificationPermission(sdkInt, granted))

    /**
     * Whether the notify row should show that notifications are wanted but
     * blocked by a missing grant.
     */
    fun showNotifyBlocked(wants: Boolean, sdkInt: Int, granted: Boolean): Boolean =
        wants && needsNotificationPermission(sdkInt, granted)
}
