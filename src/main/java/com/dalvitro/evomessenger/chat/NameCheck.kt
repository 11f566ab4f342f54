package com.dalvitro.evomessenger.chat

/** Result of checking a group name. */
enum class NameCheck {
    OK,
    EMPTY,
    TOO_LONG,
    NEWLINE,
}
