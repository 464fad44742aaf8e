package com.lorvemex.android.sdk

import java.util.HashMap
import java.util.concurrent.locks.ReentrantLock

internal class WeakCache<TypeKey, TypeValue> {
    val lock = ReentrantLock()
    /**
     * Entries stay until purgeCollected removes them, even after one reference clears.
     */
    val cache = HashMap<WeakKey<TypeKey>, WeakHolder<TypeValue>>()

    // Drops entries whose key and value references have both been cleared.
    fun purgeCollected() {
        cache.entries.removeAll { entry ->
            entry.key.viewRef.get() == null && entry.value.viewRef.get() == null
        }
    }
}
