/*
 * Resolves an effective CDN configuration from a default plus named profiles chosen by weighted
 * random draws. resolve first checks every named target against the profile map. It then picks one
 * entry per weighted group using a single random value, drops picks whose criteria reject the
 * environment, and layers the remaining profiles over the default in group order. The nested
 * classes are the plain data it reads and returns: targets with weights and criteria, profiles
 * holding a partial CdnConfig, and a Resolution carrying the merged config, the last propertyId
 * set and the applied names.
 */
package com.lorvemex.android.sdk

import java.net.URL

internal class CdnConfigResolver(
    val defaultConfig: CdnConfig,
    val weightedGroups: List<List<WeightedTarget>>?,
    val profiles: Map<String, Profile>?,
) {
    /**
     * Returns Failure when any group names an unknown profile, otherwise Success. The same
     * randomValue is scaled against every group, so groups with matching weight layouts pick
     * entries at the same relative position.
     */
    fun resolve(randomValue: Double, environment: Environment): Result<Resolution, Error> {
        // Null groups or profiles act as empty. No groups yields the default config, and with no
        // profiles any named target fails validation.
        val resolvedGroups = weightedGroups.orEmpty()
        val knownNames = profiles.orEmpty().keys

        // Every named target must refer to a defined profile
        val invalidName = resolvedGroups
            .asSequence()
            .flatten()
            .filterNot { it.target == null || it.target == NullableString.Null }
            .map {
                // Entries with a null target or the Null marker were filtered out just above, so
                // this branch expects only Value.
                when (val target = it.target) {
                    is NullableString.Value -> target.value
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            .firstOrNull { it !in knownNames }

        // Validation runs before any selection, so a bad name fails the call even if the draw
        // would never pick it. The reported name is the first unknown one in group order.
        if (invalidName != null) {
            return Result.Failure(Error.ConfigCDNResolutionMissingAdditionalConfig1.create(invalidName))
        }

        // One entry per group, picked by cumulative weight; the last entry is the fallback
        val resolvedNames = resolvedGroups.mapNotNull { entries ->
            val total = entries.sumOf { it.weight }
            // Worked example: weights 1 and 3 give a total of 4, and randomValue 0.5 scales to
            // 2.0. The cursor reaches 1 (2.0 < 1 is false) and then 4 (2.0 < 4 is true), so the
            // second entry is picked.
            val scaled = randomValue * total
            var cursor = 0.0
            // firstOrNull stops at the first match, so cursor only accumulates weights up to the
            // chosen entry.
            val selected = entries.firstOrNull { entry ->
                cursor += entry.weight
                scaled < cursor
            } ?: entries.lastOrNull()
            // A picked entry without a target, or with the Null marker, contributes no profile for
            // this group.
            val name = selected?.target ?: return@mapNotNull null
            if (name == NullableString.Null) return@mapNotNull null
            val targetName = when (name) {
                is NullableString.Value -> name.value
                else -> throw NoWhenBranchMatchedException()
            }
            // Criteria travel with the name so the environment check below applies to the picked
            // entry only. A rejected pick is not replaced by another entry from its group.
            targetName to selected.criteria
        }.filter { (_, criteria) ->
            val includeMatches = criteria?.include?.let { environment.matches(it) } ?: true
            val excludeMatches = criteria?.exclude?.let { environment.matches(it) } ?: false
            // A missing include counts as a match and a missing exclude never excludes, so an
            // entry with no criteria always passes. An entry matching both include and exclude is
            // dropped.
            includeMatches && !excludeMatches
        }.map { it.first }

        // Starts from the default. Fields the default leaves null stay null unless a profile sets
        // them.
        var selectedConfig = defaultConfig
        var selectedPropertyId: PropertyId? = null

        // Profiles are applied in order; each one overrides only the values it sets
        resolvedNames.forEach { name ->
            val profile = profiles?.get(name) ?: return Result.Failure(Error.ConfigCDNResolutionMissingAdditionalConfig2.create(name))
            // A later profile's propertyId replaces an earlier one; a profile without one keeps
            // the earlier one.
            profile.propertyId?.let { selectedPropertyId = it }
            // Each non-null field of the profile replaces the running value, while null keeps it.
            // For example, default enableRate 0.1, then profile A with 0.5, then profile B with
            // null gives 0.5.
            val config = profile.config
            selectedConfig = CdnConfig(
                metricsServer = config.metricsServer ?: selectedConfig.metricsServer,
                adReporterEnabled = config.adReporterEnabled ?: selectedConfig.adReporterEnabled,
                mergePolicy = config.mergePolicy ?: selectedConfig.mergePolicy,
                configTimeToLive = config.configTimeToLive ?: selectedConfig.configTimeToLive,
                initSamplingRate = config.initSamplingRate ?: selectedConfig.initSamplingRate,
                updateSamplingRate = config.updateSamplingRate ?: selectedConfig.updateSamplingRate,
                errorsTagsToReport = config.errorsTagsToReport ?: selectedConfig.errorsTagsToReport,
                detectionObservingSubmitRate = config.detectionObservingSubmitRate ?: selectedConfig.detectionObservingSubmitRate,
                detectionObservingCallbackRate = config.detectionObservingCallbackRate ?: selectedConfig.detectionObservingCallbackRate,
                debugEnabled = config.debugEnabled ?: selectedConfig.debugEnabled,
                enableRate = config.enableRate ?: selectedConfig.enableRate,
                httpCachingEnabled = config.httpCachingEnabled ?: selectedConfig.httpCachingEnabled,
                exclusionEnvironmentExclude = config.exclusionEnvironmentExclude ?: selectedConfig.exclusionEnvironmentExclude,
                exclusionEnvironmentInclude = config.exclusionEnvironmentInclude ?: selectedConfig.exclusionEnvironmentInclude,
                exclusionEnvironmentPolicy = config.exclusionEnvironmentPolicy ?: selectedConfig.exclusionEnvironmentPolicy,
                integrationEnabled = config.integrationEnabled ?: selectedConfig.integrationEnabled,
                integrationFindPreferByField = config.integrationFindPreferByField ?: selectedConfig.integrationFindPreferByField,
                integrationFindFallbackToAlternative = config.integrationFindFallbackToAlternative ?: selectedConfig.integrationFindFallbackToAlternative,
                integrationIntegrationPreferByImported = config.integrationIntegrationPreferByImported ?: selectedConfig.integrationIntegrationPreferByImported,
                integrationIntegrationFallbackToAlternative = config.integrationIntegrationFallbackToAlternative ?: selectedConfig.integrationIntegrationFallbackToAlternative,
                integrationIntegrationImportedValues = config.integrationIntegrationImportedValues ?: selectedConfig.integrationIntegrationImportedValues,
                environmentSamplingRate = config.environmentSamplingRate ?: selectedConfig.environmentSamplingRate,
                scanningEnabled = config.scanningEnabled ?: selectedConfig.scanningEnabled,
                deviceMemoryThreshold = config.deviceMemoryThreshold ?: selectedConfig.deviceMemoryThreshold,
                virtualMemoryThreshold = config.virtualMemoryThreshold ?: selectedConfig.virtualMemoryThreshold,
                scanningScriptServer = config.scanningScriptServer ?: selectedConfig.scanningScriptServer,
                webAdProviders = config.webAdProviders ?: selectedConfig.webAdProviders,
                webAdReporterEnabled = config.webAdReporterEnabled ?: selectedConfig.webAdReporterEnabled,
                webAdReporterEndpoint = config.webAdReporterEndpoint ?: selectedConfig.webAdReporterEndpoint,
                webDebugEnabled = config.webDebugEnabled ?: selectedConfig.webDebugEnabled,
                webEnabled = config.webEnabled ?: selectedConfig.webEnabled,
                webErrorsTagsToReport = config.webErrorsTagsToReport ?: selectedConfig.webErrorsTagsToReport,
                webExclusionScanningRules = config.webExclusionScanningRules ?: selectedConfig.webExclusionScanningRules,
                webPassbackVariables = config.webPassbackVariables ?: selectedConfig.webPassbackVariables,
                webMalwareScanningRules = config.webMalwareScanningRules ?: selectedConfig.webMalwareScanningRules,
                webAutoCloseInterstitials = config.webAutoCloseInterstitials ?: selectedConfig.webAutoCloseInterstitials,
                webExpandablesRate = config.webExpandablesRate ?: selectedConfig.webExpandablesRate,
                webCreativeSamplingRate = config.webCreativeSamplingRate ?: selectedConfig.webCreativeSamplingRate,
                webScanningEnabled = config.webScanningEnabled ?: selectedConfig.webScanningEnabled,
            )
        }

        // names lists the applied profiles in group order. It is empty when nothing was picked,
        // which leaves the default config and a null propertyId.
        return Result.Success(
            Resolution(
                propertyId = selectedPropertyId,
                config = selectedConfig,
                names = resolvedNames.toTypedArray(),
            )
        )
    }

    /**
     * A named override whose config is partial: null fields inherit whatever value came before.
     */
    class Profile(
        val propertyId: PropertyId?,
        val config: CdnConfig,
    )

    /**
     * propertyId stays null when no applied profile sets one.
     */
    class Resolution(
        val propertyId: PropertyId?,
        val config: CdnConfig,
        val names: Array<String>,
    )

    /**
     * weight is relative to the other entries in the same group; only its share of the group total
     * affects the pick.
     */
    class WeightedTarget(
        val target: NullableString?,
        val weight: Double,
        val criteria: Criteria?,
    )

    /**
     * Passed as-is to environment.matches for the include or exclude side of a Criteria.
     */
    internal class Condition(
        val sdkVersionString: NullableString? = null,
        val android: Targeting? = null,
    ) {
        class Empty
    }

    /**
     * Every field defaults to null, so a Targeting can name only the attributes it cares about.
     */
    internal class Targeting(
        val manufacturer: NullableString? = null,
        val model: NullableString? = null,
        val versionCodename: NullableString? = null,
        val versionIncremental: NullableString? = null,
        val versionSDKInt: NullableInt? = null,
        val versionRelease: NullableString? = null,
        val utsSysname: NullableString? = null,
        val utsMachine: NullableString? = null,
        val utsRelease: NullableString? = null,
        val utsVersion: NullableString? = null,
    )

    class Criteria(
        val include: Condition? = null,
        val exclude: Condition? = null,
    )

    /**
     * All fields are nullable, so the same type serves as the default, as a profile's partial
     * override and as the merged result.
     */
    class CdnConfig(
        val metricsServer: URL?,
        val adReporterEnabled: Boolean?,
        val mergePolicy: MergePolicy?,
        val configTimeToLive: Weighting?,
        val initSamplingRate: Double?,
        val updateSamplingRate: Double?,
        val errorsTagsToReport: Set<Error.Tag>?,
        val detectionObservingSubmitRate: Double?,
        val detectionObservingCallbackRate: Double?,
        val debugEnabled: Boolean?,
        val enableRate: Double?,
        val httpCachingEnabled: Boolean?,
        val exclusionEnvironmentExclude: UrlRegexFilter?,
        val exclusionEnvironmentInclude: UrlRegexFilter?,
        val exclusionEnvironmentPolicy: Policy?,
        val integrationEnabled: Boolean?,
        val integrationFindPreferByField: Boolean?,
        val integrationFindFallbackToAlternative: Boolean?,
        val integrationIntegrationPreferByImported: Boolean?,
        val integrationIntegrationFallbackToAlternative: Boolean?,
        val integrationIntegrationImportedValues: IntArray?,
        val environmentSamplingRate: Double?,
        val scanningEnabled: Boolean?,
        val deviceMemoryThreshold: MemoryThreshold?,
        val virtualMemoryThreshold: MemoryThreshold?,
        val scanningScriptServer: URL?,
        val webAdProviders: JsonValue?,
        val webAdReporterEnabled: JsonValue?,
        val webAdReporterEndpoint: JsonValue?,
        val webDebugEnabled: JsonValue?,
        val webEnabled: JsonValue?,
        val webErrorsTagsToReport: JsonValue?,
        val webExclusionScanningRules: JsonValue?,
        val webPassbackVariables: JsonValue?,
        val webMalwareScanningRules: JsonValue?,
        val webAutoCloseInterstitials: JsonValue?,
        val webExpandablesRate: JsonValue?,
        val webCreativeSamplingRate: JsonValue?,
        val webScanningEnabled: JsonValue?,
    ) {
        companion object
    }

    companion object
}
