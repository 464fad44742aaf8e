package com.lorvemex.android.sdk

import com.lorvemex.android.sdk.ReportAdSupport.ConfigInWebView

class ScriptUrl {
    val key: Token

    val prefix: String

    val suffix: String

    class ScriptUrlFactory {
        /**
         * is2 decides whether the bridge script comes before or after the config. key holds head,
         * tail and the real bridge script. prefix and suffix keep the null bridge script in the
         * same position.
         */
        fun create(head: String, tail: String, head2: String, middle: String, tail2: String, is2: Boolean): Result<ScriptUrl, Error> {
            val configResult = ConfigInWebView.ConfigGenerator.generateConfig(State.Idle)
            return when (configResult) {
                is Result.Success -> {
                    val config = configResult.value.config
                    val first: String
                    if (is2) {
                        first = head + head2 + BridgeScripts.bridgeScript.source + middle + config + tail2 + tail
                        Result.Success(
                            ScriptUrl(
                                key = Token(first),
                                prefix = head2 + BridgeScripts.nullBridgeScript.source + middle,
                                suffix = tail2
                            )
                        )
                    } else {
                        // For example, key is head+head2+config+middle+bridge+tail2+tail, while
                        // buildKey later yields head2+newConfig+middle+nullBridge+tail2 without
                        // head or tail.
                        first = head + head2 + config + middle + BridgeScripts.bridgeScript.source + tail2 + tail
                        Result.Success(
                            ScriptUrl(
                                key = Token(first),
                                prefix = head2,
                                suffix = middle + BridgeScripts.nullBridgeScript.source + tail2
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
     * Rebuilds a token around a config generated for a loaded ad, reusing the prefix and suffix
     * fixed by create.
     */
    fun buildKey(record: ReportAdSupport.ReportAdData): Result<Token, Error> {
        val configResult = ConfigInWebView.ConfigGenerator.generateConfig(State.Loaded(record))
        return when (configResult) {
            is Result.Success -> Result.Success(Token(prefix + configResult.value.config + suffix))
            is Result.Failure -> Result.Failure(configResult.error)
        }
    }
}
