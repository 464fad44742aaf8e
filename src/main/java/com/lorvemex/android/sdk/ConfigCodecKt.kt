/*
 * Turns SDK model objects into JsonValue trees, and turns flat JSON settings objects back into
 * CdnConfigResolver and UrlRegexFilter values. The encoders build maps in a fixed key order. For a
 * missing value they either leave the key out or write JSON null, depending on the field. The
 * decoders use one pattern per key. OptionalField.enter or RequiredField.enter receives the key,
 * an expected type and backtrace.path; the value's JSON kind is checked; a typed value is built;
 * then the last path entry is removed. A thrown Error.ParserDecoding therefore carries the
 * location of the key that failed. decodeInAppConfig passes nested objects to decodeUrlRegexFilter
 * and text values to the MergePolicy, Policy and Error.Tag decoders, and all of them share one
 * Backtrace.
 */
package com.lorvemex.android.sdk

import java.net.MalformedURLException
import java.net.URL

/**
 * Builds a two-level object: a top-level version string plus an "android" object of device fields.
 * The inner key names match the ones decodeEnvironment reads inside its Android object, so values
 * written here can be read back field by field. The Companion receiver is not read; only value
 * supplies data.
 */
internal fun Environment.Companion.encodeEnvironment(value: Environment): JsonValue.JsonObject {
    // Local alias so the ten inner puts read from one place; nothing here copies or changes the
    // android fields.
    val android = value.android
    return JsonValue.JsonObject(
        buildMap<String, JsonValue> {
            // The version string is a literal, not a field of value. Every encoded environment
            // carries the same text whatever the Environment holds, so changing the reported SDK
            // version means editing this line.
            put("sdkVersionString", JsonValue.JsonString("6.2.0"))
            put(
                "android",
                JsonValue.JsonObject(
                    buildMap<String, JsonValue> {
                        // buildMap keeps insertion order, so the inner object lists its keys in
                        // exactly this sequence. A consumer that compares serialized text would
                        // see a change if these lines were reordered.
                        put("manufacturer", JsonValue.JsonString(android.manufacturer))
                        put("model", JsonValue.JsonString(android.model))
                        put("versionCodename", JsonValue.JsonString(android.versionCodename))
                        put("versionIncremental", JsonValue.JsonString(android.versionIncremental))
                        // JsonNumber holds a Double, so the Int API level is widened. For example
                        // 33 becomes 33.0, and decodeEnvironment's toInt turns it back into 33
                        // with no loss, since any Int fits exactly in a Double.
                        put("versionSDKInt", JsonValue.JsonNumber(android.versionSDKInt.toDouble()))
                        put("versionRelease", JsonValue.JsonString(android.versionRelease))
                        // The four uts keys take their values from sysname, machine, release and
                        // version. The "uts" prefix exists only in the JSON, so searching for the
                        // property names will not find these keys.
                        put("utsSysname", JsonValue.JsonString(android.sysname))
                        put("utsMachine", JsonValue.JsonString(android.machine))
                        put("utsRelease", JsonValue.JsonString(android.release))
                        put("utsVersion", JsonValue.JsonString(android.version))
                    },
                ),
            )
        },
    )
}

/**
 * jsonMessage is inserted as it is, without re-encoding. The map always has exactly the two keys
 * label and message.
 */
internal fun Error.Companion.encode(value: Error): JsonValue.JsonObject {
    // mapOf with several pairs keeps insertion order, so label is always serialized before
    // message. Unlike label, message is not wrapped in a JsonString; it is already a JsonValue of
    // whatever kind jsonMessage holds.
    return JsonValue.JsonObject(
        mapOf<String, JsonValue>(
            "label" to JsonValue.JsonString(value.label),
            "message" to value.jsonMessage,
        ),
    )
}

/**
 * Builds the ad-issue report as one JSON object. The companion arrives as an ordinary first
 * parameter rather than as a receiver, so callers pass it explicitly. Three keys are present in
 * every report: reporterEmail, sdkVersionString and submittedByWebsiteOwner. The fixed
 * scanningScriptVersionString is also always present. Each issue flag and the details text appear
 * only when set.
 */
internal fun encodeIssueReport(receiver: ReportAdSupport.ReportAdData.Companion, value: ReportAdSupport.ReportAdData): JsonValue.JsonObject {
    return JsonValue.JsonObject(
        buildMap<String, JsonValue> {
            // The email is written as given, with no trimming or format check. An empty string
            // still produces the key with an empty value.
            put("reporterEmail", JsonValue.JsonString(value.reporterEmail))
            // Unlike encodeEnvironment, this takes the SDK version from the report data instead of
            // a literal, so the two encoders can disagree if the data carries another string.
            put("sdkVersionString", JsonValue.JsonString(value.sdkVersionString))
            // Fixed literal written into every report. It does not depend on value and is the same
            // for all issue types.
            put("scanningScriptVersionString", JsonValue.JsonString("38"))
            // Each issue flag is a nullable Boolean. Null leaves the key out entirely, while false
            // is still written as JSON false, so a reader can tell "not answered" from "answered
            // no".
            value.issueTypeInBannerVideoOrSound?.let {
                put(
                    "issueTypeInBannerVideoOrSound",
                    JsonValue.JsonBoolean(it),
                )
            }
            // Same rule as the flag above: only a non-null value adds the key, and both true and
            // false are kept.
            value.issueTypeOffensiveOrAdultContent?.let {
                put(
                    "issueTypeOffensiveOrAdultContent",
                    JsonValue.JsonBoolean(it),
                )
            }
            // Key present only when the caller set the overlap flag to true or false.
            value.issueTypeOverlapsPageContent?.let {
                put(
                    "issueTypeOverlapsPageContent",
                    JsonValue.JsonBoolean(it),
                )
            }
            // Key present only when the competitive-advertiser flag is non-null.
            value.issueTypeCompetitiveAdvertiser?.let {
                put(
                    "issueTypeCompetitiveAdvertiser",
                    JsonValue.JsonBoolean(it),
                )
            }
            // Key present only when the scam flag is non-null.
            value.issueTypeScamOrMisleadingClaim?.let {
                put(
                    "issueTypeScamOrMisleadingClaim",
                    JsonValue.JsonBoolean(it),
                )
            }
            // Key present only when the performance flag is non-null. The key keeps the mixed-case
            // "UX" ending exactly as written here.
            value.issueTypePerformanceOrBadUX?.let {
                put(
                    "issueTypePerformanceOrBadUX",
                    JsonValue.JsonBoolean(it),
                )
            }
            // The catch-all flag follows the same omit-on-null rule and is written on one line.
            value.issueTypeOther?.let { put("issueTypeOther", JsonValue.JsonBoolean(it)) }
            // Free-text details are written unchanged when non-null. An empty string is not null,
            // so it still yields an issueAdditionalDetails key with empty text.
            value.issueAdditionalDetails?.let { put("issueAdditionalDetails", JsonValue.JsonString(it)) }
            // Not nullable, so this key is in every report and ends the map, since buildMap keeps
            // insertion order.
            put("submittedByWebsiteOwner", JsonValue.JsonBoolean(value.submittedByWebsiteOwner))
        },
    )
}

/**
 * Writes only each pattern's text, in list order. decodeUrlRegexFilter compiles these strings back
 * through Parser.converter.compileRegex. An empty filter encodes as an empty array, which that
 * decoder accepts.
 */
internal fun UrlRegexFilter.encode(): JsonValue.JsonObject {
    // Presized to the number of patterns, so the loop below fills the list without resizing. For
    // zero patterns the capacity is zero and the result is an empty array.
    val regexes = ArrayList<JsonValue>(patterns.size)
    for (urlRegex in patterns) {
        // Each pattern becomes the text its toString produces. decodeUrlRegexFilter compiles that
        // same text again, so a pattern whose toString differs from its source text would not
        // survive the round trip unchanged.
        regexes.add(JsonValue.JsonString(urlRegex.pattern.toString()))
    }
    // The array is the only member of the object, matching the single required key
    // decodeUrlRegexFilter expects.
    return JsonValue.JsonObject(
        mapOf<String, JsonValue>(
            "urlRegexes" to
                JsonValue.JsonArray(
                    regexes.toTypedArray(),
                ),
        ),
    )
}

/**
 * Serializes the whole SDK configuration into one flat object with "inApp…" keys plus server URLs
 * and a nested scanningScriptConfig object. These keys differ from the dotted keys
 * decodeInAppConfig reads, so this output is not itself an input to that decoder.
 */
internal fun SdkConfig.encodeInAppConfig(): JsonValue.JsonObject {
    // Built by joining single-entry maps with plus. The result keeps the order of the terms, and a
    // later duplicate key would replace an earlier value. Unweighted time-to-live becomes JSON
    // null. The detection mode maps Disabled to 0, WithoutSlotMatching to 1 and WithSlotMatching
    // to 2. Enum-like settings use their rawValue, widened to Double when numeric.
    // inAppDebugEnabled is written as false whatever the config says. Both exclusion filters nest
    // the object produced by UrlRegexFilter.encode.
    return JsonValue.JsonObject(
        mapOf<String, JsonValue>("propertyId" to JsonValue.JsonString(propertyId.value)) +
            mapOf("inAppEnabled" to JsonValue.JsonBoolean(enabled)) +
            mapOf("inAppEnableHTTPCaching" to JsonValue.JsonBoolean(httpCachingEnabled)) +
            when (val timeToLive = configTimeToLive) {
                is Weighting.Weighted -> mapOf("inAppConfigTimeToLive" to JsonValue.JsonNumber(timeToLive.weight))
                is Weighting.Unweighted -> mapOf("inAppConfigTimeToLive" to JsonValue.JsonNull)
            } +
            mapOf("inAppInitSamplingEnabled" to JsonValue.JsonBoolean(initSamplingEnabled)) +
            mapOf("inAppUpdateSamplingEnabled" to JsonValue.JsonBoolean(updateSamplingEnabled)) +
            mapOf("inAppAdReporterEnabled" to JsonValue.JsonBoolean(adReporterEnabled)) +
            mapOf("inAppAdReporterMode" to JsonValue.JsonNumber(adReporterMode.rawValue.toDouble())) +
            mapOf(
                "inAppErrorsTagsToReport" to
                    JsonValue.JsonArray(
                        errorsTagsToReport.map<Error.Tag, JsonValue> { JsonValue.JsonString(it.rawValue) }.toTypedArray(),
                    ),
            ) +
            mapOf(
                "inAppDetectionObservingMode" to
                    JsonValue.JsonNumber(
                        when (detectionObservingMode) {
                            is DetectionObserving.Mode.Disabled -> 0u
                            is DetectionObserving.Mode.WithoutSlotMatching -> 1u
                            is DetectionObserving.Mode.WithSlotMatching -> 2u
                        }.toDouble(),
                    ),
            ) +
            mapOf("inAppDetectionObservingSamplingSubmitEnabled" to JsonValue.JsonBoolean(detectionObservingSamplingSubmitEnabled)) +
            mapOf("inAppDetectionObservingSamplingCallbackEnabled" to JsonValue.JsonBoolean(detectionObservingSamplingCallbackEnabled)) +
            mapOf("inAppIntegrationEnabled" to JsonValue.JsonBoolean(integrationEnabled)) +
            mapOf("inAppIntegrationFindPreferByField" to JsonValue.JsonBoolean(integrationFindPreferByField)) +
            mapOf("inAppIntegrationFindFallbackToAlternative" to JsonValue.JsonBoolean(integrationFindFallbackToAlternative)) +
            mapOf("inAppIntegrationIntegrationPreferByImported" to JsonValue.JsonBoolean(integrationIntegrationPreferByImported)) +
            mapOf(
                "inAppIntegrationIntegrationFallbackToAlternative" to
                    JsonValue.JsonBoolean(integrationIntegrationFallbackToAlternative),
            ) +
            mapOf(
                "inAppIntegrationIntegrationImportedValues" to
                    JsonValue.JsonArray(
                        integrationIntegrationImportedValues.map<JsonValue> { JsonValue.JsonNumber(it.toDouble()) }.toTypedArray(),
                    ),
            ) +
            mapOf("inAppEnvironmentSamplingRateForNonNative" to JsonValue.JsonNumber(environmentSamplingRateForNonNative)) +
            mapOf("inAppScanningEnabledForNonNative" to JsonValue.JsonBoolean(scanningEnabledForNonNative)) +
            mapOf("inAppEnvironmentSamplingRateForNative" to JsonValue.JsonNumber(environmentSamplingRateForNative)) +
            mapOf("inAppScanningEnabledForNative" to JsonValue.JsonBoolean(scanningEnabledForNative)) +
            when (val threshold = scanningVirtualMemoryThreshold) {
                is MemoryThreshold.Threshold -> mapOf("inAppScanningVirtualMemoryThreshold" to JsonValue.JsonNumber(threshold.value))
                // None encodes as JSON null, the same form decodeInAppConfig reads back as
                // MemoryThreshold.None. A Threshold writes its number unchanged, and the device
                // threshold below follows the same rule.
                MemoryThreshold.None -> mapOf("inAppScanningVirtualMemoryThreshold" to JsonValue.JsonNull)
            } +
            when (val threshold = scanningDeviceMemoryThreshold) {
                is MemoryThreshold.Threshold -> mapOf("inAppScanningDeviceMemoryThreshold" to JsonValue.JsonNumber(threshold.value))
                MemoryThreshold.None -> mapOf("inAppScanningDeviceMemoryThreshold" to JsonValue.JsonNull)
            } +
            mapOf("inAppSlotMatchingMode" to JsonValue.JsonNumber(slotMatchingMode.rawValue.toDouble())) +
            mapOf("inAppExclusionEnvironmentPolicy" to JsonValue.JsonString(exclusionEnvironmentPolicy.rawValue)) +
            mapOf("inAppExclusionEnvironmentInclude" to exclusionEnvironmentInclude.encode()) +
            mapOf("inAppExclusionEnvironmentExclude" to exclusionEnvironmentExclude.encode()) +
            mapOf("inAppDebugEnabled" to JsonValue.JsonBoolean(false)) +
            mapOf(
                "endpointWerror" to
                    JsonValue.JsonString(
                        errorUrl.toString(),
                    ),
            ) +
            (additionalConfigsSelected?.let {
                // A non-null list becomes an array of its strings in list order, so an empty list
                // gives an empty array. A null list adds nothing through emptyMap. This key is
                // therefore absent, not null, unlike the memory thresholds and time-to-live above.
                mapOf(
                    "additionalCDNConfigsSelected" to
                        JsonValue.JsonArray(
                            it.map<String, JsonValue> { config -> JsonValue.JsonString(config) }.toTypedArray(),
                        ),
                )
            } ?: emptyMap()) +
            mapOf("configServer" to JsonValue.JsonString(cdnBaseUrl.toString())) +
            mapOf("scanningScriptServer" to JsonValue.JsonString(scanningScriptServer.toString())) +
            mapOf(
                "scanningScriptConfig" to
                    JsonValue.JsonObject(
                        buildMap<String, JsonValue> {
                            // The metrics server URL is written in its toString form, as are
                            // configServer and scanningScriptServer above. URL.toString gives back
                            // the full URL text.
                            put(
                                "metricsServer",
                                JsonValue.JsonString(scanningScriptConfig.metricsServer.toString()),
                            )
                            // The in-app debug id is widened to Double for JsonNumber; whole
                            // values up to 2^53 convert without rounding.
                            put(
                                "inAppDebugId",
                                JsonValue.JsonNumber(scanningScriptConfig.debugIdInApp.toDouble()),
                            )
                            // From here on, each scanningScriptConfig member is already a
                            // JsonValue. It is copied in as it stands, with no kind check, when
                            // non-null, and a null member leaves its key out of the nested object.
                            scanningScriptConfig.adProviders?.let { put("adProviders", it) }
                            // Same omit-on-null rule; the value keeps whatever JSON kind it was
                            // given, not necessarily a boolean.
                            scanningScriptConfig.debugEnabled?.let { put("debugEnabled", it) }
                            scanningScriptConfig.forceBlockOnLoad?.let { put("forceBlockOnLoad", it) }
                            scanningScriptConfig.adReporterEnabled?.let { put("adReporterEnabled", it) }
                            // The endpoint is passed through as a raw JsonValue, not rebuilt from
                            // a URL, so no URL parsing or validation happens on this path.
                            scanningScriptConfig.adReporterEndpoint?.let { put("adReporterEndpoint", it) }
                            scanningScriptConfig.enabled?.let { put("enabled", it) }
                            // Written under the bare key errorsTagsToReport inside the nested
                            // object, separate from the typed inAppErrorsTagsToReport array at the
                            // top level.
                            scanningScriptConfig.errorsTagsToReport?.let { put("errorsTagsToReport", it) }
                            scanningScriptConfig.exclusionScanningRules?.let { put("exclusionScanningRules", it) }
                            scanningScriptConfig.passbackVariables?.let { put("passbackVariables", it) }
                            scanningScriptConfig.malwareScanningRules?.let { put("malwareScanningRules", it) }
                            // The written key is "autocloseInterstitials" with a lowercase c,
                            // while the property and the decoder's
                            // "inWebView.mraid.autoCloseInterstitials" use an uppercase C.
                            // Anything reading this object must match this exact spelling.
                            scanningScriptConfig.autoCloseInterstitials?.let { put("autocloseInterstitials", it) }
                            scanningScriptConfig.expandablesRate?.let { put("expandablesRate", it) }
                            scanningScriptConfig.creativeSamplingRate?.let { put("creativeSamplingRate", it) }
                            // Last optional entry. If every optional member is null, the nested
                            // object holds only metricsServer and inAppDebugId.
                            scanningScriptConfig.scanningEnabled?.let { put("scanningEnabled", it) }
                        },
                    ),
            ),
    )
}

/**
 * Decodes the flat settings map into a CdnConfig. Every field is optional, and an absent
 * key leaves that setting null. A present key of the wrong JSON kind throws, which aborts the
 * whole decode, so a partly filled CdnConfig is never returned.
 */
@Throws(Error::class)
internal fun decodeInAppConfig(
    jsonObject: JsonValue.JsonObject,
    backtrace: Parser.Backtrace,
): CdnConfigResolver.CdnConfig {
    // Every lookup below reads this one flat map. Dotted names such as "global.servers.metrics"
    // are whole literal keys, not paths into nested objects, so a nested JSON object
    // {"global":{"servers":…}} would not match.
    val members = jsonObject.members
    // A URL field. The key is given to enter twice, once as the name and once as the lookup key,
    // together with the expected Kotlin type; the same arguments appear for every field below.
    val metricsServer: URL? =
        if (OptionalField.enter("global.servers.metrics", URL::class.java, backtrace.path, members, "global.servers.metrics")) {
            // The lookup is repeated after enter reports the key. If it still finds nothing, the
            // missing-field error is placed at the whole jsonObject, because there is no member to
            // point at.
            val member = members["global.servers.metrics"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            // Any non-string value, JSON null included, is rejected. The error names JsonString as
            // the expected kind and gives the actual member class, so the message shows both.
            if (member !is JsonValue.JsonString) {
                throw Error.ParserDecoding.atLocation(
                    member,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JsonValue.JsonString::class.java), member.javaClass),
                )
            }
            // Only a malformed URL becomes a decoding error; any other failure propagates.
            try {
                // java.net.URL parses the text and rejects, for example, text with no scheme or an
                // unknown protocol by throwing MalformedURLException. That exception is wrapped at
                // the member's location by the catch below.
                URL(member.text)
            } catch (e: MalformedURLException) {
                throw Error.ParserDecodingException.atLocation(member, backtrace, e)
            }
        } else {
            null
        }
    // Runs in both branches, so backtrace.path is back to its earlier depth before the next key is
    // entered. A throw inside the block skips this line, leaving the failing key on the path that
    // the error reports. The same pairing follows every field below. On an empty list,
    // removeLastOrNull returns null and does nothing.
    backtrace.path.removeLastOrNull()
    val adReporterEnabled: Boolean? =
        if (OptionalField.enter("inApp.adReporter.enabled", Boolean::class.javaObjectType, backtrace.path, members, "inApp.adReporter.enabled")) {
            // Boolean::class.javaObjectType is java.lang.Boolean, the boxed type that fits a
            // nullable Boolean result.
            val member = members["inApp.adReporter.enabled"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            // JSON null is not a JsonBoolean, so an explicit null here throws. Only leaving the
            // key out gives a null setting; this differs from time-to-live and the memory
            // thresholds, which accept null.
            if (member !is JsonValue.JsonBoolean) {
                throw Error.ParserDecoding.atLocation(
                    member,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JsonValue.JsonBoolean::class.java), member.javaClass),
                )
            }
            // member is smart-cast to JsonBoolean by the check above, so value is its plain true
            // or false.
            member.value
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    // The string kind is checked here first. Mapping the text to a MergePolicy, including any
    // error for text it does not know, is left to MergePolicy.decode.
    val mergePolicy =
        if (OptionalField.enter("inApp.config.mergePolicy", MergePolicy::class.java, backtrace.path, members, "inApp.config.mergePolicy")) {
            val member = members["inApp.config.mergePolicy"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (member !is JsonValue.JsonString) {
                throw Error.ParserDecoding.atLocation(
                    member,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JsonValue.JsonString::class.java), member.javaClass),
                )
            }
            // Receives the same backtrace, so an error raised while mapping the text is located
            // under this key.
            MergePolicy.decode(member, backtrace)
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    // Three outcomes: absent gives Kotlin null, JSON null gives Weighting.Unweighted.UNWEIGHTED,
    // and a number gives a clamped Weighted value. Unweighted matches the JsonNull that
    // encodeInAppConfig writes for an unweighted time-to-live.
    val configTimeToLive: Weighting? =
        if (OptionalField.enter("inApp.config.timeToLive", Weighting::class.java, backtrace.path, members, "inApp.config.timeToLive")) {
            val member = members["inApp.config.timeToLive"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            // Null is checked before the number test, so it is accepted here even though it is not
            // a JsonNumber.
            if (member is JsonValue.JsonNull) {
                Weighting.Unweighted.UNWEIGHTED
            } else {
                // Worked example of the clamp below: 60 becomes 300, 7200 becomes 3600, and 900
                // stays 900. The inner maxOf raises values below 300 and the outer minOf then caps
                // them at 3600.
                if (member !is JsonValue.JsonNumber) {
                    // A non-number is reported as a time-interval failure rather than the
                    // JSON-type error used by the other fields, so the message for this key reads
                    // differently.
                    throw Error.ParserDecoding.atLocation(member, backtrace, Error.ParserDecodingTimeIntervalDecodingFailed)
                }
                // Clamped to the range [300, 3600].
                Weighting.Weighted(minOf(3600.0, maxOf(300.0, member.number)))
            }
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    // A plain rate. The number is kept as given, with no range check or clamp, so values such as
    // -1 or 1.5 reach CdnConfig unchanged.
    val initSamplingRate: Double? =
        if (OptionalField.enter("inApp.init.sampling.rate", Double::class.javaObjectType, backtrace.path, members, "inApp.init.sampling.rate")) {
            val member = members["inApp.init.sampling.rate"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (member !is JsonValue.JsonNumber) {
                throw Error.ParserDecoding.atLocation(
                    member,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JsonValue.JsonNumber::class.java), member.javaClass),
                )
            }
            // Smart-cast JsonNumber; its Double is used directly as the rate.
            member.number
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    // Read the same way as the init rate and kept separate from it; the two fill neighbouring
    // constructor slots of the same type.
    val updateSamplingRate: Double? =
        if (OptionalField.enter("inApp.update.sampling.rate", Double::class.javaObjectType, backtrace.path, members, "inApp.update.sampling.rate")) {
            val member = members["inApp.update.sampling.rate"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (member !is JsonValue.JsonNumber) {
                throw Error.ParserDecoding.atLocation(
                    member,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JsonValue.JsonNumber::class.java), member.javaClass),
                )
            }
            member.number
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    // Set::class.java is the raw set type, since element types are erased at runtime. The element
    // type is enforced only by the per-element checks below.
    val errorsTagsToReport: Set<Error.Tag>? =
        if (OptionalField.enter("inApp.errors.tagsToReport", Set::class.java, backtrace.path, members, "inApp.errors.tagsToReport")) {
            val member = members["inApp.errors.tagsToReport"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (member !is JsonValue.JsonArray) {
                throw Error.ParserDecoding.atLocation(
                    member,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JsonValue.JsonArray::class.java), member.javaClass),
                )
            }
            // Each element must be a string, and Error.Tag.decode turns it into a tag. toSet keeps
            // first-seen order and drops repeats, so ["a","b","a"] gives two tags. An element
            // error is located at that element, but the path still ends at this key, because no
            // array index is added.
            member.items.toList().map { element ->
                if (element !is JsonValue.JsonString) {
                    throw Error.ParserDecoding.atLocation(
                        element,
                        backtrace,
                        Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JsonValue.JsonString::class.java), element.javaClass),
                    )
                }
                // Whether an unknown tag string throws or maps to some value is decided by
                // Error.Tag.decode. Anything it throws aborts the whole config decode.
                Error.Tag.decode(element, backtrace)
            }.toSet()
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    // Sampling rate for detection-observing submissions, read as a raw Double with no clamp.
    val detectionObservingSubmitRate: Double? =
        if (OptionalField.enter(
                "inApp.detectionObserving.sampling.submit.rate",
                Double::class.javaObjectType,
                backtrace.path,
                members,
                "inApp.detectionObserving.sampling.submit.rate",
            )
        ) {
            // Same repeat-lookup rule as every typed field: a missing entry is reported at
            // jsonObject, not at the key.
            val member = members["inApp.detectionObserving.sampling.submit.rate"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (member !is JsonValue.JsonNumber) {
                throw Error.ParserDecoding.atLocation(
                    member,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JsonValue.JsonNumber::class.java), member.javaClass),
                )
            }
            member.number
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    // Callback sampling rate, decoded exactly like the submit rate above. These two Double? values
    // sit side by side in the constructor call.
    val detectionObservingCallbackRate: Double? =
        if (OptionalField.enter(
                "inApp.detectionObserving.sampling.callback.rate",
                Double::class.javaObjectType,
                backtrace.path,
                members,
                "inApp.detectionObserving.sampling.callback.rate",
            )
        ) {
            // Lookup for the callback rate; a wrong kind is rejected just below with JsonNumber as
            // the expected type.
            val member = members["inApp.detectionObserving.sampling.callback.rate"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (member !is JsonValue.JsonNumber) {
                throw Error.ParserDecoding.atLocation(
                    member,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JsonValue.JsonNumber::class.java), member.javaClass),
                )
            }
            member.number
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    // Debug flag for the in-app side. JSON null is rejected here as for every Boolean field in
    // this function.
    val debugEnabled: Boolean? =
        if (OptionalField.enter("inApp.debug.enabled", Boolean::class.javaObjectType, backtrace.path, members, "inApp.debug.enabled")) {
            val member = members["inApp.debug.enabled"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (member !is JsonValue.JsonBoolean) {
                throw Error.ParserDecoding.atLocation(
                    member,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JsonValue.JsonBoolean::class.java), member.javaClass),
                )
            }
            member.value
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    // Enable rate, passed through as a Double; a value such as 0 or 1 is not converted to a
    // Boolean here.
    val enableRate: Double? =
        if (OptionalField.enter("inApp.enable.rate", Double::class.javaObjectType, backtrace.path, members, "inApp.enable.rate")) {
            val member = members["inApp.enable.rate"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (member !is JsonValue.JsonNumber) {
                throw Error.ParserDecoding.atLocation(
                    member,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JsonValue.JsonNumber::class.java), member.javaClass),
                )
            }
            member.number
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    // The lookup key ends in "enable", not "enabled". A config that uses
    // "inApp.httpCaching.enabled" would not be found and would leave this setting null.
    val httpCachingEnabled: Boolean? =
        if (OptionalField.enter("inApp.httpCaching.enable", Boolean::class.javaObjectType, backtrace.path, members, "inApp.httpCaching.enable")) {
            val member = members["inApp.httpCaching.enable"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (member !is JsonValue.JsonBoolean) {
                throw Error.ParserDecoding.atLocation(
                    member,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JsonValue.JsonBoolean::class.java), member.javaClass),
                )
            }
            member.value
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    // A nested object, decoded by decodeUrlRegexFilter. Exclude is decoded before include, which
    // matches their order in the constructor call.
    val exclusionEnvironmentExclude: UrlRegexFilter? =
        if (OptionalField.enter(
                "inApp.exclusion.environment.exclude",
                UrlRegexFilter::class.java,
                backtrace.path,
                members,
                "inApp.exclusion.environment.exclude",
            )
        ) {
            // An array or string here fails the object check below before decodeUrlRegexFilter is
            // reached.
            val member = members["inApp.exclusion.environment.exclude"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (member !is JsonValue.JsonObject) {
                throw Error.ParserDecoding.atLocation(
                    member,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JsonValue.JsonObject::class.java), member.javaClass),
                )
            }
            // decodeUrlRegexFilter enters "urlRegexes" under this key and removes that entry
            // itself on success, so after it returns the path again ends at this key, ready for
            // the removal below.
            decodeUrlRegexFilter(member, backtrace)
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    // Include filter, decoded exactly as the exclude filter. Both accept an empty urlRegexes array
    // and give an empty filter.
    val exclusionEnvironmentInclude: UrlRegexFilter? =
        if (OptionalField.enter(
                "inApp.exclusion.environment.include",
                UrlRegexFilter::class.java,
                backtrace.path,
                members,
                "inApp.exclusion.environment.include",
            )
        ) {
            val member = members["inApp.exclusion.environment.include"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (member !is JsonValue.JsonObject) {
                throw Error.ParserDecoding.atLocation(
                    member,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JsonValue.JsonObject::class.java), member.javaClass),
                )
            }
            // A bad pattern inside the include list throws from decodeUrlRegexFilter, and that
            // stops the whole decode.
            decodeUrlRegexFilter(member, backtrace)
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    // The exclusion policy string is handed to Policy.decode after the string kind is checked. The
    // result type comes from that decoder.
    val exclusionEnvironmentPolicy =
        if (OptionalField.enter(
                "inApp.exclusion.environment.policy",
                Policy::class.java,
                backtrace.path,
                members,
                "inApp.exclusion.environment.policy",
            )
        ) {
            val member = members["inApp.exclusion.environment.policy"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (member !is JsonValue.JsonString) {
                throw Error.ParserDecoding.atLocation(
                    member,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JsonValue.JsonString::class.java), member.javaClass),
                )
            }
            // Shares this backtrace, so a failure in Policy.decode points at this key.
            Policy.decode(member, backtrace)
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    // Master integration flag, a strict Boolean with null rejected.
    val integrationEnabled: Boolean? =
        if (OptionalField.enter("inApp.integration.enabled", Boolean::class.javaObjectType, backtrace.path, members, "inApp.integration.enabled")) {
            val member = members["inApp.integration.enabled"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (member !is JsonValue.JsonBoolean) {
                throw Error.ParserDecoding.atLocation(
                    member,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JsonValue.JsonBoolean::class.java), member.javaClass),
                )
            }
            member.value
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    // The first of four integration Boolean? settings that fill neighbouring constructor slots.
    val integrationFindPreferByField: Boolean? =
        if (OptionalField.enter(
                "inApp.integration.find.preferByField",
                Boolean::class.javaObjectType,
                backtrace.path,
                members,
                "inApp.integration.find.preferByField",
            )
        ) {
            val member = members["inApp.integration.find.preferByField"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (member !is JsonValue.JsonBoolean) {
                throw Error.ParserDecoding.atLocation(
                    member,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JsonValue.JsonBoolean::class.java), member.javaClass),
                )
            }
            member.value
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    // Boolean for the find fallback, read with the same strict kind check.
    val integrationFindFallbackToAlternative: Boolean? =
        if (OptionalField.enter(
                "inApp.integration.find.fallbackToAlternative",
                Boolean::class.javaObjectType,
                backtrace.path,
                members,
                "inApp.integration.find.fallbackToAlternative",
            )
        ) {
            val member = members["inApp.integration.find.fallbackToAlternative"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (member !is JsonValue.JsonBoolean) {
                throw Error.ParserDecoding.atLocation(
                    member,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JsonValue.JsonBoolean::class.java), member.javaClass),
                )
            }
            member.value
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    // Despite the repeated "integration" in the key, this is an ordinary flat key, looked up as
    // the whole literal string.
    val integrationIntegrationPreferByImported: Boolean? =
        if (OptionalField.enter(
                "inApp.integration.integration.preferByImported",
                Boolean::class.javaObjectType,
                backtrace.path,
                members,
                "inApp.integration.integration.preferByImported",
            )
        ) {
            val member = members["inApp.integration.integration.preferByImported"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (member !is JsonValue.JsonBoolean) {
                throw Error.ParserDecoding.atLocation(
                    member,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JsonValue.JsonBoolean::class.java), member.javaClass),
                )
            }
            member.value
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    // Last of the integration Booleans, followed by the only integer array in this function.
    val integrationIntegrationFallbackToAlternative: Boolean? =
        if (OptionalField.enter(
                "inApp.integration.integration.fallbackToAlternative",
                Boolean::class.javaObjectType,
                backtrace.path,
                members,
                "inApp.integration.integration.fallbackToAlternative",
            )
        ) {
            val member = members["inApp.integration.integration.fallbackToAlternative"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (member !is JsonValue.JsonBoolean) {
                throw Error.ParserDecoding.atLocation(
                    member,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JsonValue.JsonBoolean::class.java), member.javaClass),
                )
            }
            member.value
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    // IntArray::class.java is passed as the expected type. The JSON array is checked element by
    // element below, then converted to a primitive IntArray.
    val integrationIntegrationImportedValues: IntArray? =
        if (OptionalField.enter(
                "inApp.integration.integration.importedValues",
                IntArray::class.java,
                backtrace.path,
                members,
                "inApp.integration.integration.importedValues",
            )
        ) {
            val member = members["inApp.integration.integration.importedValues"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (member !is JsonValue.JsonArray) {
                throw Error.ParserDecoding.atLocation(
                    member,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JsonValue.JsonArray::class.java), member.javaClass),
                )
            }
            // Each element must be a JSON number. The first non-number aborts the decode, and the
            // error is located at that element.
            member.items.toList().map { element ->
                if (element !is JsonValue.JsonNumber) {
                    throw Error.ParserDecoding.atLocation(
                        element,
                        backtrace,
                        Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JsonValue.JsonNumber::class.java), element.javaClass),
                    )
                }
                // Double.toInt rounds toward zero and saturates at the Int range, so 2.9 becomes
                // 2, -1.5 becomes -1, 1e10 becomes 2147483647, and NaN becomes 0. The encoder
                // writes these back as whole numbers, so 2.9 reads back as 2.0 after a round trip.
                element.number.toInt()
            }.toIntArray()
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    // A single environment sampling rate, kept as a raw Double.
    val environmentSamplingRate: Double? =
        if (OptionalField.enter(
                "inApp.sampling.environment.rate",
                Double::class.javaObjectType,
                backtrace.path,
                members,
                "inApp.sampling.environment.rate",
            )
        ) {
            val member = members["inApp.sampling.environment.rate"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (member !is JsonValue.JsonNumber) {
                throw Error.ParserDecoding.atLocation(
                    member,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JsonValue.JsonNumber::class.java), member.javaClass),
                )
            }
            member.number
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    // Scanning flag, strict Boolean.
    val scanningEnabled: Boolean? =
        if (OptionalField.enter("inApp.scanning.enabled", Boolean::class.javaObjectType, backtrace.path, members, "inApp.scanning.enabled")) {
            val member = members["inApp.scanning.enabled"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (member !is JsonValue.JsonBoolean) {
                throw Error.ParserDecoding.atLocation(
                    member,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JsonValue.JsonBoolean::class.java), member.javaClass),
                )
            }
            member.value
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    // Three outcomes, like time-to-live: absent gives null, JSON null gives MemoryThreshold.None,
    // and a number gives Threshold. Unlike time-to-live, the number is not clamped.
    val deviceMemoryThreshold: MemoryThreshold? =
        if (OptionalField.enter(
                "inApp.scanning.memorythreshold.device.rate",
                MemoryThreshold::class.java,
                backtrace.path,
                members,
                "inApp.scanning.memorythreshold.device.rate",
            )
        ) {
            val member = members["inApp.scanning.memorythreshold.device.rate"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            // This null test runs before the number test; that order is what lets JSON null mean
            // None instead of a type error.
            if (member is JsonValue.JsonNull) {
                MemoryThreshold.None
            } else {
                // The error names both JsonNull and JsonNumber as accepted kinds, so a string such
                // as "0.5" reports both options.
                if (member !is JsonValue.JsonNumber) {
                    throw Error.ParserDecoding.atLocation(
                        member,
                        backtrace,
                        Error.ParserDecodingJSONTypeUnexpected.of(
                            arrayOf<Class<*>>(JsonValue.JsonNull::class.java, JsonValue.JsonNumber::class.java),
                            member.javaClass,
                        ),
                    )
                }
                // The number is stored as given, so 0, negative values and values above 1 are all
                // kept.
                MemoryThreshold.Threshold(member.number)
            }
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    // Virtual-memory threshold, decoded like the device threshold above and placed after it in the
    // constructor call.
    val virtualMemoryThreshold: MemoryThreshold? =
        if (OptionalField.enter(
                "inApp.scanning.memorythreshold.virtual.rate",
                MemoryThreshold::class.java,
                backtrace.path,
                members,
                "inApp.scanning.memorythreshold.virtual.rate",
            )
        ) {
            val member = members["inApp.scanning.memorythreshold.virtual.rate"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (member is JsonValue.JsonNull) {
                // JSON null means None here too, the same form encodeInAppConfig writes for a None
                // threshold.
                MemoryThreshold.None
            } else {
                if (member !is JsonValue.JsonNumber) {
                    throw Error.ParserDecoding.atLocation(
                        member,
                        backtrace,
                        Error.ParserDecodingJSONTypeUnexpected.of(
                            arrayOf<Class<*>>(JsonValue.JsonNull::class.java, JsonValue.JsonNumber::class.java),
                            member.javaClass,
                        ),
                    )
                }
                MemoryThreshold.Threshold(member.number)
            }
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    // URL of the scanning script server, parsed with the same MalformedURLException handling as
    // the metrics server.
    val scanningScriptServer: URL? =
        if (OptionalField.enter(
                "inApp.servers.scanning.script",
                URL::class.java,
                backtrace.path,
                members,
                "inApp.servers.scanning.script",
            )
        ) {
            val member = members["inApp.servers.scanning.script"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (member !is JsonValue.JsonString) {
                throw Error.ParserDecoding.atLocation(
                    member,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JsonValue.JsonString::class.java), member.javaClass),
                )
            }
            // Only a malformed URL becomes a decoding error; any other failure propagates.
            try {
                // Only MalformedURLException is caught; the comment above covers what happens to
                // other failures.
                URL(member.text)
            } catch (e: MalformedURLException) {
                throw Error.ParserDecodingException.atLocation(member, backtrace, e)
            }
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    // The in-WebView values are passed on to the scanning script as raw JSON.
    val webAdProviders: JsonValue? =
        if (OptionalField.enter("inWebView.adProviders", JsonValue::class.java, backtrace.path, members, "inWebView.adProviders")) {
            // No kind check: any JSON value is accepted. A JSON null in the document is a JsonNull
            // object, not Kotlin null, so an explicit null stays distinct from an absent key.
            members["inWebView.adProviders"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    val webAdReporterEnabled: JsonValue? =
        if (OptionalField.enter("inWebView.adReporter.enabled", JsonValue::class.java, backtrace.path, members, "inWebView.adReporter.enabled")) {
            // Stored as a raw JsonValue, so a string "true" and a boolean true both pass through
            // unchanged.
            members["inWebView.adReporter.enabled"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    val webAdReporterEndpoint: JsonValue? =
        if (OptionalField.enter("inWebView.adReporter.endpoint", JsonValue::class.java, backtrace.path, members, "inWebView.adReporter.endpoint")) {
            // The endpoint is not parsed as a URL here, unlike the two URL fields above.
            members["inWebView.adReporter.endpoint"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    val webDebugEnabled: JsonValue? =
        if (OptionalField.enter("inWebView.debug.enabled", JsonValue::class.java, backtrace.path, members, "inWebView.debug.enabled")) {
            // Raw value; a non-boolean is not rejected here.
            members["inWebView.debug.enabled"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    val webEnabled: JsonValue? =
        if (OptionalField.enter("inWebView.enabled", JsonValue::class.java, backtrace.path, members, "inWebView.enabled")) {
            // Raw value for the WebView-wide enabled setting, accepted whatever its JSON kind.
            members["inWebView.enabled"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    val webErrorsTagsToReport: JsonValue? =
        if (OptionalField.enter("inWebView.errors.tagsToReport", JsonValue::class.java, backtrace.path, members, "inWebView.errors.tagsToReport")) {
            // Kept as raw JSON, unlike the typed tag set decoded from inApp.errors.tagsToReport
            // above.
            members["inWebView.errors.tagsToReport"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    val webExclusionScanningRules: JsonValue? =
        if (OptionalField.enter(
                "inWebView.exclusion.scanning.rules",
                JsonValue::class.java,
                backtrace.path,
                members,
                "inWebView.exclusion.scanning.rules",
            )
        ) {
            // Any JSON shape is accepted, including objects and arrays, and kept without
            // inspection.
            members["inWebView.exclusion.scanning.rules"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    val webPassbackVariables: JsonValue? =
        if (OptionalField.enter(
                "inWebView.malware.passback.variables",
                JsonValue::class.java,
                backtrace.path,
                members,
                "inWebView.malware.passback.variables",
            )
        ) {
            // Raw passback variables under a "malware" key, stored without checks.
            members["inWebView.malware.passback.variables"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    val webMalwareScanningRules: JsonValue? =
        if (OptionalField.enter(
                "inWebView.malware.scanning.rules",
                JsonValue::class.java,
                backtrace.path,
                members,
                "inWebView.malware.scanning.rules",
            )
        ) {
            // Raw malware rules, kept as the exact JsonValue found in the map.
            members["inWebView.malware.scanning.rules"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    val webAutoCloseInterstitials: JsonValue? =
        if (OptionalField.enter(
                "inWebView.mraid.autoCloseInterstitials",
                JsonValue::class.java,
                backtrace.path,
                members,
                "inWebView.mraid.autoCloseInterstitials",
            )
        ) {
            // Read from "autoCloseInterstitials" with an uppercase C. The encoder writes
            // "autocloseInterstitials" into scanningScriptConfig.
            members["inWebView.mraid.autoCloseInterstitials"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    val webExpandablesRate: JsonValue? =
        if (OptionalField.enter("inWebView.expandables.rate", JsonValue::class.java, backtrace.path, members, "inWebView.expandables.rate")) {
            // A rate kept as raw JSON, so it may be a string or null rather than a number.
            members["inWebView.expandables.rate"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    val webCreativeSamplingRate: JsonValue? =
        if (OptionalField.enter(
                "inWebView.sampling.creative.rate",
                JsonValue::class.java,
                backtrace.path,
                members,
                "inWebView.sampling.creative.rate",
            )
        ) {
            // Raw creative sampling rate, not checked as a number.
            members["inWebView.sampling.creative.rate"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    val webScanningEnabled: JsonValue? =
        if (OptionalField.enter("inWebView.scanning.enabled", JsonValue::class.java, backtrace.path, members, "inWebView.scanning.enabled")) {
            // Last raw field. If enter reports it but the map lacks it, the error is still located
            // at jsonObject.
            members["inWebView.scanning.enabled"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        } else {
            null
        }
    // After this last removal, backtrace.path is back to the depth the caller passed in. The
    // constructor then runs only if every field above decoded without throwing.
    backtrace.path.removeLastOrNull()
    // Arguments are passed by position, so their order must match the CdnConfig constructor
    // exactly. Many neighbours share a type (Boolean?, Double?, JsonObject?). Swapping two of
    // them, for example the submit and callback rates, still compiles and quietly moves a value
    // into the wrong setting.
    return CdnConfigResolver.CdnConfig(
        metricsServer,
        adReporterEnabled,
        mergePolicy,
        configTimeToLive,
        initSamplingRate,
        updateSamplingRate,
        errorsTagsToReport,
        detectionObservingSubmitRate,
        detectionObservingCallbackRate,
        debugEnabled,
        enableRate,
        httpCachingEnabled,
        exclusionEnvironmentExclude,
        exclusionEnvironmentInclude,
        exclusionEnvironmentPolicy,
        integrationEnabled,
        integrationFindPreferByField,
        integrationFindFallbackToAlternative,
        integrationIntegrationPreferByImported,
        integrationIntegrationFallbackToAlternative,
        integrationIntegrationImportedValues,
        environmentSamplingRate,
        scanningEnabled,
        deviceMemoryThreshold,
        virtualMemoryThreshold,
        scanningScriptServer,
        webAdProviders,
        webAdReporterEnabled,
        webAdReporterEndpoint,
        webDebugEnabled,
        webEnabled,
        webErrorsTagsToReport,
        webExclusionScanningRules,
        webPassbackVariables,
        webMalwareScanningRules,
        webAutoCloseInterstitials,
        webExpandablesRate,
        webCreativeSamplingRate,
        webScanningEnabled,
    )
}

/**
 * Decodes a targeting condition. It reads an optional top-level sdkVersionString and an optional
 * "Android" object, using the same enter, check and remove pattern as decodeInAppConfig. Each
 * value has three states: absent gives Kotlin null, JSON null gives the Null case of
 * NullableString or NullableInt, and a value gives the Value case. A condition can therefore tell
 * "not specified" apart from "explicitly null".
 */
@Throws(Error::class)
internal fun decodeEnvironment(
    jsonObject: JsonValue.JsonObject,
    backtrace: Parser.Backtrace,
): CdnConfigResolver.Condition {
    // Top-level members; only "sdkVersionString" and "Android" are read, and any other keys are
    // ignored.
    val members = jsonObject.members
    // NullableString::class.java is given to enter as the expected type of this key.
    val sdkVersionString: NullableString? =
        if (OptionalField.enter("sdkVersionString", NullableString::class.java, backtrace.path, members, "sdkVersionString")) {
            val member = members["sdkVersionString"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            // Null is checked first, so JSON null becomes NullableString.Null instead of a type
            // error.
            if (member is JsonValue.JsonNull) {
                NullableString.Null
            } else {
                // Anything other than null or a string, such as a number version like 6, throws,
                // and the error lists both accepted kinds.
                if (member !is JsonValue.JsonString) {
                    throw Error.ParserDecoding.atLocation(
                        member,
                        backtrace,
                        Error.ParserDecodingJSONTypeUnexpected.of(
                            arrayOf<Class<*>>(JsonValue.JsonNull::class.java, JsonValue.JsonString::class.java),
                            member.javaClass,
                        ),
                    )
                }
                // The text is kept exactly, with no trimming or version parsing.
                NullableString.Value(member.text)
            }
        } else {
            null
        }
    backtrace.path.removeLastOrNull()
    // The key is "Android" with a capital A, looked up exactly; a lowercase "android" key would
    // not match and would leave this null.
    val android: CdnConfigResolver.Targeting? =
        if (OptionalField.enter("Android", CdnConfigResolver.Targeting::class.java, backtrace.path, members, "Android")) {
            // A missing entry after enter reports the top-level jsonObject as its location.
            val member = members["Android"]
                ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            // The Android value must be an object; null and arrays are rejected, so the only way
            // to get no targeting is to leave the key out.
            if (member !is JsonValue.JsonObject) {
                throw Error.ParserDecoding.atLocation(
                    member,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JsonValue.JsonObject::class.java), member.javaClass),
                )
            }
            // Inner lookups read this nested map. Missing-field errors below are placed at the
            // Android object (member), not at the top-level object.
            val androidMembers = member.members
            // Inner fields are entered while the path still holds the "Android" entry, and each
            // inner field removes only its own entry. The removal after the Targeting is built is
            // the one that clears "Android".
            val manufacturer: NullableString? =
                if (OptionalField.enter("manufacturer", NullableString::class.java, backtrace.path, androidMembers, "manufacturer")) {
                    // Same repeat-lookup rule as at the top level, but the fallback error points
                    // at the Android object.
                    val field = androidMembers["manufacturer"]
                        ?: throw Error.ParserDecoding.atLocation(member, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                    // JSON null marks the manufacturer as explicitly null, unlike an absent key,
                    // which gives Kotlin null.
                    if (field is JsonValue.JsonNull) {
                        NullableString.Null
                    } else {
                        if (field !is JsonValue.JsonString) {
                            throw Error.ParserDecoding.atLocation(
                                field,
                                backtrace,
                                Error.ParserDecodingJSONTypeUnexpected.of(
                                    arrayOf<Class<*>>(JsonValue.JsonNull::class.java, JsonValue.JsonString::class.java),
                                    field.javaClass,
                                ),
                            )
                        }
                        // Smart-cast JsonString; its text is stored unchanged.
                        NullableString.Value(field.text)
                    }
                } else {
                    null
                }
            backtrace.path.removeLastOrNull()
            // Model, decoded with the same three-state rule as manufacturer.
            val model: NullableString? =
                if (OptionalField.enter("model", NullableString::class.java, backtrace.path, androidMembers, "model")) {
                    val field = androidMembers["model"]
                        ?: throw Error.ParserDecoding.atLocation(member, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                    if (field is JsonValue.JsonNull) {
                        NullableString.Null
                    } else {
                        if (field !is JsonValue.JsonString) {
                            throw Error.ParserDecoding.atLocation(
                                field,
                                backtrace,
                                Error.ParserDecodingJSONTypeUnexpected.of(
                                    arrayOf<Class<*>>(JsonValue.JsonNull::class.java, JsonValue.JsonString::class.java),
                                    field.javaClass,
                                ),
                            )
                        }
                        NullableString.Value(field.text)
                    }
                } else {
                    null
                }
            backtrace.path.removeLastOrNull()
            // Version codename, three-state like the fields around it.
            val versionCodename: NullableString? =
                if (OptionalField.enter("versionCodename", NullableString::class.java, backtrace.path, androidMembers, "versionCodename")) {
                    val field = androidMembers["versionCodename"]
                        ?: throw Error.ParserDecoding.atLocation(member, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                    if (field is JsonValue.JsonNull) {
                        NullableString.Null
                    } else {
                        if (field !is JsonValue.JsonString) {
                            throw Error.ParserDecoding.atLocation(
                                field,
                                backtrace,
                                Error.ParserDecodingJSONTypeUnexpected.of(
                                    arrayOf<Class<*>>(JsonValue.JsonNull::class.java, JsonValue.JsonString::class.java),
                                    field.javaClass,
                                ),
                            )
                        }
                        NullableString.Value(field.text)
                    }
                } else {
                    null
                }
            backtrace.path.removeLastOrNull()
            // Incremental version string; a numeric JSON value is rejected, not converted to text.
            val versionIncremental: NullableString? =
                if (OptionalField.enter("versionIncremental", NullableString::class.java, backtrace.path, androidMembers, "versionIncremental")) {
                    val field = androidMembers["versionIncremental"]
                        ?: throw Error.ParserDecoding.atLocation(member, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                    if (field is JsonValue.JsonNull) {
                        NullableString.Null
                    } else {
                        if (field !is JsonValue.JsonString) {
                            throw Error.ParserDecoding.atLocation(
                                field,
                                backtrace,
                                Error.ParserDecodingJSONTypeUnexpected.of(
                                    arrayOf<Class<*>>(JsonValue.JsonNull::class.java, JsonValue.JsonString::class.java),
                                    field.javaClass,
                                ),
                            )
                        }
                        NullableString.Value(field.text)
                    }
                } else {
                    null
                }
            backtrace.path.removeLastOrNull()
            // The only numeric field of the Android object, so it uses NullableInt and expects
            // JsonNumber instead of JsonString.
            val versionSDKInt: NullableInt? =
                if (OptionalField.enter("versionSDKInt", NullableInt::class.java, backtrace.path, androidMembers, "versionSDKInt")) {
                    val field = androidMembers["versionSDKInt"]
                        ?: throw Error.ParserDecoding.atLocation(member, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                    if (field is JsonValue.JsonNull) {
                        NullableInt.Null
                    } else {
                        if (field !is JsonValue.JsonNumber) {
                            throw Error.ParserDecoding.atLocation(
                                field,
                                backtrace,
                                Error.ParserDecodingJSONTypeUnexpected.of(
                                    arrayOf<Class<*>>(JsonValue.JsonNull::class.java, JsonValue.JsonNumber::class.java),
                                    field.javaClass,
                                ),
                            )
                        }
                        // toInt rounds toward zero, so 33.7 becomes 33. Values outside the Int
                        // range saturate, and 33.0 from encodeEnvironment reads back as exactly
                        // 33.
                        NullableInt.Value(field.number.toInt())
                    }
                } else {
                    null
                }
            backtrace.path.removeLastOrNull()
            // Release version string, three-state.
            val versionRelease: NullableString? =
                if (OptionalField.enter("versionRelease", NullableString::class.java, backtrace.path, androidMembers, "versionRelease")) {
                    val field = androidMembers["versionRelease"]
                        ?: throw Error.ParserDecoding.atLocation(member, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                    if (field is JsonValue.JsonNull) {
                        NullableString.Null
                    } else {
                        if (field !is JsonValue.JsonString) {
                            throw Error.ParserDecoding.atLocation(
                                field,
                                backtrace,
                                Error.ParserDecodingJSONTypeUnexpected.of(
                                    arrayOf<Class<*>>(JsonValue.JsonNull::class.java, JsonValue.JsonString::class.java),
                                    field.javaClass,
                                ),
                            )
                        }
                        NullableString.Value(field.text)
                    }
                } else {
                    null
                }
            backtrace.path.removeLastOrNull()
            // The uts keys match the ones encodeEnvironment writes, so its output can be read back
            // here.
            val utsSysname: NullableString? =
                if (OptionalField.enter("utsSysname", NullableString::class.java, backtrace.path, androidMembers, "utsSysname")) {
                    val field = androidMembers["utsSysname"]
                        ?: throw Error.ParserDecoding.atLocation(member, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                    if (field is JsonValue.JsonNull) {
                        NullableString.Null
                    } else {
                        if (field !is JsonValue.JsonString) {
                            throw Error.ParserDecoding.atLocation(
                                field,
                                backtrace,
                                Error.ParserDecodingJSONTypeUnexpected.of(
                                    arrayOf<Class<*>>(JsonValue.JsonNull::class.java, JsonValue.JsonString::class.java),
                                    field.javaClass,
                                ),
                            )
                        }
                        NullableString.Value(field.text)
                    }
                } else {
                    null
                }
            backtrace.path.removeLastOrNull()
            // Machine string, three-state.
            val utsMachine: NullableString? =
                if (OptionalField.enter("utsMachine", NullableString::class.java, backtrace.path, androidMembers, "utsMachine")) {
                    val field = androidMembers["utsMachine"]
                        ?: throw Error.ParserDecoding.atLocation(member, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                    if (field is JsonValue.JsonNull) {
                        NullableString.Null
                    } else {
                        if (field !is JsonValue.JsonString) {
                            throw Error.ParserDecoding.atLocation(
                                field,
                                backtrace,
                                Error.ParserDecodingJSONTypeUnexpected.of(
                                    arrayOf<Class<*>>(JsonValue.JsonNull::class.java, JsonValue.JsonString::class.java),
                                    field.javaClass,
                                ),
                            )
                        }
                        NullableString.Value(field.text)
                    }
                } else {
                    null
                }
            backtrace.path.removeLastOrNull()
            // Kernel release string, three-state.
            val utsRelease: NullableString? =
                if (OptionalField.enter("utsRelease", NullableString::class.java, backtrace.path, androidMembers, "utsRelease")) {
                    val field = androidMembers["utsRelease"]
                        ?: throw Error.ParserDecoding.atLocation(member, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                    if (field is JsonValue.JsonNull) {
                        NullableString.Null
                    } else {
                        if (field !is JsonValue.JsonString) {
                            throw Error.ParserDecoding.atLocation(
                                field,
                                backtrace,
                                Error.ParserDecodingJSONTypeUnexpected.of(
                                    arrayOf<Class<*>>(JsonValue.JsonNull::class.java, JsonValue.JsonString::class.java),
                                    field.javaClass,
                                ),
                            )
                        }
                        NullableString.Value(field.text)
                    }
                } else {
                    null
                }
            backtrace.path.removeLastOrNull()
            // Last inner field. Its removal below leaves "Android" as the last path entry.
            val utsVersion: NullableString? =
                if (OptionalField.enter("utsVersion", NullableString::class.java, backtrace.path, androidMembers, "utsVersion")) {
                    val field = androidMembers["utsVersion"]
                        ?: throw Error.ParserDecoding.atLocation(member, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                    if (field is JsonValue.JsonNull) {
                        NullableString.Null
                    } else {
                        if (field !is JsonValue.JsonString) {
                            throw Error.ParserDecoding.atLocation(
                                field,
                                backtrace,
                                Error.ParserDecodingJSONTypeUnexpected.of(
                                    arrayOf<Class<*>>(JsonValue.JsonNull::class.java, JsonValue.JsonString::class.java),
                                    field.javaClass,
                                ),
                            )
                        }
                        NullableString.Value(field.text)
                    }
                } else {
                    null
                }
            // After this removal only the Android entry remains from this block; it is removed
            // after the if/else.
            backtrace.path.removeLastOrNull()
            // An empty Android map yields a Targeting whose fields are all null.
            CdnConfigResolver.Targeting(
                manufacturer,
                model,
                versionCodename,
                versionIncremental,
                versionSDKInt,
                versionRelease,
                utsSysname,
                utsMachine,
                utsRelease,
                utsVersion,
            )
        } else {
            // No Android key gives a null targeting, which differs from an empty Android object,
            // which gives a Targeting of null fields.
            null
        }
    // Removes the Android entry in both branches; a throw inside the Android block skips it and
    // leaves the inner path for the error.
    backtrace.path.removeLastOrNull()
    // Built only when both top-level fields decoded without throwing; both may be null.
    return CdnConfigResolver.Condition(sdkVersionString, android)
}

/**
 * Decodes the object that holds "urlRegexes", the only required field in this file, so an absent
 * key throws. Each string is compiled through Parser.converter.compileRegex. The first pattern
 * that fails aborts the whole filter, with the error located at that element. An empty array
 * yields a filter with no regexes.
 */
@Throws(Error::class)
internal fun decodeUrlRegexFilter(
    jsonObject: JsonValue.JsonObject,
    backtrace: Parser.Backtrace,
): UrlRegexFilter {
    // Only "urlRegexes" is read; other keys in the object are ignored.
    val members = jsonObject.members
    // RequiredField.enter returns the member itself or null, unlike OptionalField.enter, which
    // returns a Boolean. A null result throws the missing-field error at the object. The expected
    // type is an array of PatternRule.
    val member: JsonValue =
        RequiredField.enter("urlRegexes", Array<UrlRegexFilter.PatternRule>::class.java, backtrace.path, members, "urlRegexes")
            ?: throw Error.ParserDecoding.atLocation(jsonObject, backtrace, Error.ParserDecodingFieldMissingAtLocation)
    // The value must be a JSON array; an object or a single string is rejected, even one holding a
    // valid pattern.
    if (member !is JsonValue.JsonArray) {
        throw Error.ParserDecoding.atLocation(
            member,
            backtrace,
            Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JsonValue.JsonArray::class.java), member.javaClass),
        )
    }
    // Elements are turned into rules in array order, so the filter keeps the JSON order, which
    // UrlRegexFilter.encode writes back in the same order.
    val urlRegexes =
        member.items.toList().map { element ->
            if (element !is JsonValue.JsonString) {
                // A non-string element throws at that element, and the elements after it are not
                // examined.
                throw Error.ParserDecoding.atLocation(
                    element,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JsonValue.JsonString::class.java), element.javaClass),
                )
            }
            // compileRegex reports failure as a Result instead of throwing. Its error becomes the
            // reason of a decoding error located at the bad element, so one invalid pattern
            // rejects the whole filter.
            when (val result = Parser.converter.compileRegex(element.text)) {
                is Result.Success -> UrlRegexFilter.PatternRule(result.value)
                is Result.Failure -> throw Error.ParserDecoding.atLocation(element, backtrace, result.error)
            }
        }.toTypedArray()
    // Reached only when every element compiled, so after a failure the path still ends at
    // "urlRegexes" for the error.
    backtrace.path.removeLastOrNull()
    // Wraps the compiled rules; an empty input array gives a filter with zero rules.
    return UrlRegexFilter(urlRegexes)
}
