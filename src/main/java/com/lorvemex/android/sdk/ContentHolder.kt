/*
 * Wraps one string as a read-only content property and adds no behaviour.
 */
package com.lorvemex.android.sdk

class ContentHolder(val content: String)
