/*
 * Builds randomized script parameters. TemplateGenerator produces a short variable-assignment
 * script with random names, whitespace, quote and terminator, and ConfigFactory calls it twice and
 * spreads the two templates' tokens, names and indices across three parameter groups.
 * NameConstants holds names derived from one random seed, computed when each object is first
 * touched and kept after that. A failure in either generation stops the build and surfaces as
 * MarkersCreation.
 */
package com.lorvemex.android.sdk

internal class ScanningParams(
    val config: ScriptConfig
) {
    object ConfigFactory {
        /**
         * The secondary template is generated only after the primary succeeds, and the first error
         * is wrapped once in MarkersCreation.
         */
        fun createFromTemplates(): Result<ScanningParams, Error> {
            val detectionTemplate: Result<ScriptConfig, Error> =
                when (val primaryResult = ScriptConfig.ScriptTemplate.TemplateGenerator.generate()) {
                    is Result.Success -> {
                        val primaryTemplate = primaryResult.value
                        when (val secondaryResult = ScriptConfig.ScriptTemplate.TemplateGenerator.generate()) {
                            is Result.Success -> {
                                val secondaryTemplate = secondaryResult.value
                                // Both token arrays always have seven entries, so indices 0
                                // through 6 are in range, and across the three groups each token
                                // of both templates is used exactly once.
                                val primaryTokens = primaryTemplate.tokens
                                val secondaryTokens = secondaryTemplate.tokens

                                // These arrays copy each token's index field in slot order, so
                                // they carry the separator choices and, through the negative
                                // values, where each template's written tokens stop.
                                val primaryIndices = primaryTokens.map { it.index }
                                val secondaryIndices = secondaryTokens.map { it.index }

                                // The mapping from token slot to field is fixed here; swapping two
                                // sources still compiles, since the fields share types, but
                                // changes the values carried.
                                val settings = ScanningParams.ScriptConfig.ScriptParams(
                                    primary = ScanningParams.ScriptConfig.ScriptParams.PrimaryParams(
                                        firstText = secondaryTokens[0].value,
                                        secondText = primaryTokens[3].value,
                                        thirdText = primaryTokens[4].value,
                                        fourthText = secondaryTokens[1].value,
                                        fifthText = secondaryTemplate.name,
                                        firstNumber = secondaryTemplate.terminatorShift,
                                        secondNumber = NameConstants.randomSeed
                                    ),
                                    secondary = ScanningParams.ScriptConfig.ScriptParams.SecondaryParams(
                                        firstText = primaryTokens[0].value,
                                        secondText = primaryTokens[5].value,
                                        thirdText = primaryTokens[6].value,
                                        fourthText = primaryTokens[2].value,
                                        fifthText = primaryTemplate.name,
                                        sixthText = secondaryTokens[2].value,
                                        seventhText = primaryTokens[1].value,
                                        eighthText = secondaryTokens[3].value
                                    ),
                                    tertiary = ScanningParams.ScriptConfig.ScriptParams.RandomizedParams(
                                        firstText = secondaryTokens[4].value,
                                        secondText = secondaryTokens[5].value,
                                        firstArray = primaryIndices.toTypedArray(),
                                        secondArray = secondaryIndices.toTypedArray(),
                                        firstNumber = primaryTemplate.whitespaceIndex,
                                        secondNumber = secondaryTemplate.whitespaceIndex,
                                        thirdNumber = primaryTemplate.quoteIndex,
                                        fourthNumber = secondaryTemplate.quoteIndex,
                                        fifthNumber = primaryTemplate.terminatorShift,
                                        thirdText = secondaryTokens[6].value
                                    )
                                )

                                // The primary template's script becomes interfaceScript and the
                                // secondary's becomes postMessageScript; settings carries the
                                // tokens, names and indices of those same two scripts.
                                Result.Success(
                                    ScanningParams.ScriptConfig(
                                        settings = settings,
                                        interfaceScript = primaryTemplate.script,
                                        postMessageScript = secondaryTemplate.script
                                    )
                                )
                            }

                            is Result.Failure -> Result.Failure(Error.MarkersCreation.from(secondaryResult.error))
                        }
                    }

                    is Result.Failure -> Result.Failure(Error.MarkersCreation.from(primaryResult.error))
                }

            return when (detectionTemplate) {
                is Result.Success -> Result.Success(ScanningParams(detectionTemplate.value))
                is Result.Failure -> Result.Failure(detectionTemplate.error)
            }
        }
    }

    /**
     * Values here are random for each process but stay fixed once computed, because each object
     * initializes on first access.
     */
    object NameConstants {
        object PrefixNames {
            val dynamicName = Guard.randomLetters((4..9).random())
            /**
             * Each label is a seeded hash plus a trailing colon, and its stored length includes
             * that colon.
             */
            val werrorLabel = Guard.hash("werror", randomSeed) + ":"
            val werrorLabelLength = werrorLabel.length
            val detectionLabel = Guard.hash("detection", randomSeed) + ":"
            val detectionLabelLength = detectionLabel.length
            val oneOffLabel = Guard.hash("oneOff", randomSeed) + ":"
            val oneOffLabelLength = oneOffLabel.length
            val interfaceToNativeName = Guard.hash("interface_toNative", randomSeed)
            val postMessageName = Guard.hash("postMessage", randomSeed)
        }
        object ReportNames {
            val interfaceVarName = Guard.hash("interfaceVarPostReport", randomSeed)
            val postReportName = Guard.hash("postReport", randomSeed)
        }

        /**
         * Drawn over the full unsigned range and converted with toInt, so values above
         * Int.MAX_VALUE come out negative; every hashed name above depends on this seed.
         */
        val randomSeed = (0U..UInt.MAX_VALUE).random().toInt()
    }

    class ScriptConfig(
        val settings: ScriptParams,
        val interfaceScript: String,
        val postMessageScript: String
    ) {
        class ScriptParams(
            val primary: ScriptParams.PrimaryParams,
            val secondary: ScriptParams.SecondaryParams,
            val tertiary: ScriptParams.RandomizedParams
        ) {
            class PrimaryParams(
                val firstText: String,
                val secondText: String,
                val thirdText: String,
                val fourthText: String,
                val fifthText: String,
                val firstNumber: Int,
                val secondNumber: Int,
            )
            class SecondaryParams(
                val firstText: String,
                val secondText: String,
                val thirdText: String,
                val fourthText: String,
                val fifthText: String,
                val sixthText: String,
                val seventhText: String,
                val eighthText: String
            )
            class RandomizedParams(
                val firstText: String,
                val secondText: String,
                val firstArray: Array<Int>,
                val secondArray: Array<Int>,
                val firstNumber: Int,
                val secondNumber: Int,
                val thirdNumber: Int,
                val fourthNumber: Int,
                val fifthNumber: Int,
                val thirdText: String
            )
        }

        /**
         * Holds the result of one generation: the variable name, the chosen whitespace and quote
         * indices, the terminator shift, the seven tokens and the script text.
         */
        class ScriptTemplate(
            val name: String,
            val whitespaceIndex: Int,
            val quoteIndex: Int,
            val terminatorShift: Int,
            val tokens: Array<ObfuscatedToken>,
            val script: String
        ) {
            companion object TemplateGenerator {
                // Builds a randomized "var <name> = '<tokens>';" script; the first `offset` tokens
                // are reversed or decoded depending on flag tables indexed by their random values.
                fun generate(): Result<ScriptTemplate, Error> {
                    // The loop fills the first offset slots and the padding loop fills the rest,
                    // so after a successful run no placeholder remains.
                    val tokens = Array(7) { ObfuscatedToken("", 0) }

                    var scriptOptions = ""
                    var error: Error? = null
                    // Between two and six tokens are written into the script; the remaining slots
                    // up to seven become padding.
                    val offset = (2..6).random().toUInt()

                    for (i in 0 until offset.toInt()) {
                        val nameLength = (4..22).random()
                        val name = Guard.randomAlphanumeric(nameLength)
                        val separatorIndex = (0u until nameSeparatorCount).random().toInt()
                        // The token keeps the untransformed name and its separator index; only the
                        // script text receives the reversed or decoded form.
                        tokens[i] = ObfuscatedToken(name, separatorIndex)
                        val separator = nameSeparators[separatorIndex]
                        // Example: i = 0, offset = 3, nameLength = 5 gives 8 % 7 = 1, reading
                        // reverseFlags[1] = false. With separatorIndex 2 the second sum is 10 % 7
                        // = 3, reading encodeFlags[3] = false, so the rule below forces reversal.
                        val fullIndex = (i.toUInt() + offset + nameLength.toUInt()) % 7u
                        val fullSeparatorIndex =
                            (i.toUInt() + offset + nameLength.toUInt() + separatorIndex.toUInt()) % 7u
                        val reverseFlag = reverseFlags[fullIndex.toInt()]
                        val base64Flag = encodeFlags[fullSeparatorIndex.toInt()]
                        var reverseEnabled = reverseFlag
                        // A token is never written unchanged: when neither table selects a change,
                        // reversal is applied.
                        if (!reverseFlag && !base64Flag) reverseEnabled = true
                        val token = if (reverseEnabled) name.reversed() else name
                        // With the encode flag set, the name, reversed or not, is decoded as
                        // Base64 and then as UTF-8 text. Any decode failure records the error and
                        // leaves the loop, so generate returns that Failure.
                        val newName = if (base64Flag) {
                            val bytes = Parser.converter.decodeBase64(token)
                            when (bytes) {
                                is Result.Success -> {
                                    val json = Parser.converter.decodeUtf8(bytes.value)
                                    when (json) {
                                        is Result.Success -> json.value
                                        is Result.Failure -> {
                                            error = json.error
                                            break
                                        }
                                    }
                                }
                                is Result.Failure -> {
                                    error = bytes.error
                                    break
                                }
                            }
                        } else token
                        // Each separator is one character, which lets dropLast(1) below strip
                        // exactly the trailing one.
                        scriptOptions +=  newName + separator
                    }

                    if (error == null) {
                        for (i in offset.toInt() until 7) {
                            val name = Guard.randomAlphanumeric((4..22).random())
                            // Padding names never appear in the script, and their negative index
                            // cannot be mistaken for a separator position.
                            val fakeSeparatorIndex = -(3..5).random()
                            tokens[i] = ObfuscatedToken(name, fakeSeparatorIndex)
                        }

                        if (offset < 7u) {
                            // With offset at most 6 this slot exists; marking it -1 sets the first
                            // padding token apart from the rest and records where the written
                            // tokens end.
                            tokens[offset.toInt()] = tokens[offset.toInt()].run { ObfuscatedToken(value, -1) }
                        }

                        val requestVar = Guard.randomLetters((4..15).random())
                        // spaceLength is an index, 0 to 2, into whitespaces. The same whitespace
                        // surrounds requestVar on both sides and follows the equals sign.
                        val spaceLength = (0u until whitespaceCount).random().toUInt()
                        val quoteIndex = (0u until quoteCount).random().toUInt()
                        val terminatorShift = (0u until maxOffset).random()
                        // offset is at least 2, so offset - 2 cannot wrap. Example: offset 3,
                        // spaceLength 1 and terminatorShift 10 give (1 + 7 + 1 + 10) % 8 = 3,
                        // choosing terminators[3]. The index is not stored, but it can be
                        // recomputed from whitespaceIndex, terminatorShift and the position of the
                        // -1 token.
                        val terminatorIndex = (
                            offset
                                    - 2U
                                    + 7U
                                    + spaceLength
                                    + terminatorShift
                        ) % terminatorCount
                        val space = whitespaces[spaceLength.toInt()]
                        val quote = quoteChars[quoteIndex.toInt()]
                        // Produces text shaped like
                        // var<ws>name<ws>=<ws><quote>tok-tok<quote><terminator>, with the tokens
                        // joined by their separators.
                        val script = "var" +
                            space +
                            requestVar +
                            whitespaces[spaceLength.toInt()] +
                            "=" +
                            space +
                            quote +
                            scriptOptions.dropLast(1) +
                            quote +
                            terminators[terminatorIndex.toInt()]

                        return Result.Success(
                            ScriptTemplate(
                                name = requestVar,
                                whitespaceIndex = spaceLength.toInt(),
                                quoteIndex = quoteIndex.toInt(),
                                terminatorShift = terminatorShift.toInt(),
                                tokens = tokens,
                                script = script
                            )
                        )
                    }
                    // Reached only after a break, so error is set whenever control gets here.
                    return Result.Failure(error!!)
                }

                private const val maxOffset = 18u
                private val nameSeparators = arrayOf("-", "_", ":")
                private val nameSeparatorCount = nameSeparators.size.toUInt()
                private val whitespaces = arrayOf(" ", "\t", " ")
                private val whitespaceCount = whitespaces.size.toUInt()
                private val quoteChars = arrayOf("\"", "\"", "\'")
                private val quoteCount = quoteChars.size.toUInt()
                /**
                 * There are eight entries, so terminatorIndex, taken modulo terminatorCount, is
                 * always in range.
                 */
                private val terminators =
                    arrayOf(";\n", ";\n\n", ";", "\n;\t ", ";", ";  \n", "\n;", ";")
                private val terminatorCount = terminators.size.toUInt()
                /**
                 * Both tables have seven entries and are indexed by sums taken modulo 7, so every
                 * lookup is in range.
                 */
                private val reverseFlags = arrayOf(false, false, true, false, true, true, false)
                private val encodeFlags = arrayOf(false, true, true, false, false, true, true)
            }
        }

        /**
         * index is a separator position 0 to 2 for tokens written into the script, -1 for the
         * first padding token and -3 to -5 for later padding.
         */
        class ObfuscatedToken(val value: String, val index: Int)
    }
}
