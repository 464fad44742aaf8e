/*
 * Holds compiled URL patterns, each wrapped in a PatternRule, plus a shared empty instance for
 * when there are no rules.
 */
package com.lorvemex.android.sdk

import java.util.regex.Pattern

class UrlRegexFilter {
    val patterns: Array<PatternRule>

    class PatternRule(val pattern: Pattern) {  }

    constructor(patterns: Array<PatternRule>) {
        // The array is stored as given and not copied, so writes through the caller's array show
        // up in this filter.
        this.patterns = patterns
    }

    companion object {
        /**
         * A shared instance with no rules; its array is shared, so never write into it.
         */
        val EMPTY: UrlRegexFilter = UrlRegexFilter(patterns = emptyArray())
    }
}
