package com.dalvitro.evomessenger.update

/** The user's update settings snapshot. Defaults = 자동다운로드 ON, 자동설치 OFF, 버전업 알림 OFF (opt-in). */
data class UpdatePrefs(
    val autoDownload: Boolean = true,
    val autoInstall: Boolean = false,
    val notify: Boolean = false,
)
