package com.dalvitro.evomessenger.ui

/** Main navigation tabs with the keys of their labels. */
enum class Tab(val labelKey: String) {
    CHATS("nav.chats"),
    FRIENDS("nav.friends"),
    /**
     * This key sits outside the nav namespace and is shared.
     */
    SETTINGS("common.settings.title"),
}
