package dev.brivavan.tsundoku.tv

/**
 * The arming window for leaving: one Back press can't exit. The first press arms the window
 * for [lasts] ms; a second, unheld press later than [doubled] ms after it leaves.
 */
class LeaveWindow(private val lasts: Long = LASTS_MS, private val doubled: Long = DOUBLED_MS) {
    enum class Verdict { TOAST, LEAVE, NOTHING }

    private var armed: Long? = null
    /**
     * Starts at the minimum so any first press counts.
     */
    private var ended = Long.MIN_VALUE
    private var page: String? = null

    /**
     * An arming press at or before the last end is stale and does not count.
     */
    private fun open(at: Long) = armed?.takeIf { it > ended && at - it < lasts }

    /** One press. The first arms (and a toast is shown); a press while armed leaves — unless
     *  the Back was held or came too soon after the arming press. Presses at or before the
     *  last end are ignored. */
    fun press(at: Long, held: Boolean = false): Verdict {
        if (at <= ended) return Verdict.NOTHING
        val a = open(at)
        // Example: a press at 0 arms; one at 2000 finds the window closed and re-arms with a
        // toast.
        if (a == null) { armed = at; return Verdict.TOAST }
        // A held or too-quick press leaves the window armed: after arming at 0, a press at 300
        // does nothing, and one at 900 leaves.
        if (held || at - a <= doubled) return Verdict.NOTHING
        armed = null
        return Verdict.LEAVE
    }

    /** Ends any open window at `at`. True when a window was open and armed no later than `at`. */
    fun end(at: Long): Boolean {
        val a = open(at)
        ended = maxOf(ended, at)
        return a != null && a <= at
    }

    /** The page changed: ends the window. The first report only records the page, and an
     *  identical report changes nothing. True when that navigation ended an open window. */
    fun navigated(url: String, at: Long): Boolean {
        val from = page
        page = url
        return if (from != null && from != url) { end(at) } else false
    }

    companion object {
        const val LASTS_MS = 2_000L
        const val DOUBLED_MS = 400L
    }
}
