package com.dalvitro.evomessenger.ui.friends

/**
 * One-shot feedback from an action.
 */
enum class FriendsNotice {
    /**
     * Absent notice is modelled as null in FriendsState.notice, not as a constant.
     */
    ACCEPTED,
    REJECTED,
    CANCELLED,
    REMOVED,
    ALREADY_HANDLED,
    FAILED,
    OFFLINE,
}
