package dev.brivavan.tsundoku.tv

/**
 * Answer-latest counter: a late answer to a superseded attempt must not
 * touch the UI. answer() gates on the latest attempt and runs act only
 * inside the gate.
 */
internal class Attempts {
    private var latest = 0
    fun begin(): Int { latest += 1; return latest }
    fun current(attempt: Int) = attempt == latest
    fun answer(attempt: Int, act: () -> Unit): Boolean {
        if (!current(attempt)) return false
        act()
        return true
    }
}
