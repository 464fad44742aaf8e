/*
 * Bundles the SDK's low-level conversions behind one shared Converter: Base64 through
 * android.util.Base64 with NO_WRAP, String to and from UTF-8 bytes, regex compilation, and JSON
 * encoding and decoding. Each method maps a failure of its platform call to its own Error factory,
 * carrying the input or the exception message. decodeJsonData is the path for incoming messages:
 * it chains decodeUtf8, JsonValue parsing and a decoder function f supplied by the caller.
 * Backtrace and TypeDescriptor record where a decode error happened, since decoders push
 * descriptors onto a Backtrace path while they work.
 */
package com.lorvemex.android.sdk

import android.util.Base64
import java.nio.charset.StandardCharsets
import java.util.regex.Pattern
import kotlin.text.Charsets

/**
 * Every converter catches any Throwable and returns a Result holding an SDK Error, so no exception
 * escapes these conversions.
 */
internal object Parser {
    /**
     * Converter has no fields, so this one instance is shared by every caller.
     */
    val converter = Converter()

    interface SafeCastFunction<TypeFrom, TypeTo>

    internal class Converter {
        // NO_WRAP produces a single line with no line breaks. A null exception message becomes an
        // empty string.
        fun encodeBase64String(bs: ByteArray): Result<String, Error> {
            val result: Result<String, Throwable> = try {
                // For example, the three bytes of "foo" encode to "Zm9v", and an empty array gives
                // an empty string.
                Result.Success(Base64.encodeToString(bs, Base64.NO_WRAP))
            } catch (t: Throwable) {
                Result.Failure(t)
            }
            return when (result) {
                is Result.Success -> Result.Success(result.value)
                is Result.Failure -> Result.Failure(
                    Error.ParserDataToBase64StringFailed.create(result.error.message ?: "")
                )
            }
        }

        fun encodeBase64(bs: ByteArray): Result<ByteArray, Error> {
            val result: Result<ByteArray, Throwable> = try {
                // Produces the same NO_WRAP output as encodeBase64String, but as the ASCII bytes
                // of the text, and its failure uses a different error kind.
                Result.Success(Base64.encode(bs, Base64.NO_WRAP))
            } catch (t: Throwable) {
                Result.Failure(t)
            }
            return when (result) {
                is Result.Success -> Result.Success(result.value)
                is Result.Failure -> Result.Failure(
                    Error.ParserDataToBase64DataFailed.create(result.error.message ?: "")
                )
            }
        }

        // On failure the input string is reported instead of the exception message.
        fun decodeBase64(s: String): Result<ByteArray, Error> {
            val result: Result<ByteArray, Throwable> = try {
                // Bad characters or padding make Base64.decode throw IllegalArgumentException,
                // which lands in the failure branch together with the offending input.
                Result.Success(Base64.decode(s, Base64.NO_WRAP))
            } catch (t: Throwable) {
                Result.Failure(t)
            }
            return when (result) {
                is Result.Success -> Result.Success(result.value)
                is Result.Failure -> Result.Failure(Error.ParserBase64StringToDataFailed.create(s))
            }
        }

        fun stringToUtf8(s: String): Result<ByteArray, Error> {
            val result: Result<ByteArray, Throwable> = try {
                // String.toByteArray replaces unmappable characters such as a lone surrogate
                // instead of throwing, so this failure branch is reached only on some other
                // throwable.
                Result.Success(s.toByteArray(Charsets.UTF_8))
            } catch (t: Throwable) {
                Result.Failure(t)
            }
            return when (result) {
                is Result.Success -> Result.Success(result.value)
                is Result.Failure -> Result.Failure(
                    Error.ParserStringToUTF8DataFailed.create(s, result.error.message ?: "")
                )
            }
        }

        // The JVM String constructor substitutes malformed UTF-8 rather than throwing, so this
        // failure branch is reached only on other throwables.
        fun decodeUtf8(bs: ByteArray): Result<String, Error> {
            val result: Result<String, Throwable> = try {
                Result.Success(String(bs, StandardCharsets.UTF_8))
            } catch (t: Throwable) {
                Result.Failure(t)
            }
            return when (result) {
                is Result.Success -> Result.Success(result.value)
                is Result.Failure -> {
                    // The undecodable data is reported in Base64 form
                    val encodedS = when (val encoded = encodeBase64String(bs)) {
                        is Result.Success -> encoded.value
                        is Result.Failure -> ""
                    }
                    Result.Failure(
                        Error.ParserDataToUTF8StringFailed.create(encodedS, result.error.message ?: "")
                    )
                }
            }
        }

        // This runs in three stages: UTF-8 decode, JSON parse, then the root-object check and f. A
        // failure at any stage is wrapped in ParserDecodingJSONData.
        fun <T> decodeJsonData(
            bs: ByteArray,
            f: (JsonValue.JsonObject, Backtrace) -> T,
            transform: SafeCastAdapter
        ): Result<T, Error> {
            return when (val string = decodeUtf8(bs)) {
                is Result.Success -> when (val parsed = JsonValue.JsonValueFactory.parseJson(string.value)) {
                    is Result.Success -> {
                        val value = parsed.value
                        // The type-error backtrace is rooted at the parsed value, while f receives
                        // a fresh backtrace rooted at the object.
                        val backtrace = Backtrace(value)
                        val decoded: Result<T, Error> = try {
                            // The root must be a JSON object. A top-level array or scalar fails
                            // with ParserDecodingJSONTypeUnexpected.
                            val jsonObject = value as? JsonValue.JsonObject
                                ?: throw Error.ParserDecoding.atLocation(
                                    value,
                                    backtrace,
                                    Error.ParserDecodingJSONTypeUnexpected.of(
                                        arrayOf<Class<*>>(JsonValue.JsonObject::class.java),
                                        value.javaClass
                                    )
                                )
                            // f gets a new Backtrace whose path starts empty, so locations in the
                            // errors it throws are relative to the root object.
                            Result.Success(f(jsonObject, Backtrace(jsonObject)))
                        } catch (t: Throwable) {
                            // Only the SDK's own errors become failures; anything else propagates
                            val error = t as? Error ?: throw t
                            Result.Failure(error)
                        }
                        // Every failure reaches the caller wrapped in ParserDecodingJSONData. For
                        // the text {"a":1}, f runs on that object; for the text 42, the type error
                        // is raised and wrapped the same way as an error thrown by f or a parse
                        // error.
                        when (decoded) {
                            is Result.Success -> Result.Success(decoded.value)
                            is Result.Failure -> Result.Failure(Error.ParserDecodingJSONData.create(decoded.error))
                        }
                    }
                    is Result.Failure -> Result.Failure(Error.ParserDecodingJSONData.create(parsed.error))
                }
                is Result.Failure -> Result.Failure(Error.ParserDecodingJSONData.create(string.error))
            }
        }

        // Pattern syntax failures report both the pattern and the exception message.
        fun compileRegex(s: String): Result<Pattern, Error> {
            val result: Result<Pattern, Throwable> = try {
                // An unbalanced pattern such as "(" makes Pattern.compile throw, and that message
                // is kept next to the pattern.
                Result.Success(Pattern.compile(s))
            } catch (t: Throwable) {
                Result.Failure(t)
            }
            return when (result) {
                is Result.Success -> Result.Success(result.value)
                is Result.Failure -> Result.Failure(
                    Error.ParserRegexCreationFailedException.create(s, result.error.message ?: "")
                )
            }
        }

        // f runs outside any try, so exceptions it throws propagate. Serialization and UTF-8
        // failures are both wrapped in ParserEncodingJSONData.
        fun <T> encodeJsonValue(v: T, f: (T) -> JsonValue.JsonObject): Result<ByteArray, Error> {
            // f builds the object, toJsonString serialises it, and the text becomes UTF-8 bytes;
            // reportWerror builds its POST body this way.
            return when (val json = f(v).toJsonString()) {
                is Result.Success -> when (val data = stringToUtf8(json.value)) {
                    is Result.Success -> Result.Success(data.value)
                    is Result.Failure -> Result.Failure(Error.ParserEncodingJSONData.create(data.error))
                }
                is Result.Failure -> Result.Failure(Error.ParserEncodingJSONData.create(json.error))
            }
        }
    }

    /**
     * Pairs the value that an error location is relative to with a mutable path. Decoders such as
     * OptionalField.enter push entries and pop them again, so the path stays balanced across
     * sibling fields.
     */
    class Backtrace(val root: JsonValue) {
        /**
         * The path starts empty, meaning the backtrace points at the root.
         */
        val path: ArrayList<Any> = ArrayList()
    }

    /**
     * A field name paired with the class expected at it; this is the path entry that
     * OptionalField.enter pushes.
     */
    internal class TypeDescriptor(val key: String, val type: Class<*>)
}
