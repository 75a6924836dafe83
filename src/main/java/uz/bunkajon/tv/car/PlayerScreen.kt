/*
 * Plays a live channel on a car head unit's drawing surface. Video goes to the surface only when
 * the car is judged stopped and the current channel is ready; otherwise the screen paints its own
 * info card on a canvas. Loading the channel list and preparing each channel run on background
 * threads, which post results back to the main handler; a `cur` check drops stale results. Speed
 * comes from the car speed sensor, with GPS as a fallback, and both feed setMoving, which calls
 * render to switch between video and canvas. A repeating tick animates the card, and onDestroy
 * removes callbacks and listeners and releases the player.
 */
package uz.bunkajon.tv.car

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextPaint
import android.text.TextUtils
import android.view.Surface
import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.hardware.CarHardwareManager
import androidx.car.app.hardware.common.CarValue
import androidx.car.app.hardware.common.OnCarDataAvailableListener
import androidx.car.app.hardware.info.Speed
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarIcon
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sin
import uz.bunkajon.tv.Art
import uz.bunkajon.tv.Bunka
import uz.bunkajon.tv.Media
import uz.bunkajon.tv.R

class PlayerScreen(ctx: CarContext) : Screen(ctx), SurfaceCallback, DefaultLifecycleObserver {

    private val main = Handler(Looper.getMainLooper())
    private val player: ExoPlayer = Media.build(ctx)
    private var surface: Surface? = null
    /**
     * Surface size in pixels from onSurfaceAvailable; draw does nothing while either value is
     * zero.
     */
    private var sw = 0; private var sh = 0
    /**
     * True while the player owns the surface; draw must not lock a canvas then, so every draw path
     * checks it first.
     */
    private var videoOn = false
    /**
     * Visible area reported by the host; draw falls back to the whole surface while it is null.
     */
    private var area: Rect? = null
    /**
     * Animation counter advanced once per tick; it drives the pulsing dot, the spinner angle and
     * the level bars.
     */
    private var phase = 0f
    /**
     * Automatic restarts made for the current channel after player errors; both play and reaching
     * READY reset it to zero.
     */
    private var tries = 0
    private var buffering = false
    /**
     * Starts true, so video stays hidden until a speed reading reports the car as stopped.
     */
    private var moving = true
    /**
     * Wall-clock milliseconds of the last valid reading from each source; 0 means none yet, so the
     * 10 s staleness checks count as stale from the start.
     */
    private var carSpeedAt = 0L
    private var gpsSpeedAt = 0L
    private var speedListener: OnCarDataAvailableListener<Speed>? = null
    private var gpsListener: android.location.LocationListener? = null
    /**
     * Set only when both the speed and the fine-location permissions are still denied after the
     * request.
     */
    private var noPermission = false
    private val hm = SimpleDateFormat("HH:mm", Locale.US)

    /**
     * Index into Bunka.channels, or -1 before any channel is chosen; delayed work compares against
     * it to detect a channel switch.
     */
    private var cur = -1
    /**
     * Screen state: "load", "ok", "err", or whatever Bunka.load returns; draw maps "net", "auth"
     * and "nosub" to their own messages.
     */
    private var state = "load"
    private var art: Bitmap? = null
    /**
     * Channel index the art bitmap was built for; draw uses art only when this equals cur.
     */
    private var artFor = -1

    /**
     * If no speed reading has arrived for over 10 s, the car is treated as moving again, so video
     * cannot stay on without fresh data. The tick reposts itself every 350 ms while the animated
     * card shows a playing, non-buffering channel, and every 2000 ms otherwise, for example while
     * video is on or during an error.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (System.currentTimeMillis() - max(carSpeedAt, gpsSpeedAt) > 10_000 && !moving) setMoving(true)
            phase += 1f
            if (!videoOn) draw()
            main.postDelayed(this, if (!videoOn && state == "ok" && !buffering) 350L else 2000L)
        }
    }

    /**
     * The observer is registered first so onDestroy runs. The player listener is attached before
     * load can open a stream, so no state change is missed.
     */
    init {
        lifecycle.addObserver(this)
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(s: Int) {
                // buffering follows the player state on every change, so leaving BUFFERING clears
                // it and render can hand the surface to video.
                buffering = s == Player.STATE_BUFFERING
                if (s == Player.STATE_READY) {
                    tries = 0
                    state = "ok"
                    Media.remember(player)
                }
                render()
            }
            // Media.retry gets the first chance; when it returns true, this screen does nothing
            // more. Otherwise g captures cur, so a delayed restart is skipped if the channel
            // changed meanwhile. Because tries is post-incremented, delays are 1500, 3000 and 4500
            // ms, and a fourth error sets "err". buffering stays true while waiting, which keeps
            // video off and shows the spinner.
            override fun onPlayerError(e: PlaybackException) {
                if (Media.retry(player, e)) return
                val g = cur
                if (tries++ < 3) {
                    buffering = true; render()
                    main.postDelayed({ if (g == cur) restart() }, 1500L * tries)
                } else { state = "err"; render() }
            }
        })
        // Registers this screen with the host, which then delivers the surface through the
        // SurfaceCallback methods.
        ctx.getCarService(AppManager::class.java).setSurfaceCallback(this)
        load()
        startSpeed()
        main.post(tick)
    }

    // ---------- Bosh ekran ----------
    override fun onGetTemplate(): Template {
        // With channels loaded, the strip offers the group list plus previous and next; with none,
        // it offers only a refresh that reruns load. invalidate in load rebuilds the strip once
        // channels arrive.
        val a = ActionStrip.Builder()
        if (Bunka.channels.isNotEmpty()) {
            a.addAction(Action.Builder().setTitle("Kanallar").setIcon(icon(R.drawable.ic_list))
                .setOnClickListener { screenManager.push(GroupsScreen(carContext, this)) }.build())
            a.addAction(Action.Builder().setIcon(icon(R.drawable.ic_prev))
                .setOnClickListener { step(-1) }.build())
            a.addAction(Action.Builder().setIcon(icon(R.drawable.ic_next))
                .setOnClickListener { step(1) }.build())
        } else {
            a.addAction(Action.Builder().setTitle("Yangilash").setIcon(icon(R.drawable.ic_refresh))
                .setOnClickListener { load() }.build())
        }
        return NavigationTemplate.Builder().setActionStrip(a.build()).build()
    }

    private fun icon(res: Int) = CarIcon.Builder(IconCompat.createWithResource(carContext, res)).build()

    // ---------- Kanal boshqaruvi ----------
    private fun load() {
        // The card shows the loading message at once, while Bunka.load runs on a worker thread.
        state = "load"; render()
        Thread {
            val s = Bunka.load(carContext)
            main.post {
                // A screen destroyed meanwhile has released its player and draws nothing more.
                if (lifecycle.currentState == Lifecycle.State.DESTROYED) return@post
                // The string Bunka.load returns becomes the screen state, so draw's message choice
                // follows it.
                state = s
                if (s == "ok") {
                    // The last channel is found by name; indexOfFirst gives -1 when it is missing,
                    // and coerceAtLeast turns that into the first channel.
                    val last = Bunka.lastChannel(carContext)
                    val idx = Bunka.channels.indexOfFirst { it.name == last }
                    play(idx.coerceAtLeast(0))
                } else render()
                // Asks the host for a new template, because the action strip depends on whether
                // channels are now present.
                invalidate()
            }
        }.start()
    }

    /**
     * An index outside the list is ignored. State and buffering are set before the background
     * work, so the card shows the chosen channel with a spinner right away. The worker builds a
     * 360 px tile, probes the URL and refreshes the programme guide. Back on the main thread, the
     * stream is opened only if the screen is alive and i is still the current channel.
     */
    fun play(i: Int) {
        val c = Bunka.channels.getOrNull(i) ?: return
        cur = i; tries = 0; state = "ok"; buffering = true
        Bunka.pushRecent(carContext, c.name)
        render()
        Thread {
            val b = Art.channelTile(carContext, c, 360, false)
            Media.probe(c.url)
            // Efir rejasini (joriy/keyingi dastur) yangilash
            Bunka.refreshEpg()
            main.post {
                if (lifecycle.currentState == Lifecycle.State.DESTROYED) return@post
                if (cur == i) {                 // tez almashtirilsa — eskini e'tiborsiz qoldiramiz
                    art = b; artFor = i
                    Media.open(player, c.url)
                    render()
                }
            }
        }.start()
    }
    /**
     * Reopens the current channel's URL; nothing happens if cur is out of range.
     */
    private fun restart() { Bunka.channels.getOrNull(cur)?.let { Media.open(player, it.url) } }
    private fun step(d: Int) {
        val n = Bunka.channels.size; if (n <= 0) return
        // Adding n keeps the sum non-negative for d = -1. With n = 10 and cur = 0, a step of -1
        // gives (0 - 1 + 10) % 10 = 9. A cur of -1 counts as 0, so the first "next" plays index 1.
        play(((if (cur < 0) 0 else cur) + d + n) % n)
    }

    // ---------- Tezlik (CAR_SPEED → GPS zaxira, ikkalasi ham olinadi) ----------
    private fun setMoving(m: Boolean) { if (m != moving) { moving = m; render() } }

    private fun startSpeed() {
        // Only the missing permissions are requested. The callback then tries both sources,
        // because each add function checks its own permission.
        val need = listOf(PERM_SPEED, Manifest.permission.ACCESS_FINE_LOCATION)
            .filter { ContextCompat.checkSelfPermission(carContext, it) != PackageManager.PERMISSION_GRANTED }
        if (need.isEmpty()) { addCarSpeed(); addGps(); return }
        carContext.requestPermissions(need) { _, _ ->
            addCarSpeed(); addGps()
            noPermission = ContextCompat.checkSelfPermission(carContext, PERM_SPEED) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(carContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            render()
        }
    }

    private fun addCarSpeed() {
        // Guards against registering twice. On failure the field stays null, so a later call can
        // try again.
        if (speedListener != null) return
        if (ContextCompat.checkSelfPermission(carContext, PERM_SPEED) != PackageManager.PERMISSION_GRANTED) return
        try {
            val l = OnCarDataAvailableListener<Speed> { sp ->
                val r = sp.rawSpeedMetersPerSecond
                val v = r.value
                // Only successful, non-null readings count. abs makes a negative speed count by
                // size, so 2.0 m/s either way means moving and 1.0 m/s means stopped.
                if (r.status == CarValue.STATUS_SUCCESS && v != null) {
                    carSpeedAt = System.currentTimeMillis()
                    setMoving(abs(v) > MOVING_SPEED)
                }
            }
            // Updates arrive on the main executor, on the same thread as the rest of this screen's
            // state.
            carContext.getCarService(CarHardwareManager::class.java).carInfo
                .addSpeedListener(ContextCompat.getMainExecutor(carContext), l)
            speedListener = l
        } catch (_: Exception) {}
    }

    /**
     * The permission is checked by hand just below, before any location call.
     */
    @SuppressLint("MissingPermission")
    private fun addGps() {
        if (gpsListener != null) return
        if (ContextCompat.checkSelfPermission(carContext, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) return
        try {
            val lm = carContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val l = object : android.location.LocationListener {
                override fun onLocationChanged(loc: Location) {
                    // GPS tezligi faqat CAR_SPEED 5 s davomida jim bo'lsa hisobga olinadi
                    if (System.currentTimeMillis() - carSpeedAt < 5_000) return
                    // Readings without a speed value are ignored and do not refresh gpsSpeedAt.
                    if (loc.hasSpeed()) { gpsSpeedAt = System.currentTimeMillis(); setMoving(loc.speed > MOVING_SPEED) }
                }
                override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
                override fun onProviderEnabled(p: String) {}
                override fun onProviderDisabled(p: String) {}
            }
            // Asks for GPS fixes every 1000 ms with no minimum distance, delivered on the main
            // looper.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, l, Looper.getMainLooper())
            gpsListener = l
        } catch (_: Exception) {}
    }

    // ---------- Surface (kanvas egasimiz sifatida) ----------
    override fun onSurfaceAvailable(c: SurfaceContainer) {
        // A new surface always starts without video; render then decides whether the player takes
        // it or the card is painted.
        surface = c.surface; sw = c.width; sh = c.height; videoOn = false
        render()
    }

    /**
     * draw lays out all content inside this area, so a change triggers a repaint while the card is
     * showing.
     */
    override fun onVisibleAreaChanged(r: Rect) {
        area = r
        if (!videoOn) draw()
    }

    override fun onSurfaceDestroyed(c: SurfaceContainer) {
        // Detaches the player before the host takes the surface away.
        if (videoOn) player.clearVideoSurface()
        videoOn = false; surface = null
    }

    /**
     * Video is attached only when all four conditions hold; losing any one of them, such as
     * starting to move or buffering, puts the card back. With no surface, nothing happens until
     * onSurfaceAvailable calls this again.
     */
    private fun render() {
        val s = surface ?: return
        // Video faqat mashina to'xtaganda va kanal tayyor bo'lganda ko'rsatiladi
        if (!moving && state == "ok" && !buffering && cur >= 0) {
            if (!videoOn) { player.setVideoSurface(s); videoOn = true }
        } else {
            if (videoOn) { player.clearVideoSurface(s); videoOn = false }
            draw()
        }
    }

    /**
     * Cuts text to the pixel width w, with an ellipsis at the end.
     */
    private fun ellipsize(t: String, p: TextPaint, w: Float) =
        TextUtils.ellipsize(t, p, w, TextUtils.TruncateAt.END).toString()

    // ---------- Chizish ----------
    private fun draw() {
        val s = surface ?: return
        if (videoOn || sw <= 0 || sh <= 0) return
        // lockCanvas can throw on an invalid surface; drawing is then skipped until the next call.
        val c: Canvas = try { s.lockCanvas(null) } catch (_: Exception) { return }
        try {
            val a = area ?: Rect(0, 0, sw, sh)
            val w = sw.toFloat(); val h = sh.toFloat()
            val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            c.drawColor(Art.BG)
            p.shader = RadialGradient(w * .85f, h * .05f, w * .7f, Color.argb(95, 0x7B, 0x5C, 0xFF), Color.TRANSPARENT, Shader.TileMode.CLAMP)
            c.drawRect(0f, 0f, w, h, p)
            p.shader = RadialGradient(w * .1f, h * 1.05f, w * .55f, Color.argb(45, 0xF7, 0xE8, 0x1C), Color.TRANSPARENT, Shader.TileMode.CLAMP)
            c.drawRect(0f, 0f, w, h, p)
            p.shader = null

            // Layout uses a 100 × 56 grid scaled to fit the visible area. For 800 × 480, 800/100 =
            // 8 and 480/56 ≈ 8.57, so u = 8 and the clock text is 4.2 × 8 = 33.6 px.
            val u = minOf(a.width() / 100f, a.height() / 56f)
            val tp = TextPaint(Paint.ANTI_ALIAS_FLAG)
            val bold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            tp.typeface = bold; tp.textSize = 4.2f * u
            tp.color = Color.argb(220, 0xF3, 0xF1, 0xE4)
            tp.textAlign = Paint.Align.RIGHT
            c.drawText(hm.format(Date()), a.right - 4 * u, a.top + 7 * u, tp)

            val ch2 = Bunka.channels.getOrNull(cur)
            // The message card is shown unless the state is "ok" and cur points at a real channel.
            val canPlay = state == "ok" && ch2 != null
            if (!canPlay) {
                val (title, sub) = when (state) {
                    "err" -> (ch2?.name ?: "Kanal") to "Kanal ochilmadi. Boshqa kanalni tanlang"
                    "net" -> "Internet bilan muammo" to "Telefon internetini tekshirib, «Yangilash»ni bosing"
                    "auth" -> "Hisobga kirilmagan" to "Telefonda BUNKA TV ilovasini ochib, hisobingizga kiring, so'ng «Yangilash»ni bosing"
                    "nosub" -> "Obuna faol emas" to "Tarifni telefoningizdan obuna.example orqali yoqing"
                    else -> "BUNKA TV" to "Yuklanmoqda…"
                }
                val sz = 20 * u
                // The brand bitmap is kept at least 8 px, so a tiny area still gets a valid size.
                c.drawBitmap(Art.brand(sz.toInt().coerceAtLeast(8)),
                    a.exactCenterX() - sz / 2, a.top + a.height() * .2f, p)
                tp.textAlign = Paint.Align.CENTER
                tp.color = Color.rgb(243, 241, 228); tp.typeface = bold; tp.textSize = 6f * u
                c.drawText(ellipsize(title, tp, a.width() * .86f), a.exactCenterX(), a.top + a.height() * .2f + sz + 10 * u, tp)
                tp.typeface = Typeface.DEFAULT; tp.textSize = 3.6f * u; tp.color = Color.rgb(163, 165, 181)
                c.drawText(ellipsize(sub, tp, a.width() * .86f), a.exactCenterX(), a.top + a.height() * .2f + sz + 17 * u, tp)
                return
            }
            val ch = ch2 ?: return

            // Katta logotip
            val ls = 30 * u
            val lx = a.left + 7 * u; val ly = a.exactCenterY() - ls / 2 - 2 * u
            // Art for an earlier channel is never shown. Until the current tile arrives, a
            // gradient square is drawn, with hues taken from the channel name.
            val isCur = artFor == cur
            val bmp = if (isCur) art else null
            if (bmp != null) c.drawBitmap(bmp, null, RectF(lx, ly, lx + ls, ly + ls), p)
            else { p.shader = LinearGradient(lx, ly, lx + ls, ly + ls, Art.hsl(Art.hue(ch.name), .48f, .36f), Art.hsl(Art.hue(ch.name) + 46, .55f, .2f), Shader.TileMode.CLAMP)
                c.drawRoundRect(RectF(lx, ly, lx + ls, ly + ls), ls * .12f, ls * .12f, p); p.shader = null }

            // Ma'lumotlar ustuni
            val tx = lx + ls + 6 * u; val tw = a.right - tx - 5 * u
            var y = ly + 4.5f * u
            tp.textAlign = Paint.Align.LEFT; tp.typeface = bold; tp.textSize = 2.6f * u
            // The badge width is the measured label width plus 4.4u of padding.
            val bw = tp.measureText("JONLI") + 4.4f * u
            p.color = Color.rgb(0xE5, 0x38, 0x3B)
            c.drawRoundRect(RectF(tx, y - 3.2f * u, tx + bw, y + 1.2f * u), 1.2f * u, 1.2f * u, p)
            // The dot's alpha swings 160 ± 95, so 65 to 255; coerceIn guards rounding at the ends.
            p.color = Color.argb((160 + 95 * sin(phase * .9f)).toInt().coerceIn(0, 255), 255, 255, 255)
            c.drawCircle(tx + 1.9f * u, y - 1f * u, .8f * u, p)
            tp.color = Color.WHITE; c.drawText("JONLI", tx + 3.3f * u, y + .1f * u, tp)
            tp.color = Art.SUN; tp.textSize = 3.2f * u
            c.drawText("№ " + ch.n, tx + bw + 2.2f * u, y + .3f * u, tp)
            tp.color = Color.rgb(163, 165, 181); tp.typeface = Typeface.DEFAULT; tp.textSize = 2.8f * u
            // The group text starts after the number text plus two spaces and a 2u gap; its width
            // is floored at 0.
            val offx = tx + bw + 2.2f * u + tp.measureText("№ " + ch.n + "  ") + 2f * u
            c.drawText(ellipsize(ch.group, tp, maxOf(0f, a.right - offx - 5 * u)), offx, y + .2f * u, tp)
            y += 8.5f * u

            tp.color = Color.rgb(243, 241, 228); tp.typeface = bold; tp.textSize = 6.4f * u
            c.drawText(ellipsize(ch.name, tp, tw), tx, y, tp); y += 6.5f * u

            val now = Bunka.nowProg(ch.name); val next = Bunka.nextProg(ch.name)
            if (now == null) {
                tp.textSize = 3.5f * u; tp.typeface = Typeface.DEFAULT; tp.color = Color.rgb(163, 165, 181)
                c.drawText("Jonli efir", tx, y, tp); y += 6f * u
            } else {
                tp.textSize = 3.5f * u; tp.typeface = bold; tp.color = Art.SUN
                // Programme times are in seconds, so they are multiplied by 1000 for Date.
                val range = hm.format(Date(now.start * 1000L)) + "–" + hm.format(Date(now.end * 1000L)) + "  "
                c.drawText(range, tx, y, tp); val rw = tp.measureText(range)
                tp.typeface = Typeface.DEFAULT; tp.color = Color.rgb(243, 241, 228)
                c.drawText(ellipsize(now.title, tp, tw - rw), tx + rw, y, tp)
                y += 3.4f * u
                // Elapsed seconds are divided by the programme length, with max(1, …) avoiding
                // division by zero. With start 1000, end 4600 and now 2800 s, the fraction is 1800
                // / 3600 = 0.5, a half-filled bar; the result is clamped to 0..1.
                val frac = (((System.currentTimeMillis() - now.start * 1000L) / 1000f) / max(1f, (now.end - now.start).toFloat())).coerceIn(0f, 1f)
                p.color = Color.argb(70, 255, 255, 255)
                c.drawRoundRect(RectF(tx, y, tx + tw, y + 1f * u), .5f * u, .5f * u, p)
                p.shader = LinearGradient(tx, 0f, tx + tw, 0f, Art.SUN, Color.rgb(255, 176, 28), Shader.TileMode.CLAMP)
                c.drawRoundRect(RectF(tx, y, tx + tw * frac, y + 1f * u), .5f * u, .5f * u, p)
                p.shader = null
                y += 5.4f * u
            }
            if (next != null) {
                tp.textSize = 3f * u; tp.typeface = Typeface.DEFAULT; tp.color = Color.rgb(163, 165, 181)
                c.drawText(ellipsize("Keyin " + hm.format(Date(next.start * 1000L)) + "  " + next.title, tp, tw), tx, y, tp)
            }

            // Pastki holat qatori
            val by = a.bottom - 6 * u; var bx = lx
            // The first matching case wins: buffering, then missing permissions, then stale speed
            // data, then moving. Otherwise the label is empty.
            val label = when {
                buffering -> "Yuklanmoqda…"
                noPermission -> "Faqat ovoz · video uchun telefonda «Joylashuv» ruxsatini bering"
                System.currentTimeMillis() - max(carSpeedAt, gpsSpeedAt) > 10_000L -> "Faqat ovoz · tezlik aniqlanmoqda (GPS)…"
                moving -> "Faqat ovoz · video mashina to'xtaganda ko'rinadi"
                else -> ""
            }
            if (buffering) {
                p.color = Art.SUN; p.style = Paint.Style.STROKE; p.strokeWidth = .9f * u
                // The spinner is a 260° arc that turns 40° per tick.
                c.drawArc(RectF(bx, by - 4 * u, bx + 4 * u, by), phase * 40, 260f, false, p)
                p.style = Paint.Style.FILL; bx += 4 * u + 2.2f * u
            } else {
                p.color = Art.SUN
                for (i in 0 until 5) {
                    // Each of the five bars has its own sine phase, so heights range from 1.6u to
                    // 4.0u.
                    val hpx = (1.6f + 2.4f * ((sin(phase * 1.3f + i * 1.7f) * .5f + .5f))) * u
                    c.drawRoundRect(RectF(bx, by - hpx, bx + 1.1f * u, by), .55f * u, .55f * u, p)
                    bx += 1.9f * u * 1.1f
                }
                bx += 2.2f * u
            }
            tp.textSize = 3f * u; tp.typeface = Typeface.DEFAULT; tp.color = Color.rgb(163, 165, 181)
            c.drawText(ellipsize(label, tp, a.right - bx - 5 * u), bx, by - .2f * u, tp)
        } finally {
            // The canvas is posted even when drawing returned early; errors from posting are
            // swallowed.
            try { s.unlockCanvasAndPost(c) } catch (_: Exception) {}
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Drops the pending tick and any queued retry. Worker threads that finish later check for
        // DESTROYED before touching the player.
        main.removeCallbacksAndMessages(null)
        speedListener?.let { try { carContext.getCarService(CarHardwareManager::class.java).carInfo.removeSpeedListener(it) } catch (_: Exception) {} }
        gpsListener?.let { try { (carContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(it) } catch (_: Exception) {} }
        player.release()
    }

    companion object {
        /**
         * Requested together with fine location; without it, only GPS can report speed.
         */
        private const val PERM_SPEED = "com.google.android.gms.permission.CAR_SPEED"
        /**
         * Speed in metres per second above which the car counts as moving; both the car sensor and
         * GPS are compared against it.
         */
        private const val MOVING_SPEED = 1.4f
    }
}
