/*
 * Formats a type descriptor as its bracketed key followed by the type's canonical name, or
 * "unknown" when the type has no canonical name.
 */
package com.lorvemex.android.sdk

internal object ClassLabel : (Parser.TypeDescriptor) -> CharSequence {
    fun format(descriptor: Parser.TypeDescriptor): String = "[${descriptor.key}]::${descriptor.type.canonicalName ?: "unknown"}"
    override fun invoke(descriptor: Parser.TypeDescriptor): String = format(descriptor)
}
