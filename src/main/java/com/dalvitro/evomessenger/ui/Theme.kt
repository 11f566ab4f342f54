package com.dalvitro.evomessenger.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Values are ARGB. A 0xFF top byte keeps every color fully opaque.
 */
private fun color(v: Long) = Color(v)

/**
 * Roles not set here, such as onTertiary and onError, keep the Material3 light defaults. In both
 * schemes error equals tertiary, so they must change together.
 */
private val light = lightColorScheme(
    primary = color(0xFF14171A),
    onPrimary = color(0xFFFAFBFC),
    primaryContainer = color(0xFFE3E9F0),
    onPrimaryContainer = color(0xFF14171A),
    secondary = color(0xFF565E66),
    onSecondary = color(0xFFFAFBFC),
    secondaryContainer = color(0xFFE8ECF0),
    onSecondaryContainer = color(0xFF14171A),
    tertiary = color(0xFFA5342D),
    tertiaryContainer = color(0xFFF6DEDB),
    onTertiaryContainer = color(0xFF3F0F0C),
    background = color(0xFFFAFBFC),
    onBackground = color(0xFF14171A),
    surface = color(0xFFFAFBFC),
    onSurface = color(0xFF14171A),
    surfaceVariant = color(0xFFDFE4E9),
    onSurfaceVariant = color(0xFF565E66),
    error = color(0xFFA5342D),
    outline = color(0xFF8A939C),
    outlineVariant = color(0xFFDFE4E9),
    surfaceContainerLowest = color(0xFFFFFFFF),
    surfaceContainerLow = color(0xFFF1F3F5),
    surfaceContainer = color(0xFFECEFF2),
    surfaceContainerHigh = color(0xFFE6EAEE),
    surfaceContainerHighest = color(0xFFDFE4E9),
)

/**
 * The dark scheme mirrors the light one role for role. Unset roles take the Material3 dark
 * defaults.
 */
private val dark = darkColorScheme(
    primary = color(0xFFEEF1F4),
    onPrimary = color(0xFF0F1215),
    primaryContainer = color(0xFF27313B),
    onPrimaryContainer = color(0xFFEEF1F4),
    secondary = color(0xFFA3ABB3),
    onSecondary = color(0xFF0F1215),
    secondaryContainer = color(0xFF2A3037),
    onSecondaryContainer = color(0xFFEEF1F4),
    tertiary = color(0xFFE58A84),
    tertiaryContainer = color(0xFF4F1A17),
    onTertiaryContainer = color(0xFFF6DEDB),
    background = color(0xFF0F1215),
    onBackground = color(0xFFEEF1F4),
    surface = color(0xFF0F1215),
    onSurface = color(0xFFEEF1F4),
    surfaceVariant = color(0xFF343B43),
    onSurfaceVariant = color(0xFFA3ABB3),
    error = color(0xFFE58A84),
    outline = color(0xFF78828C),
    outlineVariant = color(0xFF343B43),
    surfaceContainerLowest = color(0xFF0A0D10),
    surfaceContainerLow = color(0xFF1A1E23),
    surfaceContainer = color(0xFF1F242A),
    surfaceContainerHigh = color(0xFF2A3037),
    surfaceContainerHighest = color(0xFF343B43),
)

/**
 * These arguments are positional, so their order must match the ExtraColors constructor and stay
 * parallel with darkExtra.
 */
internal val lightExtra = ExtraColors(
    color(0xFF14171A),
    color(0xFFFFFFFF),
    color(0xFFE6EAEE),
    color(0xFF565E66),
    color(0xFF626262),
    color(0xFFA5342D),
    color(0xFFDFE4E9),
    color(0xFFF1F3F5),
    color(0xFF2F4A66),
)

/**
 * This uses the same order as lightExtra. Here the second and third entries are equal.
 */
internal val darkExtra = ExtraColors(
    color(0xFFEEF1F4),
    color(0xFF2A3037),
    color(0xFF2A3037),
    color(0xFFA3ABB3),
    color(0xFF9A9CA6),
    color(0xFFE58A84),
    color(0xFF343B43),
    color(0xFF1A1E23),
    color(0xFF9DB6CE),
)

/**
 * Styles not overridden below keep these Material3 defaults.
 */
private val BaseTypography = Typography()

// Nadpisy a tlačidlové štítky sú polotučné.
private val EvoTypography = Typography(
    headlineSmall = BaseTypography.headlineSmall.copy(fontWeight = FontWeight.SemiBold),
    titleLarge = BaseTypography.titleLarge.copy(fontWeight = FontWeight.SemiBold),
    titleMedium = BaseTypography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
    labelLarge = BaseTypography.labelLarge.copy(
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.1.sp,
    ),
)

/**
 * Small and medium share 12dp, so changing one leaves the other unchanged.
 */
private val EvoShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

@Composable
fun EvoMessengerTheme(content: @Composable () -> Unit) {
    // The scheme follows the system dark setting. The extra color sets are not picked here.
    val scheme = if (isSystemInDarkTheme()) dark else light
    MaterialTheme(
        colorScheme = scheme,
        shapes = EvoShapes,
        typography = EvoTypography,
        content = content,
    )
}
