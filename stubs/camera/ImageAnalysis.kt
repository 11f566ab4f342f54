// Stand-in for CameraX's ImageAnalysis (no CameraX artifact is served): hands camera frames to an analyzer.
package androidx.camera.core

import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/** Delivers each camera frame to an [Analyzer], one at a time; while one is open only the latest waits. */
class ImageAnalysis private constructor() : UseCase() {
    @Volatile
    private var target: Pair<Executor, Analyzer>? = null
    private var busy = false // guarded by this: a frame is out and not yet closed
    private var pending: CameraImage? = null // guarded by this: latest frame waiting for the open one

    /** Receives frames; [analyze] must close the frame. */
    fun interface Analyzer {
        /** Called on the analyzer's executor with one frame. */
        fun analyze(image: ImageProxy)
    }

    /** Sets the analyzer and the executor it runs on. */
    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        target = executor to analyzer
    }

    override fun onFrame(image: CameraImage) {
        synchronized(this) {
            if (busy) {
                pending = image
                return
            }
            busy = true
        }
        dispatch(image)
    }

    override fun onUnbound() {
        synchronized(this) { pending = null }
    }

    private fun dispatch(image: CameraImage) {
        val (executor, analyzer) = target ?: return release()
        val frame = Frame(image, ::release)
        try {
            executor.execute { analyzer.analyze(frame) }
        } catch (_: RejectedExecutionException) {
            frame.close() // executor shut down: the frame is dropped
        }
    }

    /** The open frame was closed: send the one that waited, if any. */
    private fun release() {
        val next = synchronized(this) { pending.also { pending = null; busy = it != null } }
        next?.let(::dispatch)
    }

    /** A frame over [image]'s Y plane; its buffer is a private read-only view. */
    private class Frame(private val image: CameraImage, private val onClose: () -> Unit) : ImageProxy {
        private val closed = AtomicBoolean()
        private val plane: ImageProxy.PlaneProxy = object : ImageProxy.PlaneProxy {
            override val buffer: ByteBuffer = image.luma.asReadOnlyBuffer()
            override val rowStride = image.rowStride
        }
        override val width get() = image.width
        override val height get() = image.height
        override val planes: Array<ImageProxy.PlaneProxy>
            get() = arrayOf(plane).also { check(!closed.get()) { "frame is closed" } }

        override fun close() {
            if (closed.compareAndSet(false, true)) onClose()
        }
    }

    /** Builds an [ImageAnalysis]. */
    class Builder {
        /** Only [STRATEGY_KEEP_ONLY_LATEST] exists in the stand-in. */
        fun setBackpressureStrategy(strategy: Int): Builder = apply {
            require(strategy == STRATEGY_KEEP_ONLY_LATEST) { "unknown backpressure strategy $strategy" }
        }

        /** The configured use case, not yet bound. */
        fun build() = ImageAnalysis()
    }

    companion object {
        /** While a frame is open, newer frames replace each other and only the latest is delivered next. */
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
