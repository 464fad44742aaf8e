package com.lorvemex.android.sdk

import android.os.Build
import android.system.Os

@LorvemexAPIRuntime
class Environment(
    internal val android: Android
) {
    @LorvemexAPIRuntime
    class Android (
        @LorvemexAPIRuntime
        val manufacturer: String,
        @LorvemexAPIRuntime
        val versionCodename: String,
        @LorvemexAPIRuntime
        val versionSDKInt: Int,
        val sysname: String,
        val machine: String,
        val release: String,
        val version: String
    ) {
        /**
         * These three are not constructor parameters. They are always read from Build when an
         * Android is constructed, so a caller cannot supply other values.
         */
        @LorvemexAPIRuntime
        val model: String = Build.MODEL
        @LorvemexAPIRuntime
        val versionIncremental: String = Build.VERSION.INCREMENTAL

        @LorvemexAPIRuntime
        val versionRelease: String = Build.VERSION.RELEASE

        companion object
    }

    // Every constraint of the rule has to accept this environment; a missing or wildcard constraint accepts anything.
    internal fun matches(rule: CdnConfigResolver.Condition): Boolean {
        // An exact subject matches only the literal "6.2.0"; no field of this environment is
        // consulted.
        val matchesSubject = when (val subject = rule.subject) {
            null, NullableString.Null -> true
            is NullableString.Value -> "6.2.0" == subject.value
        }
        // When the rule has no details, every detail constraint counts as passed; the elvis only
        // fires on null details, since run always yields a Boolean.
        val matchesDetails = rule.details?.run {
            // Each constraint is compared with the environment field shown on its branch, whatever
            // the constraint is named, e.g. domains against manufacturer. All string comparisons
            // are exact and case-sensitive.
            val matchesDomains = when (val x = this.domains) {
                null, NullableString.Null -> true
                is NullableString.Value -> android.manufacturer == x.value
            }
            val matchesPaths = when (val x = this.paths) {
                null, NullableString.Null -> true
                is NullableString.Value -> android.model == x.value
            }
            val matchesBundles = when (val x = this.bundles) {
                null, NullableString.Null -> true
                is NullableString.Value -> android.versionCodename == x.value
            }
            val matchesCategories = when (val x = this.categories) {
                null, NullableString.Null -> true
                is NullableString.Value -> android.versionIncremental == x.value
            }
            // The only integer constraint; it is checked against the SDK level, e.g. IntExact(34)
            // matches only SDK_INT 34.
            val matchesModes = when (val x = this.mode) {
                null, NullableInt.Null -> true
                is NullableInt.Value -> android.versionSDKInt == x.value
            }
            val matchesSizes = when (val x = this.sizes) {
                null, NullableString.Null -> true
                is NullableString.Value -> android.versionRelease == x.value
            }
            val matchesLanguages = when (val x = this.languages) {
                null, NullableString.Null -> true
                is NullableString.Value -> android.sysname == x.value
            }
            val matchesRegions = when (val x = this.regions) {
                null, NullableString.Null -> true
                is NullableString.Value -> android.machine == x.value
            }
            val matchesPlatforms = when (val x = this.platforms) {
                null, NullableString.Null -> true
                is NullableString.Value -> android.release == x.value
            }
            val matchesDevices = when (val x = this.devices) {
                null, NullableString.Null -> true
                is NullableString.Value -> android.version == x.value
            }

            matchesDomains &&
                matchesPaths &&
                matchesBundles &&
                matchesCategories &&
                matchesModes &&
                matchesSizes &&
                matchesLanguages &&
                matchesRegions &&
                matchesPlatforms &&
                matchesDevices
        } ?: true
        return matchesSubject && matchesDetails
    }
    companion object {
        /**
         * Built once when the companion is initialised; Build and uname values are not re-read
         * afterwards.
         */
        val shared =
            create()

        fun create(): Environment {
            // The last four constructor values come from this single uname call, so they describe
            // the same kernel snapshot.
            val utsname = Os.uname()
            return Environment(
                Android(
                    manufacturer = Build.MANUFACTURER,
                    versionCodename = Build.VERSION.CODENAME,
                    versionSDKInt = Build.VERSION.SDK_INT,
                    sysname = utsname.sysname,
                    machine = utsname.machine,
                    release = utsname.release,
                    version = utsname.version
                )
            )
        }
    }
}
