package com.dalvitro.evomessenger.chat

/** Why an alias could not be saved. */
enum class AliasError {
    /**
     * Adding a value makes every exhaustive when over this enum handle it.
     */
    INVALID,
    NOT_FOUND,
    LOCKED,
    RATE_LIMITED,
    OFFLINE,
    FAILED,
}
