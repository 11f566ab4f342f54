package com.dalvitro.evomessenger.update

/** Where this build was installed from. */
enum class InstallSource {
    /** Installed from Google Play. */
    PLAY,
    /** Any other source (dev / sideloaded). */
    OTHER,
}
