/*
 * Hosts the app in one WebView and routes what the page and the system ask for through it.
 * onCreate builds the view tree, tunes the WebView from the Form, mounts the PairingBridge and the
 * Updater, then refreshes the launcher shortcuts and opens the launch intent; onNewIntent opens
 * each later intent the same way. The Client serves the bundled page only to requests carrying
 * this activity's token and cancels navigations BridgeGuard rejects. It records each new top URL
 * in top and in LeaveWindow, so the bridge and BACK can judge where the page stands. FailedLoad
 * follows each main-frame load, and a server is marked visited only when FailedLoad answers VISIT
 * for a finished load.
 */
package dev.brivavan.tsundoku.tv

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import java.io.ByteArrayInputStream
import java.util.UUID

/**
 * The launcher activity: one WebView that shows the bundled pairing page or a saved server, with
 * [PairingBridge] mounted for the page and this activity as its [PairingBridge.Host].
 */
class MainActivity : Activity(), PairingBridge.Host {
    /**
     * Set in onCreate before any other callback; the Host methods below use them, and a lateinit
     * read before that throws.
     */
    private lateinit var form: Form
    private lateinit var servers: Servers
    private lateinit var root: FrameLayout
    private lateinit var web: WebView
    private lateinit var bridge: PairingBridge
    private lateinit var updater: Updater

    /** The token the bundled page's URL carries; one per activity. */
    private val token = UUID.randomUUID().toString()
    /**
     * Tracks main-frame loads per origin across onPageStarted, onReceivedError and onPageFinished,
     * so a page that failed to load is not counted as a visit.
     */
    private val failedLoad = FailedLoad()
    /**
     * Decides what a BACK press with nowhere to step back does; seen() also tells it about each
     * navigation.
     */
    private val leave = LeaveWindow()

    /** The top document's URL as last seen on the UI thread; the bridge reads it from its own. */
    @Volatile
    private var top = ""
    /**
     * Set by the page through setEdge; when on, the helper tests show the padding reduced to the
     * keyboard's bottom alone.
     */
    private var edge = false
    /**
     * The last insets the root received; null until the first dispatch, and applyInsets does
     * nothing while it is null.
     */
    private var insets: WindowInsets? = null
    /**
     * The full-screen view the page asked for and the callback that dismisses it; both null while
     * no video is shown, and back() uses the callback before any navigation.
     */
    private var video: View? = null
    private var videoCallback: WebChromeClient.CustomViewCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Form.of matches the build's name case-sensitively: the tests map "mobile" to MOBILE and
        // "Mobile" to TV.
        form = Form.of(BuildConfig.FORM)
        servers = Servers(PrefsKeyValue(this))
        root = FrameLayout(this)
        web = WebView(this)
        root.addView(web, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(root)

        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // The appended token ends the user agent string; for TV the helper test expects
        // TsundokuTV/<version>.
        web.settings.userAgentString = web.settings.userAgentString + " " + form.userAgentToken(BuildConfig.VERSION_NAME)
        // For MOBILE the system font scale becomes a text zoom percent (1.5 gives 130, 1.15 gives
        // 115, NaN gives 100); TV keeps 100 at any scale.
        web.settings.textZoom = form.textZoom(resources.configuration.fontScale)
        web.setBackgroundColor(getColor(R.color.page))
        // Painting the root as well gives the area around the WebView, including any inset
        // padding, the page colour until the page calls paintSurface itself.
        paintSurface(getColor(R.color.page))
        // The initial scale comes from the screen width in pixels: 1920 gives 200 percent, 1280
        // gives 133.
        if (form.pinsWidth) web.setInitialScale(Scale.percentFor(resources.displayMetrics.widthPixels))
        // With remote keys the WebView takes focus at once, in touch mode as well.
        if (form.takesRemoteKeys) {
            web.isFocusable = true
            web.isFocusableInTouchMode = true
            web.requestFocus()
        }
        if (form.padsInsets) {
            // From R on the window stops fitting system windows itself, so the listener below is
            // what pads the content clear of the bars.
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.setDecorFitsSystemWindows(false)
            // Keeps each new insets object for applyInsets and hands it back as given.
            root.setOnApplyWindowInsetsListener { _, given ->
                insets = given
                applyInsets()
                given
            }
        }

        // The bridge gets this activity as its Host and calls back into it for navigation,
        // cookies, shortcuts, insets and UI-thread work.
        bridge = PairingBridge(this, servers, form = form)
        // The interface is reachable from whatever page is loaded; the activity tests show the
        // bridge answering only on the bundled page and saved servers, judged by topUrl.
        web.addJavascriptInterface(bridge, PairingBridge.NAME)
        // A system property named updates.url, when set, takes precedence over the build's update
        // base.
        updater = Updater(this, form, System.getProperty("updates.url") ?: BuildConfig.UPDATES_URL)
        web.webViewClient = Client()
        web.webChromeClient = Chrome()

        // Runs once at start so the launcher shortcuts match the saved servers before any page
        // loads.
        serversChanged()
        open(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        open(intent)
    }

    override fun onDestroy() {
        bridge.shutdown()
        web.destroy()
        super.onDestroy()
    }

    /** Opens what [intent] gives: its address as a door on the page, else the last-used server,
     *  else the page's start. */
    private fun open(intent: Intent?) {
        // The address comes from the EXTRA_URL extra, else from the url query of a matching scheme
        // and host; a blank extra falls through to the query, and another scheme gives null.
        val data = intent?.data
        val raw = Given.address(intent?.getStringExtra(EXTRA_URL), data?.scheme, data?.host) { data?.getQueryParameter("url") }
        if (raw != null) {
            showAsset(Given.door(raw, ::known).fragment(Uri::encode))
        } else {
            // Without an address the most recently visited saved server opens directly; with none,
            // the bare page with no fragment.
            servers.lastUsed()?.let { openServer(it.origin) } ?: showAsset("")
        }
    }

    override fun topUrl(): String = top

    override fun onUi(block: () -> Unit) = runOnUiThread(block)

    /**
     * Calls the page's global probed() with the origin quoted by json(); posted to the UI thread
     * because evaluateJavascript must run there.
     */
    override fun postProbe(origin: String, ok: Boolean) = onUi {
        web.evaluateJavascript("probed(${json(origin)}, $ok)", null)
    }

    override fun openServer(origin: String) = web.loadUrl(origin)

    override fun serversChanged() {
        // Returns quietly where no ShortcutManager exists. Setting dynamicShortcuts replaces the
        // whole set, so a forgotten server's shortcut disappears; the plan keeps at most four
        // servers and cuts names to 25 characters.
        val manager = getSystemService(ShortcutManager::class.java) ?: return
        manager.dynamicShortcuts = Shortcuts.plan(servers.all()).map {
            ShortcutInfo.Builder(this, it.id)
                .setShortLabel(it.label)
                .setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher))
                .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse(it.link), this, MainActivity::class.java))
                .build()
        }
    }

    override fun clearCookies(origin: String) {
        val cookies = CookieManager.getInstance()
        // The cookie header reads like "a=1; b=2", so splitting on ';' and keeping what precedes
        // '=' yields the names; a null header yields none.
        val names = cookies.getCookie(origin)?.split(';')?.map { it.substringBefore('=').trim() }.orEmpty()
        for (name in names.filter { it.isNotEmpty() }) {
            // An empty value with Max-Age=0 expires that cookie; flush then persists all the
            // removals.
            cookies.setCookie(origin, "$name=; Max-Age=0")
        }
        cookies.flush()
    }

    /**
     * Every load of the page carries this activity's token in the query, which the interceptor
     * checks; hash is empty or a fragment such as #ask=….
     */
    override fun showAsset(hash: String) = web.loadUrl(BridgeGuard.ASSET + "?t=" + token + hash)

    override fun updater(): Updater = updater

    override fun showKeyboard() {
        web.requestFocus()
        getSystemService(InputMethodManager::class.java)?.showSoftInput(web, InputMethodManager.SHOW_IMPLICIT)
    }

    override fun setEdge(on: Boolean) {
        edge = on
        applyInsets()
    }

    override fun paintSurface(color: Int) = root.setBackgroundColor(color)

    /** Pads the root for the window insets and hands the same numbers to the page. */
    private fun applyInsets() {
        val given = insets ?: return
        // WindowInsets.getInsets by type exists only from R, so older systems get no padding here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        fun sides(types: Int) = given.getInsets(types).let { Insets.Sides(it.left, it.top, it.right, it.bottom) }
        // Cutout and system bars give the base padding; per the helper tests, base (1,2,3,4) with
        // a keyboard of 9 pads the bottom by 9, and with no keyboard by the gesture inset of 30.
        val cutout = sides(WindowInsets.Type.displayCutout() or WindowInsets.Type.systemBars())
        val gestures = sides(WindowInsets.Type.systemGestures())
        val pad = Insets.padding(cutout, sides(WindowInsets.Type.ime()), gestures, edge)
        root.setPadding(pad.left, pad.top, pad.right, pad.bottom)
        // The page gets the cutout and gesture numbers converted by screen density into CSS
        // values.
        web.evaluateJavascript(Insets.cssScript(Insets.css(cutout, gestures, resources.displayMetrics.density)), null)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only forms that take remote keys map keys; a mapped key goes to the page as a DOM
        // keydown or keyup and is consumed, so the system never acts on it.
        val key = if (form.takesRemoteKeys) Keys.domKeyFor(event.keyCode) else null
        if (key != null) {
            web.evaluateJavascript(Keys.dispatchScript(key, event.action == KeyEvent.ACTION_DOWN), null)
            return true
        }
        // BACK is consumed on both down and up but acts only on down, so a held key reaches back()
        // again with a rising repeatCount.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_DOWN) back(event)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /** BACK: out of a full-screen video, else back over the pages [Back] passes over, else the
     *  [LeaveWindow] decides. */
    private fun back(event: KeyEvent) {
        // Leaving full-screen video comes before any navigation or leave decision.
        videoCallback?.let { it.onCustomViewHidden(); return }
        val list = web.copyBackForwardList()
        val index = list.currentIndex
        val history = (0 until index).map { list.getItemAtIndex(it).url }
        val shown = list.currentItem?.url
        val steps = Back.steps(top, history)
        val held = event.repeatCount > 0
        // LeaveWindow is pressed only when there is no step back, so history steps never count
        // toward leaving; a held key never leaves, per the tests.
        val verdict = if (steps != null) LeaveWindow.Verdict.NOTHING else leave.press(event.eventTime, held)
        // Logs each BACK decision with the inputs that led to it.
        Log.i(TAG, Back.leaveLine(steps, web.canGoBack(), top, shown, index, list.size, held, verdict))
        when {
            // A negative count moves back that many entries at once.
            steps != null -> web.goBackOrForward(-steps)
            verdict == LeaveWindow.Verdict.TOAST -> Toast.makeText(this, R.string.press_back_again, Toast.LENGTH_SHORT).show()
            verdict == LeaveWindow.Verdict.LEAVE -> finish()
            else -> Unit
        }
    }

    /** Whether [url]'s origin is a saved server's. */
    private fun known(url: String) = servers.find(url) != null

    /** The origin FailedLoad tracks a page under: its own, or the URL when it has none. */
    private fun originOf(url: String) = Address.originOf(url) ?: url

    /** A new top document: seen for the bridge and for BACK. */
    private fun seen(url: String) {
        top = url
        // uptimeMillis is the clock KeyEvent.eventTime uses in back(), so LeaveWindow compares
        // times on a single clock.
        leave.navigated(url, SystemClock.uptimeMillis())
    }

    private inner class Client : WebViewClient() {
        /**
         * Only requests to the asset host are answered here; any other returns null and loads as
         * usual.
         */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url.toString()
            if (!BridgeGuard.isAssetHost(url)) return null
            // Per the tests only a main-frame GET whose query is exactly this activity's token is
            // served; a subframe, a POST, an extra parameter or another activity's token gets an
            // empty 403.
            if (BridgeGuard.refusesAssetRequest(url, request.isForMainFrame, request.method, token)) {
                return WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0)))
            }
            // Whatever path under the asset host is asked for, the answer is the bundled pairing
            // page.
            return WebResourceResponse("text/html", "utf-8", assets.open(PAGE))
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            // Returning true cancels the navigation: the asset address itself is refused, and an
            // http page loads only when its origin is a saved server.
            return BridgeGuard.refusesNavigation(url) || !BridgeGuard.allows(url, ::known)
        }

        /**
         * Each load start moves top and opens a fresh attempt for its origin, which clears an
         * earlier failure for that same origin.
         */
        override fun onPageStarted(view: WebView, url: String, favicon: android.graphics.Bitmap?) {
            seen(url)
            failedLoad.attempt(originOf(url))
        }

        /**
         * In-page navigations that fire no onPageStarted, such as history.pushState, still update
         * top through this.
         */
        override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) = seen(url)

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Subresource errors are ignored; only a failing main-frame load counts against its
            // origin.
            if (request.isForMainFrame) failedLoad.failed(originOf(request.url.toString()))
        }

        override fun onPageFinished(view: WebView, url: String) {
            val origin = originOf(url)
            // Per the helper test the first finish after a failure is SKIP and later ones VISIT;
            // an unsaved origin gives SKIP and the pairing path PAIRED_PAGE, neither marking a
            // visit.
            val finish = failedLoad.finish(origin, Uri.parse(url).path, known(url))
            if (finish == FailedLoad.Finish.VISIT) servers.visited(origin)
            // The new document starts without the inset values sent to the previous one.
            applyInsets()
        }
    }

    private inner class Chrome : WebChromeClient() {
        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            // A second request while a video is shown is declined at once through its own
            // callback.
            if (video != null) return callback.onCustomViewHidden()
            video = view
            videoCallback = callback
            root.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // Lets the sensor rotate the screen during video on forms that ask for it;
            // onHideCustomView returns orientation to unspecified.
            if (form.followsPhoneForVideo) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }

        override fun onHideCustomView() {
            // Returns early when no video is shown, leaving the fields untouched.
            root.removeView(video ?: return)
            video = null
            videoCallback = null
            if (form.followsPhoneForVideo) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    companion object {
        /** The intent extra that carries an address to open. */
        const val EXTRA_URL = "url"
        /**
         * The single page the interceptor serves for any asset-host URL.
         */
        private const val PAGE = "pair/index.html"
        private const val TAG = "Tsundoku"
    }
}
