/*
 * Map key that holds a view only weakly. Equality compares the referents by identity, and the hash
 * is fixed at construction.
 */
package com.lorvemex.android.sdk

import android.view.View
import java.lang.ref.WeakReference

class WeakKey<TypeContent>(view: View?) {
    @Suppress("UNCHECKED_CAST")
    val viewRef: WeakReference<TypeContent> = WeakReference(view as TypeContent)

    // Computed once so the hash stays stable after the view is collected.
    val viewHash: Int = (System.identityHashCode(view) xor 17 xor (view?.hashCode() ?: 0))

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            // Once both views have been collected, both references return null, so the two keys
            // compare equal.
            other is WeakKey<*> -> viewRef.get() === other.viewRef.get()
            else -> false
        }
    }

    /**
     * A null view gives 0 xor 17 xor 0 = 17.
     */
    override fun hashCode(): Int {
        return viewHash
    }
}
