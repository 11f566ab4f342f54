package com.dalvitro.evomessenger.chat

/** One immutable snapshot of everything chat: per-room stores keyed by id, plus
 *  the connection, availability and the synchronous clear-marks. */
data class ChatState(
    val conn: ConnState = ConnState.CONNECTING,
    val status: ConnStatus = ConnStatus.HIDDEN,
    val signedOut: Boolean = false,
    val rooms: Map<String, RoomState> = emptyMap(),
    /** Ids of rooms whose unread count has been cleared locally. */
    val unreadCleared: Set<String> = emptySet(),
)
