package com.lorvemex.android.sdk

/**
 * Turns scanning-script config fields into one JSON record. The receiver passed in is never read
 * by invoke.
 */
class ConfigEncoder(private val receiver: Any?) :
    Function1<ExternalInterface.ToScanningScript.ConfigForAll.Fields, JSON.Record> {
    override fun invoke(fields: ExternalInterface.ToScanningScript.ConfigForAll.Fields): JSON.Record {
        val map = mutableMapOf<String, JSON>()
        // Map keys are written exactly as they appear here, so renaming one changes the JSON that
        // is produced.
        fields.config.also { map["propertyId"] = JSON.JsonString(it.config) }
        fields.url.also { url -> map["metricsServer"] = JSON.JsonString(url.toString()) }
        // The crm, prc and src records are built inside one another, and all three must exist
        // before they are stored.
        fields.template.also { template ->
            template.transform.also { transform ->
                val crm = mapOf(
                    jsonEntry(transform.firstText, "use"),
                    jsonEntry(transform.secondText, "_in"),
                    jsonEntry(transform.thirdText, "out"),
                    jsonEntry(transform.fourthText, "leave"),
                    jsonEntry(transform.fifthText, "place"),
                    "code" to JSON.JsonNumber(transform.firstNumber.toDouble()),
                    "text" to JSON.JsonNumber(transform.secondNumber.toDouble())
                )
                template.cleanUp.also { cleanUp ->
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
                    // Each Int list becomes a JSON array of doubles in the same order. An empty
                    // list gives an empty array.
                    template.bidSelector.also { bidSelector ->
                        val src = mapOf(
                            jsonEntry(bidSelector.firstText, "_0"),
                            jsonEntry(bidSelector.secondText, "_1"),
                            "_2" to
                                JSON.JsonArray(
                                bidSelector.firstValues.map<Int, JSON> { JSON.JsonNumber(it.toDouble()) }
                                    .toTypedArray()
                            ),
                            "_3" to
                                JSON.JsonArray(
                                bidSelector.secondValues.map<Int, JSON> { JSON.JsonNumber(it.toDouble()) }
                                    .toTypedArray()
                            ),
                            "_4" to JSON.JsonNumber(bidSelector.firstNumber.toDouble()),
                            "_5" to JSON.JsonNumber(bidSelector.secondNumber.toDouble()),
                            "_6" to JSON.JsonNumber(bidSelector.thirdNumber.toDouble()),
                            "_7" to JSON.JsonNumber(bidSelector.fourthNumber.toDouble()),
                            "main" to JSON.JsonNumber(bidSelector.fifthNumber.toDouble()),
                            jsonEntry(bidSelector.thirdText, "alt")
                        )
                        // This is the only place the three nested records reach the output, all
                        // under a single key.
                        map["crm_prc_src"] =
                            JSON.Record(
                                mapOf(
                                    "crm" to JSON.Record(crm),
                                    "prc" to JSON.Record(prc),
                                    "src" to JSON.Record(src)
                                )
                            )
                    }
                }
            }
        }
        // Optional fields that are null are left out of the record entirely rather than written as
        // JSON null.
        fields.adReporterEnabled?.also { map["adReporter_enabled"] = it }
        fields.adReporterEndpoint?.also { map["adReporter_endpoint"] = it }
        fields.adProviders?.also { map["adProviders"] = it }
        // debugId is not optional and is always written, converted to a JSON number.
        fields.debugId.also { map["debug_id_inapp"] = JSON.JsonNumber(it.toDouble()) }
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
        return JSON.Record(map)
    }
}
