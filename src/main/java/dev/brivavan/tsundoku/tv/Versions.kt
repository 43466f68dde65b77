package dev.brivavan.tsundoku.tv

/** Ordering for the date versions this app is built with -- YYYY.MM.DD[.n]. */
object Versions {

    /**
     * A date version as a list ordered for comparison, or null when [name] is
     * not one of ours at all. The build number is optional and reads as 0:
     * YYYY.MM.DD sorts before YYYY.MM.DD.1.
     */
    fun parts(name: String?): List<Int>? {
        // There is no end anchor, so text after the date, as in "2024.05.17-rc", is ignored.
        // Surrounding blanks are trimmed first.
        val match = DATE.find(name?.trim().orEmpty()) ?: return null
        val (year, month, day, build) = match.destructured
        return listOf(year.toInt(), month.toInt(), day.toInt(), build.ifEmpty { "0" }.toInt())
    }

    /**
     * Whether [a] is strictly newer than [b]. [a] not being ours answers no;
     * [b] not being ours answers yes.
     */
    fun newer(a: String?, b: String?): Boolean {
        val pa = parts(a) ?: return false
        val pb = parts(b) ?: return true
        // Both lists always hold four parts. If all are equal, a is not newer.
        for (i in pa.indices) if (pa[i] != pb[i]) return pa[i] > pb[i]
        return false
    }

    /**
     * The integer version code for [name], shaped YYYYMMDDBB with the build
     * number capped at 99, or 1 when [name] is not a date version.
     */
    fun code(name: String?): Int {
        val p = parts(name) ?: return 1
        // 2024.05.17.3 gives 2024051703. Builds from 99 up share one code, and an Int holds this
        // shape through year 2147.
        return p[0] * 1_000_000 + p[1] * 10_000 + p[2] * 100 + p[3].coerceAtMost(99)
    }

    private val DATE = Regex("""^(\d{4})\.(\d{2})\.(\d{2})(?:\.(\d+))?""")
}
