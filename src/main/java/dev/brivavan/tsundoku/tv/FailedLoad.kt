package dev.brivavan.tsundoku.tv

/**
 * Remembers the last origin whose load failed, so that its finished page is not taken for a healthy
 * one.
 */
class FailedLoad {
    enum class Finish { SKIP, PAIRED_PAGE, VISIT }

    /**
     * Only one origin is held; a later failure replaces an earlier one.
     */
    private var failed: String? = null

    fun started(origin: String) = Unit

    /** A new load of [origin] clears its earlier failure. */
    fun attempt(origin: String) {
        // A load of another origin leaves the recorded failure in place.
        if (origin == failed) failed = null
    }

    /** A load of [origin] failed. */
    fun failed(origin: String) {
        failed = origin
    }

    /**
     * A page of [origin] finished loading. Returns whether it is healthy; a recorded failure is cleared
     * when it is reported.
     */
    fun finished(origin: String): Boolean =
        if (origin != failed) {
            true
        } else {
            // The failure is reported once; the next finish of this origin counts as healthy.
            failed = null
            false
        }

    /**
     * What one finished page asks the host to do: [Finish.SKIP] when the origin is not known or the
     * load failed, [Finish.PAIRED_PAGE] on `/pair/tv`, otherwise [Finish.VISIT].
     */
    fun finish(
        origin: String,
        path: String?,
        known: Boolean,
    ): Finish {
        // Called before [known] is checked, so a failure is used up even for an unknown origin.
        val finished = finished(origin)
        return if (known && finished) (if (path == "/pair/tv") Finish.PAIRED_PAGE else Finish.VISIT) else Finish.SKIP
    }
}
