package dev.brivavan.tsundoku.tv

import java.net.URLEncoder

/**
 * Decides which servers get a launcher shortcut. Kept apart from the launcher
 * plumbing so the decision is testable without an app.
 */
object Shortcuts {

    /** At most four shortcuts. */
    const val MAX = 4

    /** The longest label a shortcut gets. */
    const val SHORT_LABEL = 25

    /**
     * The connect link for [origin]. Only the value needs escaping
     * ("https://host:4567" has colons in it); spaces become %20 rather than +.
     */
    fun linkFor(origin: String): String =
        "tsundoku://connect?url=" + URLEncoder.encode(origin, "UTF-8").replace("+", "%20")

    /** The shortcuts for the first [max] of [servers], in the order given. */
    fun plan(servers: List<Servers.Server>, max: Int = MAX): List<Shortcut> = servers
        .take(max.coerceAtLeast(0))
        .map { server ->
            Shortcut(
                id = server.origin,
                label = server.shown.take(SHORT_LABEL),
                link = linkFor(server.origin),
            )
        }

    /**
     * The id is the server's origin, so ids are distinct only when origins are. Labels are cut to
     * SHORT_LABEL characters, and a negative max plans none.
     */
    data class Shortcut(val id: String, val label: String, val link: String)
}
