package com.dalvitro.evomessenger.ui

/** Hlavné karty navigácie s kľúčmi ich popisov. */
enum class Tab(val labelKey: String) {
    CHATS("nav.chats"),
    FRIENDS("nav.friends"),
    /**
     * This key sits outside the nav namespace and is shared.
     */
    SETTINGS("common.settings.title"),
}
