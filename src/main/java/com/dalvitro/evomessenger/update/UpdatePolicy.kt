package com.dalvitro.evomessenger.update

/**
 * Pure, side-effect-free decisions for the dev-channel self-update, kept OS-free so they are
 * JVM-unit-testable.
 *
 * "자동다운로드 기본 ON, 자동설치 기본 OFF" — downloading is the default; installing always asks unless
 * the user explicitly opts in.
 */
object UpdatePolicy {
    /** Is there dev-channel work to do at all? Dev build, users opted in, and a usable base URL. */
    fun shouldSchedule(
        devBuild: Boolean,
        baseUrl: String?,
        switchOn: Boolean,
    ): Boolean = devBuild && switchOn && UpdateUrl.base(baseUrl) != null

    /**
     * Only autoDownload or notify needs background work; autoInstall alone never schedules. With
     * the defaults (download ON, install OFF, notify OFF), a dev build with a valid base URL
     * schedules.
     */
    fun shouldSchedule(
        devBuild: Boolean,
        baseUrl: String?,
        prefs: UpdatePrefs,
    ): Boolean = shouldSchedule(devBuild, baseUrl, prefs.autoDownload || prefs.notify)

    /** A version is worth prompting for once, when it differs from the one we last prompted for. */
    fun shouldPrompt(
        version: String,
        lastPrompted: String?,
    ): Boolean = version != lastPrompted

    /** Silent install only when explicitly allowed AND the version hasn't been prompted yet. */
    fun shouldAutoInstall(
        prefs: UpdatePrefs,
        version: String,
        lastPrompted: String?,
    ): Boolean = prefs.autoInstall && shouldPrompt(version, lastPrompted)

    /** 버전업 알림 fires only for a not-yet-notified version, the toggle on, and permission granted. */
    fun shouldNotify(
        prefs: UpdatePrefs,
        version: String,
        lastNotified: String?,
        permissionGranted: Boolean,
    ): Boolean = prefs.notify && permissionGranted && version != lastNotified
}
