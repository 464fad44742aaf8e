/*
 * Turns a parsed JSON object into a CdnConfigResolver from three top-level fields. The first is a
 * required common config. The second is an optional additionalConfigsDistributions, an array of
 * arrays of weighted target objects, and the third is an optional additionalConfigs object mapping
 * keys to profiles. Nested configs and filter conditions go to decodeInAppConfig and
 * decodeEnvironment. Each field is entered through RequiredField or OptionalField with
 * backtrace.path and later closed with removeLastOrNull, so the path names the field being read
 * when an error is thrown. Any missing required field or wrongly typed value throws
 * Error.ParserDecoding at once, and no partial result is returned.
 */
package com.lorvemex.android.sdk

// Decodes a CDN config record field by field, keeping the current field path in the backtrace
internal class DecodeConfigFunction(
	@Suppress("UNUSED_PARAMETER") receiver: CdnConfigResolver.Companion
) : (JsonValue.JsonObject, Parser.Backtrace) -> CdnConfigResolver {
	/**
	 * The same backtrace is shared by every nested step, so each field must be closed before the
	 * next is entered; a skipped pop would leave stale names in later error locations.
	 */
	override operator fun invoke(
		record: JsonValue.JsonObject,
		backtrace: Parser.Backtrace
	): CdnConfigResolver {
		val members = record.members
		val common = run {
			// RequiredField.enter yields null for an absent field, and the error is then located
			// at the enclosing record rather than at a value.
			val value = RequiredField.enter("common", CdnConfigResolver.CdnConfig::class.java, backtrace.path, members,
				"common") ?:
				throw Error.ParserDecoding.atLocation(record, backtrace, Error.ParserDecodingFieldMissingAtLocation)
			when (value) {
				!is JsonValue.JsonObject -> throw Error.ParserDecoding.atLocation(value, backtrace,
					Error.ParserDecodingJSONTypeUnexpected.of(arrayOf(JsonValue.JsonObject::class.java),
						value.javaClass))
				else -> {
				}
			}
			val common = decodeInAppConfig(value, backtrace)
			// Pops only after decodeInAppConfig returns, so errors inside the nested config still
			// see common on the path.
			backtrace.path.removeLastOrNull()
			common
		}
		// OptionalField.enter yields a Boolean for presence; the value is then fetched from
		// members directly, and the elvis throw covers a lookup that still finds nothing.
		val distributions = if (OptionalField.enter("additionalConfigsDistributions", List::class.java, backtrace.path,
				members, "additionalConfigsDistributions"))
			run {
				val value = members["additionalConfigsDistributions"] ?:
					throw Error.ParserDecoding.atLocation(record, backtrace, Error.ParserDecodingFieldMissingAtLocation)
				when (value) {
					!is JsonValue.JsonArray -> throw Error.ParserDecoding.atLocation(value, backtrace,
						Error.ParserDecodingJSONTypeUnexpected.of(arrayOf(JsonValue.JsonArray::class.java),
							value.javaClass))
					else -> {
					}
				}
				// For example, [[{"weight": 2}, {"weight": 1, "name": null}], []] gives two
				// groups: the first holds WeightedTarget(null, 2, null) and
				// WeightedTarget(NullableString.Null, 1, null), and the second is empty. Array
				// positions are never pushed on the path, so an error inside a group names only
				// the field.
				val distributions = value.items.toList()
					.map { group ->
						when (group) {
							// Every group must itself be an array; one non-array element fails the
							// whole decode.
							!is JsonValue.JsonArray -> throw Error.ParserDecoding.atLocation(group, backtrace,
								Error.ParserDecodingJSONTypeUnexpected.of(arrayOf(JsonValue.JsonArray::class.java),
									group.javaClass))
							else -> {
						}
						}
						val entries = group.items.toList()
							.map { item ->
								when (item) {
									!is JsonValue.JsonObject -> throw Error.ParserDecoding.atLocation(item, backtrace,
										Error.ParserDecodingJSONTypeUnexpected.of(arrayOf(JsonValue.JsonObject::class.java),
											item.javaClass))
									else -> {
								}
								}
								val itemMembers = item.members
								// Three outcomes: field absent gives null, JSON null gives
								// NullableString.Null, a string gives Value.
								val name = run {
									if (OptionalField.enter("name", NullableString::class.java, backtrace.path,
											itemMembers, "name"))
										run {
											val nameValue = itemMembers["name"] ?:
												throw Error.ParserDecoding.atLocation(item, backtrace,
													Error.ParserDecodingFieldMissingAtLocation)
											when (nameValue) {
												is JsonValue.JsonNull -> NullableString.Null
												is JsonValue.JsonString -> run {
													NullableString.Value(nameValue.text)
												}
												else -> throw Error.ParserDecoding.atLocation(nameValue, backtrace,
													Error.ParserDecodingJSONTypeUnexpected.of(
														arrayOf(JsonValue.JsonNull::class.java,
															JsonValue.JsonString::class.java),
														nameValue.javaClass))
											}
										} else null
								}
								// Runs whether or not name was present, closing the name entry
								// before weight is entered.
								backtrace.path.removeLastOrNull()
								val weight = run {
									val weightValue = RequiredField.enter("weight", Double::class.javaObjectType,
										backtrace.path, itemMembers, "weight") ?:
										throw Error.ParserDecoding.atLocation(item, backtrace,
											Error.ParserDecodingFieldMissingAtLocation)
									when (weightValue) {
										!is JsonValue.JsonNumber -> throw Error.ParserDecoding.atLocation(weightValue, backtrace,
											Error.ParserDecodingJSONTypeUnexpected.of(arrayOf(JsonValue.JsonNumber::class.java),
												weightValue.javaClass))
										else -> {
									}
									}
									// The number is kept as read with no range check here, so zero
									// or negative weights pass through.
									val weight = weightValue.number
									backtrace.path.removeLastOrNull()
									weight
								}
								// A filter object with neither include nor exclude still decodes,
								// as Criteria(null, null).
								val criteria = run {
									if (OptionalField.enter("filter", CdnConfigResolver.Criteria::class.java,
											backtrace.path, itemMembers, "filter"))
										run {
											val filterValue = itemMembers["filter"] ?:
												throw Error.ParserDecoding.atLocation(item, backtrace,
													Error.ParserDecodingFieldMissingAtLocation)
											when (filterValue) {
												!is JsonValue.JsonObject -> throw Error.ParserDecoding.atLocation(filterValue,
													backtrace,
													Error.ParserDecodingJSONTypeUnexpected.of(arrayOf(JsonValue.JsonObject::class.java),
														filterValue.javaClass))
												else -> {
											}
											}
											val filterMembers = filterValue.members
											val include = run {
												if (OptionalField.enter("include", CdnConfigResolver.Condition::class.java,
														backtrace.path, filterMembers, "include"))
													run {
														val includeValue = filterMembers["include"] ?:
															throw Error.ParserDecoding.atLocation(filterValue, backtrace,
																Error.ParserDecodingFieldMissingAtLocation)
														when (includeValue) {
															!is JsonValue.JsonObject -> throw Error.ParserDecoding.atLocation(includeValue,
																backtrace,
																Error.ParserDecodingJSONTypeUnexpected.of(arrayOf(JsonValue.JsonObject::class.java),
																	includeValue.javaClass))
															else -> {
														}
														}
														// decodeEnvironment gets the same backtrace, with
														// include still on the path until the pop below.
														decodeEnvironment(includeValue, backtrace)
													} else null
											}
											backtrace.path.removeLastOrNull()
											val exclude = run {
												if (OptionalField.enter("exclude", CdnConfigResolver.Condition::class.java,
														backtrace.path, filterMembers, "exclude"))
													run {
														val excludeValue = filterMembers["exclude"] ?:
															throw Error.ParserDecoding.atLocation(filterValue, backtrace,
																Error.ParserDecodingFieldMissingAtLocation)
														when (excludeValue) {
															!is JsonValue.JsonObject -> throw Error.ParserDecoding.atLocation(excludeValue,
																backtrace,
																Error.ParserDecodingJSONTypeUnexpected.of(arrayOf(JsonValue.JsonObject::class.java),
																	excludeValue.javaClass))
															else -> {
														}
														}
														decodeEnvironment(excludeValue, backtrace)
													} else null
											}
											backtrace.path.removeLastOrNull()
											CdnConfigResolver.Criteria(include, exclude)
										} else null
								}
								// Closes the filter field after its include and exclude entries
								// have been closed.
								backtrace.path.removeLastOrNull()
								CdnConfigResolver.WeightedTarget(name, weight, criteria)
							}
							entries
					}
					distributions
			} else null
		// Closes the distributions field; this pop also runs when the field was absent.
		backtrace.path.removeLastOrNull()
		val additionalConfigs = if (OptionalField.enter("additionalConfigs", Map::class.java, backtrace.path, members,
				"additionalConfigs"))
			run {
				val value = members["additionalConfigs"] ?:
					throw Error.ParserDecoding.atLocation(record, backtrace, Error.ParserDecodingFieldMissingAtLocation)
				when (value) {
					!is JsonValue.JsonObject -> throw Error.ParserDecoding.atLocation(value, backtrace,
						Error.ParserDecodingJSONTypeUnexpected.of(arrayOf(JsonValue.JsonObject::class.java),
							value.javaClass))
					else -> {
				}
				}
				// Keys are kept as given and each value becomes a Profile; for example {"a":
				// {"settings": {...}}} maps a to Profile(null, decoded settings).
				val additionalConfigs = value.members
					.mapValues { (_, config) ->
						when (config) {
							!is JsonValue.JsonObject -> throw Error.ParserDecoding.atLocation(config, backtrace,
								Error.ParserDecodingJSONTypeUnexpected.of(arrayOf(JsonValue.JsonObject::class.java),
									config.javaClass))
							else -> {
					}
						}
						val configMembers = config.members
						val propertyId = run {
							// The key contains a dot and is looked up literally as one member
							// name, not as a nested path.
							if (OptionalField.enter("propertyId.alternative", PropertyId::class.java,
									backtrace.path, configMembers, "propertyId.alternative"))
								run {
									val propertyValue = configMembers["propertyId.alternative"] ?:
										throw Error.ParserDecoding.atLocation(config, backtrace,
											Error.ParserDecodingFieldMissingAtLocation)
									when (propertyValue) {
										!is JsonValue.JsonString -> throw Error.ParserDecoding.atLocation(propertyValue, backtrace,
											Error.ParserDecodingJSONTypeUnexpected.of(arrayOf(JsonValue.JsonString::class.java),
												propertyValue.javaClass))
										else -> {
									}
									}
									// A text that PropertyId rejects becomes a decoding error at
									// this value, carrying the parse failure.
									when (val it = PropertyId.parse(propertyValue.text)) {
										is Result.Success -> {
											it.value
										}
										is Result.Failure -> {
											throw Error.ParserDecoding.atLocation(propertyValue, backtrace, it.error)
										}
									}
								} else null
						}
						backtrace.path.removeLastOrNull()
						val settings = run {
							// settings is required even when propertyId.alternative is present.
							val settingsValue = RequiredField.enter("settings", CdnConfigResolver.CdnConfig::class.java,
								backtrace.path, configMembers, "settings") ?:
								throw Error.ParserDecoding.atLocation(config, backtrace,
									Error.ParserDecodingFieldMissingAtLocation)
							when (settingsValue) {
								!is JsonValue.JsonObject -> throw Error.ParserDecoding.atLocation(settingsValue, backtrace,
									Error.ParserDecodingJSONTypeUnexpected.of(arrayOf(JsonValue.JsonObject::class.java),
										settingsValue.javaClass))
								else -> {
							}
							}
							val settings = decodeInAppConfig(settingsValue, backtrace)
							backtrace.path.removeLastOrNull()
							settings
						}
						CdnConfigResolver.Profile(propertyId, settings)
					}
					additionalConfigs
			} else null
		backtrace.path.removeLastOrNull()
		// Fields are decoded in the order common, distributions, additionalConfigs, so the first
		// failure in that order is the one reported.
		return CdnConfigResolver(common, distributions, additionalConfigs)
	}
}
