/*
 * Draws a circular avatar that shows a cropped bitmap when one is given, or otherwise the fallback
 * that AvatarRules picks from the name: either an initial or a person icon. The circle is hidden
 * from accessibility services.
 */
package com.dalvitro.evomessenger.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun AvatarCircle(
    name: String?,
    bitmap: ImageBitmap?,
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
) {
    val scheme = MaterialTheme.colorScheme
    // The fallback is computed even when a bitmap exists because its tone also sets the background
    // colour. A Person fallback has no tone, so it falls back to 0 and uses the primary container
    // pair.
    val fallback = AvatarRules.fallback(name)
    // Initial's tone → a pair of Material 3 roles (background + contrasting content color).
    val (bg, fg) = when ((fallback as? AvatarRules.Fallback.Initial)?.tone ?: 0) {
        0 -> scheme.primaryContainer to scheme.onPrimaryContainer
        1 -> scheme.secondaryContainer to scheme.onSecondaryContainer
        else -> scheme.tertiaryContainer to scheme.onTertiaryContainer
    }
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(bg)
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        // A bitmap always wins over the fallback and fills the circle.
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop,
            )
        } else when (fallback) {
            is AvatarRules.Fallback.Initial -> Text(
                text = fallback.text,
                color = fg,
                style = if (size >= 56.dp) MaterialTheme.typography.titleLarge
                else MaterialTheme.typography.titleMedium,
            )
            // The icon takes half the diameter, so it is 24.dp at the default 48.dp.
            AvatarRules.Fallback.Person -> Icon(
                imageVector = SettingsIcons.person,
                contentDescription = null,
                modifier = Modifier.size(size / 2),
                tint = fg,
            )
        }
    }
}
