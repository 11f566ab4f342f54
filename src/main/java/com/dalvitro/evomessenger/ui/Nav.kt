package com.dalvitro.evomessenger.ui

import com.dalvitro.evomessenger.chat.Room

object Nav {
    val startTab: Tab = Tab.CHATS

    val tabs: List<Tab> = Tab.entries

    // Where Back lands when leaving Settings with no recorded previous tab.
    val settingsFallbackTab: Tab = Tab.CHATS

    // Drawn icon size and minimum tap target size of a bar item, in dp.
    const val ICON_SIZE_DP = 24
    val itemMinTargetDp: Int get() = 48

    /**
     * Selecting any tab always closes the open overlay.
     */
    fun select(s: NavState, tab: Tab): NavState = NavState(
        tab = tab,
        overlay = null,
        previous = when {
            // Only Settings remembers a previous tab; moving to any other tab clears it.
            tab != Tab.SETTINGS -> null
            // Re-selecting Settings keeps the tab it was first opened from, so Back never lands on
            // Settings itself.
            s.tab == Tab.SETTINGS -> s.previous
            else -> s.tab
        },
    )

    /**
     * Always clears `previous`, so a second Back from the returned tab is not handled here.
     */
    fun settingsBack(s: NavState): NavState =
        NavState(tab = s.previous ?: settingsFallbackTab, overlay = null, previous = null)

    fun open(s: NavState, overlay: Overlay): NavState = s.copy(overlay = overlay)

    /**
     * Null means nothing to undo: a plain tab with no overlay. GroupMembers steps back to the Chat
     * of the same room instead of closing.
     */
    fun back(s: NavState): NavState? = when (val o = s.overlay) {
        null -> if (s.tab == Tab.SETTINGS) settingsBack(s) else null
        is Overlay.GroupMembers -> s.copy(overlay = Overlay.Chat(o.room))
        else -> s.copy(overlay = null)
    }

    // Applies `update` to the room shown by a Chat or GroupMembers overlay for `roomId`, so the open
    // overlay follows the change. Returns `s` unchanged for any other overlay or room.
    fun updateRoom(s: NavState, roomId: String, update: (Room) -> Room): NavState = when (val o = s.overlay) {
        is Overlay.Chat -> if (o.room.roomId == roomId) s.copy(overlay = Overlay.Chat(update(o.room))) else s
        is Overlay.GroupMembers -> if (o.room.roomId == roomId) s.copy(overlay = Overlay.GroupMembers(update(o.room))) else s
        else -> s
    }

    // Closes the overlay showing `roomId`. No-op if a different room or overlay is shown.
    fun leaveRoom(s: NavState, roomId: String): NavState = when (val o = s.overlay) {
        is Overlay.Chat -> if (o.room.roomId == roomId) s.copy(overlay = null) else s
        is Overlay.GroupMembers -> if (o.room.roomId == roomId) s.copy(overlay = null) else s
        else -> s
    }

    // Whether system back is handled by our stack: true for an open overlay and for top-level Settings.
    // On a plain tab it is false, so back falls through to the system.
    fun interceptsBack(s: NavState): Boolean = back(s) != null

    // Jumps to the Friends tab.
    fun goFriends(s: NavState): NavState = select(s, Tab.FRIENDS)
}
