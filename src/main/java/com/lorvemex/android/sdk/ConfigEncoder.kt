/*
 * Serializes a ReportAdSupport.ReportAdConfig into a JsonValue.JsonObject, acting as a function
 * object that takes the config and returns the object. The property id, metrics server, the
 * three-part template and the debug id are non-nullable and are always written. Each nullable
 * field is copied under its own key only when it is non-null, so a null field leaves its key out
 * instead of writing a JSON null. The template's primary, secondary and tertiary parts become the
 * nested objects crm, prc and src under a single combined key.
 */
package com.lorvemex.android.sdk

internal class ConfigEncoder(private val receiver: Any?) :
    Function1<ReportAdSupport.ReportAdConfig, JsonValue.JsonObject> {
    override fun invoke(fields: ReportAdSupport.ReportAdConfig): JsonValue.JsonObject {
        // mutableMapOf keeps insertion order, so keys come out in the order they are written
        // below. Every key used here is distinct, so no entry overwrites another.
        val map = mutableMapOf<String, JsonValue>()
        // Only the wrapped value of propertyId is stored, as a JSON string; metricsServer on the
        // next line is stored through its toString form.
        fields.propertyId.also { map["propertyId"] = JsonValue.JsonString(it.value) }
        fields.metricsServer.also { url -> map["metricsServer"] = JsonValue.JsonString(url.toString()) }
        // The three template parts are read in nested also blocks so that crm, prc and src are all
        // in scope when the combined entry is built at the innermost level.
        fields.template.also { template ->
            template.primary.also { transform ->
                val crm = mapOf(
                    jsonEntry(transform.firstText, "use"),
                    jsonEntry(transform.secondText, "_in"),
                    jsonEntry(transform.thirdText, "out"),
                    jsonEntry(transform.fourthText, "leave"),
                    jsonEntry(transform.fifthText, "place"),
                    "code" to JsonValue.JsonNumber(transform.firstNumber.toDouble()),
                    "text" to JsonValue.JsonNumber(transform.secondNumber.toDouble())
                )
                template.secondary.also { cleanUp ->
                    val prc = mapOf(
                        jsonEntry(cleanUp.firstText, "con"),
                        jsonEntry(cleanUp.secondText, "left"),
                        jsonEntry(cleanUp.thirdText, "right"),
                        jsonEntry(cleanUp.fourthText, "nl"),
                        jsonEntry(cleanUp.fifthText, "cr"),
                        jsonEntry(cleanUp.sixthText, "space"),
                        jsonEntry(cleanUp.seventhText, "tab"),
                        jsonEntry(cleanUp.eighthText, "word")
                    )
                    template.tertiary.also { bidSelector ->
                        val src = mapOf(
                            jsonEntry(bidSelector.firstText, "_0"),
                            jsonEntry(bidSelector.secondText, "_1"),
                            "_2" to
                                JsonValue.JsonArray(
                                bidSelector.firstArray.map<Int, JsonValue> { JsonValue.JsonNumber(it.toDouble()) }
                                    .toTypedArray()
                            ),
                            "_3" to
                                JsonValue.JsonArray(
                                bidSelector.secondArray.map<Int, JsonValue> { JsonValue.JsonNumber(it.toDouble()) }
                                    .toTypedArray()
                            ),
                            "_4" to JsonValue.JsonNumber(bidSelector.firstNumber.toDouble()),
                            "_5" to JsonValue.JsonNumber(bidSelector.secondNumber.toDouble()),
                            "_6" to JsonValue.JsonNumber(bidSelector.thirdNumber.toDouble()),
                            "_7" to JsonValue.JsonNumber(bidSelector.fourthNumber.toDouble()),
                            "main" to JsonValue.JsonNumber(bidSelector.fifthNumber.toDouble()),
                            jsonEntry(bidSelector.thirdText, "alt")
                        )
                        // This is the only place the template is written, after all three maps are
                        // built. crm, prc and src sit one level down inside this entry, not as
                        // top-level keys.
                        map["crm_prc_src"] =
                            JsonValue.JsonObject(
                                mapOf(
                                    "crm" to JsonValue.JsonObject(crm),
                                    "prc" to JsonValue.JsonObject(prc),
                                    "src" to JsonValue.JsonObject(src)
                                )
                            )
                    }
                }
            }
        }
        // From here on, each nullable field already holds a JsonValue and is stored unchanged, but
        // only when it is non-null. A null field produces no key at all.
        fields.adReporterEnabled?.also { map["adReporter_enabled"] = it }
        fields.adReporterEndpoint?.also { map["adReporter_endpoint"] = it }
        fields.adProviders?.also { map["adProviders"] = it }
        // debugIdInApp is not optional and is always written, converted to a JSON number.
        fields.debugIdInApp.also { map["debug_id_inapp"] = JsonValue.JsonNumber(it.toDouble()) }
        fields.debugEnabled?.also { map["debug_enabled"] = it }
        fields.debugForceBlockOnLoad?.also { map["debug_forceBlock_onLoad"] = it }
        fields.enabled?.also { map["enabled"] = it }
        fields.errorsTagsToReport?.also { map["errors_tagsToReport"] = it }
        fields.exclusionScanningRules?.also { map["exclusion_scanning_rules"] = it }
        fields.malwarePassbackVariables?.also { map["malware_passback_variables"] = it }
        fields.malwareScanningRules?.also { map["malware_scanning_rules"] = it }
        fields.mraidAutoCloseInterstitials?.also { map["mraid_autoCloseInterstitials"] = it }
        fields.expandablesRate?.also { map["expandables_rate"] = it }
        fields.samplingCreativeRate?.also { map["sampling_creative_rate"] = it }
        fields.scanningEnabled?.also { map["scanning_enabled"] = it }
        return JsonValue.JsonObject(map)
    }
}
