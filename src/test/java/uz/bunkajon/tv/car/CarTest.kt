/*
 * Tests the car parts of the app: the player screen that draws cards on a projected surface, the
 * group and channel list screens, the media library service and the artwork content provider, all
 * against the Portal test server. start() follows the host's order: it builds the service's
 * session, moves it to CREATED so the first screen is pushed, and then hands that screen a surface
 * through the app manager's surface callback. TestSurface records the strings drawn in each frame,
 * so tests read a card's text instead of pixels. Media tests bind a MediaBrowser to the service
 * in-process and wait on its futures while the main looper runs.
 */
package uz.bunkajon.tv.car

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.Surface
import androidx.car.app.OnDoneCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import uz.bunkajon.tv.Art
import uz.bunkajon.tv.Bunka
import uz.bunkajon.tv.Portal

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CarTest {
    private val app = RuntimeEnvironment.getApplication()
    private val portal = Portal.fresh()

    /** The projected surface the host hands over, drawn into a bitmap with the texts kept. */
    class TestSurface : Surface() {
        // 800×480 matches the size passed in the SurfaceContainer in start().
        val bmp: Bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)
        val texts = ArrayList<String>()
        var locks = 0
        // texts is cleared on every lock, so it holds only the latest frame's strings. locks
        // counts the frames drawn, which lets a test prove that nothing new was drawn.
        override fun lockCanvas(r: Rect?): Canvas { texts.clear(); locks++; return object : Canvas(bmp) {
            override fun drawText(t: String, x: Float, y: Float, p: Paint) { texts += t; super.drawText(t, x, y, p) } } }
        override fun unlockCanvasAndPost(c: Canvas) {}
    }

    /**
     * Bundles what a test needs after start: the car context, the first screen and its surface.
     */
    private class Car(val cc: TestCarContext, val screen: PlayerScreen, val surface: TestSurface)

    /** Starts the car app as the host does: the service's session creates the first screen, which gets the surface. */
    private fun start(): Car {
        val cc = TestCarContext.createCarContext(app)
        /**
         * setupService runs the service's onCreate, and onCreateSession returns the Session the
         * host would drive.
         */
        val session = Robolectric.setupService(BunkaCarService::class.java).onCreateSession()
        /**
         * Reaching CREATED makes the session create its first screen, which then registers the
         * surface callback read below.
         */
        SessionController(session, cc, Intent()).moveToState(Lifecycle.State.CREATED)
        val screen = cc.getCarService(TestScreenManager::class.java).top as PlayerScreen
        val surface = TestSurface()
        /**
         * The !! fails if the first screen did not register a surface callback. The 160 is the
         * density in dpi.
         */
        cc.getCarService(TestAppManager::class.java).surfaceCallback!!.onSurfaceAvailable(SurfaceContainer(surface, 800, 480, 160))
        return Car(cc, screen, surface)
    }

    /**
     * OnDoneCallback is passed with no overrides, and the idle pass lets the click's work finish
     * before the test checks the result.
     */
    private fun click(d: androidx.car.app.model.OnClickDelegate?) { d!!.sendClick(object : OnDoneCallback {}); Portal.idleUntil { true } }
    private fun rows(t: Any) = (t as ListTemplate).singleList!!.items.map { it as Row }

    private fun signIn() { Portal.signIn(app, "nodir", "nodir123"); Portal.post("/api/session/confirm", org.json.JSONObject(), Bunka.token(app)) }

    @Test fun carScreensStart() {
        // The saved last channel is the one the player opens first.
        signIn(); Bunka.saveLast(app, "Multik")
        val car = start()
        Portal.idleUntil { car.surface.texts.contains("Multik") }
        assertTrue(car.surface.texts.containsAll(listOf("JONLI", "№ 4", "Yuklanmoqda…")))
        assertTrue(car.surface.texts.any { it.startsWith("Multik · ko'rsatuv") })
        assertEquals("Multik", Bunka.recent(app).first())
        // Car speed is asked for before fine location, and the order is checked.
        assertEquals(listOf("com.google.android.gms.permission.CAR_SPEED", "android.permission.ACCESS_FINE_LOCATION"),
            car.cc.lastPermissionRequestInfo!!.permissionsRequested)
        val actions = (car.screen.onGetTemplate() as NavigationTemplate).actionStrip!!.actions
        assertEquals("Kanallar", actions[0].title.toString())
        Portal.show("car-player", car.surface.texts, car.surface.bmp)
        click(actions[2].onClickDelegate)   // next
        assertEquals("Yangiliklar", Bunka.recent(app).first())
        click(actions[1].onClickDelegate); click(actions[1].onClickDelegate)   // previous twice
        assertEquals("Kino Teatr", Bunka.recent(app).first())
    }

    @Test fun stateCards() {
        val auth = start()
        // With no one signed in, the card reports this and offers one retry action.
        Portal.idleUntil { auth.surface.texts.contains("Hisobga kirilmagan") }
        val retry = (auth.screen.onGetTemplate() as NavigationTemplate).actionStrip!!.actions.single()
        assertEquals("Yangilash", retry.title.toString())
        Portal.signIn(app, "ali", "ali12345")
        click(retry.onClickDelegate)
        Portal.idleUntil { auth.surface.texts.contains("Obuna faol emas") }
        // With the portal down, a new session shows the network-problem card.
        portal.setDown(true)
        val net = start()
        Portal.idleUntil { net.surface.texts.contains("Internet bilan muammo") }
    }

    @Test fun videoOnlyWhileStopped() {
        signIn(); Bunka.saveLast(app, "Yangiliklar")   // a stream the player opens
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val car = start()
        // Location is granted but no speed is known yet, so only audio plays.
        Portal.idleUntil { car.surface.texts.contains("Faqat ovoz · tezlik aniqlanmoqda (GPS)…") }
        val speed = "com.google.android.gms.permission.CAR_SPEED"
        // Grants fine location and denies car speed, so speed must come from GPS.
        car.cc.lastPermissionRequestInfo!!.listener.onRequestPermissionsResult(listOf(android.Manifest.permission.ACCESS_FINE_LOCATION), listOf(speed))
        val gps = shadowOf(app.getSystemService(android.location.LocationManager::class.java))
        fun drive(mps: Float) = gps.simulateLocation(android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
            // time and elapsedRealtimeNanos are set to now, as a fresh GPS fix would carry.
            latitude = 41.3; longitude = 69.2; this.speed = mps; time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos() })
        drive(0f)
        Portal.idleUntil { true }
        val locks = car.surface.locks
        // Two idle seconds with no new lock show that the player holds the surface while the car
        // stands still.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals(locks, car.surface.locks)   // the player has the surface: no card is drawn
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))   // GPS updates come once a second
        // 12 m/s, about 43 km/h, counts as moving, so the video gives way to an audio-only card.
        drive(12f)
        Portal.idleUntil { car.surface.texts.contains("Faqat ovoz · video mashina to'xtaganda ko'rinadi") }
        // Without either permission the card says why video never shows.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val denied = start()
        // An empty granted list means both permissions are denied.
        denied.cc.lastPermissionRequestInfo!!.listener.onRequestPermissionsResult(emptyList(), listOf(speed))
        Portal.idleUntil { denied.surface.texts.any { it.startsWith("Faqat ovoz · video uchun telefonda «Joylashuv»") } }
    }

    @Test fun groupsThenChannelsThenPlay() {
        signIn()
        val car = start()
        Portal.idleUntil { Bunka.recent(app).isNotEmpty() }
        val sm = car.cc.getCarService(TestScreenManager::class.java)
        click((car.screen.onGetTemplate() as NavigationTemplate).actionStrip!!.actions[0].onClickDelegate)
        val groups = rows(sm.top.onGetTemplate())
        // Recents come first, then the groups. Kino's subtitle counts its two channels.
        assertEquals(listOf("Oxirgi ko'rilganlar", "Sport", "Kino", "Bolalar", "News, World", "Musiqa"), groups.map { it.title.toString() })
        assertEquals("2 ta kanal", groups[2].texts[0].toString())
        click(groups[2].onClickDelegate)
        val kino = rows(sm.top.onGetTemplate())
        assertEquals(listOf("Kino Teatr", "Kanal 7"), kino.map { it.title.toString() })
        click(kino[1].onClickDelegate)
        assertEquals(car.screen, sm.top)
        assertEquals("Kanal 7", Bunka.recent(app).first())
        // Recents past the host's list limit (6) page: five and "next page", then the rest.
        for (c in Bunka.channels) Bunka.pushRecent(app, c.name)
        // Pushes the recents list at page 0 directly, with the player screen as the screen that
        // plays the pick.
        sm.push(ChannelsScreen(car.cc, car.screen, RECENT, 0))
        val page = rows(sm.top.onGetTemplate())
        assertEquals(listOf("Bolajon", "Kanal 7", "Musiqa", "Yangiliklar", "Multik", "Keyingi sahifa ›"), page.map { it.title.toString() })
        click(page[5].onClickDelegate)
        // The second page holds the three recents that did not fit on the first.
        assertEquals(listOf("Kino Teatr", "Futbol TV", "Sport 24"), rows(sm.top.onGetTemplate()).map { it.title.toString() })
    }

    /**
     * Future callbacks run on the main looper, so it is idled until the future is done.
     */
    private fun <T> await(f: ListenableFuture<T>): T { Portal.idleUntil { f.isDone }; return f.get() }

    @Test fun mediaServiceBrowsesSearchesAndPlays() {
        val service = Robolectric.setupService(BunkaMediaService::class.java)
        val name = ComponentName(app, BunkaMediaService::class.java)
        // Lets bindService reach this service's binder directly, with no real binding.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        val browser = await(MediaBrowser.Builder(app, SessionToken(app, name)).buildAsync())
        assertEquals("root", await(browser.getLibraryRoot(null)).value!!.mediaId)
        fun children(id: String, page: Int = 0, size: Int = 50) = await(browser.getChildren(id, page, size, null)).value!!
        // Before sign-in, the root has a single item that says no one is signed in.
        assertEquals("Hisobga kirilmagan", children("root").single().mediaMetadata.title.toString())

        signIn()
        val root = children("root")
        // Ids use "g:" for groups and "c:" for channels. There is no recent entry yet because
        // nothing has played.
        assertEquals(listOf("g:Sport", "g:Kino", "g:Bolalar", "g:News, World", "g:Musiqa"), root.map { it.mediaId })
        assertEquals("2 ta kanal", root[0].mediaMetadata.subtitle.toString())
        assertEquals(Art.groupUri("Sport"), root[0].mediaMetadata.artworkUri)
        Portal.show("media-root", root.map { "${it.mediaMetadata.title} (${it.mediaMetadata.subtitle})" },
            app.contentResolver.openInputStream(root[0].mediaMetadata.artworkUri!!)!!.use { android.graphics.BitmapFactory.decodeStream(it) })
        assertEquals(listOf("c:2", "c:6"), children("g:Kino").map { it.mediaId })
        // Page 1 with size 1 gives the second Kino channel.
        assertEquals(listOf("c:6"), children("g:Kino", 1, 1).map { it.mediaId })

        browser.setMediaItem(MediaItem.Builder().setMediaId("c:3").build())
        // Setting one channel's id leads to a two-item playlist with that channel current.
        Portal.idleUntil { browser.mediaItemCount == 2 }
        assertEquals("c:3", browser.currentMediaItem!!.mediaId)
        Portal.idleUntil { Bunka.recent(app).firstOrNull() == "Multik" }
        // Once a channel has played, a "recent" node leads the root.
        assertEquals("recent", children("root").first().mediaId)
        assertEquals(listOf("c:3"), children("recent").map { it.mediaId })

        browser.setMediaItem(MediaItem.Builder().setRequestMetadata(
            MediaItem.RequestMetadata.Builder().setSearchQuery("futbol").build()).build())
        // A search query with no media id resolves to the channel c:1, again in a playlist of two.
        Portal.idleUntil { browser.currentMediaItem?.mediaId == "c:1" }
        assertEquals(2, browser.mediaItemCount)
        browser.setMediaItem(MediaItem.Builder().setMediaId("c:99").build())
        // An unknown channel id leaves the playlist empty.
        Portal.idleUntil { browser.mediaItemCount == 0 }

        await(browser.search("sport", null))
        assertEquals(listOf("Sport 24", "Futbol TV"), await(browser.getSearchResult("sport", 0, 10, null)).value!!.map { it.mediaMetadata.title.toString() })
        // A blank query gives no results.
        assertEquals(0, await(browser.getSearchResult("  ", 0, 10, null)).value!!.size)
        assertEquals("Sport 24", await(browser.getItem("c:0")).value!!.mediaMetadata.title.toString())
        // An unknown id gives a folder item, not an error.
        assertEquals(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED, await(browser.getItem("nope")).value!!.mediaMetadata.mediaType)

        // Playback resumption: play on an empty playlist brings back the last channel's group.
        browser.play()
        Portal.idleUntil { browser.currentMediaItem?.mediaId == "c:1" }
        browser.release()
    }

    @Test fun artProviderGivesPngTiles() {
        signIn()
        val r = app.contentResolver
        fun png(uri: String) = r.openInputStream(android.net.Uri.parse(uri))!!.use { it.readBytes() }
        Bunka.load(app)
        portal.setDown(true)   // the logo can't be had now: the tile has letters, and a later request draws it again
        // While the portal is down, the logo cannot be fetched and the tile is drawn with letters.
        val letters = png("content://${Art.AUTH}/ch/0/a1.png")
        portal.setDown(false)
        val ch = png("content://${Art.AUTH}/ch/0/a1.png")
        // With the portal up again, the same URI gives a different tile, so the letters tile was
        // not kept.
        assertFalse(ch.contentEquals(letters))
        // The first four bytes must be the PNG signature.
        assertEquals(listOf(0x89, 'P'.code, 'N'.code, 'G'.code), ch.take(4).map { it.toInt() and 0xff })
        // A repeated request gives identical bytes.
        assertTrue(ch.contentEquals(png("content://${Art.AUTH}/ch/0/a1.png")))
        assertEquals(Art.SUN, android.graphics.BitmapFactory.decodeByteArray(ch, 0, ch.size).getPixel(160, 160))   // its https logo
        assertTrue(png(Art.groupUri("Sport").toString()).size > 100)
        assertTrue(png(Art.brandUri().toString()).size > 100)
        // A channel index with no channel makes opening the stream fail.
        assertTrue(runCatching { png("content://${Art.AUTH}/ch/99/x.png") }.isFailure)
    }
}
