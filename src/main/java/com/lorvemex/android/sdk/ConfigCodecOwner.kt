package com.lorvemex.android.sdk

/**
 * Owner named in the function reference metadata of the config codec functions; it has no members.
 */
internal object ConfigCodecKt
