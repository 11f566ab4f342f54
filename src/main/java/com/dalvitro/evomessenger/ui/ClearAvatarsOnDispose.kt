package com.dalvitro.evomessenger.ui

import androidx.compose.runtime.DisposableEffectResult

import com.dalvitro.evomessenger.AppGraph

/** Named [DisposableEffectResult] — clears the avatar loader when the root effect is disposed. */
class ClearAvatarsOnDispose(private val graph: AppGraph) : DisposableEffectResult {
    override fun dispose() {
        // Runs once the effect leaves composition or restarts on changed keys.
        graph.avatarLoader.clear()
    }
}
