package dev.brivavan.tsundoku.tv

import java.net.URI
import java.util.Locale

/**
 * Address helpers: private IPv4 checks, origin normalisation and the
 * three-octet prefixes used to build addresses on the local network.
 */
internal object Address {

    /** Decimal dotted-quad (octets 0-255) of RFC 1918 space. */
    fun isPrivateV4(ip: String): Boolean {
        val octet = ip.split('.').map { it.toIntOrNull() ?: return false }
        if (octet.size != 4 || !octet.all { it in 0..255 }) return false
        return octet[0] == 10 ||
            (octet[0] == 172 && octet[1] in 16..31) ||
            (octet[0] == 192 && octet[1] == 168)
    }

    /** The first-three-octets prefix of a well-formed four-part v4 host
     *  ("192.168.1."). Port-less, which is why it does not route through
     *  originOf. */
    fun prefixOf(ip: String?): String? {
        val parts = (ip ?: return null).trim().split('.')
        if (parts.size != 4 || parts.any { p ->
                p.isEmpty() || p.length > 3 || p.toIntOrNull()?.let { it !in 0..255 } != false
            }
        ) return null
        return parts.take(3).joinToString(".") + "."
    }

    /** The origin of a loadable URL — scheme://host[:port] only. A missing
     *  scheme defaults to http. Host and scheme lowercased; a port is kept
     *  verbatim unless it is the scheme default. */
    fun originOf(input: String?): String? {
        val raw = input?.trim()
        if (raw.isNullOrEmpty()) return null
        val url = if (raw.startsWith("http://", true) ||
            raw.startsWith("https://", true)
        ) raw else "http://$raw"
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        val host = uri.host?.lowercase(Locale.ROOT)
        if (host.isNullOrEmpty()) return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: "http"
        return "$scheme://$host${portSuffix(scheme, uri.port)}"
    }

    /** Empty for port-less or scheme-default ports, ":port" otherwise. */
    fun portSuffix(scheme: String?, port: Int): String {
        if (port <= 0) return ""
        val lower = scheme?.lowercase(Locale.ROOT)
        val defaultPort = if (lower == "http") 80 else if (lower == "https") 443 else -1
        return if (port == defaultPort) "" else ":$port"
    }

    /** An external intent's candidate — origin-only: a non-http(s)
     *  scheme, userinfo, or an unrepresentable port is refused outright,
     *  not best-effort parsed. */
    fun intentOrigin(input: String?): String? {
        val raw = input?.trim()
        if (raw.isNullOrEmpty()) return null
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        if (scheme != "http" && scheme != "https") return null
        if (uri.rawUserInfo != null) return null
        val host = uri.host?.lowercase(Locale.ROOT)
        if (host.isNullOrEmpty()) return null
        val port = uri.port
        val suffix = when {
            port == -1 -> ""
            port !in 1..65535 -> return null
            else -> portSuffix(scheme, uri.port)
        }
        return "$scheme://$host$suffix"
    }

    /** Swap the last octet of the typed prefix's host: only a four-part
     *  v4 host qualifies, null for anything else. The caller supplies
     *  the port. */
    fun withLast(prefix: String?, last: String?, port: Int): String? {
        val octet = last?.trim()?.toIntOrNull() ?: return null
        if (octet !in 0..255) return null
        val base = prefix?.trim() ?: ""
        val keptPrefix = prefixOf("${base}0") ?: return null
        return "http://$keptPrefix$octet:$port"
    }
}
