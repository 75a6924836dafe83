package uz.bunkajon.tv

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.ui.PlayerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class PortalActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val portal = Portal.fresh()

    /**
     * touch = false is how these tests get the TV layout: without a touchscreen the portal
     * activity loads /tvapp, as the first test shows.
     */
    private fun <T : MainActivity> start(cls: Class<T>, touch: Boolean = true, data: String? = null): ActivityController<T> {
        shadowOf(app.packageManager).setSystemFeature("android.hardware.touchscreen", touch)
        val i = Intent(app, cls).apply { data?.let { setData(Uri.parse(it)) } }
        return Robolectric.buildActivity(cls, i).setup()
    }
    private fun root(a: Activity) = a.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout
    /**
     * The page is always the last child of the root, so this still finds the new WebView after a
     * renderer crash replaces it.
     */
    private fun web(a: Activity) = root(a).getChildAt(root(a).childCount - 1) as WebView
    private fun shadow(a: Activity): ShadowWebView = shadowOf(web(a))
    private fun bridge(a: Activity) = shadow(a).getJavascriptInterface("BunkaNative") as MainActivity.Bridge
    /**
     * Null when nothing has been evaluated, which several tests use to show that nothing was sent
     * to the page.
     */
    private fun js(a: Activity) = shadow(a).lastEvaluatedJavascript
    /**
     * The exact script the activity sends for each event; the guard lets a page without tvNat
     * ignore it.
     */
    private fun nat(s: String) = "window.tvNat&&tvNat('$s')"

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun homeAndUserAgentByMode() {
        val phone = start(MainActivity::class.java).get()
        assertEquals("https://portal.example/", shadow(phone).lastLoadedUrl)
        // Waits for the watermark before drawing the window, so the saved picture includes it.
        Portal.idleUntil { root(phone).getChildAt(1).visibility == View.VISIBLE }   // the portal's watermark
        val d = phone.window.decorView
        Portal.show("portal", listOf(shadow(phone).lastLoadedUrl, web(phone).settings.userAgentString),
            android.graphics.Bitmap.createBitmap(d.width, d.height, android.graphics.Bitmap.Config.ARGB_8888).also { d.draw(android.graphics.Canvas(it)) })
        assertTrue(web(phone).settings.userAgentString.endsWith(" BunkaTVApp/2.0 Native"))
        // The phone keeps the screen on, while the admin build below leaves the flag off.
        assertTrue(phone.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val tv = start(MainActivity::class.java, touch = false).get()
        assertEquals("https://portal.example/tvapp", shadow(tv).lastLoadedUrl)
        assertTrue(web(tv).settings.userAgentString.endsWith(" BunkaTVApp/2.0 Native BunkaTVBox"))
        // Admin mode decides the page even without a touchscreen: /admin/, and no BunkaTVBox in
        // the agent.
        val admin = start(AdminActivity::class.java, touch = false).get()
        assertEquals("https://portal.example/admin/", shadow(admin).lastLoadedUrl)
        assertTrue(web(admin).settings.userAgentString.endsWith(" BunkaTVApp/2.0 Native BunkaAdmin"))
        assertEquals(0, admin.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The car build has a touchscreen here, yet it still gets /tvapp and both the BunkaCar and
        // BunkaTVBox markers.
        val car = start(CarActivity::class.java).get()
        assertEquals("https://portal.example/tvapp", shadow(car).lastLoadedUrl)
        assertTrue(web(car).settings.userAgentString.endsWith(" BunkaTVApp/2.0 Native BunkaCar BunkaTVBox"))
    }

    @Test fun deepLinkCodes() {
        val admin = start(AdminActivity::class.java, data = "bunkaadmin://open?r=a%20b/c-1")
        // The r code decodes to "a b/c-1"; the space and slash are dropped and the hyphen kept,
        // and the result goes into the page's fragment.
        assertEquals("https://portal.example/admin/#r=abc-1", shadow(admin.get()).lastLoadedUrl)
        // A code that leaves nothing after filtering loads the plain admin page with no fragment.
        assertEquals("https://portal.example/admin/", shadow(start(AdminActivity::class.java, data = "bunkaadmin://open?r=%2F%2F").get()).lastLoadedUrl)
        // While running, a code is offered to the page through admRet first; only a "false" answer
        // makes the activity reload with the code in the fragment.
        admin.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/app/x?r=XY_9")))
        assertTrue(js(admin.get()).contains("admRet(\"XY_9\")"))
        shadow(admin.get()).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals("https://portal.example/admin/#r=XY_9", shadow(admin.get()).lastLoadedUrl)
        // A build that is not admin ignores codes.
        val phone = start(MainActivity::class.java, data = "bunkatv://open?r=abc")
        assertEquals("https://portal.example/", shadow(phone.get()).lastLoadedUrl)
        phone.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("bunkatv://open?r=abc")))
        assertNull(js(phone.get()))
    }

    @Test fun videoThroughTheBridge() {
        val a = start(MainActivity::class.java).get()
        val b = bridge(a)
        // The player is the root's first child and stays hidden until play.
        val video = root(a).getChildAt(0) as PlayerView
        assertEquals(View.GONE, video.visibility)
        b.play("${portal.base()}/s/1/index.m3u8")
        assertEquals(View.VISIBLE, video.visibility)
        assertEquals(nat("buf"), js(a))
        // The stand-in's segments are missing: the retry in the other format fails too, then the page hears of it.
        Portal.idleUntil { js(a) == nat("error") }
        // A stream the player can open: ready, then ended.
        b.play("${portal.base()}/s/5/audio.wav")
        Portal.idleUntil { js(a) == nat("ready") }
        Portal.idleUntil { js(a) == nat("end") }
        // A number sets the volume; text that does not parse falls back to full volume.
        b.vol("0.5"); assertEquals(0.5f, video.player!!.volume)
        b.vol("abc"); assertEquals(1f, video.player!!.volume)
        // Spaces are allowed between the four numbers; y (20) becomes the top margin and the width
        // is 640.
        b.rect("10, 20, 640, 360")
        (video.layoutParams as FrameLayout.LayoutParams).let { assertEquals(640, it.width); assertEquals(20, it.topMargin) }
        // A rect that does not parse leaves the last layout as it was.
        b.rect("10,x,1,1")
        assertEquals(640, video.layoutParams.width)
        // "full" gives MATCH_PARENT, which is -1.
        b.rect("full"); assertEquals(-1, video.layoutParams.width)
        b.full("1"); assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
        b.full("0"); assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.requestedOrientation)
        // 0 is raised to a 0.02 floor; a negative value gives -1, the window's setting for no
        // brightness override.
        b.bright("0"); assertEquals(0.02f, a.window.attributes.screenBrightness)
        b.bright("-3"); assertEquals(-1f, a.window.attributes.screenBrightness)
        assertEquals("2.0", b.ver())
        b.stop()
        // stop hides the player and clears its items rather than releasing it, so player is still
        // there to be read.
        assertEquals(View.GONE, video.visibility); assertEquals(0, video.player!!.mediaItemCount)
        b.reload(); assertEquals("https://portal.example/", shadow(a).lastLoadedUrl)
        b.exit(); assertTrue(a.isFinishing)
    }

    @Test fun pauseStopsPlaybackAndResumeTellsThePage() {
        val c = start(MainActivity::class.java)
        bridge(c.get()).play("${portal.base()}/s/2/live")
        c.pause()
        // Pausing stops playback and leaves the player idle, not just paused.
        assertEquals(androidx.media3.common.Player.STATE_IDLE, (root(c.get()).getChildAt(0) as PlayerView).player!!.playbackState)
        c.resume()
        assertEquals(nat("resume"), js(c.get()))
    }

    @Test fun sessionTokenIsSavedNatively() {
        val c = start(MainActivity::class.java)
        val a = c.get()
        // A blank token clears the stored one instead of saving spaces.
        bridge(a).auth("tok1"); assertEquals("tok1", Bunka.token(a))
        bridge(a).auth(" "); assertNull(Bunka.token(a))
        // When a page finishes loading, the activity reads the session back from the page's
        // localStorage.
        shadow(a).webViewClient.onPageFinished(web(a), "https://portal.example/")
        assertTrue(js(a).contains("localStorage.getItem('bunka_session')"))
        // The callback gets the value as JSON, so the quoted "tok2" is stored without its quotes.
        shadow(a).lastEvaluatedJavascriptCallback.onReceiveValue("\"tok2\"")
        assertEquals("tok2", Bunka.token(a))
        c.pause()
        // The session is read again on pause; a JSON null clears the stored token.
        shadow(a).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertNull(Bunka.token(a))
    }

    /** Test stand-in for the system's media store: Downloads rows backed by files. */
    class Downloads : ContentProvider() {
        /**
         * Files are keyed by display name, and openFile finds them again by the last segment of
         * the returned URI.
         */
        val files = HashMap<String, File>()
        override fun onCreate() = true
        override fun insert(uri: Uri, v: ContentValues?): Uri {
            val name = v!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
            files[name] = File.createTempFile("download", name)
            return Uri.parse("content://media/external/downloads/$name")
        }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(files[uri.lastPathSegment], ParcelFileDescriptor.parseMode(mode))
        override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun delete(u: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test fun saveFileWritesToDownloads() {
        val a = start(MainActivity::class.java).get()
        // Registered under the authority "media", the media store's authority, so the activity's
        // insert lands here.
        val store = Robolectric.setupContentProvider(Downloads::class.java, "media")
        assertEquals("ok", bridge(a).saveFile("my report.csv", "text/csv", "a;b\n1;2"))
        // The space in the display name has become an underscore.
        assertEquals("a;b\n1;2", store.files["my_report.csv"]!!.readText())
    }

    @Test fun adminBiometrics() {
        val phone = start(MainActivity::class.java).get()
        // A build without admin mode reports no biometrics, and bioSave sends the page nothing at
        // all.
        assertEquals("0", bridge(phone).bioAvail())
        bridge(phone).bioSave("id1", "k1"); assertNull(js(phone))
        val a = start(AdminActivity::class.java).get()
        val b = bridge(a)
        val bio = Shadow.extract<org.robolectric.shadows.ShadowBiometricManager>(a.getSystemService(android.hardware.biometrics.BiometricManager::class.java))
        bio.setCanAuthenticate(false)
        // bioSave without usable biometrics answers the page at once, with the pending id and a
        // message.
        assertEquals("0", b.bioAvail())
        b.bioSave("id1", "k1")
        assertEquals("window.admBio&&admBio({\"pending\":\"id1\",\"msg\":\"Barmoq izi bu qurilmada sozlanmagan\"})", js(a))
        bio.setCanAuthenticate(true)
        assertEquals("1", b.bioAvail())
        b.bioSave("id1", "k1")
        // Stands in for a successful fingerprint; saving finishes in the background, hence the
        // wait.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Portal.idleUntil { js(a).contains("saved") }
        assertEquals("1", b.bioHas()); assertEquals("id1", b.bioId())
        // Reading the key needs a second successful prompt, after which the page gets ok and the
        // stored key.
        b.bioGet()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Portal.idleUntil { js(a).contains("\"ok\":true") }
        assertTrue(js(a).contains("\"key\":\"k1\""))
        b.bioClear(); assertEquals("0", b.bioHas())
        // With nothing stored, bioGet answers ok false at once, without a prompt.
        b.bioGet(); assertEquals("window.admBio&&admBio({\"ok\":false})", js(a))
    }

    @Test fun remoteKeysAndBack() {
        val c = start(MainActivity::class.java, touch = false)
        val a = c.get()
        // The last argument of each KeyEvent is its repeat count; a first key-down is sent to the
        // page.
        a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, 82, 0))
        assertEquals(nat("key:82"), js(a))
        a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, 82, 0))
        a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, 166, 1))   // a repeat is not sent again
        assertEquals(nat("key:82"), js(a))
        // BACK is first offered to the page through tvBack(); the page's answer decides what
        // happens next.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(js(a).contains("tvBack()"))
        // "true" means the page handled BACK, so the activity stays open.
        shadow(a).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(a.isFinishing)
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        shadow(a).lastEvaluatedJavascriptCallback.onReceiveValue("false")   // on /tvapp the app closes
        assertTrue(a.isFinishing)
    }

    @Test fun offlinePageLinksCrashAndFileChooser() {
        val a = start(MainActivity::class.java).get()
        val w = web(a)
        // A main-frame load error swaps in an offline page whose button calls the bridge's reload.
        @Suppress("DEPRECATION") shadow(a).webViewClient.onReceivedError(w, -2, "offline", "https://portal.example/")
        assertTrue(shadow(a).lastLoadDataWithBaseURL.data.contains("BunkaNative.reload()"))
        fun req(u: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(u); override fun isForMainFrame() = true; override fun isRedirect() = false
            override fun hasGesture() = true; override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Other https links stay inside the WebView.
        assertFalse(shadow(a).webViewClient.shouldOverrideUrlLoading(w, req("https://cdn.stream.example/x")))
        // Telegram links are handed to an outside activity with the same URL.
        assertTrue(shadow(a).webViewClient.shouldOverrideUrlLoading(w, req("https://t.me/bunka")))
        assertEquals("https://t.me/bunka", shadowOf(a).nextStartedActivity.data.toString())

        shadow(a).webViewClient.onRenderProcessGone(w, object : RenderProcessGoneDetail() {
            override fun didCrash() = true; override fun rendererPriorityAtExit() = 0
        })
        // After a renderer crash a new WebView replaces the old one, and the root again holds
        // video, watermark and page, three children.
        assertNotSame(w, web(a)); assertEquals(2 + 1, root(a).childCount)
        assertEquals("https://portal.example/", shadow(a).lastLoadedUrl)

        var picked: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN; override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false; override fun getTitle() = null; override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // The chooser is accepted and started for a result with request code 7.
        assertTrue(shadow(a).webChromeClient.onShowFileChooser(web(a), ValueCallback { picked = it }, params))
        assertEquals(7, shadowOf(a).nextStartedActivityForResult.requestCode)
        // A newer chooser answers the pending one with nothing, so the page is not left waiting.
        picked = arrayOf(Uri.EMPTY)
        shadow(a).webChromeClient.onShowFileChooser(web(a), ValueCallback { }, params)
        assertNull(picked)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun watermarkFromThePortalSitsBetweenVideoAndPage() {
        val a = start(MainActivity::class.java).get()
        val box = root(a)
        // Order matters: the watermark is drawn over the video and under the page.
        assertTrue(box.getChildAt(0) is PlayerView && box.getChildAt(2) is WebView)
        val wm = box.getChildAt(1) as LinearLayout
        Portal.idleUntil { wm.visibility == View.VISIBLE && (wm.getChildAt(0) as? ImageView)?.drawable != null }
        assertEquals("BUNKA", (wm.getChildAt(1) as TextView).text)
        assertEquals(0.85f, wm.alpha)
        // On the video that plays now, full screen and then placed by the page: inside its top right
        // corner, 10% of its height (never under 12dp).
        fun at(v: View) = IntArray(2).also { v.getLocationInWindow(it) }.let { android.graphics.Rect(it[0], it[1], it[0] + v.width, it[1] + v.height) }
        val frame = box.getChildAt(0).findViewById<View>(androidx.media3.ui.R.id.exo_content_frame)!!
        fun onVideo() {
            val v = at(frame); val w = at(wm)
            // The watermark lies inside the frame, nearer its top than its bottom and nearer its
            // right than its left.
            assertTrue("$w in $v", v.contains(w) && w.top - v.top < v.bottom - w.bottom && v.right - w.right < w.left - v.left)
            // For example, a video 180 pixels high gives a watermark 18 pixels high, and a very
            // small one still gets 12.
            assertEquals(maxOf(12, v.height() * 10 / 100), w.height())
        }
        bridge(a).play("${portal.base()}/s/5/audio.wav")
        Portal.idleUntil { js(a) == nat("ready") }
        onVideo()
        bridge(a).rect("40, 60, 320, 180")
        // Gives the main looper time to lay out the moved video and place the watermark on it
        // again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        onVideo()
        // A shining watermark of text alone keeps the opacity that the portal set.
        uz.bunkajon.tv.app.Api.site = org.json.JSONObject().put("wm", org.json.JSONObject().put("on", true)
            .put("kind", "text").put("text", "BUNKA").put("opacity", 60).put("anim", "shine"))
        val text = root(start(MainActivity::class.java).get()).getChildAt(1)
        // 3.5 seconds of the main looper let the shine animation run before the alpha is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3500))
        // Opacity 60 becomes alpha 0.6, and the animation does not change it.
        assertEquals(0.6f, text.alpha)
    }
}
