package dev.brivavan.tsundoku.tv

import kotlin.math.roundToInt

/**
 * The two faces the app takes: `TV` and `MOBILE`.
 *
 * Everything the two faces do differently is named here instead of spreading `if (isTv)` through the
 * app.
 */
enum class Form(val id: String) {
    /**
     * [of] matches these ids exactly and case-sensitively, so changing one makes a saved value
     * read as TV.
     */
    TV("tv"),
    MOBILE("mobile"),
    ;

    /** Whether the page width is pinned. */
    val pinsWidth: Boolean get() = this == TV

    /** D-pad keys belong to the page instead of to focus navigation. */
    val takesRemoteKeys: Boolean get() = this == TV

    /** Whether the soft keyboard is raised for the page. */
    val raisesKeyboard: Boolean get() = this == MOBILE

    /** Whether the page is padded for the system insets. */
    val padsInsets: Boolean get() = this == MOBILE

    /** Whether video follows the phone. */
    val followsPhoneForVideo: Boolean get() = this == MOBILE

    /** The user agent token naming this face and the app [version]. */
    fun userAgentToken(version: String): String =
        when (this) {
            TV -> "TsundokuTV/$version"
            MOBILE -> "TsundokuApp/$version"
        }

    /**
     * The WebView's text zoom.
     *
     * Always 100 on the TV. On mobile it follows the system [fontScale] as a percentage, capped at
     * [MAX_TEXT_ZOOM]; a scale that is not positive, or not a number, gives 100.
     */
    fun textZoom(fontScale: Float): Int =
        if (this == TV) {
            100
        } else if (fontScale <= 0f || fontScale.isNaN()) {
            // NaN fails the <= test, so it is checked on its own. A scale of 1.15 gives 115, and
            // 1.5 gives 150, capped to 130.
            100
        } else {
            (fontScale * 100).roundToInt().coerceAtMost(MAX_TEXT_ZOOM)
        }

    /**
     * of(null) and of("TV") both give TV, because ids match exactly.
     */
    companion object {
        /** The highest text zoom [textZoom] returns. */
        const val MAX_TEXT_ZOOM = 130

        /** The face a saved id names, or [TV] when no face has that id. */
        fun of(id: String?): Form = entries.firstOrNull { it.id == id } ?: TV
    }
}
