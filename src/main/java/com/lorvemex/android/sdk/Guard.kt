/*
 * Provides a string hash that always yields 16 letters, random string generators, a Handler on the
 * main looper and a Mapper contract that returns a Result. hash mixes the input text with an
 * integer seed. The generators draw each character on its own from Kotlin's default random source.
 */
package com.lorvemex.android.sdk

import android.os.Handler
import android.os.Looper

/**
 * General purpose helper class
 */
object Guard {
    val ALPHABET = arrayOf(
        'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm',
        'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z',
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
        'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'
    )
    val ALPHABET_SIZE = ALPHABET.size.toUInt()
    /**
     * Work posted to this handler runs on the main thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Fills 16 slots with seed % 52. It then runs max(length, 16) steps, and each step XORs slot i
     * % 16 with byte i % length and a fixed constant, so short input repeats and long input wraps
     * over the slots. Each slot % 52 then picks a letter. A negative seed is first read as
     * unsigned: -1 becomes 4294967295, and 4294967295 % 52 = 47. A seed of 60 starts slots 0–13 at
     * 8 ('i').
     */
    fun hash(string: String, hash: Int): String {
        // Characters with a code above 255 count as byte 0.
        fun charToByte(c: Char) = (if (c.code < 256) c.code else 0).toUByte()

        val bytes = string.toCharArray().map { charToByte(it) }
        val length = bytes.size
        //region Initialization of the array of hashes
        val hashes = Array(size = 16) {
            (hash.toUInt() % ALPHABET_SIZE)
        }
        // The last two slots start at 26, the index of 'A', and not at the seed remainder.
        hashes[14] = 26u
        hashes[15] = 26u
        //endregion

        val upperBound = length.coerceAtLeast(hashes.size)
        (0 until upperBound).forEach { i ->
            hashes[(i % hashes.size)] =
                (hashes[(i % hashes.size)] xor bytes[(i % length)].toUInt()) xor 16777619u
        }

        return (
            hashes.map {
                val next = (it % ALPHABET_SIZE).toInt()
                ALPHABET[next]
            }
        ).toCharArray().concatToString()
    }

    /**
     * Draws each of length characters from 62 letters and digits, so length 0 gives "".
     */
    fun randomAlphanumeric(length: Int): String {
        val allowedChars = ('a'..'z') + ('A'..'Z') + ('0'..'9')
        return 0u
            .until(length.toUInt())
            .map { allowedChars.random() }
            .joinToString("")
    }

    /**
     * Same as randomAlphanumeric, but uses only the 52 letters.
     */
    fun randomLetters(length: Int): String {
        val allowedChars = ('a'..'z') + ('A'..'Z')
        return 0u
            .until(length.toUInt())
            .map { allowedChars.random() }
            .joinToString("")
    }

    /**
     * A failed conversion gives a Result whose error is Unit, so it carries no detail.
     */
    interface Mapper<TypeFrom, TypeTo> {
        operator fun invoke(value: TypeFrom): Result<TypeTo, Unit>
    }
}
