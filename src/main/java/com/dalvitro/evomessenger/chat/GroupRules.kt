package com.dalvitro.evomessenger.chat

import com.dalvitro.evomessenger.Limits

object GroupRules {
    const val MAX_PICKS = 9 // 10 members INCLUDING the creator
    /**
     * Only the "organization" realm hides the new-group action.
     */
    fun showsNewGroup(realm: String?) = realm != "organization"

    fun isGroup(room: Room) = room.kind == "group_free" || room.kind == "group_owned"
    fun isOwnerGroup(room: Room) = room.kind == "group_owned"
    fun isOwner(room: Room, myUserId: String?) =
        isOwnerGroup(room) && myUserId != null && room.ownerUserId == myUserId

    fun canInvite(room: Room, myUserId: String?): Boolean {
        // The inviter must be a member; in a free group any member may invite.
        if (!isGroup(room) || myUserId == null || room.members.none { it.userId == myUserId }) return false
        // Ten members is full, matching MAX_PICKS plus the creator.
        if (room.members.size >= Limits.GROUP_MEMBERS_MAX) return false
        return if (isOwnerGroup(room)) isOwner(room, myUserId) else true
    }

    fun canKick(room: Room, myUserId: String?, target: String): Boolean =
        isOwner(room, myUserId) && target != myUserId && room.members.any { it.userId == target }

    /**
     * Same rule as kicking: only the owner, never to self, and the target must be a member.
     */
    fun canTransfer(room: Room, myUserId: String?, target: String) = canKick(room, myUserId, target)

    fun canLeave(room: Room, myUserId: String?) =
        isGroup(room) && myUserId != null && room.members.any { it.userId == myUserId }

    /** Member name by userId from room.members; null if no such member or the name is empty. */
    fun nameOf(room: Room, userId: String): String? =
        room.members.firstOrNull { it.userId == userId }?.displayName?.takeIf { it.isNotBlank() }

    // --- mutations on the snapshot (all by userId) ---

    fun withMember(room: Room, user: Peer): Room =
        if (room.members.any { it.userId == user.userId }) room
        else room.copy(members = room.members + user)

    /**
     * Removing an absent user returns an equal copy.
     */
    fun withoutMember(room: Room, userId: String) =
        room.copy(members = room.members.filterNot { it.userId == userId })

    /** Applies a Members event to the room snapshot. */
    fun applyMembers(room: Room, e: RoomEvent.Members): Room {
        // Events for another room or a non-group room leave the snapshot unchanged.
        if (room.roomId != e.roomId || !isGroup(room)) return room
        return when (e.event) {
            "joined" -> withMember(room, e.user)
            "left", "removed" -> withoutMember(room, e.user.userId)
            "owner" -> if (isOwnerGroup(room)) room.copy(ownerUserId = e.user.userId) else room
            else -> room
        }
    }

    /** Whether the event takes me out of the group (left/removed). */
    fun removesMe(e: RoomEvent.Members, myUserId: String?) =
        myUserId != null && e.user.userId == myUserId &&
            (e.event == "left" || e.event == "removed")

    /** Removes \n/\r and truncates to 50 characters. */
    fun cleanName(raw: String) =
        raw.replace("\n", "").replace("\r", "").take(Limits.GROUP_NAME_MAX)

    fun nameValid(name: String): Boolean {
        val s = name.trim()
        return s.isNotEmpty() && s.length <= Limits.GROUP_NAME_MAX && !s.contains('\n')
    }

    /** free: any member; owned: only the owner. */
    fun canRename(room: Room, myUserId: String?): Boolean {
        if (!isGroup(room) || myUserId == null) return false
        if (room.members.none { it.userId == myUserId }) return false
        return if (isOwnerGroup(room)) isOwner(room, myUserId) else true
    }

    /** Name check: no line break, not empty, at most 50 code points. */
    fun checkName(raw: String): NameCheck {
        // Checked before trim, since trim would silently drop leading or trailing line breaks.
        if (raw.contains('\n') || raw.contains('\r')) return NameCheck.NEWLINE
        val t = raw.trim()
        if (t.isEmpty()) return NameCheck.EMPTY
        // Counts code points, so an emoji outside the BMP counts once; nameValid counts UTF-16
        // units instead.
        if (t.codePointCount(0, t.length) > Limits.GROUP_NAME_MAX) return NameCheck.TOO_LONG
        return NameCheck.OK
    }

    /** Sets the name in the snapshot. */
    fun withName(room: Room, name: String) = room.copy(name = name)
}
