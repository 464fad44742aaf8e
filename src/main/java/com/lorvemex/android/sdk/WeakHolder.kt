/*
 * Holds a weak reference to a view, with an unchecked cast to TypeContent.
 */
package com.lorvemex.android.sdk

import android.view.View
import java.lang.ref.WeakReference

class WeakHolder<TypeContent>(view: View) {
    @Suppress("UNCHECKED_CAST")
    val viewRef: WeakReference<TypeContent> = WeakReference(view as TypeContent)
}
