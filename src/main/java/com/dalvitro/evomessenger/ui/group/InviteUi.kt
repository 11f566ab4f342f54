package com.dalvitro.evomessenger.ui.group

/** State of the invite sheet. */
enum class InviteUi { CLOSED, LOADING, ERROR, READY }
