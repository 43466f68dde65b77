package dev.brivavan.tsundoku.tv

import kotlin.math.roundToInt

/** Insets computed once and handed to both the page and our own views. */
object Insets {
    /** Inset sizes on each side. */
    data class Sides(val left: Int = 0, val top: Int = 0, val right: Int = 0, val bottom: Int = 0)

    /** The clear inner sides for the window and our views. Bottom is the taller of the cutout
     *  and the IME inset (or the gesture inset while no IME is shown); with `edge`, only the
     *  IME bottom is kept. */
    fun padding(cutout: Sides, ime: Sides, gestures: Sides, edge: Boolean = false): Sides {
        /**
         * Only the IME bottom is used from `ime`; the name shadows the parameter from here on.
         */
        val ime = ime.bottom.coerceAtLeast(0)
        if (edge) return Sides(bottom = ime)
        /**
         * A shown IME replaces the gesture inset rather than adding to it.
         */
        val bottom = if (ime > 0) ime else gestures.bottom.coerceAtLeast(0)
        return Sides(
            cutout.left.coerceAtLeast(0),
            cutout.top.coerceAtLeast(0),
            cutout.right.coerceAtLeast(0),
            maxOf(cutout.bottom.coerceAtLeast(0), bottom),
        )
    }

    /** The same numbers for the web: `--app-inset-*` in CSS px at `density`. Zeros when the
     *  density is not positive or not a number. */
    fun css(cutout: Sides, gestures: Sides, density: Float): Sides {
        // NaN fails `<= 0`, so it needs its own check.
        if (density <= 0 || density.isNaN()) return Sides()
        // Rounds half up: 105 px at density 2.0 is 52.5, giving 53; 42 px at 2.625 gives 16.
        fun cssDp(px: Int): Int = (px.coerceAtLeast(0) / density).roundToInt()
        return Sides(
            cssDp(cutout.left), cssDp(cutout.top), cssDp(cutout.right),
            cssDp(maxOf(cutout.bottom, gestures.bottom)),
        )
    }

    /** Script that sets the `--app-inset-*` custom properties on the document root. */
    fun cssScript(s: Sides): String =
        "(function(){var r=document.documentElement.style;" +
            "r.setProperty('--app-inset-top','${s.top}px');" +
            "r.setProperty('--app-inset-right','${s.right}px');" +
            "r.setProperty('--app-inset-bottom','${s.bottom}px');" +
            "r.setProperty('--app-inset-left','${s.left}px')})()"

    /**
     * Input is lowercased first, so only a-f is listed.
     */
    private val HEX = Regex("""^#([0-9a-f]{3}|[0-9a-f]{6})$""")
    private val RGB = Regex("""^rgba?\(\s*(\d{1,3})\s*,\s*(\d{1,3})\s*,\s*(\d{1,3})\s*(?:,\s*([0-9.]+)\s*)?\)$""")

    /** Parses an opaque CSS color (`#rgb`, `#rrggbb`, `rgb()` or `rgba()` with alpha of at
     *  least 1) into an ARGB int; anything else yields null. */
    fun parseColor(css: String?): Int? {
        val s = css?.trim()?.lowercase() ?: return null
        HEX.matchEntire(s)?.let { m ->
            val six = m.groupValues[1].let { if (it.length == 3) it.map { c -> "$c$c" }.joinToString("") else it }
            // 0xff000000 is a Long literal outside Int range; toInt keeps its bits as full alpha.
            return 0xff000000.toInt() or six.toInt(16)
        }
        val match = RGB.matchEntire(s) ?: return null
        val (r, g, b) = match.groupValues.subList(1, 4).map { it.toInt() }
        // `\d{1,3}` admits up to 999, so channels above 255 are rejected here.
        if (r > 255 || g > 255 || b > 255) return null
        if (match.groupValues[4].isNotEmpty()) {
            // `[0-9.]+` also matches text like "1..2", which fails to parse and yields null.
            val a = match.groupValues[4].toFloatOrNull() ?: return null
            if (a < 1f) return null
        }
        return 0xff000000.toInt() or (r shl 16) or (g shl 8) or b
    }
}
