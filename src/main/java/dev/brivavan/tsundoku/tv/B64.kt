package dev.brivavan.tsundoku.tv

import java.io.ByteArrayOutputStream

/** Standard-alphabet (RFC 4648 §4) base64 decode. Padding optional,
 *  surrounding whitespace trimmed; anything else is a decode failure →
 *  null, so bad input is refused rather than crashing. */
internal object B64 {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    fun decode(text: String): ByteArray? {
        val clean = text.trim().trimEnd('=')
        // A trailing single symbol can't close a byte — refuse up front.
        if (clean.length % 4 == 1) return null
        val out = ByteArrayOutputStream(clean.length * 3 / 4)
        var buffer = 0
        var bits = 0
        for (ch in clean) {
            val v = ALPHABET.indexOf(ch)
            if (v < 0) return null
            buffer = (buffer shl 6) or v
            bits += 6
            if (bits >= 8) {
                bits -= 8
                out.write((buffer shr bits) and 0xFF)
            }
        }
        return out.toByteArray()
    }

}
