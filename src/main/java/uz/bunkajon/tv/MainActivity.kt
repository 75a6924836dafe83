/*
 * Runs a full-screen WebView portal with a native ExoPlayer PlayerView layered beneath it, so the
 * page can drive video, fullscreen, volume, brightness, file saving and admin biometric login
 * through the BunkaNative bridge. Bridge calls arrive off the UI thread and are posted to it by
 * ui(). Native events flow back to the page by evaluating tvNat(), admBio() or tvBack() scripts.
 * State such as fullOn, custom, readySent and player is shared by the inset listener, key dispatch
 * and lifecycle callbacks, and onCreate must create root before newWeb() adds the WebView to it.
 * The session token is copied out of localStorage when each page finishes, every 15 seconds while
 * resumed, and on pause.
 */
package uz.bunkajon.tv

import android.app.Activity
import android.app.UiModeManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import org.json.JSONObject
import uz.bunkajon.tv.app.Ui
import uz.bunkajon.tv.app.Watermark

/**
 * Open so a subclass can override adminMode and carMode; onCreate reads both to choose the home
 * URL, the user-agent tags and whether the screen is kept on.
 */
open class MainActivity : Activity() {

    /**
     * Holds the PlayerView first and the WebView above it, so the page shows video by making its
     * own background transparent.
     */
    protected lateinit var root: FrameLayout
    protected lateinit var video: PlayerView
    /**
     * Null until the first play request; ensurePlayer creates it lazily and onDestroy releases it.
     */
    private var player: ExoPlayer? = null
    private lateinit var web: WebView
    private lateinit var chrome: Chrome
    /**
     * Non-null while a WebChromeClient fullscreen view is attached; while set, focusWeb does
     * nothing and BACK goes to default dispatch.
     */
    private var custom: View? = null
    private var customCb: WebChromeClient.CustomViewCallback? = null
    /**
     * A pending file-chooser callback, answered in onActivityResult, or with null when a newer
     * chooser replaces it.
     */
    private var fileCb: ValueCallback<Array<Uri>>? = null
    private var watermark: Watermark? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set in onPause when playback was stopped, so onResume can tell the page "resume" exactly
     * once.
     */
    private var pausedWhilePlaying = false
    /**
     * Read by the insets listener, which drops all padding while fullscreen is on.
     */
    private var fullOn = false

    // TV box (or car mode) — picks the /tvapp home and the BunkaTVBox UA tag.
    private var isTv = false

    /**
     * Reset to zero each time the player reaches READY.
     */
    private var tries = 0

    // False until the first READY of the current stream.
    private var readySent = false

    /**
     * When true, the screen is not kept on, isTv is forced false, the admin page is the home,
     * deep-link codes are acted on and the biometric bridge calls work.
     */
    protected open val adminMode: Boolean = false

    /**
     * Forces TV behaviour, meaning the /tvapp home and the BunkaTVBox tag, unless adminMode is
     * also set.
     */
    protected open val carMode: Boolean = false

    /**
     * Any one sign is enough: TV UI mode, a leanback feature, or no touchscreen. A normal-mode
     * phone with a touchscreen gives false, and any exception also gives false.
     */
    private fun detectTv(): Boolean = try {
        val ui = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        ui.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature("android.software.leanback") ||
            packageManager.hasSystemFeature("android.software.leanback_only") ||
            !packageManager.hasSystemFeature("android.hardware.touchscreen")
    } catch (e: Exception) { false }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // For example, adminMode true gives false whatever the device is; a non-admin build with
        // carMode gives true even on a phone.
        isTv = !adminMode && (carMode || detectTv())

        if (!adminMode) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The inset listener pads only root, so the video and the page move together as a unit.
        root = FrameLayout(this).apply { setBackgroundColor(BG) }
        WindowCompat.setDecorFitsSystemWindows(window, false)
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, ins ->
            val b = ins.getInsets(WindowInsetsCompat.Type.systemBars()
                or WindowInsetsCompat.Type.displayCutout()
                or WindowInsetsCompat.Type.ime())
            // Box (or fullscreen): no padding. Phones take the system insets.
            if (fullOn || isTv) v.setPadding(0, 0, 0, 0)
            else v.setPadding(b.left, b.top, b.right, b.bottom)
            // Consuming the insets keeps the PlayerView and the WebView from applying them a
            // second time.
            WindowInsetsCompat.CONSUMED
        }

        // Stays hidden until doPlay. It has no controller because the page draws its own controls.
        // It is not focusable, so DPAD focus stays in the WebView.
        video = PlayerView(this).apply {
            useController = false
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            setShutterBackgroundColor(Color.BLACK)
            setBackgroundColor(Color.BLACK)
            visibility = View.GONE
            isFocusable = false
        }
        root.addView(video, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        // The portal's watermark goes right above the video and under the page.
        Ui.init(this, isTv)
        watermark = Watermark(this, root, video)

        // newWeb adds itself to root, so it has to run after the video view is added; this keeps
        // the WebView on top.
        web = newWeb()
        setContentView(root)
        val code = linkCode(intent)
        val first = if (adminMode && code != null)
            "https://portal.example/admin/#r=$code" else home()
        web.loadUrl(first, mapOf("Cache-Control" to "no-cache"))
    }

    /**
     * Deep links handled by the app: the `bunkaadmin` and `bunkatv` schemes,
     * and https links whose path starts with `/app/`.
     */
    private fun isAppLink(u: Uri?): Boolean {
        if (u == null) return false
        // An https link whose path is outside /app/, such as /tvapp, is not treated as an app link
        // and yields no code.
        return u.scheme == "bunkaadmin" ||
            u.scheme == "bunkatv" ||
            (u.scheme == "https" && (u.path ?: "").startsWith("/app/"))
    }

    /** Pull the link code from a deep-link Intent, or null. */
    private fun linkCode(i: Intent?): String? {
        val u = i?.data
        if (!isAppLink(u)) return null
        // The !! cannot fail here, because isAppLink returns true only for a non-null Uri.
        val q = u!!.getQueryParameter("r") ?: return null
        // Restrict to safe characters + length — never trust this input
        // into a URL without sanitisation.
        val safe = q.replace(Regex("[^\\w-]"), "").take(40)
        // The filter keeps letters, digits, underscore and hyphen, then cuts to 40 characters, so
        // "a b/c-1" becomes "abc-1". A code made only of other characters ends up empty and
        // returns null.
        return safe.ifEmpty { null }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent() calls see the newest link.
        setIntent(intent)
        if (isAppLink(intent.data) && ::web.isInitialized) {
            val code = linkCode(intent) ?: return
            // Non-admin builds ignore links that arrive while running. JSONObject.quote turns the
            // code into a quoted JS string literal before it is placed in the script.
            if (!adminMode) return
            // Hand the code to the running /admin page; if it doesn't take it,
            // reload the panel with the #r= code.
            web.evaluateJavascript(
                "(function(){try{return !!(window.admRet&&admRet(" + JSONObject.quote(code) + "))}catch(e){return false}})()"
            ) { ok -> if (ok != "true") web.loadUrl("https://portal.example/admin/#r=$code") }
        }
    }

    // ═════════ ADMIN BIOMETRIK: BiometricPrompt ═════════
    private fun bioPrefs(): android.content.SharedPreferences =
        getSharedPreferences("adm_bio", MODE_PRIVATE)

    /**
     * $j renders the JSON object's text, which the script reads as an object literal. admBio is
     * called only if the page defines it, and the call is posted to the UI thread.
     */
    private fun bioCb(j: JSONObject) = ui {
        web.evaluateJavascript("window.admBio&&admBio($j)", null)
    }

    // Biometric service check → hide the button on devices
    // without a configured fingerprint/face. Sync, safe on the bridge
    // thread (just a service query).
    private fun bioAvailable(): Boolean {
        // The SDK check short-circuits first, so devices below Q return false without querying the
        // service; an exception also returns false.
        return try {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                getSystemService(android.hardware.biometrics.BiometricManager::class.java)
                    ?.canAuthenticate() == android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS
        } catch (e: Exception) { false }
    }

    /**
     * ok runs only on success. fail receives a message, which is empty when the user taps the
     * negative button, so callers substitute their own text. Both callbacks run on mainExecutor,
     * which is the UI thread.
     */
    private fun bioAsk(title: String, ok: () -> Unit, fail: (String) -> Unit) {
        // Below Q, or without an enrolled biometric, fail runs at once with a fixed message and no
        // prompt appears.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !bioAvailable()) {
            fail("Barmoq izi bu qurilmada sozlanmagan"); return
        }
        val ex = mainExecutor
        try {
            val prompt = android.hardware.biometrics.BiometricPrompt.Builder(this)
                .setTitle(title)
                .setSubtitle("BUNKA Admin")
                .setNegativeButton("Bekor qilish", ex) { _, _ -> fail("") }
                .build()
            // onAuthenticationFailed is not overridden, so an unrecognised attempt leaves the
            // prompt open; only success or a terminal error ends it.
            prompt.authenticate(
                android.os.CancellationSignal(), ex,
                object : android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(
                        result: android.hardware.biometrics.BiometricPrompt.AuthenticationResult?
                    ) { ok() }
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                        fail(errString?.toString() ?: "")
                    }
                }
            )
        } catch (e: Exception) {
            // An exception while building or showing the prompt is also reported through fail.
            fail("Barmoq izini ochib bo'lmadi")
        }
    }

    /**
     * Called from onCreate and again after the renderer dies. Each call adds a new view to root
     * and assigns a new Chrome to chrome.
     */
    private fun newWeb(): WebView = WebView(this).apply {
        // Off TV the WebView stays hidden until the first page finishes;
        // the matching background color avoids a flash.
        setBackgroundColor(BG)
        // On TV the page is visible at once; elsewhere onPageFinished fades it in.
        visibility = if (isTv) View.VISIBLE else View.INVISIBLE
        isHapticFeedbackEnabled = false
        isFocusable = true
        isFocusableInTouchMode = true
        // Consuming long clicks suppresses the WebView's selection and context menu.
        setOnLongClickListener { true }
        root.addView(this, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        requestFocus()
        settings.apply {
            javaScriptEnabled = true; domStorageEnabled = true; databaseEnabled = true
            // Lets page media start without a touch, which a remote-only TV device cannot provide.
            mediaPlaybackRequiresUserGesture = false
            setSupportZoom(false); builtInZoomControls = false; displayZoomControls = false
            useWideViewPort = true; loadWithOverviewMode = true; textZoom = 100
            // Example: a non-admin carMode build has isTv set, so it appends " BunkaTVApp/2.0
            // Native BunkaCar BunkaTVBox".
            userAgentString += " ${Bunka.UA_TAG}${if (carMode) " BunkaCar" else ""}${if (adminMode) " BunkaAdmin" else ""}${if (isTv) " BunkaTVBox" else ""}"
        }
        webViewClient = Web()
        chrome = Chrome(); webChromeClient = chrome
        // Any page loaded in this WebView can call these methods as BunkaNative.<name>.
        addJavascriptInterface(Bridge(), "BunkaNative")
    }

    // ═════════ FOCUS NAZORATI ═════════

    /** Keeps DPAD focus in the WebView unless a custom (fullscreen) view is shown. */
    private fun focusWeb() {
        // Focus and key events can arrive before onCreate assigns web; this check avoids reading
        // an unassigned lateinit.
        if (!::web.isInitialized) return
        if (custom != null) return
        if (!web.hasFocus()) web.requestFocus()
    }

    /**
     * Exceptions are swallowed, so a malformed bridge argument, such as a non-numeric rect part,
     * is dropped without crashing.
     */
    private fun ui(f: () -> Unit) = runOnUiThread { try { f() } catch (e: Exception) {} }
    /**
     * The token goes inside single quotes without escaping; callers pass only fixed tokens such as
     * "buf" or "key:<code>".
     */
    private fun js(s: String) = web.evaluateJavascript("window.tvNat&&tvNat('$s')", null)

    /**
     * Example: admin gives /admin/, TV gives /tvapp, and a phone gives the root of the portal.
     */
    private fun home(): String = "https://portal.example" + when {
        adminMode -> "/admin/"
        isTv -> "/tvapp"
        else -> "/"
    }

    // Remote key codes forwarded to the page as "key:<code>" through tvNat().
    private val keys = setOf(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_PAGE_DOWN,
        KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_GUIDE,
        KeyEvent.KEYCODE_PROG_RED, KeyEvent.KEYCODE_PROG_GREEN, KeyEvent.KEYCODE_PROG_YELLOW, KeyEvent.KEYCODE_PROG_BLUE,
        KeyEvent.KEYCODE_LAST_CHANNEL)

    // ═════════ VIDEO (lazy build) ═════════

    private fun ensurePlayer(): ExoPlayer {
        // Returns the cached player. Otherwise it builds one through Media.build, attaches it to
        // the PlayerView and registers the listener once.
        player?.let { return it }
        val p = Media.build(this)
        player = p
        video.player = p
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(st: Int) {
                when (st) {
                    Player.STATE_BUFFERING -> js("buf")

                    Player.STATE_READY -> {
                        // Reaching READY resets tries and reports to the page; the order in which
                        // readySent is set decides the token.
                        tries = 0
                        Media.remember(p)
                        // First ready hit is "ready"; later re-buffer
                        // recoveries send "ok". JS dispatches both via tvNat().
                        js(if (readySent) "ok" else "ready")
                        readySent = true
                    }

                    Player.STATE_ENDED -> js("end")
                }
            }

            override fun onPlayerError(e: PlaybackException) {
                // When Media.retry returns true, the page is not told about the error.
                if (Media.retry(p, e)) return
                js("error")
            }
        })
        return p
    }

    @UnstableApi
    private fun doPlay(url: String) {
        val p = ensurePlayer()
        // Reset per stream, so the next READY sends "ready" rather than "ok".
        readySent = false
        // A transparent page lets the PlayerView underneath show through.
        web.setBackgroundColor(Color.TRANSPARENT)
        video.visibility = View.VISIBLE
        Media.open(p, url)
    }

    private fun doStop() {
        // Clearing the items drops mediaItemCount to zero, which onPause checks before deciding
        // playback was active.
        player?.stop(); player?.clearMediaItems()
        video.visibility = View.GONE
        web.setBackgroundColor(BG)
    }

    private fun setRect(r: String) {
        // "full" fills root again.
        if (r == "full") { video.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER); return }
        // Example: "10, 20, 640, 360" places a 640×360 pixel box at left 10, top 20. Fewer than
        // four parts leaves the layout unchanged, and extra parts are ignored.
        val p = r.split(",").map { it.trim().toInt() }
        if (p.size < 4) return
        video.layoutParams = FrameLayout.LayoutParams(p[2], p[3], Gravity.TOP or Gravity.START)
            .apply { leftMargin = p[0]; topMargin = p[1] }
    }

    private fun setFull(on: Boolean) {
        val decor = window.decorView
        fullOn = on
        // Re-dispatch insets so the listener sees the new fullOn value
        // immediately.
        root.post { ViewCompat.requestApplyInsets(root) }
        if (on) {
            // Sensor landscape allows either landscape direction but never portrait while
            // fullscreen.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            decor.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        } else {
            // Leaving fullscreen hands orientation back to the system and shows the bars again.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    /** Copies the page's `bunka_session` token from localStorage into native storage. */
    private fun saveSession() {
        if (!::web.isInitialized) return
        web.evaluateJavascript(
            "(function(){try{return localStorage.getItem('bunka_session')}catch(e){return null}})()"
        ) { v ->
            val tok = try {
                // evaluateJavascript returns a JSON-encoded value. Wrapping it in brackets and
                // parsing it decodes the string literal, so "\"abc\"" gives abc and "null" gives
                // null.
                if (v == null || v == "null") null else org.json.JSONArray("[$v]").optString(0, "")
            } catch (e: Exception) { null }
            // A missing or blank token is passed on as null.
            Bunka.saveToken(this, if (tok.isNullOrBlank()) null else tok)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Keep DPAD focus inside the WebView unless a custom view
        // (fullscreen video) is shown.
        if (custom == null) focusWeb()

        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // With a custom view shown, default dispatch reaches onBackPressed, which hides that
            // view.
            if (custom != null) return super.dispatchKeyEvent(event)
            // The script result arrives asynchronously, so fallbackBack runs only after the page
            // declines. DOWN is consumed too, so BACK is handled once per press.
            if (event.action == KeyEvent.ACTION_UP) {
                web.evaluateJavascript(
                    "(function(){try{return !!(window.tvBack&&tvBack())}catch(e){return false}})()"
                ) { v -> if (v != "true") fallbackBack() }
            }
            return true
        }
        if (event.keyCode in keys) {
            // Only the first DOWN is forwarded; repeats and UP are consumed so the page sees one
            // event per press.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0)
                js("key:${event.keyCode}")
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * JS never claimed BACK — on the /tvapp home, a data: page or an empty
     * URL the app closes; elsewhere it goes back in history, or closes when
     * there is none.
     */
    private fun fallbackBack() {
        val u = web.url ?: ""
        if (u.contains("/tvapp") || u.startsWith("data:") || u.isEmpty()) {
            finish(); return
        }
        // Anywhere else, history goes back one step, or the activity finishes when there is none.
        if (web.canGoBack()) web.goBack() else finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Hiding the fullscreen view takes priority over going back in history.
        if (custom != null) { chrome.onHideCustomView(); return }
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    /** Restores WebView focus when the window regains focus. */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) focusWeb()
    }

    override fun onPause() {
        super.onPause()
        // The token and cookies are saved before the app can be killed in the background.
        saveSession()
        try { CookieManager.getInstance().flush() } catch (_: Exception) {}
        // Stops the 15-second saver while paused; onResume posts it again.
        main.removeCallbacks(saver)
        val pp = player
        if (pp != null && pp.playWhenReady && pp.mediaItemCount > 0) {
            pausedWhilePlaying = true
            // stop() rather than pause(), so the page is expected to reopen the stream when it
            // receives "resume".
            pp.stop()   // stop playback in background
        }
        web.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The saver's first run comes 15000 ms after resume, then repeats from saver itself.
        web.onResume(); focusWeb(); main.postDelayed(saver, 15000)
        if (pausedWhilePlaying) { pausedWhilePlaying = false; js("resume") }
    }

    override fun onDestroy() {
        // Cancels the saver and any other pending posts before the player and WebView are torn
        // down.
        main.removeCallbacksAndMessages(null)
        player?.release(); player = null
        watermark?.release()
        web.destroy(); super.onDestroy()
    }

    @Suppress("DEPRECATION")
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(reqCode, resultCode, data)
        // PICK is the request code used in onShowFileChooser. parseResult gives null on cancel,
        // which still answers the callback.
        if (reqCode == PICK) {
            fileCb?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            fileCb = null
        }
    }

    /** Saves the session token every 15 seconds while resumed. */
    private val saver = object : Runnable {
        // Re-posts itself each run, so only removeCallbacks in onPause or onDestroy ends the
        // chain.
        override fun run() { saveSession(); main.postDelayed(this, 15000) }
    }

    /** JS interface exposed to the page as `BunkaNative`. */
    inner class Bridge {
        /**
         * JavascriptInterface methods run on a WebView background thread, so anything touching
         * views goes through ui().
         */
        @JavascriptInterface fun play(url: String) = ui { doPlay(url) }
        @JavascriptInterface fun stop() = ui { doStop() }
        /**
         * Only "1" turns fullscreen on; any other string turns it off.
         */
        @JavascriptInterface fun full(on: String) = ui { setFull(on == "1") }
        @JavascriptInterface fun rect(r: String) = ui { setRect(r) }
        @JavascriptInterface fun vol(v: String) = ui {
            // Example: "0.5" sets half volume, "abc" gives 1, and "2" is clamped to 1.
            player?.volume = (v.toFloatOrNull() ?: 1f).coerceIn(0f, 1f)
        }
        // Negative or unparsable value restores the system brightness.
        @JavascriptInterface fun bright(v: String) = ui {
            val lp = window.attributes
            // Example: "0" is raised to 0.02, so the screen never goes fully dark, and "0.7" stays
            // 0.7.
            lp.screenBrightness =
                if (v.toFloatOrNull()?.let { it < 0f } == true) -1f
                else (v.toFloatOrNull()?.coerceIn(0.02f, 1f) ?: -1f)
            window.attributes = lp
        }
        @JavascriptInterface fun exit() = ui { finish() }
        @JavascriptInterface fun reload() = ui { web.loadUrl(home(), mapOf("Cache-Control" to "no-cache")) }
        /**
         * Returned synchronously to the calling script.
         */
        @JavascriptInterface fun ver(): String = "2.0"

        // ── ADMIN BIOMETRIK ──

        // Capability probe — the admin shows "Barmoq ulash" only when this is
        // "1" (biometric configured). On TV (no sensor) or devices without an
        // enrolled biometric it's "0" and the button stays hidden.
        @JavascriptInterface fun bioAvail(): String =
            if (adminMode && bioAvailable()) "1" else "0"

        // "1" when an id is stored locally (admin mode only).
        @JavascriptInterface fun bioHas(): String =
            if (adminMode && !bioPrefs().getString("id", null).isNullOrEmpty()) "1" else "0"

        // Stored id, read locally.
        @JavascriptInterface fun bioId(): String =
            bioPrefs().getString("id", "") ?: ""

        // Wipes the local enrollment.
        @JavascriptInterface fun bioClear() {
            // clear() removes both the id and the key.
            bioPrefs().edit().clear().apply()
        }

        /**
         * The id and key are stored only after a successful prompt. On failure the page receives
         * the pending id and a message, with a fixed text when the message is empty.
         */
        @JavascriptInterface fun bioSave(id: String, key: String) = ui {
            if (!adminMode) return@ui
            bioAsk("Barmoq izini ulash", {
                bioPrefs().edit().putString("id", id).putString("key", key).apply()
                bioCb(JSONObject().put("saved", true))
            }, { m ->
                bioCb(JSONObject().put("pending", id).put("msg", m.ifEmpty { "Bekor qilindi" }))
            })
        }
        /**
         * An empty stored id or non-admin mode answers ok:false at once, without showing a prompt.
         */
        @JavascriptInterface fun bioGet() = ui {
            val id = bioPrefs().getString("id", "") ?: ""
            val key = bioPrefs().getString("key", "") ?: ""
            if (!adminMode || id.isEmpty()) { bioCb(JSONObject().put("ok", false)); return@ui }
            bioAsk("Admin panelga kirish", {
                bioCb(JSONObject().put("ok", true).put("id", id).put("key", key))
            }, { m ->
                bioCb(JSONObject().put("ok", false).put("msg", m))
            })
        }

        /** Writes the text to Downloads under a sanitised name; returns "ok" or "err". */
        @JavascriptInterface fun saveFile(name: String, mime: String, text: String): String {
            // Example: "my report.csv" becomes "my_report.csv". The name is cut to 80 characters,
            // and an empty result uses the fixed fallback name.
            val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_").take(80).ifEmpty { "fayl.txt" }
            return try {
                val bytes = text.toByteArray(Charsets.UTF_8)
                // Below Q the bytes go to the app-specific Downloads directory, or filesDir when
                // that is null; Q and above insert into the shared Downloads collection.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    val dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: filesDir
                    java.io.File(dir, safe).writeBytes(bytes)
                } else {
                    val cv = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, safe)
                        put(MediaStore.MediaColumns.MIME_TYPE, mime.ifEmpty { "text/plain" })
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    }
                    // A null insert throws, which the catch turns into "err".
                    val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
                        ?: throw IllegalStateException("insert")
                    contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                }
                // The toast is posted to the UI thread while the result returns to the script
                // straight away.
                ui { Toast.makeText(this@MainActivity, "Saqlandi: Yuklanmalar/$safe", Toast.LENGTH_LONG).show() }
                "ok"
            } catch (e: Exception) { "err" }
        }

        /**
         * A null or blank token is stored as null.
         */
        @JavascriptInterface fun auth(token: String?) =
            Bunka.saveToken(this@MainActivity, if (token.isNullOrBlank()) null else token)
    }

    private inner class Chrome : WebChromeClient() {
        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            // An existing custom view is hidden first, so its callback is notified before being
            // replaced.
            if (custom != null) onHideCustomView()
            custom = view; customCb = callback
            // The WebView is set to GONE rather than INVISIBLE, so it takes no focus or layout
            // space behind the fullscreen view.
            root.addView(view, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); web.visibility = View.GONE
            setFull(true)
        }
        override fun onHideCustomView() {
            custom?.let { root.removeView(it) }; custom = null
            customCb?.onCustomViewHidden(); customCb = null
            web.visibility = View.VISIBLE; setFull(false)
        }
        override fun onShowFileChooser(
            view: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams
        ): Boolean {
            // Any earlier pending chooser is answered with null, so the page is not left waiting.
            fileCb?.onReceiveValue(null); fileCb = cb
            // If the intent cannot be started, the callback is dropped and false tells the WebView
            // no chooser is shown.
            return try { startActivityForResult(params.createIntent(), PICK); true }
                   catch (e: Exception) { fileCb = null; false }
        }
    }

    private inner class Web : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val u = request.url
            val h = u.host ?: ""
            if (u.scheme == "https" && (h == "portal.example" || h.endsWith(".portal.example") ||
                    h == "stream.example" || h.endsWith(".stream.example"))) return false
            // External links open outside the app.
            try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (e: Exception) {}
            // Returns true even when no app can handle the link, so the WebView never loads it.
            return true
        }
        override fun onPageFinished(view: WebView, url: String?) {
            // First page on a hidden WebView → fade it in.
            if (view.visibility == View.INVISIBLE) {
                // Only the first finish on a hidden WebView fades it in, from alpha 0 to 1 over
                // 400 ms; TV starts visible and is skipped.
                view.alpha = 0f; view.visibility = View.VISIBLE
                view.animate().alpha(1f).setDuration(400)
            }
            focusWeb()
            // Each finished page refreshes the stored session token.
            saveSession()
        }
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // A crash report for an older WebView instance is acknowledged without rebuilding.
            // Returning true keeps the app process alive.
            if (view != web) return true; doStop()
            // The dead view is removed and destroyed, and a new WebView with a new Chrome is built
            // and loads home().
            root.removeView(web); web.destroy(); web = newWeb(); web.loadUrl(home(), mapOf("Cache-Control" to "no-cache")); return true
        }
        // Offline page with a reload button.
        @Suppress("DEPRECATION")
        override fun onReceivedError(view: WebView, code: Int, desc: String?, uri: String?) {
            // Replaces the page with OFFLINE. Its button calls BunkaNative.reload(), or navigates
            // to the portal root if the bridge call throws.
            view.loadDataWithBaseURL(null, OFFLINE, "text/html", "utf-8", null)
        }
    }

    companion object {
        private const val PICK = 7
        /**
         * Shared by root, the idle WebView and doStop, so the area behind the page keeps one
         * colour with or without video.
         */
        private val BG = Color.rgb(29, 31, 42)
        // Offline page: centered message and a single focusable reload button.
        private const val OFFLINE = "<!doctype html><html><head><meta charset=utf-8><meta name=viewport content='width=device-width,initial-scale=1'><style>body{margin:0;min-height:100vh;display:grid;place-items:center;background:#1d1f2a;color:#f3f1e4;font:17px/1.5 sans-serif;text-align:center;padding:24px;box-sizing:border-box}b{color:#f7e81c;font-size:28px;display:block;margin-bottom:8px}button{margin-top:22px;border:0;border-radius:14px;padding:14px 26px;background:#f7e81c;color:#1d1f2a;font:700 17px sans-serif}button:focus{outline:4px solid #fff}</style></head><body><div><b>BUNKA TV</b>Internetga ulanib bo'lmadi.<br>Aloqani tekshirib, qayta urining.<br><button onclick=\"try{BunkaNative.reload()}catch(e){location.href='https://portal.example/'}\" autofocus>Qayta urinish</button></div></body></html>"
    }
}
