/*
 * Holds an SdkState as a single read-only property and adds no behaviour.
 */
package com.lorvemex.android.sdk

class ConfigWrapper(val state: SdkState)
