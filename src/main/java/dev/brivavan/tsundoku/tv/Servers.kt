package dev.brivavan.tsundoku.tv

/** [s] as a quoted JSON string literal. */
fun json(s: String): String {
    val out = StringBuilder("\"")
    for (c in s) {
        when (c) {
            '"' -> out.append("\\\"")
            '\\' -> out.append("\\\\")
            '\n' -> out.append("\\n")
            '\r' -> out.append("\\r")
            '\t' -> out.append("\\t")
            // the line and paragraph separators are escaped like control characters
            '\u2028', '\u2029' -> out.append(String.format("\\u%04x", c.code))
            else -> if (c.code < 0x20) out.append(String.format("\\u%04x", c.code)) else out.append(c)
        }
    }
    return out.append('"').toString()
}
