package com.dalvitro.evomessenger.ui.group

/** Состояние экрана выбора участников. */
enum class PickUi { LOADING, EMPTY, ERROR, READY }
