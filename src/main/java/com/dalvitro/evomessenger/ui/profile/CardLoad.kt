package com.dalvitro.evomessenger.ui.profile

/** Load lifecycle of the profile snapshot. */
enum class CardLoad { LOADING, READY, ERROR }
