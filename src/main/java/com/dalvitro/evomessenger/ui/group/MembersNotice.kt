package com.dalvitro.evomessenger.ui.group

/** Short summary of the outcome of a group action. */
enum class MembersNotice {
    /**
     * The first four report a finished action; the rest explain refusals.
     */
    INVITED, KICKED, TRANSFERRED, RENAMED,
    /** The server does not support renaming. */
    RENAME_UNAVAILABLE,
    FULL,
    RATE_LIMITED,
    /** The group is gone: closed or unavailable. */
    GONE,
    FAILED,
    OFFLINE,
}
