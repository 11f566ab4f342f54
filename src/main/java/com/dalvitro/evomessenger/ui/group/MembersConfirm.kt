package com.dalvitro.evomessenger.ui.group

import com.dalvitro.evomessenger.chat.Peer

/** Что именно сейчас подтверждается. */
class MembersConfirm(val kind: ConfirmKind, val target: Peer?)
