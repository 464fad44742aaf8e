/*
 * Declares three marker annotations with no members that only tag declarations for shrinker keep
 * rules. BINARY retention stores them in the compiled class files, where a shrinker reads them,
 * but hides them from runtime reflection.
 */
package com.lorvemex.android.sdk

/** Public API of the SDK: kept as is by code shrinkers. */
@Retention(AnnotationRetention.BINARY)
@Target(
    AnnotationTarget.CLASS, AnnotationTarget.CONSTRUCTOR, AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY, AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER
)
annotation class LorvemexAPI

/** Called by the Android runtime (reflection, JavaScript, androidx.startup): kept by code shrinkers. */
@Retention(AnnotationRetention.BINARY)
@Target(
    AnnotationTarget.CLASS, AnnotationTarget.CONSTRUCTOR, AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY, AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER
)
annotation class LorvemexAPIRuntime

/** Must not be inlined or removed by code shrinkers. */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
annotation class LorvemexDoNotOptimize
