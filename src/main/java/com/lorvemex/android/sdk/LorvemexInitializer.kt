package com.lorvemex.android.sdk

import android.content.Context
import android.util.Log
import androidx.startup.Initializer

/**
 * androidx.startup entry point. Any failure in AppContextHolder.setContext is logged and
 * swallowed, so app startup does not fail because of it.
 */
@LorvemexAPIRuntime
class LorvemexInitializer : Initializer<AppContextHolder> {
    @LorvemexAPIRuntime
    override fun create(context: Context): AppContextHolder {
        try {
            AppContextHolder.setContext(context)
        } catch (e: Throwable) {
            val unexpected = Error.Unexpected.fromThrowable(e)
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpected")
            } catch (ignored: Throwable) {
            }
        }
        return AppContextHolder
    }

    @LorvemexAPIRuntime
    override fun dependencies(): List<Class<out Initializer<*>>> {
        // No other initializer has to run before this one.
        return emptyList()
    }
}
