package com.dalvitro.evomessenger.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.dalvitro.evomessenger.design.Copy
import com.dalvitro.evomessenger.design.DesignTokens

/** The 4 dp spacing unit of the design tokens; paddings are multiples of it. */
val spaceUnit: Dp = DesignTokens.ShapeSpaceUnitPx.dp

/** At least the 48 dp touch target of the design tokens. */
fun Modifier.minTarget(): Modifier =
    sizeIn(minWidth = DesignTokens.LayoutMinTargetPx.dp, minHeight = DesignTokens.LayoutMinTargetPx.dp)

/** A failure or warning line, in the error colour. */
@Composable
fun AlertText(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
}

/** A neutral progress or status line. */
@Composable
fun StatusText(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, color = EvoTheme.extra.textSecondary, style = MaterialTheme.typography.bodyMedium)
}

/** The main action of a screen or block. */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    Button(onClick = onClick, modifier = modifier.minTarget(), enabled = enabled) { Text(text) }
}

/** [PrimaryButton] with its action as a trailing lambda. */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit) = PrimaryButton(text, onClick, Modifier)

/** A secondary action, outlined. */
@Composable
fun GhostButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    OutlinedButton(onClick = onClick, modifier = modifier.minTarget(), enabled = enabled) { Text(text) }
}

/** [GhostButton] with its action as a trailing lambda. */
@Composable
fun GhostButton(text: String, onClick: () -> Unit) = GhostButton(text, onClick, Modifier)

/** The back arrow of a screen header; [contentDescription] names where it goes. */
@Composable
fun BackIconButton(contentDescription: String, onClick: () -> Unit, enabled: Boolean = true) {
    IconButton(onClick = onClick, modifier = Modifier.minTarget(), enabled = enabled) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = contentDescription)
    }
}

/** A titled card grouping related rows. */
@Composable
fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(DesignTokens.ShapeRadiusCardPx.dp),
        colors = CardDefaults.cardColors(containerColor = EvoTheme.extra.surfaceCard),
    ) {
        Column(Modifier.padding(4 * spaceUnit)) {
            Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 2 * spaceUnit))
            content()
        }
    }
}

/** The composer's empty-field hint. */
@Composable
fun ChatInputPlaceholder() {
    Text(Copy.t("chat.input"), color = EvoTheme.extra.textSecondary)
}

/** One row per third-party library of [LicensesModel]: its name and licence. */
@Composable
fun LicensesSection() {
    for (e in LicensesModel.entries) {
        Row(Modifier.fillMaxWidth().padding(vertical = 2 * spaceUnit)) {
            Text(e.name, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Text(e.license, color = EvoTheme.extra.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}
