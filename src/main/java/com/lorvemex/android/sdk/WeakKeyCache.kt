package com.lorvemex.android.sdk

import java.util.concurrent.locks.ReentrantLock

/**
 * A cache whose keys hold weak references, with a lock for synchronizing access to it.
 *
 * @param TypeKey The type of the cache keys
 * @param TypeValue The type of the cache values
 */
class WeakKeyCache<TypeKey, TypeValue> {

    /**
     * Lock object used to synchronize access to the cache.
     */
    val lock = ReentrantLock()

    /**
     * Internal map that stores the cache entries.
     * Uses WeakKey as the key type to allow for garbage collection of cached items.
     */
    val cache = HashMap<WeakKey<TypeKey>, TypeValue>()

    /**
     * Removes cleared WeakReferences from the cache.
     *
     * Iterates through all entries in the cache and removes those whose keys
     * have been garbage collected.
     */
    fun removeClearedEntries() {
        // Remove entries whose keys have been garbage collected
        cache.entries.removeAll { (key, _) -> key.viewRef.get() == null }
    }

}
