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
import androidx.compose.ui.unit.times
import com.dalvitro.evomessenger.chat.ConnStatus
import com.dalvitro.evomessenger.design.Copy

/**
 * 연결 상태 인디케이터 표시 정책.
 *
 * `ConnStatus` 값을 바꾸지 않고, 화면에 보일 문구 키와 점 표시 여부만 정한다.
 */
object ConnectionIndicator {
    /**
     * 화면에 보일 상태 문구 번역 키. `HIDDEN`이면 null — 문구 자체가 없음을 뜻한다.
     */
    fun labelKey(status: ConnStatus): String? =
        when (status) {
            // There is no else branch, so a new ConnStatus will not compile until it gets a key
            // here. HIDDEN is the only status without one.
            ConnStatus.HIDDEN -> null
            ConnStatus.CONNECTING -> "common.connection.status.connecting"
            ConnStatus.RECONNECTING -> "common.connection.status.reconnecting"
            ConnStatus.OFFLINE -> "common.connection.status.offline"
            // CONNECTED gets a label, but unlike the three states above it shows no dot.
            ConnStatus.CONNECTED -> "common.connection.status.connected"
        }

    /**
     * 라벨 왼쪽의 작은 점. 연결 중/재연결 중/오프라인일 때만 보인다.
     */
    fun showsDot(status: ConnStatus): Boolean =
        status == ConnStatus.CONNECTING ||
            status == ConnStatus.RECONNECTING ||
            status == ConnStatus.OFFLINE

    /** 수동 재연결 동작은 제공하지 않는다. */
    val hasManualAction: Boolean
        get() = false
}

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
            .padding(horizontal = 3 * spaceUnit, vertical = (spaceUnit / 2))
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
            .padding(horizontal = spaceUnit)
            .size(8.dp)
            .clip(CircleShape)
            .background(
                if (status == ConnStatus.OFFLINE) EvoTheme.extra.statusOffline
                else EvoTheme.extra.textSecondary
            ),
    )
}
