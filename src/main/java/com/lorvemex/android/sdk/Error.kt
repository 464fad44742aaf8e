/*
 * Models every SDK failure as a sealed hierarchy of Throwable subclasses, so each error can be
 * thrown, carried as a Result failure or matched exhaustively in a when. Each kind fixes its
 * human-readable message in the superclass constructor call. Each also exposes label, jsonMessage
 * and categories as getters that rebuild their values on every read. The private fields and toJson
 * helpers turn constructor arguments into JSON parameters, passing each wrapped cause to
 * Error.encode, so a chain such as TimedUpdate around ParserDecoding nests level by level. Inside
 * this package the name Error means this class, not kotlin.Error, because declarations in the same
 * package take precedence over default imports.
 */
package com.lorvemex.android.sdk

import org.json.JSONException

/**
 * Every failure the SDK reports. Each kind has a fixed label (its simple type name), its
 * parameters as JSON (jsonMessage, nested errors written with Error.encode) and the tags that
 * decide whether it is sent as a Werror (SdkConfig.errorsTagsToReport, filled from
 * "inApp.errors.tagsToReport"). Errors that wrap another error or throwable expose it as cause.
 */
@LorvemexAPI
sealed class Error(message: String?) : Throwable(message) {
    /**
     * Every subclass returns a string literal equal to its own simple name, so the label stays the
     * same even if a shrinker renames the class.
     */
    abstract val label: String
    /**
     * Every subclass implements this as a getter, so each read builds a fresh JsonValue and
     * encodes any nested cause again.
     */
    abstract val jsonMessage: JsonValue
    /**
     * Every subclass here returns a one-element set, built anew on each read.
     */
    abstract val categories: Set<Tag>

    /**
     * One tag per error family. rawValue is the string used in "inApp.errors.tagsToReport".
     */
    @LorvemexAPI
    enum class Tag(val rawValue: String) {
        // Each rawValue is the constant's name with a lowercase first letter. For example,
        // TimedUpdate is "timedUpdate" and NativeAd is "nativeAd", and matching against it is
        // exact and case-sensitive.
        Config("config"),
        Hook("hook"),
        Markers("markers"),
        NativeAd("nativeAd"),
        Parser("parser"),
        PostMessage("postMessage"),
        PropertyId("propertyId"),
        ReportAd("reportAd"),
        Runtime("runtime"),
        TimedUpdate("timedUpdate"),
        Unexpected("unexpected");

        // The companion is internal, so decode can be used only inside the module even though Tag
        // is public. decode scans entries in declaration order: "hook" yields Hook, while "Hook"
        // throws a ParserDecoding whose cause is ParserDecodingRawValueUnknown("Hook") and whose
        // path comes from backtrace.
        internal companion object {
            /**
             * An unknown string fails the decoding, located at json, like any other bad value.
             */
            fun decode(json: JsonValue.JsonString, backtrace: com.lorvemex.android.sdk.Parser.Backtrace): Tag =
                entries.firstOrNull { it.rawValue == json.text }
                    ?: throw ParserDecoding.atLocation(json, backtrace, ParserDecodingRawValueUnknown.create(json.text))
        }
    }

    /**
     * These are the private helpers behind every jsonMessage. fields maps its pairs with
     * associate, so when a key is passed twice the later value wins.
     */
    companion object {
        /**
         * Builds a jsonMessage object, keys in the given order. Values are Strings, JsonValues,
         * nested Errors (written with Error.encode), Classes (their names) or lists of these.
         */
        private fun fields(vararg fields: Pair<String, Any?>): JsonValue =
            JsonValue.JsonObject(fields.associate { (key, value) -> key to toJson(value) })

        /**
         * Cases are tried in order. A JsonValue passes through unchanged, and an Error is matched
         * before the catch-all toString branch. canonicalName is null for local and anonymous
         * classes, so name is used for them. For example, listOf(String::class.java) becomes
         * ["java.lang.String"].
         */
        private fun toJson(value: Any?): JsonValue = when (value) {
            // A null parameter is written as JSON null, not as the string "null".
            null -> JsonValue.JsonNull
            is JsonValue -> value
            is Error -> Error.encode(value)
            is String -> JsonValue.JsonString(value)
            is Class<*> -> JsonValue.JsonString(value.canonicalName ?: value.name)
            is List<*> -> JsonValue.JsonArray(value.map { toJson(it) }.toTypedArray())
            else -> JsonValue.JsonString(value.toString())
        }
    }

    //region Unexpected

    /** Any throwable the SDK caught where it did not expect one. */
    class Unexpected internal constructor(override val cause: Throwable) : Error("Unexpected error: $cause") {
        override val label get() = "Unexpected"
        /**
         * Only the throwable's toString, which is its class name and message, is encoded. Its
         * stack trace is not.
         */
        override val jsonMessage get() = fields("throwable" to cause.toString())
        override val categories get() = setOf(Tag.Unexpected)

        internal companion object {
            // Wraps whatever was caught, even an Error subclass. The caught throwable becomes
            // cause and is described only through its toString.
            fun fromThrowable(t: Throwable): Unexpected = Unexpected(t)
        }
    }

    //endregion

    //region Parser

    /**
     * A decoding failure at a place in the JSON. path is the backtrace's path when the error was
     * made, each entry as ClassLabel formats it, e.g. "[inApp.config.timeToLive]::...Weighting".
     */
    class ParserDecoding internal constructor(
        val json: JsonValue,
        val path: List<String>,
        override val cause: Error,
    ) : Error("Decoding failed at ${path.joinToString(" / ")}: ${cause.message}") {
        /**
         * The message joins path with " / ". For example, path ["a", "b"] around
         * ParserDecodingFieldMissingAtLocation gives "Decoding failed at a / b: Required field
         * missing".
         */
        override val label get() = "ParserDecoding"
        /**
         * path becomes a JSON array of strings and the cause is nested through Error.encode. json,
         * the value that failed, is kept on the object but left out of jsonMessage.
         */
        override val jsonMessage get() = fields("path" to path, "error" to cause)
        override val categories get() = setOf(Tag.Parser)

        internal companion object {
            // Entries that are Parser.TypeDescriptor go through ClassLabel.format and all other
            // entries through toString. map builds a new list, so later changes to backtrace.path
            // do not change this error's path.
            fun atLocation(json: JsonValue, backtrace: Parser.Backtrace, error: Error): ParserDecoding =
                ParserDecoding(json, backtrace.path.map { (it as? Parser.TypeDescriptor)?.let(ClassLabel::format) ?: it.toString() }, error)
        }
    }

    /** A JSON value of a kind other than the expected ones. */
    class ParserDecodingJSONTypeUnexpected internal constructor(
        val expected: List<Class<*>>,
        val actual: Class<*>,
    ) : Error("Expected one of ${expected.map { it.canonicalName ?: it.name }}, found ${actual.canonicalName ?: actual.name}") {
        override val label get() = "ParserDecodingJSONTypeUnexpected"
        /**
         * Both sides go through toJson's Class case, so expected becomes an array of class names
         * and actual a single name.
         */
        override val jsonMessage get() = fields("expected" to expected, "actual" to actual)
        override val categories get() = setOf(Tag.Parser)

        internal companion object {
            // Copies the array into a List, so the error does not share the caller's array.
            fun of(expected: Array<out Class<*>>, actual: Class<*>) = ParserDecodingJSONTypeUnexpected(expected.toList(), actual)
        }
    }

    /** A required field is missing. */
    object ParserDecodingFieldMissingAtLocation : Error("Required field missing") {
        override val label get() = "ParserDecodingFieldMissingAtLocation"
        /**
         * Because this is an object, one instance serves every use and its Throwable stack trace
         * is captured once, on first access. Its jsonMessage is the empty object {}.
         */
        override val jsonMessage get() = fields()
        override val categories get() = setOf(Tag.Parser)
    }

    /** A time interval is not a JSON number. */
    object ParserDecodingTimeIntervalDecodingFailed : Error("Time interval decoding failed") {
        override val label get() = "ParserDecodingTimeIntervalDecodingFailed"
        /**
         * Holds no copy of the offending value, so jsonMessage is the empty object {}.
         */
        override val jsonMessage get() = fields()
        override val categories get() = setOf(Tag.Parser)
    }

    /** A string that is none of the raw values its type knows (Tag, MergePolicy, Policy). */
    class ParserDecodingRawValueUnknown internal constructor(val rawValue: String) : Error("Unknown raw value: $rawValue") {
        override val label get() = "ParserDecodingRawValueUnknown"
        /**
         * Only the unknown string is stored, not the type it was decoded for, so one label covers
         * every such type.
         */
        override val jsonMessage get() = fields("rawValue" to rawValue)
        override val categories get() = setOf(Tag.Parser)

        internal companion object {
            // Tag.decode above builds its failure through this factory.
            fun create(rawValue: String) = ParserDecodingRawValueUnknown(rawValue)
        }
    }

    /** An exception thrown while converting a JSON value, e.g. a malformed URL. */
    class ParserDecodingException internal constructor(override val cause: Throwable) : Error("Decoding exception: $cause") {
        override val label get() = "ParserDecodingException"
        /**
         * cause may be any Throwable rather than an Error, so it is written as its toString
         * instead of being nested through Error.encode.
         */
        override val jsonMessage get() = fields("exception" to cause.toString())
        override val categories get() = setOf(Tag.Parser)

        /**
         * atLocation returns the outer ParserDecoding, not this class. Reports therefore carry the
         * label ParserDecoding, with this error nested under "error".
         */
        internal companion object {
            /** The exception, wrapped and located like any other decoding error. */
            fun atLocation(json: JsonValue, backtrace: Parser.Backtrace, exception: Throwable): ParserDecoding =
                ParserDecoding.atLocation(json, backtrace, ParserDecodingException(exception))
        }
    }

    /** Data could not be decoded as a JSON object (UTF-8, parse or decoding stage). */
    class ParserDecodingJSONData internal constructor(override val cause: Error) : Error("JSON data decoding failed: ${cause.message}") {
        override val label get() = "ParserDecodingJSONData"
        /**
         * The stage that failed is visible only through the nested cause's own label and JSON.
         */
        override val jsonMessage get() = fields("error" to cause)
        override val categories get() = setOf(Tag.Parser)

        internal companion object {
            fun create(error: Error) = ParserDecodingJSONData(error)
        }
    }

    /** A JSON value could not be encoded as data. */
    class ParserEncodingJSONData internal constructor(override val cause: Error) : Error("JSON data encoding failed: ${cause.message}") {
        override val label get() = "ParserEncodingJSONData"
        /**
         * Has the same {"error": cause} shape as ParserDecodingJSONData, for the opposite
         * direction.
         */
        override val jsonMessage get() = fields("error" to cause)
        override val categories get() = setOf(Tag.Parser)

        internal companion object {
            fun create(error: Error) = ParserEncodingJSONData(error)
        }
    }

    /** A string is not valid JSON; the whole string is kept. */
    class ParserDecodingPlainJSONStringException internal constructor(
        val string: String,
        override val cause: JSONException,
    ) : Error("Not valid JSON: $cause") {
        override val label get() = "ParserDecodingPlainJSONStringException"
        /**
         * The whole input string is copied into jsonMessage without shortening, so the report
         * grows with it.
         */
        override val jsonMessage get() = fields("string" to string, "exception" to cause.toString())
        override val categories get() = setOf(Tag.Parser)

        internal companion object {
            fun create(string: String, exception: JSONException) = ParserDecodingPlainJSONStringException(string, exception)
        }
    }

    /** Writing a JSON value failed. */
    class ParserEncodingJSONException internal constructor(
        val json: JsonValue,
        override val cause: JSONException,
    ) : Error("JSON encoding failed: $cause") {
        override val label get() = "ParserEncodingJSONException"
        /**
         * json is held on the object but not encoded; only the exception's toString is.
         */
        override val jsonMessage get() = fields("exception" to cause.toString())
        override val categories get() = setOf(Tag.Parser)

        internal companion object {
            fun create(json: JsonValue, exception: JSONException) = ParserEncodingJSONException(json, exception)
        }
    }

    /** Base64 encoding to a string failed. */
    class ParserDataToBase64StringFailed internal constructor(val exceptionMessage: String) : Error("Base64 string encoding failed: $exceptionMessage") {
        override val label get() = "ParserDataToBase64StringFailed"
        /**
         * Only the exception's message string is kept, not the exception or its type.
         */
        override val jsonMessage get() = fields("message" to exceptionMessage)
        override val categories get() = setOf(Tag.Parser)

        internal companion object {
            fun create(message: String) = ParserDataToBase64StringFailed(message)
        }
    }

    /** Base64 encoding to data failed. */
    class ParserDataToBase64DataFailed internal constructor(val exceptionMessage: String) : Error("Base64 data encoding failed: $exceptionMessage") {
        override val label get() = "ParserDataToBase64DataFailed"
        /**
         * Has the same {"message": ...} shape as ParserDataToBase64StringFailed. The two differ
         * only in label and message text.
         */
        override val jsonMessage get() = fields("message" to exceptionMessage)
        override val categories get() = setOf(Tag.Parser)

        internal companion object {
            fun create(message: String) = ParserDataToBase64DataFailed(message)
        }
    }

    /** A string is not valid Base64; the input is kept. */
    class ParserBase64StringToDataFailed internal constructor(val string: String) : Error("Base64 decoding failed: $string") {
        override val label get() = "ParserBase64StringToDataFailed"
        /**
         * The rejected string is kept whole, in both the Throwable message and jsonMessage.
         */
        override val jsonMessage get() = fields("string" to string)
        override val categories get() = setOf(Tag.Parser)

        internal companion object {
            fun create(string: String) = ParserBase64StringToDataFailed(string)
        }
    }

    /** A string could not be encoded as UTF-8. */
    class ParserStringToUTF8DataFailed internal constructor(
        val string: String,
        val exceptionMessage: String,
    ) : Error("UTF-8 encoding failed: $exceptionMessage") {
        override val label get() = "ParserStringToUTF8DataFailed"
        /**
         * Both the input and the exception message are encoded, under "string" and "message".
         */
        override val jsonMessage get() = fields("string" to string, "message" to exceptionMessage)
        override val categories get() = setOf(Tag.Parser)

        internal companion object {
            fun create(string: String, message: String) = ParserStringToUTF8DataFailed(string, message)
        }
    }

    /** Data could not be decoded as UTF-8; the data is kept in Base64 ("" if that failed too). */
    class ParserDataToUTF8StringFailed internal constructor(
        val base64: String,
        val exceptionMessage: String,
    ) : Error("UTF-8 decoding failed: $exceptionMessage") {
        override val label get() = "ParserDataToUTF8StringFailed"
        /**
         * The keys are "base64" and "message". The error holds no raw bytes, only their Base64
         * text.
         */
        override val jsonMessage get() = fields("base64" to base64, "message" to exceptionMessage)
        override val categories get() = setOf(Tag.Parser)

        internal companion object {
            fun create(base64: String, message: String) = ParserDataToUTF8StringFailed(base64, message)
        }
    }

    /** A regular expression could not be compiled. */
    class ParserRegexCreationFailedException internal constructor(
        val pattern: String,
        val exceptionMessage: String,
    ) : Error("Regex creation failed for $pattern: $exceptionMessage") {
        override val label get() = "ParserRegexCreationFailedException"
        /**
         * pattern is stored verbatim, so the failing expression can be read from either the
         * message or the report.
         */
        override val jsonMessage get() = fields("pattern" to pattern, "message" to exceptionMessage)
        override val categories get() = setOf(Tag.Parser)

        internal companion object {
            fun create(pattern: String, message: String) = ParserRegexCreationFailedException(pattern, message)
        }
    }

    //endregion

    //region PropertyId

    /** The property id is not 27 characters of [0-9a-zA-Z-_]. */
    class PropertyIdInvalidFormat internal constructor(val input: String) : Error("Invalid property id format: $input") {
        override val label get() = "PropertyIdInvalidFormat"
        /**
         * input is stored as given, so even an empty or very long string is reported unchanged.
         */
        override val jsonMessage get() = fields("input" to input)
        override val categories get() = setOf(Tag.PropertyId)

        internal companion object {
            fun create(input: String) = PropertyIdInvalidFormat(input)
        }
    }

    /** The property id check itself could not run. */
    class PropertyIdCheckFailed internal constructor(
        val input: String,
        override val cause: Error,
    ) : Error("Property id check failed for $input: ${cause.message}") {
        override val label get() = "PropertyIdCheckFailed"
        /**
         * Unlike PropertyIdInvalidFormat, this error nests the error that stopped the check, under
         * "error".
         */
        override val jsonMessage get() = fields("input" to input, "error" to cause)
        override val categories get() = setOf(Tag.PropertyId)

        internal companion object {
            fun create(input: String, error: Error) = PropertyIdCheckFailed(input, error)
        }
    }

    /** No property id could be made from the string. */
    class PropertyIdCreationFromStringFailed internal constructor(
        val input: String,
        override val cause: Error,
    ) : Error("Property id creation failed for $input: ${cause.message}") {
        override val label get() = "PropertyIdCreationFromStringFailed"
        /**
         * Has the same {input, error} shape as PropertyIdCheckFailed; only the label and message
         * tell the two apart.
         */
        override val jsonMessage get() = fields("input" to input, "error" to cause)
        override val categories get() = setOf(Tag.PropertyId)

        internal companion object {
            fun create(input: String, error: Error) = PropertyIdCreationFromStringFailed(input, error)
        }
    }

    //endregion

    //region Config

    /** A distribution names an additional config that is not defined. */
    class ConfigCDNResolutionMissingAdditionalConfig1 internal constructor(val name: String) : Error("Missing additional config: $name") {
        override val label get() = "ConfigCDNResolutionMissingAdditionalConfig1"
        /**
         * The label keeps its trailing digit, which is what tells this case apart from
         * ConfigCDNResolutionMissingAdditionalConfig2 in reports. Both encode only {"name": name}.
         */
        override val jsonMessage get() = fields("name" to name)
        override val categories get() = setOf(Tag.Config)

        internal companion object {
            fun create(name: String) = ConfigCDNResolutionMissingAdditionalConfig1(name)
        }
    }

    /** A picked additional config name has no profile. */
    class ConfigCDNResolutionMissingAdditionalConfig2 internal constructor(val name: String) : Error("Missing additional config profile: $name") {
        override val label get() = "ConfigCDNResolutionMissingAdditionalConfig2"
        override val jsonMessage get() = fields("name" to name)
        override val categories get() = setOf(Tag.Config)

        internal companion object {
            fun create(name: String) = ConfigCDNResolutionMissingAdditionalConfig2(name)
        }
    }

    /** The config for the in-WebView script could not be generated. */
    class ConfigInWebViewGeneratingFailed internal constructor(override val cause: Error) : Error("In-WebView config generation failed: ${cause.message}") {
        override val label get() = "ConfigInWebViewGeneratingFailed"
        /**
         * The generation error is nested, so the report shows why the in-WebView config could not
         * be built.
         */
        override val jsonMessage get() = fields("error" to cause)
        override val categories get() = setOf(Tag.Config)

        internal companion object {
            fun from(error: Error) = ConfigInWebViewGeneratingFailed(error)
        }
    }

    //endregion

    //region TimedUpdate, Markers

    /** A timed config update failed. */
    class TimedUpdate internal constructor(override val cause: Error) : Error("Timed update failed: ${cause.message}") {
        /**
         * ConfigUpdateHandler wraps both a failed reload and a failed updateConfig in this class,
         * so only the cause shows which stage failed.
         */
        override val label get() = "TimedUpdate"
        override val jsonMessage get() = fields("error" to cause)
        override val categories get() = setOf(Tag.TimedUpdate)

        internal companion object {
            fun create(error: Error) = TimedUpdate(error)
        }
    }

    /** The scanning script markers could not be built. */
    class MarkersCreation internal constructor(override val cause: Error) : Error("Markers creation failed: ${cause.message}") {
        override val label get() = "MarkersCreation"
        /**
         * Encodes as {"error": cause}, like the other single-cause wrappers.
         */
        override val jsonMessage get() = fields("error" to cause)
        override val categories get() = setOf(Tag.Markers)

        internal companion object {
            fun from(error: Error) = MarkersCreation(error)
        }
    }

    //endregion

    //region PostMessage

    /** A message arrived while no instance is registered. */
    object PostMessageInstanceMissing : Error("No instance for the posted message") {
        override val label get() = "PostMessageInstanceMissing"
        /**
         * Carries no data, so jsonMessage is {} and the message that arrived is not recorded.
         */
        override val jsonMessage get() = fields()
        override val categories get() = setOf(Tag.PostMessage)
    }

    /** A message arrived for a WebView that is gone. */
    object PostMessageWebViewMissing : Error("No WebView for the posted message") {
        override val label get() = "PostMessageWebViewMissing"
        /**
         * Follows the same object pattern as PostMessageInstanceMissing; only the label and
         * message differ.
         */
        override val jsonMessage get() = fields()
        override val categories get() = setOf(Tag.PostMessage)
    }

    /** A message body with no known label. */
    class PostMessageUnknownMessage internal constructor(val body: String) : Error("Unknown message: $body") {
        override val label get() = "PostMessageUnknownMessage"
        /**
         * The whole body is copied into both the message and jsonMessage, so its length sets the
         * size of the report.
         */
        override val jsonMessage get() = fields("body" to body)
        override val categories get() = setOf(Tag.PostMessage)

        internal companion object {
            // fromMessage is the only factory, and it takes the raw body string.
            fun fromMessage(body: String) = PostMessageUnknownMessage(body)
        }
    }

    //endregion

    //region Hook

    /** A hooked load found no registered instance. */
    object HookLMissingInstance : Error("Hook found no instance") {
        override val label get() = "HookLMissingInstance"
        /**
         * All three Hook errors are objects with an empty jsonMessage, so a report shows only
         * which case occurred.
         */
        override val jsonMessage get() = fields()
        override val categories get() = setOf(Tag.Hook)
    }

    /** A hooked load found no hook stash. */
    object HookMissingStash : Error("Hook stash missing") {
        override val label get() = "HookMissingStash"
        override val jsonMessage get() = fields()
        override val categories get() = setOf(Tag.Hook)
    }

    /** A hooked load found only an instance whose init has not finished. */
    object HookUsingIncompleteInstance : Error("Hook found an incomplete instance") {
        override val label get() = "HookUsingIncompleteInstance"
        override val jsonMessage get() = fields()
        override val categories get() = setOf(Tag.Hook)
    }

    //endregion

    //region ReportAd

    /** The report ad script gave no answer in time. */
    object ReportAdTimedOut : Error("Report ad timed out") {
        override val label get() = "ReportAdTimedOut"
        /**
         * The timeout length is not recorded; the report shows only that a timeout happened.
         */
        override val jsonMessage get() = fields()
        override val categories get() = setOf(Tag.ReportAd)
    }

    /** The WebView has JavaScript disabled. */
    object ReportAdWebViewJavaScriptDisabled : Error("JavaScript is disabled in the WebView") {
        override val label get() = "ReportAdWebViewJavaScriptDisabled"
        override val jsonMessage get() = fields()
        override val categories get() = setOf(Tag.ReportAd)
    }

    /** The integrated script returned no result. */
    object ReportAdIntegratedScriptNoResult : Error("Integrated script returned no result") {
        override val label get() = "ReportAdIntegratedScriptNoResult"
        override val jsonMessage get() = fields()
        override val categories get() = setOf(Tag.ReportAd)
    }

    /** The report script could not be generated. */
    class ReportAdInternalGeneration internal constructor(override val cause: Error) : Error("Report script generation failed: ${cause.message}") {
        /**
         * This class has no companion factory, so code in the module calls its internal
         * constructor directly.
         */
        override val label get() = "ReportAdInternalGeneration"
        override val jsonMessage get() = fields("error" to cause)
        override val categories get() = setOf(Tag.ReportAd)
    }

    /** Reporting the ad failed with an error. */
    class ReportAdFailedWithError internal constructor(override val cause: Error) : Error("Report ad failed: ${cause.message}") {
        override val label get() = "ReportAdFailedWithError"
        /**
         * Nests the failure under "error", so the report keeps the full chain of causes through
         * Error.encode.
         */
        override val jsonMessage get() = fields("error" to cause)
        override val categories get() = setOf(Tag.ReportAd)
    }

    /** The integrated script returned a value of an unexpected type. */
    class ReportAdIntegratedScriptUnexpectedResultType internal constructor(val typeName: String) : Error("Integrated script result of unexpected type $typeName") {
        /**
         * The result type is kept as a name string under "type", not as a Class. Like its
         * neighbours here, it has no companion factory.
         */
        override val label get() = "ReportAdIntegratedScriptUnexpectedResultType"
        override val jsonMessage get() = fields("type" to typeName)
        override val categories get() = setOf(Tag.ReportAd)
    }

    /** The integrated script returned its own error message. */
    class ReportAdIntegratedScriptError internal constructor(val scriptMessage: String) : Error("Integrated script error: $scriptMessage") {
        override val label get() = "ReportAdIntegratedScriptError"
        /**
         * The script's own message is stored unchanged under "message".
         */
        override val jsonMessage get() = fields("message" to scriptMessage)
        override val categories get() = setOf(Tag.ReportAd)
    }

    /** The integrated script's result could not be decoded. */
    class ReportAdIntegratedScriptResultDecodeError internal constructor(override val cause: Error) : Error("Integrated script result decoding failed: ${cause.message}") {
        override val label get() = "ReportAdIntegratedScriptResultDecodeError"
        /**
         * Nests the decoding error under "error" through Error.encode.
         */
        override val jsonMessage get() = fields("error" to cause)
        override val categories get() = setOf(Tag.ReportAd)
    }

    /** The dedicated script returned no result. */
    object ReportAdDedicatedScriptNoResult : Error("Dedicated script returned no result") {
        override val label get() = "ReportAdDedicatedScriptNoResult"
        /**
         * Differs from ReportAdDedicatedScriptNoResultKey: this error means no result came back at
         * all, while that one means a result came back without its key.
         */
        override val jsonMessage get() = fields()
        override val categories get() = setOf(Tag.ReportAd)
    }

    /** The dedicated script's result has no result key. */
    object ReportAdDedicatedScriptNoResultKey : Error("Dedicated script result has no result key") {
        override val label get() = "ReportAdDedicatedScriptNoResultKey"
        override val jsonMessage get() = fields()
        override val categories get() = setOf(Tag.ReportAd)
    }

    /** The dedicated script returned its own error message. */
    class ReportAdDedicatedScriptError internal constructor(val scriptMessage: String) : Error("Dedicated script error: $scriptMessage") {
        override val label get() = "ReportAdDedicatedScriptError"
        override val jsonMessage get() = fields("message" to scriptMessage)
        override val categories get() = setOf(Tag.ReportAd)

        internal companion object {
            // from is the only factory, and it stores message unchanged.
            fun from(message: String) = ReportAdDedicatedScriptError(message)
        }
    }

    /** The dedicated script's result key holds a value of an unexpected type. */
    class ReportAdDedicatedScriptUnexpectedResultKeyType internal constructor(val typeName: String) : Error("Dedicated script result key of unexpected type $typeName") {
        override val label get() = "ReportAdDedicatedScriptUnexpectedResultKeyType"
        /**
         * Has the same {"type": name} shape as ReportAdDedicatedScriptUnexpectedResultType. Only
         * the label says whether the key's value or the whole result had the wrong type.
         */
        override val jsonMessage get() = fields("type" to typeName)
        override val categories get() = setOf(Tag.ReportAd)

        internal companion object {
            fun from(typeName: String) = ReportAdDedicatedScriptUnexpectedResultKeyType(typeName)
        }
    }

    /** The dedicated script returned a value of an unexpected type. */
    class ReportAdDedicatedScriptUnexpectedResultType internal constructor(val typeName: String) : Error("Dedicated script result of unexpected type $typeName") {
        override val label get() = "ReportAdDedicatedScriptUnexpectedResultType"
        override val jsonMessage get() = fields("type" to typeName)
        override val categories get() = setOf(Tag.ReportAd)

        internal companion object {
            fun from(typeName: String) = ReportAdDedicatedScriptUnexpectedResultType(typeName)
        }
    }

    /** The dedicated script's result is not JSON. */
    class ReportAdDedicatedScriptResultDecodeError internal constructor(override val cause: Error) : Error("Dedicated script result decoding failed: ${cause.message}") {
        override val label get() = "ReportAdDedicatedScriptResultDecodeError"
        /**
         * Nests the decoding error under "error" through Error.encode.
         */
        override val jsonMessage get() = fields("error" to cause)
        override val categories get() = setOf(Tag.ReportAd)

        internal companion object {
            fun from(error: Error) = ReportAdDedicatedScriptResultDecodeError(error)
        }
    }

    //endregion

    //region NativeAd, Runtime

    /** The native ad data could not be turned into WebView content. */
    class NativeAdDataFormWebViewContentString internal constructor(override val cause: Error) : Error("Native ad content generation failed: ${cause.message}") {
        override val label get() = "NativeAdDataFormWebViewContentString"
        /**
         * Nests the conversion error under "error".
         */
        override val jsonMessage get() = fields("error" to cause)
        override val categories get() = setOf(Tag.NativeAd)

        internal companion object {
            fun fromError(error: Error) = NativeAdDataFormWebViewContentString(error)
        }
    }

    /** The native ad of the given source could not be read. */
    class NativeAdFormNativeAdData internal constructor(
        val sourceKey: String,
        override val cause: Error,
    ) : Error("Native ad data from $sourceKey failed: ${cause.message}") {
        override val label get() = "NativeAdFormNativeAdData"
        /**
         * sourceKey is encoded next to the nested error, so the report shows which source failed.
         */
        override val jsonMessage get() = fields("sourceKey" to sourceKey, "error" to cause)
        override val categories get() = setOf(Tag.NativeAd)

        internal companion object {
            fun create(sourceKey: String, error: Error) = NativeAdFormNativeAdData(sourceKey, error)
        }
    }

    /** A field of the native ad could not be read. */
    class NativeAdFormNativeAdDataItemOfUnexpectedType2 internal constructor(
        val sourceKey: String,
        val adDescription: String,
        override val cause: Error,
    ) : Error("Native ad item of $adDescription from $sourceKey failed: ${cause.message}") {
        override val label get() = "NativeAdFormNativeAdDataItemOfUnexpectedType2"
        /**
         * Keys are written in the order sourceKey, ad, error. adDescription is a free-form string,
         * not the ad itself.
         */
        override val jsonMessage get() = fields("sourceKey" to sourceKey, "ad" to adDescription, "error" to cause)
        override val categories get() = setOf(Tag.NativeAd)

        internal companion object {
            fun create(sourceKey: String, adDescription: String, error: Error) =
                NativeAdFormNativeAdDataItemOfUnexpectedType2(sourceKey, adDescription, error)
        }
    }

    /** An object is not an instance of the expected class. */
    class RuntimeInstanceAssertIsKindOfClass internal constructor(
        val instanceDescription: String,
        val typeDescription: String,
    ) : Error("$instanceDescription is not a kind of $typeDescription") {
        override val label get() = "RuntimeInstanceAssertIsKindOfClass"
        /**
         * Both descriptions are strings supplied by the caller, encoded under "instance" and
         * "type". The message reads, for example, "x is not a kind of Y".
         */
        override val jsonMessage get() = fields("instance" to instanceDescription, "type" to typeDescription)
        override val categories get() = setOf(Tag.Runtime)

        internal companion object {
            fun create(instanceDescription: String, typeDescription: String) =
                RuntimeInstanceAssertIsKindOfClass(instanceDescription, typeDescription)
        }
    }

    //endregion
}
