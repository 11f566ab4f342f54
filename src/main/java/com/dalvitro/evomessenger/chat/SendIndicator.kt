package com.dalvitro.evomessenger.chat

/** Send state shown on a bubble. */
enum class SendIndicator { SENT, SENDING, FAILED }
