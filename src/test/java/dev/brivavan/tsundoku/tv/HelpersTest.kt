package dev.brivavan.tsundoku.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of the app's pure helpers, a few cases each. */
class HelpersTest {
    /**
     * The asset address with token tok, the shape every page URL takes after showAsset.
     */
    private val page = BridgeGuard.ASSET + "?t=tok"

    @Test
    fun address() {
        // 172.16 lies inside the private block and 172.32 does not; an octet over 255, trailing
        // text and an empty octet are all rejected.
        assertTrue(Address.isPrivateV4("172.16.0.1"))
        assertFalse(Address.isPrivateV4("172.32.0.1"))
        assertFalse(Address.isPrivateV4("192.168.1.300"))
        assertFalse(Address.isPrivateV4("192.168.1.5.nas"))
        assertFalse(Address.isPrivateV4("10..0.1.2"))
        // The prefix keeps the first three octets and their dot after trimming, and needs all four
        // octets.
        assertEquals("192.168.1.", Address.prefixOf(" 192.168.1.20 "))
        assertNull(Address.prefixOf("192.168.1"))
        assertEquals("http://example.com:8080", Address.originOf("Example.COM:8080/x?y"))
        assertEquals("https://h", Address.originOf("HTTPS://h:443/"))
        // Intent origins refuse schemes other than http and https and any user info.
        assertNull(Address.intentOrigin("ftp://h"))
        assertNull(Address.intentOrigin("http://u@h"))
        // withLast builds an origin from a prefix, a last octet and a port, refusing octets above
        // 255.
        assertEquals("http://192.168.1.7:42143", Address.withLast("192.168.1.", "7", 42143))
        assertNull(Address.withLast("192.168.1.", "256", 42143))
    }

    @Test
    fun b64() {
        // Padding and surrounding spaces are optional; a length that cannot be Base64 and a
        // character outside the alphabet give null.
        assertEquals("hi", String(B64.decode(" aGk= ")!!))
        assertEquals("hi", String(B64.decode("aGk")!!))
        assertNull(B64.decode("aGkhY"))
        assertNull(B64.decode("a*=="))
    }

    @Test
    fun back() {
        // History of s/ and s/login with top at s/lib answers two steps, landing on s/.
        assertEquals(2, Back.steps("http://s/lib", listOf("http://s/", "http://s/login")))
        // Null means no step applies, as with a history whose older entries are the bundled page
        // and a pairing path.
        assertNull(Back.steps("http://s/", listOf("http://s/a")))
        assertNull(Back.steps("http://s/lib", listOf(page, "http://s/pair/tv")))
        // The log form drops user info, query and fragment and cuts the path after its first
        // segment.
        assertEquals("http://s/pair/…", Back.forLog("http://u:p@s/pair/tv?code=1#x"))
    }

    @Test
    fun bridgeGuardReadsHosts() {
        // Host reading lowercases, drops a trailing dot, treats backslashes as slashes, skips user
        // info and decodes a percent-escaped dot, so each spelling resolves to the asset host.
        assertEquals(BridgeGuard.ASSET_HOST, BridgeGuard.hostOf("HTTPS://AppAssets.androidplatform.NET./x"))
        assertEquals(BridgeGuard.ASSET_HOST, BridgeGuard.hostOf("https:\\\\evil@appassets%2Eandroidplatform.net\\x"))
        // IPv6 hosts keep their brackets; a string with no authority gives null.
        assertEquals("[::1]", BridgeGuard.hostOf("http://[::1]:80/"))
        assertNull(BridgeGuard.hostOf("foo:bar"))
        // isAsset accepts the asset address with query and fragment, but not a longer path that
        // merely starts with it.
        assertTrue(BridgeGuard.isAsset("$page#add"))
        assertFalse(BridgeGuard.isAsset(BridgeGuard.ASSET + "2"))
    }

    @Test
    fun bridgeGuardJudgesRequests() {
        // Only a main-frame GET with exactly t=tok passes; a blank token is refused, and a
        // non-asset URL is never refused whatever its method.
        assertFalse(BridgeGuard.refusesAssetRequest(page, true, "GET", "tok"))
        assertTrue(BridgeGuard.refusesAssetRequest(page, false, "GET", "tok"))
        assertTrue(BridgeGuard.refusesAssetRequest(page, true, "POST", "tok"))
        assertTrue(BridgeGuard.refusesAssetRequest("$page&x=1", true, "GET", "tok"))
        assertTrue(BridgeGuard.refusesAssetRequest(page, true, "GET", " "))
        assertFalse(BridgeGuard.refusesAssetRequest("http://s/", false, "POST", null))
        val known = { o: String -> o == "http://s:1" }
        // Origins compare without case against the saved ones, and a javascript: URL is never
        // allowed.
        assertTrue(BridgeGuard.allows("http://S:1/web", known))
        assertFalse(BridgeGuard.allows("http://t:1/", known))
        assertFalse(BridgeGuard.allows("javascript:alert(1)", known))
        // Messages pass from the asset origin only when the flag is true, and never from a saved
        // server's origin.
        assertTrue(BridgeGuard.allowsMessage(BridgeGuard.ASSET_ORIGIN, true, known))
        assertFalse(BridgeGuard.allowsMessage(BridgeGuard.ASSET_ORIGIN, false, known))
        assertFalse(BridgeGuard.allowsMessage("http://s:1/x", true, known))
    }

    @Test
    fun failedLoad() {
        // A failure for s survives an attempt on t, so s's next finish is SKIP and the one after
        // VISIT; the pairing path gives PAIRED_PAGE, an unsaved origin SKIP, and an attempt on s
        // itself clears a pending failure.
        val f = FailedLoad()
        f.failed("http://s")
        f.attempt("http://t")
        assertEquals(FailedLoad.Finish.SKIP, f.finish("http://s", "/", true))
        assertEquals(FailedLoad.Finish.VISIT, f.finish("http://s", "/", true))
        assertEquals(FailedLoad.Finish.PAIRED_PAGE, f.finish("http://s", "/pair/tv", true))
        assertEquals(FailedLoad.Finish.SKIP, f.finish("http://s", "/", false))
        f.failed("http://s")
        f.attempt("http://s")
        assertEquals(FailedLoad.Finish.VISIT, f.finish("http://s", "/", true))
    }

    @Test
    fun form() {
        // Names match case-sensitively; anything but the exact name falls back to TV.
        assertEquals(Form.MOBILE, Form.of("mobile"))
        assertEquals(Form.TV, Form.of("Mobile"))
        assertEquals(130, Form.MOBILE.textZoom(1.5f))
        assertEquals(115, Form.MOBILE.textZoom(1.15f))
        // A NaN font scale gives the default 100.
        assertEquals(100, Form.MOBILE.textZoom(Float.NaN))
        assertEquals(100, Form.TV.textZoom(1.2f))
        assertEquals("TsundokuTV/1", Form.TV.userAgentToken("1"))
    }

    @Test
    fun given() {
        // The extra wins and is trimmed; a blank extra falls back to the query only under the
        // app's scheme, compared without case, and another scheme gives null.
        assertEquals("http://a", Given.address(" http://a ", "tsundoku", "connect") { "http://b" })
        assertEquals("http://b", Given.address(" ", "TSUNDOKU", "connect") { "http://b" })
        assertNull(Given.address(null, "https", "connect") { "http://b" })
        val known = { o: String -> o == "http://k:1" }
        // Doors reduce to an origin: a saved one is CONNECT, an unsaved one ASK with the default
        // :80 dropped, one without scheme BAD, and this 87-character one LONG.
        assertEquals(Given.Door(Given.CONNECT, "http://k:1"), Given.door("HTTP://K:1/x", known))
        assertEquals(Given.Door(Given.ASK, "http://n"), Given.door("http://n:80", known))
        assertEquals(Given.BAD, Given.door("n:1", known).name)
        val long = "http://" + "a".repeat(80)
        assertEquals(Given.Door(Given.LONG, long), Given.door(long, known))
        // The fragment is #<door>=<address>, escaped by the encoder the caller supplies.
        assertEquals("#ask=a%20b", Given.Door(Given.ASK, "a b").fragment { it.replace(" ", "%20") })
    }

    @Test
    fun insets() {
        val cutout = Insets.Sides(1, 2, 3, 4)
        assertEquals(Insets.Sides(1, 2, 3, 9), Insets.padding(cutout, Insets.Sides(bottom = 9), Insets.Sides(bottom = 30)))
        assertEquals(Insets.Sides(1, 2, 3, 30), Insets.padding(cutout, Insets.Sides(), Insets.Sides(bottom = 30)))
        // With edge on, only the keyboard's bottom remains.
        assertEquals(Insets.Sides(bottom = 9), Insets.padding(cutout, Insets.Sides(bottom = 9), Insets.Sides(), edge = true))
        // Density 2 turns (0,2,4,105) into (0,1,2,53), rounding 52.5 up; a NaN density gives all
        // zeros.
        assertEquals(Insets.Sides(0, 1, 2, 53), Insets.css(Insets.Sides(0, 2, 4, 105), Insets.Sides(bottom = 10), 2f))
        assertEquals(Insets.Sides(), Insets.css(cutout, cutout, Float.NaN))
        // Colours parse from trimmed #rrggbb and #rgb and from fully opaque rgba, each result with
        // alpha ff; partial alpha, a channel over 255 and colour names give null.
        assertEquals(0xffaabbcc.toInt(), Insets.parseColor(" #AABBCC "))
        assertEquals(0xffff0000.toInt(), Insets.parseColor("#f00"))
        assertEquals(0xff010203.toInt(), Insets.parseColor("rgba(1, 2, 3, 1)"))
        assertNull(Insets.parseColor("rgba(1,2,3,0.5)"))
        assertNull(Insets.parseColor("rgb(256,0,0)"))
        assertNull(Insets.parseColor("red"))
    }

    @Test
    fun keys() {
        // Codes with a DOM name map to it; others give null and fall through to normal key
        // handling in the activity.
        assertEquals("ContextMenu", Keys.domKeyFor(82))
        assertEquals("MediaPlayPause", Keys.domKeyFor(85))
        assertNull(Keys.domKeyFor(19))
        // The script escapes the quote and backslash in the key and sends keyup when down is
        // false.
        val script = Keys.dispatchScript("a'\\", false)
        assertTrue(script.contains("'keyup'") && script.contains("key:'a\\'\\\\'"))
    }

    @Test
    fun leaveWindow() {
        // Times in milliseconds: the first press toasts, one 300 later does nothing, a held press
        // never leaves, a press 900 after the toast leaves, and long gaps start over with a toast;
        // after two navigations 100 apart, an immediate press does nothing.
        val w = LeaveWindow()
        assertEquals(LeaveWindow.Verdict.TOAST, w.press(1000))
        assertEquals(LeaveWindow.Verdict.NOTHING, w.press(1300))
        assertEquals(LeaveWindow.Verdict.NOTHING, w.press(1900, held = true))
        assertEquals(LeaveWindow.Verdict.LEAVE, w.press(1900))
        assertEquals(LeaveWindow.Verdict.TOAST, w.press(5000))
        assertEquals(LeaveWindow.Verdict.TOAST, w.press(7000))
        w.navigated("a", 7100)
        assertTrue(w.navigated("b", 7200))
        assertEquals(LeaveWindow.Verdict.NOTHING, w.press(7200))
        assertEquals(LeaveWindow.Verdict.TOAST, w.press(7700))
    }

    @Test
    fun network() {
        // With wlan0 up its address is home; without it eth0's, never the mobile or tunnel ones.
        // State is HOME with such an address, DATA with only mobile data and a tunnel, NONE when
        // addresses are empty or public.
        val up = listOf("rmnet0" to "10.1.1.1", "eth0" to "192.168.0.5", "wlan0" to "192.168.1.9", "tun0" to "10.8.0.1")
        assertEquals("192.168.1.9", Network.homeV4(up))
        assertEquals("192.168.0.5", Network.homeV4(up.filter { it.first != "wlan0" }))
        assertEquals(Network.State.HOME, Network.state(up))
        assertEquals(Network.State.DATA, Network.state(listOf("rmnet_data0" to "100.64.0.1", "tun0" to "10.8.0.1")))
        assertEquals(Network.State.NONE, Network.state(listOf("rmnet0" to "", "wlan0" to "8.8.8.8")))
    }

    @Test
    fun probeRefusesWhatIsNotAServer() {
        // accepts matches the name without case and wants a good status; check is false for a
        // server with another name and for a port where nothing listens.
        assertTrue(Probe.accepts(200, "{\"name\":\"TSUNDOKU\"}"))
        assertFalse(Probe.accepts(500, "tsundoku"))
        LocalServer(mapOf(Probe.PATH to (200 to "{\"name\":\"other\"}".toByteArray()))).use {
            assertFalse(Probe.check(it.origin))
        }
        assertFalse(Probe.check(LocalServer.dead()))
    }

    @Test
    fun scale() {
        // 1920 and 1280 pixels give 200 and 133 percent.
        assertEquals(200, Scale.percentFor(1920))
        assertEquals(133, Scale.percentFor(1280))
        // A 200-pixel width gives 25, and zero gives zero.
        assertEquals(25, Scale.percentFor(200))
        assertEquals(0, Scale.percentFor(0))
    }

    @Test
    fun shortcuts() {
        // Five servers, the first with a 30-character name: the plan keeps four in order, cuts
        // that name to 25, labels a nameless server by host and port, URL-encodes the origin into
        // the connect link, and a negative limit yields none.
        val servers = (1..5).map { Servers.Server("http://s$it:1", if (it == 1) "n".repeat(30) else null) }
        val plan = Shortcuts.plan(servers)
        assertEquals(listOf("http://s1:1", "http://s2:1", "http://s3:1", "http://s4:1"), plan.map { it.id })
        assertEquals("n".repeat(25), plan[0].label)
        assertEquals("s2:1", plan[1].label)
        assertEquals("tsundoku://connect?url=http%3A%2F%2Fs1%3A1", plan[0].link)
        assertEquals("tsundoku://connect?url=a%20b", Shortcuts.linkFor("a b"))
        assertTrue(Shortcuts.plan(servers, -1).isEmpty())
    }

    @Test
    fun versions() {
        // Versions compare part by part with a missing part as zero, so an extra .0 is not newer;
        // a leading letter makes a version unreadable and not newer, while any readable version
        // beats dev.
        assertTrue(Versions.newer("2026.11.21.1", "2026.11.21"))
        assertFalse(Versions.newer("2026.11.21", "2026.11.21.0"))
        assertTrue(Versions.newer("2026.12.01", "2026.11.30.9"))
        assertFalse(Versions.newer("v2027", "2026.11.21"))
        assertTrue(Versions.newer("2026.01.01", "dev"))
        // parts drops a suffix and pads to four; code packs the parts, the fourth part 123 coming
        // out as 99, and gives 1 for unreadable text.
        assertEquals(listOf(2024, 5, 17, 0), Versions.parts(" 2024.05.17-rc"))
        assertEquals(2024051799, Versions.code("2024.05.17.123"))
        assertEquals(1, Versions.code("x"))
    }
}
