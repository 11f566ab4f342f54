package com.dalvitro.evomessenger.ui

import androidx.compose.runtime.DisposableEffectResult

import com.dalvitro.evomessenger.AppGraph

/** Named [DisposableEffectResult] — cancels the login auto-retry when the root effect is disposed. */
class CancelRetryOnDispose(private val graph: AppGraph) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        graph.login.cancelAutoRetry()
    }
}
