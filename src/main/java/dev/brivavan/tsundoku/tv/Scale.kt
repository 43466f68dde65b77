package dev.brivavan.tsundoku.tv

import kotlin.math.roundToInt

/**
 * "Screen zoom" derived rather than chosen: a desktop layout is shown at its
 * own width, [FRAME_WIDTH], and the percentage that makes it fill the screen
 * is computed from the screen's width.
 */
object Scale {

    /** The page width a desktop layout is drawn at. */
    const val FRAME_WIDTH = 960

    /** The CSS width that [widthPx] pixels span at [percent] zoom. */
    fun cssWidth(widthPx: Int, percent: Int): Float = widthPx / (percent / 100f)

    /**
     * The percentage that makes [FRAME_WIDTH] fill [widthPx], or 0 for no
     * width. Clamped to 25..400, so a freak measurement cannot ask for a
     * ruinous zoom.
     */
    fun percentFor(widthPx: Int): Int {
        if (widthPx <= 0) return 0
        // For example, 1920 px gives 200 and 1280 px gives 133 (133.3 rounded). 200 px gives 21,
        // which is raised to 25.
        return (widthPx * 100f / FRAME_WIDTH).roundToInt().coerceIn(25, 400)
    }
}
