package com.dalvitro.evomessenger.ui.group

/**
 * Kind of action awaiting confirmation.
 */
enum class ConfirmKind { LEAVE, KICK, TRANSFER }
