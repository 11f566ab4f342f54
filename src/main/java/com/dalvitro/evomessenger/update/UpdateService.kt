package com.dalvitro.evomessenger.update

/**
 * The self-update boundary the Settings UI talks to. These toggles decide what happens
 * automatically — auto-*download* (default ON), auto-*install* (default OFF, so it always asks),
 * and 버전업 알림 (default OFF).
 */
interface UpdateService {
    /** The versionName currently running. */
    val installedVersion: String

    /** Checks the remote dev channel for a newer build. */
    fun check(): UpdateCheck

    /** Downloads [available] and verifies it before anything can install it. */
    fun download(available: UpdateCheck.Available): DownloadResult

    /** Hands the install off to the system once a Verified APK exists. */
    fun install(verified: DownloadResult.Verified): Boolean

    // --- automation settings ---
    fun prefs(): UpdatePrefs

    /** 자동다운로드 (default ON): fetch a verified update in the background. */
    fun setAutoDownload(value: Boolean)

    /** 자동설치 (default OFF): install the verified update without re-prompting each time. */
    fun setAutoInstall(value: Boolean)

    /** 버전업 알림 (default OFF): notify when a new verified version is available. */
    fun setNotify(value: Boolean)
}
