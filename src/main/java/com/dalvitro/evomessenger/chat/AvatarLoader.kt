package com.dalvitro.evomessenger.chat

import java.util.concurrent.CancellationException

/**
 * Decode-once avatar loader with per-version cache semantics.
 *
 * Generic over the decoded type [V] so it does not depend on a concrete
 * image class. A fetch failure or an empty, oversize or undecodable body
 * degrades to `null` and is NOT cached.
 */
class AvatarLoader<V : Any>(
    private val fetch: suspend (userId: String) -> ByteArray?,
    private val decode: (ByteArray) -> V?,
    sizeOf: (V) -> Int,
    maxCacheBytes: Long = DEFAULT_CACHE_BYTES,
    private val maxImageBytes: Int = MAX_IMAGE_BYTES,
) {
    private val cache = AvatarCache(maxCacheBytes, sizeOf)

    /** Synchronous peek at the cache, without fetching. */
    fun cached(userId: String, version: Long): V? = cache.get(userId, version)

    /**
     * Returns the decoded avatar, downloading + decoding on a cache miss.
     * `null` means "no valid avatar". Cancellation is rethrown so structured
     * concurrency still works.
     */
    suspend fun load(userId: String, version: Long): V? {
        // An empty id returns null before the cache or fetch is touched.
        if (userId.isEmpty()) return null
        // Entries are keyed by id and version, so a new version misses and is fetched again.
        cache.get(userId, version)?.let { return it }
        // The CancellationException catch must stay above the Exception catch; it is an Exception
        // subclass and would otherwise be swallowed.
        return try {
            val bytes = fetch(userId) ?: return null
            // The limit is inclusive: a body of exactly 2,097,152 bytes by default still reaches
            // the decoder.
            if (bytes.isEmpty() || bytes.size > maxImageBytes) return null
            // Only a successful decode is cached, so a failed one is retried on the next call.
            decode(bytes)?.also { cache.put(userId, version, it) }
        } catch (e: CancellationException) {
            // Propagate cancellation so the surrounding coroutine stops work.
            throw e
        } catch (e: Exception) {
            // Any fetch/decode error degrades to "no avatar".
            null
        } catch (e: OutOfMemoryError) {
            // An oversized image must not take down the process.
            null
        }
    }

    /** Drop all cached avatars. */
    fun clear() = cache.clear()

    companion object {
        /** Largest image body, in bytes, that is handed to the decoder. */
        const val MAX_IMAGE_BYTES: Int = 2 * 1024 * 1024
        /** Default byte budget for the cache. */
        const val DEFAULT_CACHE_BYTES: Long = 8L * 1024L * 1024L
    }
}
