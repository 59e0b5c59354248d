package com.tencent.filament.zplan.avatar

/**
 * The last [maxSize] resource models, by key (the avatar and template they were fetched for);
 * [trim] drops the oldest beyond that.
 */
class AvatarResourceCache<T>(private val maxSize: Int = 5) {
    private val cache = LinkedHashMap<String, T>()

    @Synchronized
    fun getCache(key: String): T? = cache[key]

    @Synchronized
    fun addCache(key: String, value: T) {
        cache.remove(key)
        cache[key] = value
    }

    /** Makes room for one more entry. */
    @Synchronized
    fun trim() {
        while (cache.size >= maxSize) {
            cache.remove(cache.keys.first())
        }
    }

    @Synchronized
    fun clear() = cache.clear()

    @Synchronized
    override fun toString() = "AvatarResourceCache(size=${cache.size})"
}
