package com.dalvitro.evomessenger.chat

/**
 * LRU cache of avatars keyed by "userId:version", limited to [maxBytes] in total [sizeOf].
 * Only the most recently stored version is kept for each user.
 */
class AvatarCache<V : Any>(
    private val maxBytes: Long,
    private val sizeOf: (V) -> Int,
) {
    private class Entry<V>(
        val key: String,
        val value: V,
        val bytes: Int,
    )

    /** LinkedHashMap with accessOrder gives LRU order. */
    private val map = LinkedHashMap<String, Entry<V>>(16, 0.75f, true)
    private var total = 0L

    /** userId -> [map] key of that user's current version. */
    private val latest = HashMap<String, String>()

    @Synchronized
    fun get(userId: String, version: Long): V? = map[key(userId, version)]?.value

    /**
     * Stores avatar version [version], evicting this user's previous version and, on
     * overflow, the least recently used entries. A value larger than [maxBytes] is not cached.
     */
    @Synchronized
    fun put(userId: String, version: Long, value: V) {
        val k = key(userId, version)
        val size = sizeOf(value).coerceAtLeast(1)
        if (size > maxBytes) return
        latest[userId]?.takeIf { it != k }?.let(::drop)
        drop(k)
        map[k] = Entry(k, value, size)
        latest[userId] = k
        total += size
        val it = map.entries.iterator()
        while (total > maxBytes && it.hasNext()) {
            val e = it.next().value
            it.remove()
            total -= e.bytes
            if (latest[userIdOf(e.key)] == e.key) latest.remove(userIdOf(e.key))
        }
    }

    @Synchronized
    fun clear() {
        map.clear()
        latest.clear()
        total = 0L
    }

    @Synchronized
    fun count(): Int = map.size

    @Synchronized
    fun totalBytes(): Long = total

    private fun drop(k: String) { map.remove(k)?.let { total -= it.bytes } }

    // [userIdOf] cuts at the last `:`, so a `:` inside userId does no harm.
    private fun key(userId: String, version: Long) = "$userId:$version"
    private fun userIdOf(k: String) = k.substring(0, k.lastIndexOf(':'))
}
