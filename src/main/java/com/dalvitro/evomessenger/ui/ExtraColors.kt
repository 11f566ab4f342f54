package com.dalvitro.evomessenger.ui

import androidx.compose.ui.graphics.Color

/**
 * Colors that `MaterialTheme.colorScheme` lacks: surfaces of bubbles, disabled input
 * and cards, secondary and inert text, the "offline" indicator, the divider and accent
 * text.
 *
 * Picked in [EvoTheme.extra] by `isSystemInDarkTheme()`; screens use these named roles
 * rather than primitives.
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
