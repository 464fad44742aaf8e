/*
 * Maps keys to weakly held values and can purge entries whose values were collected. entries()
 * returns the live map itself, and neither method acquires lock.
 */
package com.lorvemex.android.sdk

import java.util.concurrent.locks.ReentrantLock

class WeakValueCache<TypeKey, TypeValue> {
    private val entries: HashMap<TypeKey, WeakHolder<TypeValue>> = hashMapOf()
    val lock = ReentrantLock()

    private companion object {
        private fun <TypeKey, TypeValue> isCleared(
            it: MutableMap.MutableEntry<TypeKey, WeakHolder<TypeValue>>
        ): Boolean =
            it.value.viewRef.get() == null
    }

    fun entries(): HashMap<TypeKey, WeakHolder<TypeValue>> {
        return entries
    }

    // Drops the entries whose weakly held value has been collected
    fun purgeCleared() {
        // removeAll on the entry set removes from the underlying map itself.
        entries.entries.removeAll { isCleared(it) }
    }
}
