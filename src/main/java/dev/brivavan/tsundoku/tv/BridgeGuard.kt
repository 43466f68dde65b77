package dev.brivavan.tsundoku.tv

import java.io.ByteArrayOutputStream

/** Which URLs and message origins the WebView may reach or trust, around the bundled pairing asset. */
object BridgeGuard {
    const val ASSET_ORIGIN = "https://appassets.androidplatform.net"
    const val ASSET = "$ASSET_ORIGIN/pair/index.html"

    /** Host the bundled asset is served from. */
    const val ASSET_HOST = "appassets.androidplatform.net"

    /** Whether [url] is the bundled asset page, optionally followed by a fragment or a query. */
    fun isAsset(url: String?): Boolean =
        (url ?: "").trim().let {
            // Anything else after the page, such as "/x" or "html2", does not count as the asset.
            it == ASSET || it.startsWith("$ASSET#") || it.startsWith("$ASSET?")
        }

    /** Whether navigation to [url] is refused: anything on the asset host. */
    fun refusesNavigation(url: String?): Boolean = isAssetHost(url)

    /**
     * Whether a request for [url] is refused.
     *
     * Only requests to the asset host are judged; of those, only a main-frame GET that carries the
     * page's [token] passes.
     */
    fun refusesAssetRequest(url: String?, isMainFrame: Boolean, method: String?, token: String?): Boolean =
        if (!isAssetHost(url)) {
            // Requests to other hosts are not judged here.
            false
        } else if (!isMainFrame) {
            // Sub-frames are always refused on the asset host, whatever their method or token.
            true
        } else if (method == null || !method.equals("GET", ignoreCase = true)) {
            true
        } else {
            !carriesAssetToken(url, token)
        }

    /**
     * Whether [url] carries exactly the [token] this page was given, and nothing else.
     *
     * The whole query must be `t=` + [token]; a blank token never matches.
     */
    fun carriesAssetToken(url: String?, token: String?): Boolean {
        val t = token?.trim().orEmpty()
        if (t.isEmpty()) return false
        // An unparsable URL or one with no query never carries the token. The raw query keeps
        // percent escapes, so the token is compared as written.
        val query = runCatching { java.net.URI(url ?: "").rawQuery }.getOrNull() ?: return false
        // "t=abc&x=1" fails for token "abc": nothing may ride along with the token.
        return query == "t=$t"
    }

    fun isAssetHost(url: String?): Boolean = hostOf(url) == ASSET_HOST

    /**
     * Where [url] goes, or null when that cannot be read.
     *
     * Read lexically: tabs and newlines are dropped and the URL is trimmed before parsing. The host is
     * taken after any user info and before any port, percent-decoded, lowercased, and loses a single
     * trailing dot.
     */
    fun hostOf(url: String?): String? {
        val s = (url ?: "").filterNot { it == '\t' || it == '\n' || it == '\r' }.trim()
        val scheme = s.indexOf(':')
        // No colon, or a colon first, leaves no scheme.
        if (scheme <= 0) return null
        val name = s.substring(0, scheme)
        if (!name[0].isAsciiLetter() || name.any { !(it.isAsciiLetter() || it in '0'..'9' || it == '+' || it == '-' || it == '.') }) return null

        val special = name.lowercase() in SPECIAL
        var i = scheme + 1
        if (special) {
            // Special schemes accept any run of slashes and backslashes before the host.
            while (i < s.length && (s[i] == '/' || s[i] == '\\')) i++
        } else {
            // Other schemes need "//" before an authority.
            if (!s.startsWith("//", i)) return null
            i += 2
        }
        // For special schemes a backslash ends the authority just as a slash does.
        val end = (i until s.length).firstOrNull { s[it] == '/' || s[it] == '?' || s[it] == '#' || (special && s[it] == '\\') } ?: s.length
        val authority = s.substring(i, end)
        val userInfo = authority.substringAfterLast('@') // any user info is dropped
        val host =
            if (userInfo.startsWith('[')) {
                val close = userInfo.indexOf(']')
                // An IPv6 literal keeps its brackets; with no closing bracket the whole text is
                // kept.
                if (close >= 0) userInfo.substring(0, close + 1) else userInfo
            } else {
                userInfo.substringBefore(':')
            }
        val normalised = decodePercents(host).lowercase()
        // "appassets.androidplatform.net." matches the asset host, while a name ending in ".." is
        // kept whole.
        val trimmed = if (normalised.endsWith('.') && !normalised.endsWith("..")) normalised.dropLast(1) else normalised
        return trimmed.ifEmpty { null }
    }

    /** Decodes `%XX` escapes as UTF-8; every other character is kept as it is. */
    private fun decodePercents(s: String): String {
        if ('%' !in s) return s
        val out = StringBuilder()
        val bytes = ByteArrayOutputStream()
        fun flush() {
            if (bytes.size() > 0) {
                // Escapes are gathered as bytes first, so "%C3%A9" decodes as one character.
                out.append(bytes.toString("UTF-8"))
                bytes.reset()
            }
        }
        var i = 0
        while (i < s.length) {
            // A '%' not followed by two hex digits is kept as a literal character.
            if (s[i] == '%' && i + 2 < s.length && hex(s[i + 1]) >= 0 && hex(s[i + 2]) >= 0) {
                bytes.write(hex(s[i + 1]) * 16 + hex(s[i + 2]))
                i += 3
            } else {
                // Pending bytes are flushed before a plain character so the output keeps its
                // order.
                flush()
                out.append(s[i])
                i++
            }
        }
        flush()
        return out.toString()
    }

    private fun hex(c: Char): Int =
        when (c) {
            in '0'..'9' -> c - '0'
            in 'a'..'f' -> 10 + (c - 'a')
            in 'A'..'F' -> 10 + (c - 'A')
            else -> -1
        }

    private val SPECIAL = setOf("http", "https", "ws", "wss", "ftp")

    private fun Char.isAsciiLetter() = this in 'a'..'z' || this in 'A'..'Z'

    /**
     * Whether navigation to [url] is allowed: the asset page, or an http(s) URL whose origin is
     * [known].
     */
    fun allows(
        url: String?,
        known: (String) -> Boolean,
    ): Boolean {
        val u = (url ?: "").trim()
        if (isAsset(u)) return true
        // Only http and https, in any case, are considered beyond the asset page.
        if (!u.startsWith("http://", ignoreCase = true) && !u.startsWith("https://", ignoreCase = true)) return false
        // An origin that cannot be read is not allowed.
        return Address.originOf(u)?.let(known) ?: false
    }

    /**
     * Whether page content may post to this app at all.
     *
     * Only the main frame may, and only from the asset origin or from a bare http(s) origin that is
     * [known].
     */
    fun allowsMessage(
        sourceOrigin: String?,
        isMainFrame: Boolean,
        known: (String) -> Boolean,
    ): Boolean {
        // Sub-frames may never post, not even from the asset origin.
        if (!isMainFrame) return false
        val s = (sourceOrigin ?: "").trim()
        if (s == ASSET_ORIGIN) return true // compared exactly as given
        if (!isOrigin(s)) return false // a path, query or fragment here is not an origin
        return Address.originOf(s)?.let(known) ?: false
    }

    /** Whether [at] is a bare http(s) origin: a host, and no user info, path, query or fragment. */
    private fun isOrigin(at: String): Boolean {
        val u = runCatching { java.net.URI(at) }.getOrNull() ?: return false
        val scheme = u.scheme?.lowercase() ?: return false
        if (scheme != "http" && scheme != "https") return false
        if (u.host.isNullOrEmpty()) return false
        if (u.rawUserInfo != null) return false
        if (!u.rawPath.isNullOrEmpty()) return false
        return u.rawQuery == null && u.rawFragment == null
    }
}
