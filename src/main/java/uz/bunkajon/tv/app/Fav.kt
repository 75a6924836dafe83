package uz.bunkajon.tv.app

import android.content.Context
import android.content.SharedPreferences
import uz.bunkajon.tv.Bunka

/** Saralangan kanallar — kanal nomlari bo'yicha saqlanadi (keshlanadi). Bundan tashqari: yaqinda ko'rilgan kanallar ro'yxati. */
object Fav {
    private var cache: MutableSet<String>? = null
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("bunka", Context.MODE_PRIVATE)

    fun all(ctx: Context): MutableSet<String> {
        // The same set object is returned on every call and toggle() edits it in place, so callers
        // see later changes without re-reading prefs.
        cache?.let { return it }
        val s = prefs(ctx).getString("fav", "") ?: ""
        // Names are stored one per line. Blank entries are dropped, so an empty stored string
        // gives an empty set.
        val out = s.split('\n').filter { it.isNotBlank() }.toMutableSet()
        cache = out
        return out
    }

    fun has(ctx: Context, name: String): Boolean = name in all(ctx)

    /** Kanalni saralanganlarga qo'shish/olib tashlash; hozirgi holat qaytadi. */
    fun toggle(ctx: Context, name: String): Boolean {
        val s = all(ctx)
        val now: Boolean
        if (name in s) { s.remove(name); now = false } else { s.add(name); now = true }
        // The whole set is rewritten on every toggle, and apply() saves in the background.
        prefs(ctx).edit().putString("fav", s.joinToString("\n")).apply()
        return now
    }

    fun channels(ctx: Context): List<Bunka.Ch> {
        val s = all(ctx)
        // The result follows Bunka.channels order, not the order in which favourites were added.
        return Bunka.channels.filter { it.name in s }
    }

    /** Yaqinda ko'rilganlar: Bunka.recent nomlari bo'yicha kanallar, topilmaganlari tashlab yuboriladi. */
    fun recent(ctx: Context): List<Bunka.Ch> =
        Bunka.recent(ctx).mapNotNull { n -> Bunka.channels.firstOrNull { it.name == n } }
}
