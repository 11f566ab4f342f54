package com.dalvitro.evomessenger.ui.friends

/** State of the list area. */
enum class FriendsUi {
    LOADING,
    EMPTY,
    ERROR,
    OFFLINE,
    /**
     * searchEmpty can only be true in IDLE.
     */
    IDLE,
}
