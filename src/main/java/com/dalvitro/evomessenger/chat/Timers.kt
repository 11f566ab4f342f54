package com.dalvitro.evomessenger.chat

/**
 * One-shot timers. The handle returned by [set] is passed to [clear] to
 * cancel the timer.
 */
interface Timers {
    /**
     * The delay is in milliseconds. The handle is opaque and is only meant for clear.
     */
    fun set(ms: Long, fn: () -> Unit): Any
    fun clear(handle: Any)
}
