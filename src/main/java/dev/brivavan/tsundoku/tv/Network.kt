package dev.brivavan.tsundoku.tv

/**
 * What the link is, as data — tells a home (LAN) address apart from a cellular or tunnel one,
 * judged by interface name prefixes and the address itself.
 */
object Network {
    enum class State(val id: String) { HOME("home"), DATA("data"), NONE("none") }

    // Interface name prefixes of cellular modems and of tunnels.
    private val CELLULAR = listOf(
        "rmnet", "ccmni", "pdp", "v4-rmnet", "clat",
        "seth_lte", "wwan", "usb_rmnet",
    )
    /**
     * Any name starting with these prefixes counts as a tunnel, including ones like "tunl0".
     */
    private val TUNNEL = listOf("tun", "tap", "ppp", "ipsec", "wg")

    /**
     * Prefix match, so "rmnet_data0" and "ccmni1" both count.
     */
    fun isCellular(name: String) = CELLULAR.any { name.startsWith(it) }

    fun isTunnel(name: String) = TUNNEL.any { name.startsWith(it) }

    /**
     * A private v4 address on a link that is neither cellular nor a tunnel, given
     * (interface name, address) pairs; null when there is none.
     */
    fun homeV4(found: List<Pair<String, String>>): String? {
        val home = found.filter { (name, addr) ->
            !isCellular(name) && !isTunnel(name) && Address.isPrivateV4(addr)
        }
        // A named Wi-Fi link wins the label; any other homelike link is still home.
        return home.firstOrNull { it.first.startsWith("wlan") }?.second
            ?: home.firstOrNull()?.second
    }

    fun state(found: List<Pair<String, String>>): State = when {
        // A home address wins even when a cellular link is also up.
        homeV4(found) != null -> State.HOME
        // A cellular interface counts as data only when it has a non-empty address.
        found.any { (name, addr) -> isCellular(name) && addr.length > 0 } -> State.DATA
        else -> State.NONE
    }
}
