package com.dalvitro.evomessenger.ui

import androidx.compose.ui.graphics.Color

/**
 * Цвета, которых нет в `MaterialTheme.colorScheme`: поверхности пузырей, заблокированного ввода
 * и карточек, второстепенный и неактивный текст, индикатор «не в сети», разделитель и акцентный
 * текст.
 *
 * Выбираются в [EvoTheme.extra] по `isSystemInDarkTheme()`; экраны обращаются к этим именованным
 * ролям, а не к примитивам.
 */
class ExtraColors internal constructor(
    val surfaceMine: Color,
    val surfaceTheirs: Color,
    val surfaceDisabled: Color,
    val textSecondary: Color,
    val textInert: Color,
    val statusOffline: Color,
    val divider: Color,
    val surfaceCard: Color,
    val accentText: Color,
)
