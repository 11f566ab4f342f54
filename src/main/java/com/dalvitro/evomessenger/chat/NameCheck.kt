package com.dalvitro.evomessenger.chat

/** Result of checking a profile field. */
enum class NameCheck {
    OK,
    EMPTY,
    TOO_LONG,
    NEWLINE,
}
