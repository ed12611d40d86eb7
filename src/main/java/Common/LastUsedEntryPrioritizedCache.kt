/*
 * Caches values by key, builds them on a miss, and remembers the last key looked up so that a
 * repeated lookup skips the map. When the count reaches capacity, each entry is asked to close and
 * only the entries that agree are dropped, so the map can stay at or above its limit.
 */
package common

class LastUsedEntryPrioritizedCache<TKey, TValue : ICachedEntry>(private val __MaxCapacity: Int, private val __Allocate: (TKey) -> TValue) {
    private val __Cache = HashMap<TKey, TValue>()
    private var __LastUsedEntry: Pair<TKey, TValue>? = null

    private fun Allocate(key: TKey): TValue {
        EnsureAllowedCapacity()

        val cachedEntry = __Allocate(key)

        __Cache[key] = cachedEntry

        return cachedEntry
    }

    private fun EnsureAllowedCapacity() {
        if (__Cache.count() < __MaxCapacity) {
            return
        }

        UnloadCache()
    }

    fun UnloadCache() {
        val entriesToRemove = __Cache.filter { it.value.TryClose() }

        if (entriesToRemove.count() == __Cache.count()) {
            __Cache.clear()
        } else {
            entriesToRemove.forEach { __Cache.remove(it.key) }
        }

        // The remembered entry is reset because it may just have been removed.
        __LastUsedEntry = null
    }

    fun Get(key: TKey): TValue {
        // Keys are compared with equals, so an equal but distinct key object still hits.
        __LastUsedEntry?.let {
            if (it.first == key) {
                return it.second
            }
        }

        val cachedEntry = __Cache[key] ?: Allocate(key)

        __LastUsedEntry = Pair(key, cachedEntry)

        return cachedEntry
    }
}
