/*
 * Drives MainActivity under Robolectric as the launcher, the system and the page would: building
 * the activity, calling the WebView client callbacks directly and invoking the mounted
 * PairingBridge. Robolectric's WebView records loads instead of fetching pages, so visit() fakes
 * each top-page change by calling onPageStarted. Results are read back from lastLoadedUrl,
 * lastEvaluatedJavascript, shortcuts, cookies, toasts and the root's padding. Servers are seeded
 * and checked through saved, and work the bridge posts to the UI thread runs only once the main
 * looper is idled.
 */
package dev.brivavan.tsundoku.tv

import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient.ERROR_CONNECT
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The app's jobs, driven through the activity as a user and the page would drive them. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Seeding servers here before start() decides where the activity opens.
     */
    private val saved = Servers(PrefsKeyValue(RuntimeEnvironment.getApplication()))

    private fun start(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * The root FrameLayout is the content view's only child and the WebView the root's first, as
     * onCreate adds them.
     */
    private val MainActivity.root get() = requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    private val MainActivity.web get() = root.getChildAt(0) as WebView
    /**
     * The bridge as the page sees it, taken back from the registered JavaScript interface.
     */
    private val MainActivity.bridge get() = shadowOf(web).getJavascriptInterface(PairingBridge.NAME) as PairingBridge
    private val MainActivity.loaded: String get() = shadowOf(web).lastLoadedUrl

    /** The WebView reports [url] as its top page. */
    private fun MainActivity.visit(url: String) = shadowOf(web).webViewClient.onPageStarted(web, url, null)

    /** The page on screen, as the bridge's caller. */
    private fun onPage(): MainActivity = start().apply { visit(loaded) }

    /**
     * Only the URL, main-frame flag and method vary, which is what the client reads.
     */
    private fun request(url: String, mainFrame: Boolean = true, method: String = "GET") = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startsOnThePageThenOnTheLastUsedServer() {
        // With nothing saved, the start shows the asset page with a 36-character UUID token.
        val page = start().loaded
        assertTrue(page.matches(Regex("""\Q${BridgeGuard.ASSET}\E\?t=[0-9a-f-]{36}""")))
        // A server becomes last used only once it is visited; adding alone leaves lastUsed empty,
        // as the finished-page test also shows.
        saved.add("http://127.0.0.1:42143")
        saved.visited("http://127.0.0.1:42143")
        val activity = start()
        assertEquals("http://127.0.0.1:42143", activity.loaded)
        // The build under test appends TsundokuApp/<version> to the user agent.
        assertTrue(activity.web.settings.userAgentString.endsWith(" TsundokuApp/" + BuildConfig.VERSION_NAME))
    }

    @Test
    fun thePageSeesTheDeviceAddressNetworkAndSubnet() {
        val activity = onPage()
        // A second bridge with fixed interfaces keeps the answers independent of the test
        // machine's network.
        val bridge = PairingBridge(activity, saved, form = Form.MOBILE, interfaces = { listOf("rmnet0" to "10.0.0.5", "wlan0" to "192.168.1.9") })
        assertEquals("192.168.1.9", bridge.tvAddress())
        assertEquals("home", bridge.network())
        assertEquals("192.168.1.", bridge.prefix())
        assertEquals(42143, bridge.defaultPort())
        assertEquals("mobile", bridge.form())
        // Once the top page is an unsaved server, all three network answers come back empty.
        activity.visit("http://127.0.0.1:9/")
        assertEquals("", bridge.tvAddress() + bridge.network() + bridge.prefix())
    }

    @Test
    fun servesThePageOnlyForItsOwnToken() {
        val activity = start()
        val client = shadowOf(activity.web).webViewClient
        // A fragment does not change which page is served.
        val page = client.shouldInterceptRequest(activity.web, request(activity.loaded + "#add"))!!
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.reader().readText().contains(PairingBridge.NAME))
        // Another activity's token gets 403, as does the right token in a subframe; a server URL
        // is not intercepted at all.
        assertEquals(403, client.shouldInterceptRequest(activity.web, request(start().loaded))!!.statusCode)
        assertEquals(403, client.shouldInterceptRequest(activity.web, request(activity.loaded, mainFrame = false))!!.statusCode)
        assertNull(client.shouldInterceptRequest(activity.web, request("http://127.0.0.1:42143/")))
        // The asset address may not be navigated to, and an unsaved server is blocked until it is
        // saved.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request(BridgeGuard.ASSET)))
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("http://127.0.0.1:9/")))
        saved.add("http://127.0.0.1:9")
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request("http://127.0.0.1:9/web")))
    }

    @Test
    fun givesAnAddressFromAnIntentToThePageAsADoor() {
        // An unsaved address arrives as an ask door, cut to its origin and encoded.
        val started = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra(MainActivity.EXTRA_URL, "http://127.0.0.1:42143/web")).setup()
        assertTrue(started.get().loaded.endsWith("#ask=http%3A%2F%2F127.0.0.1%3A42143"))
        saved.add("http://127.0.0.1:42143")
        // After saving, the shortcut link for the same origin reopens as a connect door through
        // onNewIntent.
        started.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(Shortcuts.linkFor("http://127.0.0.1:42143"))))
        assertTrue(started.get().loaded.endsWith("#connect=http%3A%2F%2F127.0.0.1%3A42143"))
    }

    @Test
    fun trustsTheBridgeOnlyOnThePageAndSavedServers() {
        saved.add("http://127.0.0.1:42143")
        val activity = onPage()
        // On the page servers lists the saved ones; on an unsaved server the bridge answers
        // NO_SERVERS and ignores remember, and on a saved server it answers the full list again.
        assertTrue(activity.bridge.servers().contains("127.0.0.1:42143"))
        activity.visit("http://127.0.0.1:9/")
        assertEquals(PairingBridge.NO_SERVERS, activity.bridge.servers())
        activity.bridge.remember("http://127.0.0.1:10")
        assertEquals(1, saved.all().size)
        activity.visit("http://127.0.0.1:42143/web/")
        assertEquals(saved.toJson(), activity.bridge.servers())
    }

    @Test
    fun rememberingMakesAShortcutAndForgettingClearsCookies() {
        val activity = onPage()
        val shortcuts = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager::class.java)!!
        // remember takes an address without scheme and stores an http origin; the shortcut label
        // omits the scheme.
        activity.bridge.remember("127.0.0.1:42143")
        val shortcut = shortcuts.dynamicShortcuts.single()
        assertEquals("127.0.0.1:42143", shortcut.shortLabel)
        assertEquals(Shortcuts.linkFor("http://127.0.0.1:42143"), shortcut.intent!!.dataString)
        CookieManager.getInstance().setCookie("http://127.0.0.1:42143", "sid=1")
        activity.bridge.forgetServer("http://127.0.0.1:42143")
        // Idling the main looper lets any work the bridge posted to the UI thread finish before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(CookieManager.getInstance().getCookie("http://127.0.0.1:42143").orEmpty().contains("sid=1"))
        assertTrue(shortcuts.dynamicShortcuts.isEmpty())
    }

    @Test
    fun probeOfAServerReachesThePage() {
        LocalServer(mapOf(Probe.PATH to (200 to """{"name":"Tsundoku"}""".toByteArray()))).use { server ->
            val activity = onPage()
            // The probe answers asynchronously, so the test idles the looper every 20 ms for up to
            // ten seconds until a probed call appears; the /web path is reduced to the origin.
            activity.bridge.probe(server.origin + "/web")
            val until = System.currentTimeMillis() + 10_000
            while (shadowOf(activity.web).lastEvaluatedJavascript?.startsWith("probed") != true && System.currentTimeMillis() < until) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertEquals("probed(\"${server.origin}\", true)", shadowOf(activity.web).lastEvaluatedJavascript)
        }
    }

    @Test
    fun aFinishedHealthyPageMarksItsServerLastUsed() {
        saved.add("http://127.0.0.1:42143")
        saved.add("http://127.0.0.1:42144")
        val activity = start()
        val client = shadowOf(activity.web).webViewClient
        // A connection error on 42144's main frame makes its finish SKIP, so lastUsed stays null.
        activity.visit("http://127.0.0.1:42144/")
        client.onReceivedError(activity.web, request("http://127.0.0.1:42144/"), object : WebResourceError() {
            override fun getErrorCode() = ERROR_CONNECT
            override fun getDescription() = "refused"
        })
        client.onPageFinished(activity.web, "http://127.0.0.1:42144/")
        assertNull(saved.lastUsed())
        // After the shadow reports a clean load, opening 42143 through the bridge and idling the
        // looper leaves it marked last used.
        shadowOf(activity.web).performSuccessfulPageLoadClientCallbacks()
        activity.bridge.open("http://127.0.0.1:42143")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("http://127.0.0.1:42143", saved.lastUsed()?.origin)
    }

    /**
     * The time at serves as both down and event time, so each test sets LeaveWindow's clock
     * directly.
     */
    private fun MainActivity.back(at: Long, repeat: Int = 0) =
        dispatchKeyEvent(KeyEvent(at, at, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, repeat))

    @Test
    fun backStepsOverPassedOverPages() {
        val activity = start()
        val shadow = shadowOf(activity.web)
        // History s/, s/login, s/lib with top at s/lib: one BACK goes two entries back to s/ and
        // shows no toast.
        listOf("http://s/", "http://s/login", "http://s/lib").forEach { shadow.pushEntryToHistory(it) }
        activity.visit("http://s/lib")
        activity.back(1000)
        assertEquals("http://s/", activity.web.copyBackForwardList().currentItem!!.url)
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun backAtADeadEndAsksForASecondPress() {
        val activity = start()
        // With no history the first press toasts, one 200 ms later does nothing, and one 700 ms
        // after the first finishes the activity.
        activity.back(1000)
        assertEquals(activity.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast())
        activity.back(1200)
        assertFalse(activity.isFinishing)
        activity.back(1700)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theTrustedPageSetsTheEdgeAndPaintsTheSurface() {
        val activity = onPage()
        val bars = android.graphics.Insets.of(0, 50, 0, 80)
        // Bars of 50 at the top and 80 at the bottom pad the root's top by 50; turning the edge on
        // drops that padding to zero.
        activity.root.dispatchApplyWindowInsets(WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), bars).build())
        assertEquals(50, activity.root.paddingTop)
        activity.bridge.edge(true)
        assertEquals(0, activity.root.paddingTop)
        // The page's hex colour is parsed and painted as an opaque root background.
        activity.bridge.surface("#102030")
        assertEquals(0xff102030.toInt(), (activity.root.background as ColorDrawable).color)
    }
}
