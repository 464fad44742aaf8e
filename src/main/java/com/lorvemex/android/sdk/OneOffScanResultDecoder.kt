package com.lorvemex.android.sdk

/**
 * Decodes a JSON record into OneOffScanResultInternal. Fields are read in a fixed order (isPassed,
 * debug_id_inapp, debug_id_inwebview), and the first missing or mistyped one throws.
 */
internal class OneOffScanResultDecoder(private val receiver: OneOffScanResultInternal.Companion) :
    (JSON.Record, Parser.Backtrace) -> OneOffScanResultInternal {
    override fun invoke(record: JSON.Record, backtrace: Parser.Backtrace): OneOffScanResultInternal {
        // A missing field raises the error against the whole record; a wrongly typed field raises
        // it against its own value.
        val members = record.members
        val isPassed = run {
            val name = "isPassed"
            val value = FieldDecoder.decode(
                name,
                Boolean::class.javaObjectType,
                backtrace.path,
                members,
                name
            ) as JSON?
                ?: throw Error.ParserDecoding.forDecoder(
                    record,
                    backtrace,
                    Error.ParserDecodingFieldMissingAtLocation
                )
            if (value !is JSON.JsonBoolean) {
                throw Error.ParserDecoding.forDecoder(
                    value,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.create(
                        arrayOf<Class<*>>(JSON.JsonBoolean::class.java),
                        value.javaClass
                    )
                )
            }
            // The path entry is dropped only once the field has passed its checks, so an error
            // thrown above leaves backtrace.path as it stood for this field.
            backtrace.path.removeLastOrNull()
            value.value
        }
        val debugIdInApp = run {
            val name = "debug_id_inapp"
            val value = FieldDecoder.decode(
                name,
                UInt::class.java,
                backtrace.path,
                members,
                name
            ) as JSON?
                ?: throw Error.ParserDecoding.forDecoder(
                    record,
                    backtrace,
                    Error.ParserDecodingFieldMissingAtLocation
                )
            if (value !is JSON.JsonNumber) {
                throw Error.ParserDecoding.forDecoder(
                    value,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.create(
                        arrayOf<Class<*>>(JSON.JsonNumber::class.java),
                        value.javaClass
                    )
                )
            }
            val number = value.number.toUInt()
            backtrace.path.removeLastOrNull()
            number
        }
        // Decoded and validated, but not part of the result
        run {
            // This field is still required and must be a number. A record without it fails to
            // decode even though the result never uses it.
            val name = "debug_id_inwebview"
            val value = FieldDecoder.decode(
                name,
                UInt::class.java,
                backtrace.path,
                members,
                name
            ) as JSON?
                ?: throw Error.ParserDecoding.forDecoder(
                    record,
                    backtrace,
                    Error.ParserDecodingFieldMissingAtLocation
                )
            if (value !is JSON.JsonNumber) {
                throw Error.ParserDecoding.forDecoder(
                    value,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.create(
                        arrayOf<Class<*>>(JSON.JsonNumber::class.java),
                        value.javaClass
                    )
                )
            }
            value.number.toUInt()
            backtrace.path.removeLastOrNull()
        }
        // debug_id_inwebview is left out here; only isPassed and debugIdInApp reach the result.
        return OneOffScanResultInternal(
            isPassed,
            debugIdInApp
        )
    }
}
