package com.lorvemex.android.sdk

/**
 * Decodes a JSON record into WerrorInWebView. All seven fields are required. The first missing or
 * mistyped field throws, and the fields after it are not read.
 */
internal class WerrorInWebViewDecoder(private val receiver: WerrorInWebView.Companion) :
    (JSON.Record, Parser.Backtrace) -> WerrorInWebView {
    override fun invoke(record: JSON.Record, backtrace: Parser.Backtrace): WerrorInWebView {
        val members = record.members
        val label = run {
            val name = "label"
            // A missing field raises the error against the whole record; a wrongly typed one
            // raises it against the offending value.
            val value = FieldDecoder.decode(
                name,
                String::class.java,
                backtrace.path,
                members,
                name
            ) as JSON?
                ?: throw Error.ParserDecoding.forDecoder(
                    record,
                    backtrace,
                    Error.ParserDecodingFieldMissingAtLocation
                )
            if (value !is JSON.JsonString) {
                throw Error.ParserDecoding.forDecoder(
                    value,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.create(
                        arrayOf<Class<*>>(JSON.JsonString::class.java),
                        value.javaClass
                    )
                )
            }
            // The path entry is dropped only after the checks pass. When an error is thrown,
            // backtrace.path is left unchanged, so the error is raised with the path still at this
            // field.
            backtrace.path.removeLastOrNull()
            value.text
        }
        val src = run {
            val name = "src"
            val value = FieldDecoder.decode(
                name,
                String::class.java,
                backtrace.path,
                members,
                name
            ) as JSON?
                ?: throw Error.ParserDecoding.forDecoder(
                    record,
                    backtrace,
                    Error.ParserDecodingFieldMissingAtLocation
                )
            if (value !is JSON.JsonString) {
                throw Error.ParserDecoding.forDecoder(
                    value,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.create(
                        arrayOf<Class<*>>(JSON.JsonString::class.java),
                        value.javaClass
                    )
                )
            }
            backtrace.path.removeLastOrNull()
            value.text
        }
        val message = run {
            val name = "message"
            // message accepts any JSON value with no type check and is kept as raw JSON.
            val value = FieldDecoder.decode(
                name,
                JSON::class.java,
                backtrace.path,
                members,
                name
            ) as JSON?
                ?: throw Error.ParserDecoding.forDecoder(
                    record,
                    backtrace,
                    Error.ParserDecodingFieldMissingAtLocation
                )
            backtrace.path.removeLastOrNull()
            value
        }
        val propertyId = run {
            val name = "property_id"
            val value = FieldDecoder.decode(
                name,
                PropertyId::class.java,
                backtrace.path,
                members,
                name
            ) as JSON?
                ?: throw Error.ParserDecoding.forDecoder(
                    record,
                    backtrace,
                    Error.ParserDecodingFieldMissingAtLocation
                )
            if (value !is JSON.JsonString) {
                throw Error.ParserDecoding.forDecoder(
                    value,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.create(
                        arrayOf<Class<*>>(JSON.JsonString::class.java),
                        value.javaClass
                    )
                )
            }
            // property_id must be a JSON string that PropertyId.parse accepts. On a parse failure,
            // the parser's own error is thrown against the string value, and the path entry is not
            // dropped.
            when (val parsed = PropertyId.parse(value.text)) {
                is Result.Success -> {
                    val id = parsed.value as PropertyId
                    backtrace.path.removeLastOrNull()
                    id
                }
                is Result.Failure -> throw Error.ParserDecoding.forDecoder(
                    value,
                    backtrace,
                    parsed.error as Error
                )
            }
        }
        val uh = run {
            val name = "uh"
            val value = FieldDecoder.decode(
                name,
                String::class.java,
                backtrace.path,
                members,
                name
            ) as JSON?
                ?: throw Error.ParserDecoding.forDecoder(
                    record,
                    backtrace,
                    Error.ParserDecodingFieldMissingAtLocation
                )
            if (value !is JSON.JsonString) {
                throw Error.ParserDecoding.forDecoder(
                    value,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.create(
                        arrayOf<Class<*>>(JSON.JsonString::class.java),
                        value.javaClass
                    )
                )
            }
            backtrace.path.removeLastOrNull()
            value.text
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
        val debugIdInWebView = run {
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
            val number = value.number.toUInt()
            backtrace.path.removeLastOrNull()
            number
        }
        // The arguments are positional. label, src and uh are all Strings, so swapping any of them
        // would still compile and silently mislabel data.
        return WerrorInWebView(
            label,
            src,
            message,
            propertyId,
            uh,
            debugIdInApp,
            debugIdInWebView
        )
    }
}
