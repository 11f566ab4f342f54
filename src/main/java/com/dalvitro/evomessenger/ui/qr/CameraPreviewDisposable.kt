package com.dalvitro.evomessenger.ui.qr

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref

/**
 * Unbinds all use cases and releases the analysis executor when the
 * CameraX effect leaves composition.
 */
private class CameraPreviewDisposable(
    private val provider: Ref.ObjectRef<ProcessCameraProvider?>,
    private val executor: ExecutorService,
) : DisposableEffectResult {
    /**
     * The provider is null until the camera future resolves, so unbinding is skipped then.
     * shutdown() still stops the executor accepting new analysis work.
     */
    override fun dispose() {
        provider.element?.unbindAll()
        executor.shutdown()
    }
}
