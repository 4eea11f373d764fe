/*
 * Turns typed codes into a canonical form and checks that form against the ten-character alphabet.
 */
package dev.renbeza.core

/** A pairing code: 10 characters from a Crockford-based alphabet, shown as two groups of five. */
object PairingCode {
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    /** Canonical form: uppercase, separators stripped, lookalikes corrected. */
    fun normalize(raw: String): String {
        val out = StringBuilder()
        raw.uppercase().forEach { c ->
            when (c) {
                '-', ' ', '\n', '\t' -> Unit
                'O' -> out.append('0')
                'I', 'L' -> out.append('1')
                else -> out.append(c)
            }
        }
        return out.toString()
    }

    /**
     * Length is checked after normalize, so "abcde-fghij" becomes "ABCDEFGH1J" and passes.
     */
    fun isValid(code: String): Boolean = code.length == 10 && code.all { it in ALPHABET }
}
