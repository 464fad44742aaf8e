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
        // An exact sdkVersionString matches only the literal "6.2.0"; no field of this environment
        // is consulted.
        val matchesSdkVersionString = when (val sdkVersionString = rule.sdkVersionString) {
            null, NullableString.Null -> true
            is NullableString.Value -> "6.2.0" == sdkVersionString.value
        }
        // When the rule has no android conditions, every one counts as passed; the elvis only
        // fires on null android, since run always yields a Boolean.
        val matchesAndroid = rule.android?.run {
            // Each constraint is compared with the environment field of the same name, e.g.
            // manufacturer against android.manufacturer. All string comparisons
            // are exact and case-sensitive.
            val matchesManufacturer = when (val x = this.manufacturer) {
                null, NullableString.Null -> true
                is NullableString.Value -> android.manufacturer == x.value
            }
            val matchesModel = when (val x = this.model) {
                null, NullableString.Null -> true
                is NullableString.Value -> android.model == x.value
            }
            val matchesVersionCodename = when (val x = this.versionCodename) {
                null, NullableString.Null -> true
                is NullableString.Value -> android.versionCodename == x.value
            }
            val matchesVersionIncremental = when (val x = this.versionIncremental) {
                null, NullableString.Null -> true
                is NullableString.Value -> android.versionIncremental == x.value
            }
            // The only integer constraint; it is checked against the SDK level, e.g. Value(34)
            // matches only SDK_INT 34.
            val matchesVersionSDKInt = when (val x = this.versionSDKInt) {
                null, NullableInt.Null -> true
                is NullableInt.Value -> android.versionSDKInt == x.value
            }
            val matchesVersionRelease = when (val x = this.versionRelease) {
                null, NullableString.Null -> true
                is NullableString.Value -> android.versionRelease == x.value
            }
            val matchesUtsSysname = when (val x = this.utsSysname) {
                null, NullableString.Null -> true
                is NullableString.Value -> android.sysname == x.value
            }
            val matchesUtsMachine = when (val x = this.utsMachine) {
                null, NullableString.Null -> true
                is NullableString.Value -> android.machine == x.value
            }
            val matchesUtsRelease = when (val x = this.utsRelease) {
                null, NullableString.Null -> true
                is NullableString.Value -> android.release == x.value
            }
            val matchesUtsVersion = when (val x = this.utsVersion) {
                null, NullableString.Null -> true
                is NullableString.Value -> android.version == x.value
            }

            matchesManufacturer &&
                matchesModel &&
                matchesVersionCodename &&
                matchesVersionIncremental &&
                matchesVersionSDKInt &&
                matchesVersionRelease &&
                matchesUtsSysname &&
                matchesUtsMachine &&
                matchesUtsRelease &&
                matchesUtsVersion
        } ?: true
        return matchesSdkVersionString && matchesAndroid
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
