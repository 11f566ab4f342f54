package com.dalvitro.evomessenger.ui.group

import com.dalvitro.evomessenger.chat.Friend
import com.dalvitro.evomessenger.chat.Room

/** Состояние экрана состава участников группы. */
data class GroupMembersState(
    val room: Room,
    /** Идёт действие над группой. */
    val busy: Boolean = false,
    val notice: MembersNotice? = null,
    val confirm: MembersConfirm? = null,
    val invite: InviteUi = InviteUi.CLOSED,
    /** Контакты для листа приглашения. */
    val friends: List<Friend> = emptyList(),
    val rename: RenameUi? = null,
)
