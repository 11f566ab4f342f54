package com.dalvitro.evomessenger.ui

import androidx.compose.runtime.DisposableEffectResult

import com.dalvitro.evomessenger.AppGraph

/** Named [DisposableEffectResult] — clears viewingRoomId when the effect is disposed. */
class ClearViewingRoomOnDispose(private val graph: AppGraph) : DisposableEffectResult {
    override fun dispose() {
        // Reset to null on disposal so no stale room id outlives the effect.
        graph.pushNav.viewingRoomId = null
    }
}
