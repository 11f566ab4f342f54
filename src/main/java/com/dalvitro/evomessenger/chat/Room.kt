package com.dalvitro.evomessenger.chat

import com.dalvitro.evomessenger.design.Copy
import com.dalvitro.evomessenger.design.DesignTokens
import kotlinx.serialization.Serializable

/** A room in the list. `peer` is the other user of a room;
 *  `name`/`ownerUserId` are the room's display name and its owner.
 *  `members` is the room's roster. */
@Serializable
data class Room(
    val roomId: String,
    val realm: String,
    val kind: String,
    val peer: Peer? = null,
    val name: String? = null,
    val ownerUserId: String? = null,
    val members: List<Peer> = emptyList(),
    val lastMessage: LastMessage? = null,
    val unread: Int = 0,
)

/** The title a room shows: the peer of a direct room, the name of a group or the inbox, with
 *  the kind's fallback when that is blank. */
fun roomTitle(room: Room): String {
    val title = when {
        room.kind == "direct" -> room.peer?.displayName
        room.kind == "inbox" -> room.name ?: Copy.t("home.roomNotice")
        GroupRules.isGroup(room) -> room.name ?: Copy.t("home.roomGroup")
        else -> room.name
    }
    return title?.takeIf { it.isNotBlank() } ?: Copy.t("home.unnamed")
}

/** The room's unread count, or 0 once it was read locally in this session. */
fun unreadFor(room: Room, cleared: Set<String>): Int = if (room.roomId in cleared) 0 else room.unread

/** A count as a badge shows it: "99+" above [DesignTokens.LayoutUnreadBadgeMax]. */
fun unreadLabel(n: Int): String =
    if (n > DesignTokens.LayoutUnreadBadgeMax) "${DesignTokens.LayoutUnreadBadgeMax}+" else n.toString()
