/*
 * Lists the screens that can cover a tab; only Chat and GroupMembers carry a Room, which Nav
 * matches by room id when updating or closing them.
 */
package com.dalvitro.evomessenger.ui

import com.dalvitro.evomessenger.chat.ReportKind
import com.dalvitro.evomessenger.chat.Room

sealed interface Overlay {
    data class Chat(val room: Room) : Overlay
    /**
     * Back from here reopens Chat for the same room rather than closing the overlay.
     */
    data class GroupMembers(val room: Room) : Overlay
    data object GroupCreate : Overlay
    data object FriendSearch : Overlay
    data object Qr : Overlay
    data object Licenses : Overlay
    // Report dialog for the given kind; see ReportKind.
    data class Report(val kind: ReportKind) : Overlay
}
