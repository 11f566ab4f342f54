/*
 * Builds the app's Material 3 theme from DesignTokens: a light and a dark color scheme, matching
 * ExtraColors sets, semibold headings and button labels, and rounded shapes. EvoMessengerTheme
 * picks the dark or light scheme from the system setting and passes scheme, shapes and typography
 * to MaterialTheme for its content. lightExtra and darkExtra are internal and are not passed to
 * MaterialTheme or chosen by EvoMessengerTheme.
 */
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
import com.dalvitro.evomessenger.design.DesignTokens

/**
 * Color(Long) reads the value as 32-bit ARGB, so every token must carry its alpha byte or the
 * color comes out transparent.
 */
private fun color(v: Long) = Color(v)

/**
 * Most roles come from AppStandardLight tokens, but onBackground and outlineVariant are literals,
 * and roles not listed, such as onTertiary and onError, keep lightColorScheme's defaults.
 */
private val light = lightColorScheme(
    primary = color(DesignTokens.AppStandardLight.Primary),
    onPrimary = color(DesignTokens.AppStandardLight.OnPrimary),
    primaryContainer = color(DesignTokens.AppStandardLight.PrimaryContainer),
    onPrimaryContainer = color(DesignTokens.AppStandardLight.OnPrimaryContainer),
    secondary = color(DesignTokens.AppStandardLight.Secondary),
    onSecondary = color(DesignTokens.AppStandardLight.OnSecondary),
    secondaryContainer = color(DesignTokens.AppStandardLight.SecondaryContainer),
    onSecondaryContainer = color(DesignTokens.AppStandardLight.OnSecondaryContainer),
    tertiary = color(DesignTokens.AppStandardLight.Tertiary),
    tertiaryContainer = color(DesignTokens.AppStandardLight.TertiaryContainer),
    onTertiaryContainer = color(DesignTokens.AppStandardLight.OnTertiaryContainer),
    background = color(DesignTokens.AppStandardLight.Background),
    onBackground = color(0xFF14171A),
    surface = color(DesignTokens.AppStandardLight.Surface),
    onSurface = color(DesignTokens.AppStandardLight.OnSurface),
    surfaceVariant = color(DesignTokens.AppStandardLight.SurfaceVariant),
    onSurfaceVariant = color(DesignTokens.AppStandardLight.OnSurfaceVariant),
    error = color(DesignTokens.AppStandardLight.Error),
    outline = color(DesignTokens.AppStandardLight.Outline),
    outlineVariant = color(0xFFDFE4E9),
    surfaceContainerLowest = color(DesignTokens.AppStandardLight.SurfaceContainerLowest),
    surfaceContainerLow = color(DesignTokens.AppStandardLight.SurfaceContainerLow),
    surfaceContainer = color(DesignTokens.AppStandardLight.SurfaceContainer),
    surfaceContainerHigh = color(DesignTokens.AppStandardLight.SurfaceContainerHigh),
    surfaceContainerHighest = color(DesignTokens.AppStandardLight.SurfaceContainerHighest),
)

/**
 * Sets the same roles as the light scheme from AppStandardDark, with the same two literals; a role
 * added to only one scheme makes the themes diverge.
 */
private val dark = darkColorScheme(
    primary = color(DesignTokens.AppStandardDark.Primary),
    onPrimary = color(DesignTokens.AppStandardDark.OnPrimary),
    primaryContainer = color(DesignTokens.AppStandardDark.PrimaryContainer),
    onPrimaryContainer = color(DesignTokens.AppStandardDark.OnPrimaryContainer),
    secondary = color(DesignTokens.AppStandardDark.Secondary),
    onSecondary = color(DesignTokens.AppStandardDark.OnSecondary),
    secondaryContainer = color(DesignTokens.AppStandardDark.SecondaryContainer),
    onSecondaryContainer = color(DesignTokens.AppStandardDark.OnSecondaryContainer),
    tertiary = color(DesignTokens.AppStandardDark.Tertiary),
    tertiaryContainer = color(DesignTokens.AppStandardDark.TertiaryContainer),
    onTertiaryContainer = color(DesignTokens.AppStandardDark.OnTertiaryContainer),
    background = color(DesignTokens.AppStandardDark.Background),
    onBackground = color(0xFFEEF1F4),
    surface = color(DesignTokens.AppStandardDark.Surface),
    onSurface = color(DesignTokens.AppStandardDark.OnSurface),
    surfaceVariant = color(DesignTokens.AppStandardDark.SurfaceVariant),
    onSurfaceVariant = color(DesignTokens.AppStandardDark.OnSurfaceVariant),
    error = color(DesignTokens.AppStandardDark.Error),
    outline = color(DesignTokens.AppStandardDark.Outline),
    outlineVariant = color(0xFF343B43),
    surfaceContainerLowest = color(DesignTokens.AppStandardDark.SurfaceContainerLowest),
    surfaceContainerLow = color(DesignTokens.AppStandardDark.SurfaceContainerLow),
    surfaceContainer = color(DesignTokens.AppStandardDark.SurfaceContainer),
    surfaceContainerHigh = color(DesignTokens.AppStandardDark.SurfaceContainerHigh),
    surfaceContainerHighest = color(DesignTokens.AppStandardDark.SurfaceContainerHighest),
)

/**
 * Colors with no Material role, passed by position, so the nine arguments must follow the
 * ExtraColors constructor order; all but the last, AppStandardLight.AccentText, come from
 * ColorLight.
 */
internal val lightExtra = ExtraColors(
    color(DesignTokens.ColorLight.SurfaceMine),
    color(DesignTokens.ColorLight.SurfaceTheirs),
    color(DesignTokens.ColorLight.SurfaceControlDisabled),
    color(DesignTokens.ColorLight.TextSecondary),
    color(DesignTokens.ColorLight.TextInert),
    color(DesignTokens.ColorLight.StatusOffline),
    color(DesignTokens.ColorLight.BorderDivider),
    color(DesignTokens.ColorLight.SurfaceCard),
    color(DesignTokens.AppStandardLight.AccentText),
)

/**
 * Mirrors lightExtra in the same order, using ColorDark tokens and AppStandardDark.AccentText
 * last.
 */
internal val darkExtra = ExtraColors(
    color(DesignTokens.ColorDark.SurfaceMine),
    color(DesignTokens.ColorDark.SurfaceTheirs),
    color(DesignTokens.ColorDark.SurfaceControlDisabled),
    color(DesignTokens.ColorDark.TextSecondary),
    color(DesignTokens.ColorDark.TextInert),
    color(DesignTokens.ColorDark.StatusOffline),
    color(DesignTokens.ColorDark.BorderDivider),
    color(DesignTokens.ColorDark.SurfaceCard),
    color(DesignTokens.AppStandardDark.AccentText),
)

/**
 * Default Material 3 type scale; EvoTypography copies styles from it, changing only weight and
 * labelLarge's letter spacing, and every style it omits keeps these defaults.
 */
private val BaseTypography = Typography()

// Headings and button labels are semibold.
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
 * Each shape token is a plain number converted to dp here.
 */
private val EvoShapes = Shapes(
    extraSmall = RoundedCornerShape(DesignTokens.AppStandardShapeExtraSmall.dp),
    small = RoundedCornerShape(DesignTokens.AppStandardShapeSmall.dp),
    medium = RoundedCornerShape(DesignTokens.AppStandardShapeMedium.dp),
    large = RoundedCornerShape(DesignTokens.AppStandardShapeLarge.dp),
    extraLarge = RoundedCornerShape(DesignTokens.AppStandardShapeExtraLarge.dp),
)

/**
 * Content composes inside MaterialTheme, so it reads these settings through
 * MaterialTheme.colorScheme, shapes and typography.
 */
@Composable
fun EvoMessengerTheme(content: @Composable () -> Unit) {
    // The system setting is read during composition, so switching it recomposes with the other
    // scheme; there is no in-app override.
    val scheme = if (isSystemInDarkTheme()) dark else light
    MaterialTheme(
        colorScheme = scheme,
        shapes = EvoShapes,
        typography = EvoTypography,
        content = content,
    )
}
