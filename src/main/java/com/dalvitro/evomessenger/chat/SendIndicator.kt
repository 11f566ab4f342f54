package com.dalvitro.evomessenger.chat

/** Send state shown on a bubble. */
internal enum class SendIndicator { SENT, SENDING, FAILED }
