package com.dalvitro.evomessenger.ui.group

import com.dalvitro.evomessenger.chat.Friend
import com.dalvitro.evomessenger.chat.Room

/** State of the group members screen. */
data class GroupMembersState(
    val room: Room,
    /** An action on the group is in progress. */
    val busy: Boolean = false,
    val notice: MembersNotice? = null,
    val confirm: MembersConfirm? = null,
    val invite: InviteUi = InviteUi.CLOSED,
    /** Contacts for the invite sheet. */
    val friends: List<Friend> = emptyList(),
    val rename: RenameUi? = null,
)
