// Stand-in for CameraX's ProcessCameraProvider (no CameraX artifact is served): binds the file-fed camera to lifecycles.
package androidx.camera.lifecycle

import android.content.Context
import android.os.Looper
import android.util.Log
import androidx.camera.core.Camera
import androidx.camera.core.CameraImage
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Process-wide camera provider. A bound camera, while its lifecycle is at least STARTED, captures every
 * [FRAME_MS] ms the image named by the `evomessenger.camera.image` system property and feeds its use cases.
 */
class ProcessCameraProvider private constructor() {
    private val cameras = CopyOnWriteArrayList<LifecycleCamera>()

    init {
        Executors.newSingleThreadScheduledExecutor { Thread(it, "camera-stand-in").apply { isDaemon = true } }
            .scheduleWithFixedDelay(::captureAll, FRAME_MS, FRAME_MS, TimeUnit.MILLISECONDS)
    }

    /**
     * Binds [useCases] to the back camera under [owner]'s lifecycle (main thread only); DESTROYED unbinds them.
     * @throws IllegalArgumentException if the lifecycle is already destroyed
     * @throws IllegalStateException if a use case is bound to another lifecycle
     */
    fun bindToLifecycle(owner: LifecycleOwner, @Suppress("UNUSED_PARAMETER") selector: CameraSelector, vararg useCases: UseCase): Camera {
        checkMainThread()
        require(owner.lifecycle.currentState != Lifecycle.State.DESTROYED) { "lifecycle is destroyed" }
        val camera = cameras.find { it.owner === owner }
            ?: LifecycleCamera(owner).also { cameras += it; owner.lifecycle.addObserver(it) }
        for (useCase in useCases) {
            check(useCase.camera == null || useCase.camera === camera) { "use case is bound to another lifecycle" }
            if (useCase.camera == null) camera.add(useCase)
        }
        return camera
    }

    /** Unbinds every use case from every lifecycle (main thread only); no frame is delivered after it returns. */
    fun unbindAll() {
        checkMainThread()
        cameras.forEach(::unbind)
    }

    private fun unbind(camera: LifecycleCamera) {
        cameras -= camera
        camera.owner.lifecycle.removeObserver(camera)
        camera.close()
    }

    private fun captureAll() = cameras.forEach {
        try {
            it.capture()
        } catch (e: Exception) {
            Log.w("CameraStandIn", "capture failed", e) // keeps the capture schedule alive
        }
    }

    private fun checkMainThread() =
        check(Looper.myLooper() == Looper.getMainLooper()) { "must be called on the main thread" }

    /** The back camera as bound to one lifecycle: open while STARTED or above. */
    private inner class LifecycleCamera(val owner: LifecycleOwner) : Camera, LifecycleEventObserver {
        private val useCases = ArrayList<UseCase>() // guarded by this
        @Volatile
        private var open = false
        private val image by lazy { CameraImage.load() } // read on first capture, off the main thread

        fun add(useCase: UseCase) = synchronized(this) { useCase.camera = this; useCases += useCase }

        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            open = source.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            if (event == Lifecycle.Event.ON_DESTROY) unbind(this)
        }

        fun capture() {
            val picture = (if (open) image else null) ?: return
            synchronized(this) { if (open) useCases.forEach { it.onFrame(picture) } }
        }

        fun close() = synchronized(this) {
            open = false
            useCases.forEach { it.camera = null; it.onUnbound() }
            useCases.clear()
        }
    }

    companion object {
        private const val FRAME_MS = 300L
        private val instance by lazy { ProcessCameraProvider() }

        /** The provider, as an already completed future (the stand-in camera needs no start-up). */
        @JvmStatic
        fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { it.set(instance); "ProcessCameraProvider stand-in" }
    }
}
