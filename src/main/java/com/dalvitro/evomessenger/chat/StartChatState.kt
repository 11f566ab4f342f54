package com.dalvitro.evomessenger.chat

/** Start-chat phases. */
enum class StartChatState { IDLE, STARTING, NOT_FOUND, NETWORK }
