package com.dalvitro.evomessenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.dalvitro.evomessenger.chat.ConnStatus
import com.dalvitro.evomessenger.design.Copy

/**
 * Top band showing the connection state label.
 * Hidden when [ConnectionIndicator.labelKey] yields no key for [status].
 */
@Composable
fun ConnectionBand(status: ConnStatus) {
    // A null key returns before anything is composed, so the band takes no space at all.
    val key = ConnectionIndicator.labelKey(status) ?: return
    val offline = status == ConnStatus.OFFLINE
    val bg = if (offline) EvoTheme.extra.statusOffline else MaterialTheme.colorScheme.surfaceVariant
    // The polite live region lets accessibility services announce a changed label after current
    // speech, without interrupting it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(bg)
            .padding(horizontal = 3 * spaceUnit.dp, vertical = (spaceUnit / 2).dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        contentAlignment = Alignment.CenterStart,
    ) {
        // When offline, the text uses the surface color on the statusOffline background; otherwise
        // it uses onSurfaceVariant on surfaceVariant.
        Text(
            text = Copy.t(key),
            color = if (offline) MaterialTheme.colorScheme.surface
                    else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** Small status dot for the top bar; only drawn when [ConnectionIndicator.showsDot] allows it. */
@Composable
fun ConnectionDot(status: ConnStatus) {
    // Returning early composes nothing, so no padding is reserved for a hidden dot.
    if (!ConnectionIndicator.showsDot(status)) return
    Box(
        modifier = Modifier
            .padding(horizontal = spaceUnit.dp)
            .size(8.dp)
            .clip(CircleShape)
            .background(
                if (status == ConnStatus.OFFLINE) EvoTheme.extra.statusOffline
                else EvoTheme.extra.textSecondary
            ),
    )
}
