package com.dalvitro.evomessenger.ui.profile

/** Result of the add flow shown on the card. */
enum class AddNotice { NOW_FRIENDS, RATE_LIMITED, NOT_FOUND, OFFLINE, FAILED }
