/*
 * Builds the script keys injected into a WebView, each an array holding a generated config and a
 * bridge script. create comes first: it yields an initial key for the idle state and stores the
 * prefix and suffix needed to rebuild the array later. buildKey then wraps a config for a loaded
 * ad record in that stored prefix and suffix. If config generation fails, both paths return that
 * same error as a Failure.
 */
package com.lorvemex.android.sdk

import com.lorvemex.android.sdk.ReportAdSupport.ConfigInWebView

class ScriptUrl {
    val key: Token

    val prefix: String

    val suffix: String

    class ScriptUrlFactory {
        /**
         * bridgeFirst decides whether the bridge script comes before or after the config. key
         * holds head, tail and the real bridge script. prefix and suffix keep the null bridge
         * script in the same position.
         */
        fun create(head: String, tail: String, arrayOpen: String, separator: String, arrayClose: String, bridgeFirst: Boolean): Result<ScriptUrl, Error> {
            // The initial key always carries the idle-state config, and a failure here ends create
            // with that error.
            val configResult = ConfigInWebView.ConfigGenerator.generateConfig(State.Idle)
            return when (configResult) {
                is Result.Success -> {
                    val config = configResult.value.config
                    val first: String
                    if (bridgeFirst) {
                        // For example, with head H, arrayOpen [, separator comma, arrayClose ] and
                        // tail T, key is H[bridge,config]T, prefix is [nullBridge, and suffix is
                        // ], so buildKey later yields [nullBridge,newConfig].
                        first = head + arrayOpen + BridgeScripts.bridgeScript.source + separator + config + arrayClose + tail
                        Result.Success(
                            ScriptUrl(
                                key = Token(first),
                                prefix = arrayOpen + BridgeScripts.nullBridgeScript.source + separator,
                                suffix = arrayClose
                            )
                        )
                    } else {
                        // For example, key is
                        // head+arrayOpen+config+separator+bridge+arrayClose+tail, while buildKey
                        // later yields arrayOpen+newConfig+separator+nullBridge+arrayClose without
                        // head or tail.
                        first = head + arrayOpen + config + separator + BridgeScripts.bridgeScript.source + arrayClose + tail
                        Result.Success(
                            ScriptUrl(
                                key = Token(first),
                                prefix = arrayOpen,
                                suffix = separator + BridgeScripts.nullBridgeScript.source + arrayClose
                            )
                        )
                    }
                }
                is Result.Failure -> Result.Failure(configResult.error)
            }
        }
    }

    constructor(key: Token, prefix: String, suffix: String) {
        this.key = key
        this.prefix = prefix
        this.suffix = suffix
    }

    /**
     * Each call generates a fresh config from the record, so the token changes per record while
     * the bridge keeps the position chosen in create.
     */
    fun buildKey(record: ReportAdSupport.ReportAdData): Result<Token, Error> {
        val configResult = ConfigInWebView.ConfigGenerator.generateConfig(State.Loaded(record))
        return when (configResult) {
            is Result.Success -> Result.Success(Token(prefix + configResult.value.config + suffix))
            is Result.Failure -> Result.Failure(configResult.error)
        }
    }
}
