package com.dalvitro.evomessenger.ui.group

/** Состояние листа приглашения. */
enum class InviteUi { CLOSED, LOADING, ERROR, READY }
