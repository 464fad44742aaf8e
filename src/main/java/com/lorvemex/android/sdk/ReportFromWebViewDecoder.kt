package com.lorvemex.android.sdk

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference to decode_Throws with arity 2: the companion receiver is bound here, so
 * invoke takes only the record and the backtrace.
 */
class ReportFromWebViewDecoder(receiver: Any?) :
    FunctionReferenceImpl(
        2,
        receiver,
        ConfigCodecKt::class.java,
        "decode_Throws",
        "decode_Throws(Lcom/lorvemex/android/sdk/DetectionObserving\$Internal\$ReportFromWebView\$Companion;Lcom/lorvemex/android/sdk/JSON\$Record;Lcom/lorvemex/android/sdk/Parser\$Backtrace;)Lcom/lorvemex/android/sdk/DetectionObserving\$Internal\$ReportFromWebView;",
        1
    ),
    Function2<JSON.Record, Parser.Backtrace, DetectionObserving.Internal.ReportFromWebView> {
    /**
     * All five top-level members and impressionData.provider are required. Decoding stops at the
     * first missing or mistyped one with a ParserDecoding error, so no partial report is ever
     * built. On success the backtrace has the same depth as on entry.
     */
    override fun invoke(
        record: JSON.Record,
        backtrace: Parser.Backtrace
    ): DetectionObserving.Internal.ReportFromWebView {
        val members = record.members

        // Each member lookup pushes its name onto the backtrace; it is popped once the member is decoded.
        val blockingTypeJson = pushMember(
            "blockingType",
            Int::class.javaObjectType,
            backtrace.items,
            members,
            "blockingType"
        ) ?: throw Error.ParserDecoding.atLocation(record, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        // The type check throws before the pop, so the error's backtrace still ends with this
        // member's name.
        if (blockingTypeJson !is JSON.Number) {
            throw Error.ParserDecoding.atLocation(
                blockingTypeJson,
                backtrace,
                Error.ParserDecodingJSONTypeUnexpected.of(
                    arrayOf<Class<*>>(JSON.Number::class.java),
                    blockingTypeJson.javaClass
                )
            )
        }
        val blockingType = blockingTypeJson.number.toInt()
        backtrace.items.removeLastOrNull()

        val blockingIdJson = pushMember(
            "blockingId",
            String::class.java,
            backtrace.items,
            members,
            "blockingId"
        ) ?: throw Error.ParserDecoding.atLocation(record, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        if (blockingIdJson !is JSON.String) {
            throw Error.ParserDecoding.atLocation(
                blockingIdJson,
                backtrace,
                Error.ParserDecodingJSONTypeUnexpected.of(
                    arrayOf<Class<*>>(JSON.String::class.java),
                    blockingIdJson.javaClass
                )
            )
        }
        val blockingId = blockingIdJson.text
        backtrace.items.removeLastOrNull()

        val isBlockedJson = pushMember(
            "isBlocked",
            Boolean::class.javaObjectType,
            backtrace.items,
            members,
            "isBlocked"
        ) ?: throw Error.ParserDecoding.atLocation(record, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        if (isBlockedJson !is JSON.Boolean) {
            throw Error.ParserDecoding.atLocation(
                isBlockedJson,
                backtrace,
                Error.ParserDecodingJSONTypeUnexpected.of(
                    arrayOf<Class<*>>(JSON.Boolean::class.java),
                    isBlockedJson.javaClass
                )
            )
        }
        val isBlocked = isBlockedJson.value
        backtrace.items.removeLastOrNull()

        val impressionDataJson = pushMember(
            "impressionData",
            DetectionObserving.Internal.ImpressionData::class.java,
            backtrace.items,
            members,
            "impressionData"
        ) ?: throw Error.ParserDecoding.atLocation(record, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        // impressionData stays on the backtrace while its nested member is read, so provider
        // errors carry both names in order.
        if (impressionDataJson !is JSON.Record) {
            throw Error.ParserDecoding.atLocation(
                impressionDataJson,
                backtrace,
                Error.ParserDecodingJSONTypeUnexpected.of(
                    arrayOf<Class<*>>(JSON.Record::class.java),
                    impressionDataJson.javaClass
                )
            )
        }
        // The lookup uses the nested record's members and reports a missing provider against
        // impressionData rather than the outer record.
        val providerJson = pushMember(
            "provider",
            String::class.java,
            backtrace.items,
            impressionDataJson.members,
            "provider"
        ) ?: throw Error.ParserDecoding.atLocation(
            impressionDataJson,
            backtrace,
            Error.ParserDecodingFieldMissingAtLocation
        )
        if (providerJson !is JSON.String) {
            throw Error.ParserDecoding.atLocation(
                providerJson,
                backtrace,
                Error.ParserDecodingJSONTypeUnexpected.of(
                    arrayOf<Class<*>>(JSON.String::class.java),
                    providerJson.javaClass
                )
            )
        }
        val provider = providerJson.text
        // This pop removes provider, leaving impressionData on top.
        backtrace.items.removeLastOrNull()
        val impressionData = DetectionObserving.Internal.ImpressionData(provider)
        // This second pop removes impressionData. Dropping either pop would leave stale names that
        // later members' errors would report.
        backtrace.items.removeLastOrNull()

        val debugIdViaAppJson = pushMember(
            "debug_id_inapp",
            UInt::class.java,
            backtrace.items,
            members,
            "debug_id_inapp"
        ) ?: throw Error.ParserDecoding.atLocation(record, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        if (debugIdViaAppJson !is JSON.Number) {
            throw Error.ParserDecoding.atLocation(
                debugIdViaAppJson,
                backtrace,
                Error.ParserDecodingJSONTypeUnexpected.of(
                    arrayOf<Class<*>>(JSON.Number::class.java),
                    debugIdViaAppJson.javaClass
                )
            )
        }
        val debugIdViaApp = debugIdViaAppJson.number.toUInt()
        backtrace.items.removeLastOrNull()

        val debugIdViaWebViewJson = pushMember(
            "debug_id_inwebview",
            UInt::class.java,
            backtrace.items,
            members,
            "debug_id_inwebview"
        ) ?: throw Error.ParserDecoding.atLocation(record, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        if (debugIdViaWebViewJson !is JSON.Number) {
            throw Error.ParserDecoding.atLocation(
                debugIdViaWebViewJson,
                backtrace,
                Error.ParserDecodingJSONTypeUnexpected.of(
                    arrayOf<Class<*>>(JSON.Number::class.java),
                    debugIdViaWebViewJson.javaClass
                )
            )
        }
        // The web view's debug id is required and converted, but not kept in the report.
        debugIdViaWebViewJson.number.toUInt()
        backtrace.items.removeLastOrNull()

        // Field order must match the constructor's parameters. debugIdViaApp is the only debug id
        // passed in.
        return DetectionObserving.Internal.ReportFromWebView(
            blockingType,
            blockingId,
            isBlocked,
            impressionData,
            debugIdViaApp
        )
    }
}
