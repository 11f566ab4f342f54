package com.dalvitro.evomessenger.update

/**
 * Persists the update-automation toggles + last-seen versions through an injected key/value
 * getter and setter, so it stays free of platform imports and is trivially fakeable.
 *
 * Defaults: autoDownload ON (`== "false"` to turn off), autoInstall OFF, notify OFF.
 */
class UpdateSettings(
    private val get: (String) -> String?,
    private val put: (String, String) -> Unit,
) {
    /**
     * A missing key reads as ON; any stored value other than exactly "false" also counts as ON.
     */
    fun autoDownload(): Boolean = get(AUTO_DOWNLOAD) != "false"

    fun setAutoDownload(value: Boolean) = put(AUTO_DOWNLOAD, value.toString())

    /**
     * Only an exact "true" enables this; a missing key or any other value reads as OFF.
     */
    fun autoInstall(): Boolean = get(INSTALL) == "true"

    fun setAutoInstall(value: Boolean) = put(INSTALL, value.toString())

    fun notify(): Boolean = get(NOTIFY) == "true"

    fun setNotify(value: Boolean) = put(NOTIFY, value.toString())

    fun prefs(): UpdatePrefs = UpdatePrefs(autoDownload(), autoInstall(), notify())

    /** The version we most recently prompted/auto-installed for (no repeat prompts for the same version). */
    fun lastPrompted(): String? = get(PROMPTED)?.takeIf { it.isNotBlank() }

    /**
     * A blank version is stored but reads back as null, so it never suppresses a later prompt.
     */
    fun setLastPrompted(version: String) = put(PROMPTED, version)

    /** The version we most recently sent a 버전업 알림 for. */
    fun lastNotified(): String? = get(NOTIFIED)?.takeIf { it.isNotBlank() }

    fun setLastNotified(version: String) = put(NOTIFIED, version)

    private companion object {
        // These are persisted names; renaming one drops the saved value back to its default.
        const val AUTO_DOWNLOAD = "update.auto"
        const val INSTALL = "update.autoInstall"
        const val NOTIFY = "update.notify"
        const val PROMPTED = "update.prompted"
        const val NOTIFIED = "update.notified"
    }
}
