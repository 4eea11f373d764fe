/*
 * Percent-escapes text for URL path segments and query components by encoding it to UTF-8 and
 * keeping only allowed ASCII bytes. segment escapes "/" and "?" so an id cannot add path levels.
 * queryEscape escapes "&", "=" and "+" so a value cannot split query pairs.
 */
package dev.renbeza.core

// Percent-escaping: every UTF-8 byte that is not an allowed ASCII character becomes `%XX`.

private const val HEX = "0123456789ABCDEF"

private fun percentEscape(value: String, allowed: (Char) -> Boolean): String {
    val bytes = value.toByteArray(Charsets.UTF_8)
    val out = StringBuilder()
    for (b in bytes) {
        // Bytes of 0x80 and above sign-extend to a char code of at least 0xFF80, so they fail the
        // check and are escaped, e.g. "é" becomes "%C3%A9".
        val char = b.toInt().toChar()
        if (char.code < 0x80 && allowed(char)) {
            out.append(char)
        } else {
            out.append('%')
                .append(HEX[(b.toInt() shr 4) and 0xF])
                .append(HEX[b.toInt() and 0xF])
        }
    }
    return out.toString()
}

private fun isAsciiAlphanumeric(char: Char): Boolean =
    char in 'a'..'z' || char in 'A'..'Z' || char in '0'..'9'

fun segment(id: String): String = percentEscape(id) { char ->
    isAsciiAlphanumeric(char) || char in "!\$&'()*+,-.:;=@_~"
}

fun queryEscape(text: String): String = percentEscape(text) { char ->
    isAsciiAlphanumeric(char) || char in "-._~:@!\$'()*,;/?"
}
