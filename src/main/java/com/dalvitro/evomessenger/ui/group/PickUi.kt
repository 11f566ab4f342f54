package com.dalvitro.evomessenger.ui.group

/** State of the member picking screen. */
enum class PickUi { LOADING, EMPTY, ERROR, READY }
