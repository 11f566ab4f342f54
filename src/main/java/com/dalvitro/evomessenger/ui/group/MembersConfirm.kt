package com.dalvitro.evomessenger.ui.group

import com.dalvitro.evomessenger.chat.Peer

/** What exactly is being confirmed right now. */
class MembersConfirm(val kind: ConfirmKind, val target: Peer?)
