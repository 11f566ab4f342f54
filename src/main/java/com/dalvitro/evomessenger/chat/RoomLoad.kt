package com.dalvitro.evomessenger.chat

/**
 * LOADING is the default load of a new RoomState.
 */
enum class RoomLoad { LOADING, READY, ERROR }
