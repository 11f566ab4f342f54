package com.dalvitro.evomessenger.ui

data class NavState(
    val tab: Tab = Tab.CHATS,
    val overlay: Overlay? = null,
    // The tab Settings was opened from, so leaving Settings returns there; null otherwise.
    val previous: Tab? = null,
) {
    /**
     * The tab bar is hidden whenever any overlay is open.
     */
    val showsBar: Boolean get() = overlay == null
}
