package com.lorvemex.android.sdk

import java.net.URL

internal class CdnConfigResolver(
    val defaultConfig: CdnConfig,
    val weightedGroups: List<List<WeightedTarget>>?,
    val profiles: Map<String, Profile>?,
) {
    /**
     * Validates every named target first, then picks one entry per group, keeps those whose
     * criteria match the environment, and layers their profiles over defaultConfig in group order.
     */
    fun resolve(randomValue: Double, environment: Environment): Result<Resolution, Error> {
        val resolvedGroups = weightedGroups.orEmpty()
        val knownNames = profiles.orEmpty().keys

        // Every named target must refer to a defined profile
        val invalidName = resolvedGroups
            .asSequence()
            .flatten()
            .filterNot { it.target == null || it.target == NullableString.Null }
            .map {
                // The filter above already removed null and None, so only Named reaches here.
                when (val target = it.target) {
                    is NullableString.Value -> target.value
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            .firstOrNull { it !in knownNames }

        // Checked over all entries, not just picked ones, so an undefined name fails the call even
        // if this random draw would never select it.
        if (invalidName != null) {
            return Result.Failure(Error.ConfigCDNResolutionMissingAdditionalConfig1.create(invalidName))
        }

        // One entry per group, picked by cumulative weight; the last entry is the fallback
        val resolvedNames = resolvedGroups.mapNotNull { entries ->
            val total = entries.sumOf { it.weight }
            // Weights are relative within a group: with weights [1, 3] and randomValue 0.5, total
            // is 4 and scaled is 2.0.
            val scaled = randomValue * total
            var cursor = 0.0
            val selected = entries.firstOrNull { entry ->
                cursor += entry.weight
                // Strict less-than sends a boundary value to the next entry: with [1, 3], scaled
                // 1.0 picks the second entry. A randomValue of 1.0 or more matches nothing and
                // falls back to the last entry.
                scaled < cursor
            } ?: entries.lastOrNull()
            // An empty group or a null target contributes no profile.
            val name = selected?.target ?: return@mapNotNull null
            if (name == NullableString.Null) return@mapNotNull null
            val targetName = when (name) {
                is NullableString.Value -> name.value
                else -> throw NoWhenBranchMatchedException()
            }
            targetName to selected.criteria
        }.filter { (_, criteria) ->
            val includeMatches = criteria?.include?.let { environment.matches(it) } ?: true
            val excludeMatches = criteria?.exclude?.let { environment.matches(it) } ?: false
            // Exclude wins when both match.
            includeMatches && !excludeMatches
        }.map { it.first }

        var selectedConfig = defaultConfig
        var selectedSource: PropertyId? = null

        // Profiles are applied in order; each one overrides only the values it sets
        resolvedNames.forEach { name ->
            val profile = profiles?.get(name) ?: return Result.Failure(Error.ConfigCDNResolutionMissingAdditionalConfig2.create(name))
            // A later profile's source replaces an earlier one; a profile without a source keeps
            // the earlier one.
            profile.source?.let { selectedSource = it }
            val config = profile.config
            // Each field takes this profile's value when non-null, else the value built so far, so
            // the last profile that sets a field decides it.
            selectedConfig = CdnConfig(
                endpoint = config.endpoint ?: selectedConfig.endpoint,
                enabled = config.enabled ?: selectedConfig.enabled,
                loader = config.loader ?: selectedConfig.loader,
                placement = config.placement ?: selectedConfig.placement,
                timeout = config.timeout ?: selectedConfig.timeout,
                ratio = config.ratio ?: selectedConfig.ratio,
                labels = config.labels ?: selectedConfig.labels,
                delay = config.delay ?: selectedConfig.delay,
                limit = config.limit ?: selectedConfig.limit,
                verbose = config.verbose ?: selectedConfig.verbose,
                threshold = config.threshold ?: selectedConfig.threshold,
                secure = config.secure ?: selectedConfig.secure,
                primaryRule = config.primaryRule ?: selectedConfig.primaryRule,
                secondaryRule = config.secondaryRule ?: selectedConfig.secondaryRule,
                policy = config.policy ?: selectedConfig.policy,
                debug = config.debug ?: selectedConfig.debug,
                cache = config.cache ?: selectedConfig.cache,
                retry = config.retry ?: selectedConfig.retry,
                preload = config.preload ?: selectedConfig.preload,
                strict = config.strict ?: selectedConfig.strict,
                sampleIds = config.sampleIds ?: selectedConfig.sampleIds,
                weight = config.weight ?: selectedConfig.weight,
                fallback = config.fallback ?: selectedConfig.fallback,
                headerPolicy = config.headerPolicy ?: selectedConfig.headerPolicy,
                bodyPolicy = config.bodyPolicy ?: selectedConfig.bodyPolicy,
                reportUrl = config.reportUrl ?: selectedConfig.reportUrl,
                rulesetA = config.rulesetA ?: selectedConfig.rulesetA,
                rulesetB = config.rulesetB ?: selectedConfig.rulesetB,
                rulesetC = config.rulesetC ?: selectedConfig.rulesetC,
                rulesetD = config.rulesetD ?: selectedConfig.rulesetD,
                rulesetE = config.rulesetE ?: selectedConfig.rulesetE,
                rulesetF = config.rulesetF ?: selectedConfig.rulesetF,
                rulesetG = config.rulesetG ?: selectedConfig.rulesetG,
                rulesetH = config.rulesetH ?: selectedConfig.rulesetH,
                rulesetI = config.rulesetI ?: selectedConfig.rulesetI,
                rulesetJ = config.rulesetJ ?: selectedConfig.rulesetJ,
                rulesetK = config.rulesetK ?: selectedConfig.rulesetK,
                rulesetL = config.rulesetL ?: selectedConfig.rulesetL,
                rulesetM = config.rulesetM ?: selectedConfig.rulesetM,
            )
        }

        // names lists only the profiles actually applied, in group order.
        return Result.Success(
            Resolution(
                source = selectedSource,
                config = selectedConfig,
                names = resolvedNames.toTypedArray(),
            )
        )
    }

    class Profile(
        val source: PropertyId?,
        val config: CdnConfig,
    )

    /**
     * source stays null when no applied profile sets one.
     */
    class Resolution(
        val source: PropertyId?,
        val config: CdnConfig,
        val names: Array<String>,
    )

    /**
     * A null or None target means this entry, if drawn, applies no profile.
     */
    class WeightedTarget(
        val target: NullableString?,
        val weight: Double,
        val criteria: Criteria?,
    )

    internal class Condition(
        val subject: NullableString? = null,
        val details: Targeting? = null,
    ) {
        class Empty
    }

    internal class Targeting(
        val domains: NullableString? = null,
        val paths: NullableString? = null,
        val bundles: NullableString? = null,
        val categories: NullableString? = null,
        val mode: NullableInt? = null,
        val sizes: NullableString? = null,
        val languages: NullableString? = null,
        val regions: NullableString? = null,
        val platforms: NullableString? = null,
        val devices: NullableString? = null,
    )

    /**
     * Both are optional; see the filter in resolve for how each absence is treated.
     */
    class Criteria(
        val include: Condition? = null,
        val exclude: Condition? = null,
    )

    class CdnConfig(
        val endpoint: URL?,
        val enabled: Boolean?,
        val loader: MergePolicy?,
        val placement: Weighting?,
        val timeout: Double?,
        val ratio: Double?,
        val labels: Set<Error.Tag>?,
        val delay: Double?,
        val limit: Double?,
        val verbose: Boolean?,
        val threshold: Double?,
        val secure: Boolean?,
        val primaryRule: UrlRegexFilter?,
        val secondaryRule: UrlRegexFilter?,
        val policy: Policy?,
        val debug: Boolean?,
        val cache: Boolean?,
        val retry: Boolean?,
        val preload: Boolean?,
        val strict: Boolean?,
        val sampleIds: IntArray?,
        val weight: Double?,
        val fallback: Boolean?,
        val headerPolicy: MemoryThreshold?,
        val bodyPolicy: MemoryThreshold?,
        val reportUrl: URL?,
        val rulesetA: JsonValue?,
        val rulesetB: JsonValue?,
        val rulesetC: JsonValue?,
        val rulesetD: JsonValue?,
        val rulesetE: JsonValue?,
        val rulesetF: JsonValue?,
        val rulesetG: JsonValue?,
        val rulesetH: JsonValue?,
        val rulesetI: JsonValue?,
        val rulesetJ: JsonValue?,
        val rulesetK: JsonValue?,
        val rulesetL: JsonValue?,
        val rulesetM: JsonValue?,
    ) {
        companion object
    }

    companion object
}
