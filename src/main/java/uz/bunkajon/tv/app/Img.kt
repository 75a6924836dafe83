package uz.bunkajon.tv.app

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import android.widget.ImageView
import uz.bunkajon.tv.Art
import uz.bunkajon.tv.Bunka

/** Kanal rasmlari: Art.channelTile natijasi xotirada keshlanadi, qayta ko'rishda qayta chizilmaydi. */
object Img {
    /** Bayt hajmi bo'yicha cheklangan kesh (24 MB). */
    private val mem = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    /**
     * The key includes the logo, so a channel whose logo changes gets a new cache entry instead of
     * the old picture.
     */
    private fun key(ch: Bunka.Ch) = "${ch.name}|${ch.logo}"

    /** Kanal rasmi: keshda bo'lsa darhol; aks holda avval tezkor zaxira qo'yiladi, logotip bo'lsa fonda
     *  to'liq rasm chizilib, ko'rinish hali shu kanalga tegishli bo'lsa almashtiriladi. */
    fun channel(ctx: Context, iv: ImageView, ch: Bunka.Ch) {
        // The tag is set before any early return, so an earlier background job for this recycled
        // view sees a mismatch and skips it.
        val k = key(ch); iv.tag = k
        mem[k]?.let { iv.setImageBitmap(it); return }
        val app = ctx.applicationContext
        val rough = Art.channelTile(app, ch, 160, false, false)            // sinxron zaxira
        iv.setImageBitmap(rough)
        // Without a logo the rough tile is already the final picture, so it is cached as is.
        if (ch.logo.isEmpty()) { mem.put(k, rough); return }   // logotip yo'q — fon ishi kerak emas
        Ui.bg {
            val tile = Art.channelTile(app, ch, 200, false, true)
            mem.put(k, tile)
            // Runs on the UI thread and only applies if the view still shows this channel.
            Ui.ui { if (iv.tag == k) iv.setImageBitmap(tile) }
        }
    }
}
