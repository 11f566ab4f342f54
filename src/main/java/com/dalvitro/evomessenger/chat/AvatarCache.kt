package com.dalvitro.evomessenger.chat

/**
 * LRU-кэш аватаров по ключу «userId:version» с пределом [maxBytes] по сумме [sizeOf].
 * На каждого пользователя держится только последняя записанная версия.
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

    /** LinkedHashMap с accessOrder — порядок LRU. */
    private val map = LinkedHashMap<String, Entry<V>>(16, 0.75f, true)
    private var total = 0L

    /** userId -> ключ [map] его актуальной версии. */
    private val latest = HashMap<String, String>()

    @Synchronized
    fun get(userId: String, version: Long): V? = map[key(userId, version)]?.value

    /**
     * Кладёт версию [version] аватара, вытесняя прежнюю версию этого пользователя и,
     * при переполнении, самые давние записи. Значение больше [maxBytes] не кэшируется.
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

    // [userIdOf] режет до последнего `:`, так что `:` внутри userId не мешает.
    private fun key(userId: String, version: Long) = "$userId:$version"
    private fun userIdOf(k: String) = k.substring(0, k.lastIndexOf(':'))
}
