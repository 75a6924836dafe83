package uz.bunkajon.tv

import android.app.Application
import android.widget.ImageView
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import uz.bunkajon.tv.app.Api
import uz.bunkajon.tv.app.Fav
import uz.bunkajon.tv.app.Img

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private val portal = Portal.fresh()

    /**
     * A null token means signed out, so the first Bunka.load in a test reports "auth" until
     * Portal.signIn stores a session.
     */
    @Before fun noSession() { Bunka.saveToken(ctx, null) }

    /**
     * Follows load's result codes as the account changes: "auth" without a session, "nosub" for an
     * account with no plan, "ok" after buying one, and "net" when the portal is down or the
     * playlist is empty.
     */
    @Test fun loadParsesThePlaylistAndFetchesTheEpg() {
        assertEquals("auth", Bunka.load(ctx))
        Portal.signIn(ctx, "ali", "ali12345")
        assertEquals("nosub", Bunka.load(ctx))
        // The result of Api.buy is not checked; let ignores it, and only the reload after the
        // purchase is compared.
        assertEquals("ok", Api.buy(ctx, 1).let { Bunka.load(ctx) })
        val ch = Bunka.channels
        assertEquals(listOf("Sport 24", "Futbol TV", "Kino Teatr", "Multik", "Yangiliklar", "Musiqa", "Kanal 7", "Bolajon"), ch.map { it.name })
        // Groups are name and count pairs in the order shown; the name "News, World" stays whole
        // even though it holds a comma.
        assertEquals(listOf("Sport" to 2, "Kino" to 2, "Bolalar" to 2, "News, World" to 1, "Musiqa" to 1), Bunka.groups)
        assertEquals(listOf(0, 1, 2, 3, 4, 5, 6, 7), ch.map { it.index })
        assertTrue(ch[0].logo.startsWith("https://"))
        assertEquals("", ch[2].logo)   // an http logo is dropped
        assertTrue(Bunka.subActive)
        val now = Bunka.nowProg("Sport 24")!!
        // start is in seconds, so it is compared with currentTimeMillis / 1000; the title check
        // ties the programme to its channel.
        assertTrue(now.title.startsWith("Sport 24") && now.start <= System.currentTimeMillis() / 1000)
        assertEquals(now.end, Bunka.nextProg("Sport 24")!!.start)
        // Throttled: only a forced refresh fetches the EPG again within two minutes.
        val epg = Bunka.epg
        Bunka.refreshEpg(); assertSame(epg, Bunka.epg)
        Bunka.refreshEpg(true); assertNotSame(epg, Bunka.epg)

        portal.setDown(true)
        assertEquals("net", Bunka.load(ctx))
        portal.setDown(false)
        Portal.signIn(ctx, "bosh", "bosh1234")   // an empty playlist reads as "net" too
        assertEquals("net", Bunka.load(ctx))
    }

    /**
     * Fourteen pushes leave K14 down to K3 (twelve entries, K1 and K2 gone). Pushing K5 again
     * moves it to the front rather than adding a copy, which gives K5, K14, K13, … and still
     * twelve entries.
     */
    @Test fun recentsAreCappedAndOrdered() {
        for (i in 1..14) Bunka.pushRecent(ctx, "K$i")
        Bunka.pushRecent(ctx, "K5")
        val r = Bunka.recent(ctx)
        assertEquals(12, r.size)
        assertEquals(listOf("K5", "K14", "K13"), r.take(3))
        assertEquals(1, r.count { it == "K5" })
        assertEquals("K5", Bunka.lastChannel(ctx))
    }

    @Test fun probeFindsHlsAndRetryFlipsTheFormat() {
        // Media keeps what it learnt of a URL for the whole process: these URLs are this test's own.
        val b = portal.base(); val q = "?probe=" + System.nanoTime()
        // Each probe below reaches its answer in a different way: the .m3u8 path here, then the
        // content type, the first bytes and a redirect.
        assertTrue(Media.probe("$b/s/1/index.m3u8$q"))
        assertTrue(Media.probe("$b/s/2/live$q"))        // content type
        assertTrue(Media.probe("$b/s/3/stream$q"))      // first bytes
        assertTrue(Media.probe("$b/r/4$q"))             // behind a redirect
        assertFalse(Media.probe("$b/s/5/audio.wav$q"))
        portal.setDown(true)
        assertTrue(Media.probe("$b/s/2/live$q"))        // cached
        assertFalse(Media.probe("$b/s/5/audio.wav$q"))
        portal.setDown(false)
        assertTrue(Media.isHls("$b/s/3/stream$q"))

        // The second argument of Media.item is false here and true for the wav below, which the
        // comment there calls opened as HLS.
        val p = Media.build(ctx)
        val url = "$b/s/8/stream$q"
        p.setMediaItem(Media.item(url, false))
        // A decoding failure is not retried, so retry returns false and leaves the item unchanged.
        assertFalse(Media.retry(p, PlaybackException("x", null, PlaybackException.ERROR_CODE_DECODING_FAILED)))
        // A network failure is retried: the item is reopened with the HLS MIME type, and isHls now
        // reports the URL as HLS.
        assertTrue(Media.retry(p, PlaybackException("x", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)))
        assertEquals(MimeTypes.APPLICATION_M3U8, p.currentMediaItem!!.localConfiguration!!.mimeType)
        assertTrue(Media.isHls(url))
        // Once a minute at most for the same URL.
        assertFalse(Media.retry(p, PlaybackException("x", null, PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED)))
        // remember records the format of the player's current item, a progressive one here, so
        // isHls reports false for that URL.
        p.setMediaItem(Media.item("$b/s/7/live.mp4$q", false)); Media.remember(p)
        assertFalse(Media.isHls("$b/s/7/live.mp4$q"))
        p.release()

        // A progressive stream opened as HLS fails, is opened anew as progressive and plays.
        val w = Media.build(ctx); var errors = 0
        // Every player error is counted and passed to retry, as an app listener would do.
        w.addListener(object : Player.Listener { override fun onPlayerError(e: PlaybackException) { errors++; Media.retry(w, e) } })
        w.setMediaItem(Media.item("$b/s/5/audio.wav$q&retry", true)); w.prepare(); w.playWhenReady = true
        // Stops at the first of two outcomes, ready or a second error, so a failing retry cannot
        // loop until the ten-second timeout.
        Portal.idleUntil { w.playbackState == Player.STATE_READY || errors > 1 }
        // One error and then ready: after the retry the item has no MIME type, which leaves media3
        // to infer the format as progressive.
        assertEquals(1, errors); assertNull(w.currentMediaItem!!.localConfiguration!!.mimeType)
        w.release()
    }

    @Test fun apiSignsInConfirmsAndSignsOut() {
        val bad = Api.login(ctx, "ali", "wrong")
        // A failed login carries the portal's message text and stores no token.
        assertFalse(bad.ok); assertEquals("Login yoki parol noto'g'ri", bad.text)
        assertNull(Api.token(ctx))
        assertTrue(Api.login(ctx, "nodir", "nodir123").ok)
        // This account has to confirm before loadMe reports "ok".
        assertEquals("confirm", Api.loadMe(ctx))
        assertTrue(Api.confirm(ctx).ok)
        assertEquals("ok", Api.loadMe(ctx))
        assertEquals("active", Api.sub()!!.getString("state"))
        val notes = Api.notify(ctx, null).json.getJSONArray("items")
        assertEquals(2, notes.length())
        assertEquals(1, Api.notify(ctx, 1).json.getJSONArray("items").length())
        assertEquals(3, Api.loadSite()!!.getJSONArray("plans").length())

        // QR sign-in: a signed-in session approves the code.
        val qr = Api.qrNew().json
        val other = RuntimeEnvironment.getApplication()
        Api.logout(ctx)
        // The asserted value comes from the second loadMe, made with the token "gone" that the
        // portal does not know; the first call runs only for its effect.
        assertNull(Api.token(ctx)); assertEquals("auth", Api.loadMe(ctx).also { Api.setToken(ctx, "gone") }.let { Api.loadMe(ctx) })
        // A code that no session has approved yet polls as "wait".
        assertEquals("wait", Api.qrPoll(other, qr.getString("code"), qr.getString("poll")))
        val s = Portal.signIn(ctx, "ali", "ali12345")
        Portal.post("/api/qrl/approve", JSONObject().put("code", qr.getString("code")), s)
        // The token is cleared, so the one checked next can only have been stored by the
        // successful poll.
        Api.setToken(ctx, null)
        assertEquals("ok", Api.qrPoll(ctx, qr.getString("code"), qr.getString("poll")))
        assertNotNull(Api.token(ctx))
        assertEquals("ali", Api.me!!.getString("login"))
        // A code that has already signed someone in reports "expired" when polled again.
        assertEquals("expired", Api.qrPoll(ctx, qr.getString("code"), qr.getString("poll")))
    }

    /**
     * Native graphics mode gives real bitmaps, so widths and pixel colours can be checked.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun favouritesAndChannelImages() {
        Portal.signIn(ctx, "nodir", "nodir123"); Api.confirm(ctx)
        assertEquals("ok", Bunka.load(ctx))
        assertTrue(Fav.toggle(ctx, "Bolajon")); assertTrue(Fav.toggle(ctx, "Sport 24"))
        assertTrue(Fav.has(ctx, "Bolajon"))
        // The order is the playlist's, not the toggles': Bolajon was added first but is listed
        // after Sport 24.
        assertEquals(listOf("Sport 24", "Bolajon"), Fav.channels(ctx).map { it.name })
        assertFalse(Fav.toggle(ctx, "Bolajon")); assertFalse(Fav.has(ctx, "Bolajon"))
        Bunka.pushRecent(ctx, "Multik"); Bunka.pushRecent(ctx, "Gone"); Bunka.pushRecent(ctx, "Futbol TV")
        // Newest first, and "Gone", which is not in the playlist, is left out.
        assertEquals(listOf("Futbol TV", "Multik"), Fav.recent(ctx).map { it.name })

        val plain = ImageView(ctx); val logo = ImageView(ctx)
        Img.channel(ctx, plain, Bunka.channels[1])
        val first = plain.drawable
        assertNotNull(first)
        Img.channel(ctx, plain, Bunka.channels[1])   // cached: the same bitmap again
        assertSame((first as android.graphics.drawable.BitmapDrawable).bitmap,
            (plain.drawable as android.graphics.drawable.BitmapDrawable).bitmap)
        Img.channel(ctx, logo, Bunka.channels[0])
        val rough = (logo.drawable as android.graphics.drawable.BitmapDrawable).bitmap
        // A 160-pixel picture is shown first and is replaced by the 200-pixel logo once the
        // download finishes in the background.
        assertEquals(160, rough.width)
        Portal.idleUntil { (logo.drawable as android.graphics.drawable.BitmapDrawable).bitmap.width == 200 }
        assertEquals(Art.SUN, (logo.drawable as android.graphics.drawable.BitmapDrawable).bitmap.getPixel(100, 100))   // the https logo
    }
}
