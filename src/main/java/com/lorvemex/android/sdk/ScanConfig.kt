/*
 * Immutable scan settings: optional tag and hosts, an enabled flag, a ratio and an environment.
 */
package com.lorvemex.android.sdk

class ScanConfig(
    val tag: String?,
    val enabled: Boolean,
    val ratio: Double,
    val hosts: Array<String>?,
    val env: Environment
) {  }
