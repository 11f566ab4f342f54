package com.dalvitro.evomessenger.push

import com.dalvitro.evomessenger.chat.Room

/**
 * Pure routing helpers for push payloads. The interest rule is
 * "suppress only when the foreground chat is the very room being messaged".
 */
object PushRouting {
    /** Intent extra the room id rides through from notification to launch. */
    const val EXTRA_ROOM_ID = "roomId"

    private const val ROOM_ID_MAX = 64

    /** A room id to navigate to, or null: 1 to 64 ASCII letters, digits, '-' or '_'. */
    fun validRoomId(raw: String?): String? {
        val candidate = raw ?: return null
        // An empty id or one longer than 64 characters is rejected before any character is
        // checked.
        if (candidate.isEmpty() || candidate.length > ROOM_ID_MAX) return null
        // && binds tighter than ||, so the ASCII limit applies to letters and digits.
        // isLetterOrDigit alone would also accept non-ASCII letters and digits.
        return if (candidate.all { it.isLetterOrDigit() && it.code < 0x80 || it == '-' || it == '_' }) candidate else null
    }

    /** Validated room id from a push data map. */
    fun roomIdOf(data: Map<String, String>): String? = validRoomId(data["roomId"])

    /** The id-keyed room, or null. */
    fun findRoom(rooms: List<Room>?, roomId: String): Room? =
        rooms?.firstOrNull { it.roomId == roomId }

    /** Drop only when foreground AND viewing the very room being messaged. */
    fun shouldNotify(foreground: Boolean, viewingRoomId: String?, roomId: String): Boolean =
        !foreground || viewingRoomId != roomId
}
