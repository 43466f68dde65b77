package dev.brivavan.tsundoku.tv

import android.net.Uri
import android.webkit.JavascriptInterface
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The JavaScript interface the pairing pages reach as [NAME]. Calls that expose LAN addresses or
 * change the saved server list are refused unless [BridgeGuard] trusts the top document; such a
 * call then returns an empty answer instead.
 *
 * Calls arrive on a thread the WebView owns, so anything that touches views goes through
 * [Host.onUi].
 */
class PairingBridge(
    private val host: Host,
    private val servers: Servers,
    /** Where probe requests run, off the caller's thread. */
    private val io: ExecutorService = Executors.newFixedThreadPool(PROBES),
    /** The presentation in force, reported to the page by [form]. */
    private val form: Form = Form.TV,
    /** Where the up interfaces come from: (interface name, IPv4 address) pairs. Overridable. */
    private val interfaces: () -> List<Pair<String, String>> = { upInterfaces() },
) {
    /** What the bridge needs from the screen that mounts it. */
    interface Host {
        /** The URL of the top document; [BridgeGuard] checks this. */
        fun topUrl(): String

        /** Run [block] on the UI thread. */
        fun onUi(block: () -> Unit)

        /** Deliver the result of a probe of [origin] to the page. */
        fun postProbe(origin: String, ok: Boolean)

        /** Open the server at [origin]. */
        fun openServer(origin: String)

        /** The saved server list has changed. */
        fun serversChanged()

        /** Clear the cookies stored for [origin]. */
        fun clearCookies(origin: String)

        /** Raise the on-screen keyboard. */
        fun showKeyboard() {}

        /** Turn the edge padding on or off. */
        fun setEdge(on: Boolean) {}

        /** Paint the surface behind the page in [color]. */
        fun paintSurface(color: Int) {}

        /** Show the bundled pairing page at the given fragment [hash]; empty for its start. */
        fun showAsset(hash: String)

        /** The app updater, or null when there is none. */
        fun updater(): Updater? = null
    }

    /** Whether the top document may use the guarded calls; [BridgeGuard] decides, told which
     *  origins belong to saved servers. */
    private fun trusted(): Boolean = BridgeGuard.allows(host.topUrl()) { servers.find(it) != null }

    /** The id of the presentation in force. */
    @JavascriptInterface
    fun form(): String = form.id

    /** The id of the current network state, or empty for an untrusted caller. */
    @JavascriptInterface
    fun network(): String {
        // Untrusted callers get an empty string rather than a state id. The state is computed from
        // a fresh read of the interfaces on every call.
        if (!trusted()) return NOTHING
        return Network.state(found()).id
    }

    /** Paint the surface in the CSS colour [css]; a colour that does not parse is ignored. */
    @JavascriptInterface
    fun surface(css: String) {
        // The colour is parsed on the calling thread, so a colour that does not parse never
        // reaches the UI thread.
        val color = Insets.parseColor(css) ?: return
        host.onUi { host.paintSurface(color) }
    }

    /** Raise the keyboard, where the form raises it at all. */
    @JavascriptInterface
    fun keyboard() {
        if (!form.raisesKeyboard) return
        host.onUi { host.showKeyboard() }
    }

    /** Turn the edge padding on or off, where the form pads insets at all. */
    @JavascriptInterface
    fun edge(on: Boolean) {
        if (!form.padsInsets) return
        host.onUi { host.setEdge(on) }
    }

    /** The saved server list as JSON, or an empty list for an untrusted caller. */
    @JavascriptInterface
    fun servers(): String {
        // An untrusted caller gets "[]" rather than an empty string, so the answer still parses as
        // a JSON array.
        if (!trusted()) return NO_SERVERS
        return servers.toJson()
    }

    /** Forget [origin] and return the list that remains as JSON; empty for an untrusted caller. */
    @JavascriptInterface
    fun forgetServer(origin: String): String {
        // An origin that does not parse, or is not saved, still gets back the current list.
        if (!trusted()) return NOTHING
        forgetOne(origin)
        return servers.toJson()
    }

    /** Open a saved server; origins not in the list are ignored. */
    @JavascriptInterface
    fun open(origin: String) {
        // Only an origin already in the saved list is opened, and the host receives the list's own
        // origin, not the page's string.
        val server = servers.find(origin) ?: return
        val known = server.origin ?: return
        host.onUi { host.openServer(known) }
    }

    // The name goes to Servers.rename unchanged; the host hears of a change only when that returns
    // true.
    @JavascriptInterface
    fun rename(origin: String, name: String) {
        if (trusted() && servers.rename(origin, name)) host.serversChanged()
    }

    /** Store a name for a saved server, unless it is blank or already the server's name once
     *  trimmed and upper-cased. */
    @JavascriptInterface
    fun named(origin: String, name: String) {
        if (!trusted()) return
        val server = servers.find(origin) ?: return
        if (name.isBlank()) return
        // The write is skipped when the stored name already equals the trimmed, upper-cased new
        // name. A null stored name never equals it, so the write goes ahead.
        if (server.name != name.trim().uppercase(Locale.ROOT) && servers.named(origin, name)) {
            host.serversChanged()
        }
    }

    /** Move [from] to where [to] stands in the saved list. */
    @JavascriptInterface
    fun move(from: String, to: String) {
        if (trusted() && servers.move(from, to)) host.serversChanged()
    }

    /** Show the pairing page's add screen. */
    @JavascriptInterface
    fun addServer() {
        if (!trusted()) return
        host.onUi { host.showAsset("#add") }
    }

    /** Show the pairing page's rename screen for a saved server. The origin is read back from the
     *  list and percent-encoded before it goes into the fragment. */
    @JavascriptInterface
    fun renameServer(origin: String) {
        if (!trusted()) return
        val server = servers.find(origin) ?: return
        val known = server.origin ?: return
        // Percent-encoding keeps characters such as '#', '&' or '=' in the origin from splitting
        // the fragment.
        host.onUi { host.showAsset("#rename=" + Uri.encode(known)) }
    }

    /** Show the pairing page's start screen. */
    @JavascriptInterface
    fun welcome() {
        host.onUi { host.showAsset("") }
    }

    /** Add a typed origin to the saved list, if it parses as an origin. */
    @JavascriptInterface
    fun remember(origin: String) {
        if (!trusted()) return
        // Only the parsed form of the typed text is stored. Adding an origin that is already saved
        // reports no change when add returns false.
        val accepted = Address.originOf(origin) ?: return
        if (servers.add(accepted)) host.serversChanged()
    }

    /** Forget every saved server, clearing each one's cookies. */
    @JavascriptInterface
    fun forget() {
        if (!trusted()) return
        // Each removal reports serversChanged on its own, so the host hears once per forgotten
        // server.
        for (server in servers.all()) forgetOne(server.origin)
    }

    /** Remove one origin from the list; if it was there, clear its cookies and report the change. */
    private fun forgetOne(origin: String) {
        val accepted = Address.originOf(origin) ?: return
        if (!servers.forget(accepted)) return
        // Cookies are cleared through onUi, but serversChanged is called on the calling thread.
        host.onUi { host.clearCookies(accepted) }
        host.serversChanged()
    }

    /** Probe [origin] on the background pool; the result is posted back through
     *  [Host.postProbe]. */
    @JavascriptInterface
    fun probe(origin: String) {
        if (!trusted()) return
        val accepted = Address.originOf(origin) ?: return
        // The result is posted from a pool thread, not through onUi. It carries the parsed origin,
        // not the page's raw string.
        io.execute { host.postProbe(accepted, Probe.check(accepted)) }
    }

    /** The updater's state as JSON, or empty when there is no updater or no state. */
    @JavascriptInterface
    fun appUpdate(): String {
        // Empty when there is no updater or it has no state.
        return host.updater()?.state?.toJson() ?: NOTHING
    }

    /** Ask the updater to check for an update. */
    @JavascriptInterface
    fun appCheck() {
        host.updater()?.check()
    }

    /** Ask the updater to download the offered update. */
    @JavascriptInterface
    fun appDownload() {
        if (!trusted()) return
        host.updater()?.download()
    }

    /** Ask the updater to install the downloaded update, on the UI thread. */
    @JavascriptInterface
    fun appInstall() {
        if (!trusted()) return
        host.onUi { host.updater()?.install() }
    }

    /** This TV's own IPv4 address; empty when there is none or the caller is not trusted. */
    @JavascriptInterface
    fun tvAddress(): String {
        if (!trusted()) return NOTHING
        return ownIpv4() ?: NOTHING
    }

    /** The prefix of this TV's IPv4 address, for the page to scan the same subnet; empty when
     *  there is none or the caller is not trusted. */
    @JavascriptInterface
    fun prefix(): String {
        if (!trusted()) return NOTHING
        // ownIpv4 may be null; prefixOf receives it as is, and a null prefix becomes empty.
        return Address.prefixOf(ownIpv4()) ?: NOTHING
    }

    /** The origin of the last-used server; empty when there is none or the caller is not
     *  trusted. */
    @JavascriptInterface
    fun remembered(): String {
        if (!trusted()) return NOTHING
        return servers.lastUsed()?.origin ?: NOTHING
    }

    // Queued probes that have not started never run, so their results are never posted.
    fun shutdown() = io.shutdownNow()

    /** This device's home IPv4 address among the up interfaces, or null. */
    private fun ownIpv4(): String? = Network.homeV4(found())

    // Read afresh on each call, so answers follow interfaces going up or down.
    private fun found(): List<Pair<String, String>> = interfaces()

    @JavascriptInterface
    fun defaultPort(): Int = DEFAULT_PORT

    companion object {
        const val NAME = "TsundokuTV"
        const val DEFAULT_PORT = 42143
        const val NOTHING = ""
        /**
         * Answers to untrusted callers are always these constants, never null.
         */
        const val NO_SERVERS = "[]"

        /** Threads in the default probe pool. */
        private const val PROBES = 4
    }
}

/** Every interface that is up and not loopback, paired with each of its IPv4 addresses, in the
 *  order the system returned them. Any failure yields an empty list. */
private fun upInterfaces(): List<Pair<String, String>> = try {
    // getNetworkInterfaces returns null when the device has no interfaces, hence the empty
    // fallback.
    Collections.list(java.net.NetworkInterface.getNetworkInterfaces() ?: Collections.emptyEnumeration<java.net.NetworkInterface>())
        .filter { it.isUp && !it.isLoopback }
        .flatMap { iface -> Collections.list(iface.inetAddresses).map { iface.name to it } }
        .filter { it.second is java.net.Inet4Address }
        .map { it.first to it.second.hostAddress.orEmpty() }
} catch (_: Exception) {
    // A SocketException or any other failure while listing gives no interfaces, not an error.
    emptyList()
}
