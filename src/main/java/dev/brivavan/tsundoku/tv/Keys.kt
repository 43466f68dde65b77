package dev.brivavan.tsundoku.tv

/** The small, pure pieces of remote handling. */
object Keys {
    /** Android `KEYCODE_*` values, so we never reach into android.view here. */
    private const val KEYCODE_MEDIA_PLAY_PAUSE = 85
    private const val KEYCODE_MEDIA_PLAY = 126
    private const val KEYCODE_MEDIA_PAUSE = 127
    private const val KEYCODE_MEDIA_NEXT = 87
    private const val KEYCODE_MEDIA_PREVIOUS = 88
    private const val KEYCODE_MEDIA_REWIND = 89
    private const val KEYCODE_MEDIA_FAST_FORWARD = 90
    private const val KEYCODE_MENU = 82

    /** The DOM key name forwarded for an Android key code, or null if the key is not forwarded. */
    fun domKeyFor(keyCode: Int): String? = when (keyCode) {
        // Unlisted codes yield null, so only these keys are forwarded to the page.
        KEYCODE_MENU -> "ContextMenu"
        KEYCODE_MEDIA_PLAY_PAUSE -> "MediaPlayPause"
        KEYCODE_MEDIA_PLAY -> "MediaPlay"
        KEYCODE_MEDIA_PAUSE -> "MediaPause"
        KEYCODE_MEDIA_NEXT -> "MediaTrackNext"
        KEYCODE_MEDIA_PREVIOUS -> "MediaTrackPrevious"
        KEYCODE_MEDIA_REWIND -> "MediaRewind"
        KEYCODE_MEDIA_FAST_FORWARD -> "MediaFastForward"
        else -> null
    }

    /** Synthesize the key event at the focused element; it bubbles like a real one. */
    fun dispatchScript(key: String, down: Boolean): String {
        // Down and up are sent as two separate scripts, one per Android key action.
        val type = if (down) "keydown" else "keyup"
        // Backslashes go first so the escapes added for quotes are not doubled; the key ends up
        // inside a single-quoted JS string.
        val safe = key.replace("\\", "\\\\").replace("'", "\\'")
        return "(function(){var e=document.activeElement||document.body;" +
            "e.dispatchEvent(new KeyboardEvent('$type',{key:'$safe',bubbles:true}));})();"
    }
}
