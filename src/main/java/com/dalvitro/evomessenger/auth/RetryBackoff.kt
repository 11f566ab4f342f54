package com.dalvitro.evomessenger.auth

/**
 * Bounded exponential backoff for retries: starts at 2 000 ms and doubles
 * per attempt, capped at 30 000 ms ([MAX_MS]). No jitter. A negative attempt
 * yields null.
 */
object RetryBackoff {
    const val INITIAL_MS = 2_000L
    const val MAX_MS = 30_000L

    fun delayMs(attempt: Int): Long? {
        if (attempt < 0) return null
        var d = INITIAL_MS
        // At most 10 doublings; attempt 3 gives 16 000 ms, attempt 4 onward 30 000 ms.
        repeat(minOf(attempt, 10)) { d = minOf(d * 2, MAX_MS) }
        return minOf(d, MAX_MS)
    }
}
