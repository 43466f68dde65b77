package dev.brivavan.tsundoku.tv

/**
 * The address an intent asks this app to open, and what the pairing page is told to do with it.
 */
object Given {
    /**
     * The address to open, if there is one: the trimmed [extra], or else the trimmed link of a
     * `tsundoku://connect` intent. Blank values count as none.
     */
    fun address(
        extra: String?,
        scheme: String?,
        host: String?,
        linkUrl: () -> String?,
    ): String? =
        extra?.trim()?.takeIf { it.isNotEmpty() } ?: (if (scheme.equals("tsundoku", ignoreCase = true) && host.equals("connect", ignoreCase = true)) linkUrl()?.trim()?.takeIf { it.isNotEmpty() } else null)

    /** What the page is told to do with an address, passed as a `#name=value` fragment. */
    data class Door(val name: String, val value: String) {
        // Only the value is encoded; the name is one of the constants below.
        fun fragment(encode: (String) -> String): String = "#$name=${encode(value)}"
    }

    /**
     * The door for [raw]: [BAD] when it has no origin, [CONNECT] for a [known] origin, [LONG] when the
     * origin is longer than [MAX_ASKED], otherwise [ASK].
     */
    fun door(
        raw: String,
        known: (String) -> Boolean,
    ): Door {
        // BAD and LONG carry the raw address, while CONNECT and ASK carry the origin.
        val origin = Address.intentOrigin(raw) ?: return Door(BAD, raw)
        if (known(origin)) return Door(CONNECT, origin)
        // The length is checked only after [known], so a known origin of any length connects. An
        // origin of 81 characters gives LONG.
        if (origin.length > MAX_ASKED) return Door(LONG, raw)
        return Door(ASK, origin)
    }

    /** A known server. */
    const val CONNECT = "connect"

    /** An unknown server: the user is asked. */
    const val ASK = "ask"

    /** Not an address. */
    const val BAD = "bad"

    /** Too long to ask about; the address is kept as given. */
    const val LONG = "long"

    /** The longest origin that is asked about. */
    const val MAX_ASKED = 80
}
