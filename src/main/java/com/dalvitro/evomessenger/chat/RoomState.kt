package com.dalvitro.evomessenger.chat

/**
 * The open room: its load state and its bubbles (see [Bubble]).
 */
data class RoomState(
    val load: RoomLoad = RoomLoad.LOADING,
    val bubbles: List<Bubble> = emptyList(),
)
