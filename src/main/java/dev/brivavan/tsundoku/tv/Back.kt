package dev.brivavan.tsundoku.tv

import java.net.URI

/**
 * The in-client BACK path: pop the webview's own history, except past
 * the pages it must not revisit.
 */
internal object Back {

    /** How many history entries BACK may cross; null at a dead end. */
    fun steps(current: String, history: List<String>): Int? {
        // At home there is nothing to step back to.
        if (isHome(current)) return null
        for (i in history.indices.reversed()) {
            if (!passedOver(history[i])) return history.size - i
        }
        return null
    }

    /** The path of a real http(s) page, null off it. */
    private fun pathOf(url: String): String? = try {
        val uri = URI(url)
        if (uri.scheme != "http" && uri.scheme != "https") null else uri.path ?: ""
    } catch (e: Exception) {
        null
    }

    /** True for an http(s) page at the root path. */
    fun isHome(url: String): Boolean {
        val path = pathOf(url) ?: return false
        return path.isEmpty() || path == "/"
    }

    /** "leave: <verdict> ..." — one log line for a leave decision, with
     *  shown vs current side by side; URLs go through forLog. */
    fun leaveLine(
        steps: Int?,
        canGoBack: Boolean,
        current: String,
        shown: String?,
        index: Int,
        size: Int,
        held: Boolean,
        verdict: LeaveWindow.Verdict,
    ): String = "leave: $verdict steps=$steps canGoBack=$canGoBack " +
        "current=${forLog(current)} shown=${shown?.let(::forLog)} " +
        "index=$index size=$size held=$held"

    /** The path-only log projection every trace line uses: scheme, host
     *  and path, with the query, fragment and any userinfo dropped, and
     *  /pair paths collapsed. */
    fun forLog(url: String): String {
        val s = url.substringBefore('#').substringBefore('?')
        val schemeEnd = s.indexOf("://")
        if (schemeEnd < 0) return s  // about:blank, data:…: no authority
        val authorityStart = schemeEnd + 3
        val pathStart = s.indexOf('/', authorityStart).let { if (it < 0) s.length else it }
        // Userinfo is dropped, leaving only the host.
        val authority = s.substring(authorityStart, pathStart).substringAfterLast('@')
        val path = s.substring(pathStart).let {
            if (it == "/pair" || it.startsWith("/pair/")) "/pair/…" else it
        }
        return s.substring(0, authorityStart) + authority + path
    }

    /** Pages BACK never returns to: assets, non-http(s) pages, and the
     *  login, setup, welcome and /pair pages. */
    fun passedOver(url: String): Boolean {
        if (BridgeGuard.isAsset(url)) return true
        val path = pathOf(url) ?: return true
        return path == "/login" || path == "/setup" || path == "/welcome" ||
            path.startsWith("/pair/") || path == "/pair"
    }
}
