package com.dalvitro.evomessenger.ui.group

/** Reason a create attempt failed. */
enum class CreateFail {
    FULL, NOT_FOUND, RATE_LIMITED, INVALID, NETWORK, PICK_LIMIT, UNAVAILABLE,
}
