package com.dalvitro.evomessenger.chat

import kotlin.math.roundToLong

/**
 * Plans reconnect delays: exponential backoff with jitter.
 *
 * Pure logic: the jitter factor arrives as the argument [rnd], never a field and
 * never a clock, so the schedule is deterministic in tests.
 */
object ReconnectPolicy {
    /** Never wait longer than half a minute. */
    const val CAP_MS = 30_000L

    /** ~1 s for the first retry ([failures] = 1). */
    const val FIRST_MS = 1_000L

    /** ±20 % of jitter around the base delay. */
    const val JITTER = 0.2

    /**
     * The delay before the next attempt.
     *
     * @param failures consecutive failed connection attempts so far (0 = connected,
     *   nothing is scheduled).
     * @param rnd a uniform random number in `[0, 1]`, supplied by the caller.
     * @return the base delay for [failures], spread by ±[JITTER] around its centre.
     */
    fun delayMs(
        failures: Int,
        rnd: Double,
    ): Long {
        val base = baseDelayMs(failures)
        // Connected means no delay, whatever rnd is.
        if (base == 0L) return 0
        // Maps rnd onto [-1, 1]: base 4000 gives 3200 at rnd 0, 4800 at rnd 1.
        val spread = 2.0 * rnd.coerceIn(0.0, 1.0) - 1.0
        return (base * (1.0 + JITTER * spread)).roundToLong()
    }

    /** The jitter-free curve: 1 s, 2 s, 4 s, 8 s, 16 s, then capped at 30 s. */
    fun baseDelayMs(failures: Int): Long {
        if (failures <= 0) return 0
        // Capping the shift at 6 keeps huge failure counts from overflowing; 1000 shl 6 = 64000,
        // then clamped to 30000.
        val shift = minOf(failures - 1, 6)
        return minOf(FIRST_MS shl shift, CAP_MS)
    }
}
