/*
 * Holds a Parser.Converter privately and implements Parser.SafeCastFunction from Any to nullable
 * Any.
 */
package com.lorvemex.android.sdk

internal class SafeCastAdapter(private val converter: Parser.Converter) : Parser.SafeCastFunction<Any, Any?>
