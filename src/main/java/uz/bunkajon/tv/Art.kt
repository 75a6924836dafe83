/*
 * Draws square ARGB bitmaps for channel, group and brand tiles, and builds the content URIs under
 * AUTH that ArtProvider later resolves back into these drawings. A channel tile starts from the
 * hue of the name and paints a diagonal gradient with a light hotspot. On top goes either the logo
 * or a one-to-three character mark taken from the name, then an optional number pill. Logos are
 * downloaded once into cacheDir/logos and reused from there. Group tiles pick an emoji by keyword,
 * or fall back to the mark in yellow.
 */
package uz.bunkajon.tv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import androidx.core.graphics.ColorUtils
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Kanal rasmlarini generatsiya qiladi: har kanalga o'ziga xos rang yo'nalishli
 * gradient, nomdan olingan harflar (yoki logo suratcha), logo soyasi va raqam.
 *
 * Rasmlar ArtProvider orqali content URI sifatida ham, Bitmap sifatida ham beriladi.
 */
object Art {
    const val AUTH = "uz.bunkajon.tv.art"

    val SUN = Color.rgb(247, 232, 28)   // #f7e81c
    val INK = Color.rgb(23, 24, 31)     // #17181f
    val BG = Color.rgb(20, 21, 29)

    // ---- yordamchilar ----------------------------------------------------
    fun hue(s: String): Float {
        // A 31-multiplier rolling hash kept below 360 at every step, so it never overflows and is
        // usable directly as a hue: "A" gives 65, and "AB" gives (65*31+66)%360 = 281.
        var h = 0
        for (c in s) h = (h * 31 + c.code) % 360
        return h.toFloat()
    }

    /**
     * The hue is wrapped because callers pass h+46 or 250+h%40, which can exceed 360.
     */
    fun hsl(h: Float, s: Float, l: Float) =
        ColorUtils.HSLToColor(floatArrayOf(h % 360f, s, l))

    /** Kanalning 1–2 harfli markasi. */
    fun mark(name: String): String {
        // Punctuation becomes spaces so that "Zo'r" splits into two words, "Zo" and "r", giving
        // the mark "ZR".
        val cleaned = name.replace(Regex("[^\\p{L}\\p{N} ]"), " ").trim()
        val words = cleaned.split(Regex("\\s+")).filter { it.isNotEmpty() }
        // An empty or all-symbol name yields "T", and the mark becomes just "T".
        val a = words.getOrNull(0) ?: "T"
        val b = words.getOrNull(1)
        val second = when {
            // An all-digit second word keeps up to two digits, so "Sport 24" gives "S24". That
            // three-character mark is why channelTile shrinks text when the length exceeds 2.
            // "Kino TV" gives "KT", and a single word "Discovery" gives "DI".
            b != null -> b.take(if (b.any { !it.isDigit() }) 1 else 2)
            else -> a.drop(1).take(1)
        }
        return (a.take(1) + second).uppercase()
    }

    /**
     * The key is part of every generated URI. Because chUri hashes the name plus the logo,
     * changing either produces a new path and therefore a new cached file name in ArtProvider.
     */
    private fun key(s: String) = Integer.toHexString(s.hashCode())

    /** Kanal surati uchun URI. */
    fun chUri(ch: Bunka.Ch): Uri =
        Uri.parse("content://$AUTH/ch/${ch.index}/${key(ch.name + ch.logo)}.png")

    /**
     * The name is encoded as one path segment, so a slash or space inside it does not add
     * segments.
     */
    fun groupUri(name: String): Uri =
        Uri.parse("content://$AUTH/g/${Uri.encode(name)}/${key(name)}.png")

    fun brandUri(): Uri = Uri.parse("content://$AUTH/brand/b2.png")

    // ---- logo yuklab olish -----------------------------------------------
    fun logo(ctx: Context, url: String, net: Boolean = true): Bitmap? {
        if (url.isEmpty()) return null
        // Files are keyed by a hash of the URL. The file is downloaded only when missing or empty,
        // and later calls decode it straight from disk.
        val f = File(ctx.cacheDir, "logos/" + key(url))
        try {
            if (!f.exists() || f.length() == 0L) {
                // With net=false this only reports what is already cached, which ArtProvider uses
                // to decide whether a tile may be kept.
                if (!net) return null
                f.parentFile?.mkdirs()
                val c = URL(url).openConnection() as HttpURLConnection
                c.connectTimeout = 6000
                c.readTimeout = 8000
                c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) ${Bunka.UA_TAG}")
                try {
                    // A non-200 response returns before writing, so nothing is cached and the next
                    // call retries.
                    if (c.responseCode != 200) return null
                    val bytes = c.inputStream.use { it.readBytes() }
                    // Bodies over 3,000,000 bytes are discarded without caching.
                    if (bytes.size > 3_000_000) return null
                    f.writeBytes(bytes)
                } finally {
                    c.disconnect()
                }
            }
            // The first pass reads only dimensions. The loop then doubles the sample while halving
            // again still leaves both sides at least 256. For example, 1024x768 gives sample 2,
            // because 1024/4=256 but 768/4=192 stops it, and the image decodes at about 512x384.
            val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.path, opt)
            var sample = 1
            while (opt.outWidth / (sample * 2) >= 256 && opt.outHeight / (sample * 2) >= 256) sample *= 2
            return BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = sample })
        } catch (e: Exception) {
            // Any failure, such as a bad URL, an I/O error or an undecodable file, removes the
            // cache entry so it is fetched again next time.
            f.delete()
            return null
        }
    }

    private fun fitInto(cv: Canvas, bmp: Bitmap, box: RectF, paint: Paint) {
        // The scale fits the whole bitmap while keeping its aspect ratio, then centers it. With
        // size 320 the center box is 217.6x192, so a 100x50 logo scales by min(2.176, 3.84) and is
        // drawn at 217.6x108.8.
        val s = minOf(box.width() / bmp.width, box.height() / bmp.height)
        val w = bmp.width * s
        val h = bmp.height * s
        val r = RectF(box.centerX() - w / 2, box.centerY() - h / 2, box.centerX() + w / 2, box.centerY() + h / 2)
        cv.drawBitmap(bmp, null, r, paint)
    }

    // ---- asosiy generator ------------------------------------------------
    fun channelTile(ctx: Context, ch: Bunka.Ch, size: Int = 320, withNumber: Boolean = true, net: Boolean = true): Bitmap {
        val b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val cv = Canvas(b)
        val s = size.toFloat()
        val h = hue(ch.name)

        // 1) fon: rang yo'nalishli gradient
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // The corner radius is 12% of the side, so tiles look the same at any size.
        val rr = 0.12f * s
        val box = RectF(0f, 0f, s, s)
        p.shader = LinearGradient(0f, 0f, s, s, hsl(h, 0.48f, 0.36f), hsl(h + 46, 0.55f, 0.20f), Shader.TileMode.CLAMP)
        cv.drawRoundRect(box, rr, rr, p)

        // 2) yumshoq yorug' hotspot (yuqori-o'ng)
        p.shader = RadialGradient(s * 0.8f, s * 0.1f, s * 0.9f, Color.argb(60, 255, 255, 255), Color.TRANSPARENT, Shader.TileMode.CLAMP)
        cv.drawRoundRect(box, rr, rr, p)
        p.shader = null

        // 3) markaz: logo (bor bo'lsa) yoki harflar
        val logo = logo(ctx, ch.logo, net)
        val center = RectF(s * 0.16f, s * 0.2f, s * 0.84f, s * 0.80f)
        if (logo != null) {
            // logo soyasi: xira, biroz pastga surilgan
            val ghost = Paint(p).apply {
                maskFilter = BlurMaskFilter(0.03f * s, BlurMaskFilter.Blur.NORMAL)
                alpha = 90
            }
            fitInto(cv, logo.extractAlpha(), RectF(center.left, center.top + 0.02f * s, center.right, center.bottom + 0.02f * s), ghost)
            fitInto(cv, logo, center, p)
        } else {
            p.color = Color.argb(235, 255, 255, 255)
            p.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            p.textAlign = Paint.Align.CENTER
            val m = mark(ch.name)
            p.textSize = s * (if (m.length > 2) 0.30f else 0.36f)
            // Ascent is negative and descent positive, so subtracting their half-sum puts the
            // glyphs' visual middle on the tile center.
            val baseline = (s / 2f) - ((p.descent() + p.ascent()) / 2f)
            cv.drawText(m, s / 2f, baseline, p)
        }

        // 4) burchakdagi raqam (pill)
        if (withNumber) {
            // The same Paint is reused, so typeface, size, alignment and color are all reset here.
            // LEFT replaces the CENTER set by the mark branch.
            p.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            p.textSize = 0.10f * s
            p.textAlign = Paint.Align.LEFT
            val num = ch.n.toString()
            // The pill width is the text width plus padding. At size 320 the pill spans y 19.2 to
            // 60.8 and the text starts at x 30.4.
            val w = p.measureText(num) + 0.07f * s
            p.color = Color.argb(110, 0, 0, 0)
            val pill = RectF(0.06f * s, 0.06f * s, 0.06f * s + w, 0.19f * s)
            cv.drawRoundRect(pill, 0.04f * s, 0.04f * s, p)
            p.color = Color.argb(225, 255, 255, 255)
            cv.drawText(num, 0.095f * s, 0.157f * s, p)
        }
        return b
    }

    /**
     * Keys are matched as lowercase substrings, and the first entry in list order wins. "Sport HD"
     * therefore gets ⚽, not ✨. "uz " only matches when followed by a space, so it does not match
     * inside other words.
     */
    private val groupIcons: List<Pair<List<String>, String>> = listOf(
        listOf("sport", "спорт", "futbol", "футбол", "match", "матч") to "⚽",
        listOf("kino", "кино", "film", "фильм", "movie", "serial", "сериал", "cinema") to "🎬",
        listOf("bola", "дет", "kids", "мульт", "cartoon", "multfilm") to "🧸",
        listOf("yangilik", "новост", "news", "xabar") to "📰",
        listOf("musiq", "музык", "music", "muz") to "🎵",
        listOf("ilm", "позн", "docu", "науч", "discovery", "tabiat", "природ") to "🌍",
        listOf("uzbek", "o'zbek", "узбек", "uz ", "ozbek", "milliy") to "🇺🇿",
        listOf("rus", "рус", "russia", "россия") to "🇷🇺",
        listOf("hd", "4k", "uhd") to "✨",
        listOf("din", "islam", "рел", "relig") to "🕌",
    )

    /** Guruh muqovasi. */
    fun groupTile(name: String, size: Int = 320): Bitmap {
        val b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val cv = Canvas(b)
        val s = size.toFloat()
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val rr = 0.12f * s
        val box = RectF(0f, 0f, s, s)
        val h = hue(name)
        // The start hue stays within 250 to 289 degrees, so all group tiles share a blue-violet
        // range and differ only slightly by name.
        p.shader = LinearGradient(0f, 0f, s, s, hsl(250f + h % 40f, 0.55f, 0.30f), hsl(230f, 0.35f, 0.14f), Shader.TileMode.CLAMP)
        cv.drawRoundRect(box, rr, rr, p)
        p.shader = RadialGradient(s * 0.85f, s * 0.15f, s * 0.8f, Color.argb(70, 247, 232, 28), Color.TRANSPARENT, Shader.TileMode.CLAMP)
        cv.drawRoundRect(box, rr, rr, p)
        p.shader = null
        val low = name.lowercase()
        val icon = groupIcons.firstOrNull { (keys, _) -> keys.any { low.contains(it) } }?.second
        p.textAlign = Paint.Align.CENTER
        if (icon != null) {
            p.textSize = s * 0.42f
            cv.drawText(icon, s / 2f, s / 2f - ((p.descent() + p.ascent()) / 2f), p)
        } else {
            p.color = SUN
            p.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            p.textSize = s * 0.40f
            // take(2) trims three-character marks such as "S24" to "S2".
            cv.drawText(mark(name).take(2), s / 2f, s / 2f - ((p.descent() + p.ascent()) / 2f), p)
        }
        return b
    }

    /** Brend karta (sariq yumaloq burchakli kvadrat + "B" harfi). */
    fun brand(size: Int = 320): Bitmap {
        val b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val cv = Canvas(b)
        val s = size.toFloat()
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = SUN
        cv.drawRoundRect(RectF(0f, 0f, s, s), 0.22f * s, 0.22f * s, p)
        p.color = INK
        p.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        p.textAlign = Paint.Align.CENTER
        p.textSize = 0.62f * s
        cv.drawText("B", s / 2f, s / 2f - ((p.descent() + p.ascent()) / 2f), p)
        return b
    }
}
