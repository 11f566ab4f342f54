package com.dalvitro.evomessenger.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Wrapper over MaterialTheme with extra colors (see [ExtraColors]), picked by the system's
 * light or dark theme.
 */
object EvoTheme {
    /**
     * Follows the system setting, while colors follows the enclosing MaterialTheme, so the two can
     * mismatch if that theme is forced light or dark.
     */
    val extra: ExtraColors @Composable get() = if (isSystemInDarkTheme()) darkExtra else lightExtra
    val colors: ColorScheme @Composable get() = MaterialTheme.colorScheme
}
