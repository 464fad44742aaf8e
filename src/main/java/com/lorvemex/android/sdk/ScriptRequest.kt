package com.lorvemex.android.sdk

/**
 * One request for the wrap script of SdkConfig.buildWrapUrl; the URL depends only on the config,
 * so the request carries nothing.
 */
internal class ScriptRequest
