/*
 * Signs the subscriber in through /api/me with the saved session token, downloads the M3U playlist
 * linked from the subscription, parses it into channels and per-group counts, and keeps now/next
 * programme data per channel. Results sit in the object's volatile fields, and each is replaced
 * whole rather than changed in place. load must succeed first, because it extracts the playlist
 * token without which refreshEpg does nothing. The "bunka" SharedPreferences hold the session
 * token, the last channel and the recent list.
 */
package uz.bunkajon.tv

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Abonentlik M3U darvozasi va ichki EPG API bilan ishlaydi.
 */
object Bunka {
    val BASE: String = System.getProperty("bunka.base") ?: "https://tvportal.example"
    const val UA_TAG = "BunkaTVApp/2.0 Native"

    /**
     * index is the zero-based position in the playlist, and n is the one-based display number.
     */
    data class Ch(val index: Int, val n: Int, val name: String, val group: String, val url: String, val logo: String = "")
    data class Prog(val title: String, val start: Long, val end: Long)

    @Volatile var channels: List<Ch> = emptyList(); private set
    @Volatile var groups: List<Pair<String, Int>> = emptyList(); private set
    @Volatile var subActive: Boolean = false; private set
    @Volatile var loadedAt: Long = 0L; private set
    /**
     * Each pair is (now, next) as sent under the server's "ch" keys, and it is looked up by
     * channel name.
     */
    @Volatile var epg: Map<String, Pair<Prog?, Prog?>> = emptyMap(); private set
    @Volatile private var epgAt: Long = 0L
    @Volatile private var plToken: String = ""

    fun nowProg(name: String): Prog? {
        val now = System.currentTimeMillis() / 1000
        val (n, x) = epg[name] ?: return null
        // Times are epoch seconds. With now=1000, if the first entry ended at 900 and the second
        // runs 950–1200, the second is returned.
        return n?.takeIf { it.end > now } ?: x?.takeIf { it.start <= now && it.end > now }
    }

    fun nextProg(name: String): Prog? {
        val now = System.currentTimeMillis() / 1000
        val (_, x) = epg[name] ?: return null
        return x?.takeIf { it.start > now }
    }

    fun refreshEpg(force: Boolean = false) {
        // epgAt changes only after a successful fetch, so a failed fetch is retried on the next
        // call instead of waiting two minutes.
        if (plToken.isEmpty() || (!force && System.currentTimeMillis() - epgAt < 120_000)) return
        try {
            val (code, body) = get("$BASE/api/epg/now?t=$plToken", null)
            if (code >= 400) return
            val chobj = JSONObject(body).optJSONObject("ch") ?: return
            val out = HashMap<String, Pair<Prog?, Prog?>>()
            val k = chobj.keys()
            while (k.hasNext()) {
                val key = k.next(); val o = chobj.optJSONObject(key) ?: continue
                // Each entry must be [title, start, end]; shorter arrays give null.
                fun p(a: JSONArray?) = if (a != null && a.length() >= 3) Prog(a.optString(0), a.optLong(1), a.optLong(2)) else null
                out[key] = p(o.optJSONArray("n")) to p(o.optJSONArray("x"))
            }
            // Any exception leaves the previous map in place.
            epg = out; epgAt = System.currentTimeMillis()
        } catch (_: Exception) {}
    }

    fun recent(ctx: Context): List<String> =
        (prefs(ctx).getString("recent", "") ?: "").split('\n').filter { it.isNotBlank() }

    fun pushRecent(ctx: Context, name: String) {
        // Moves the name to the front, drops its older copy and keeps at most 12: [B, A] plus A
        // gives [A, B].
        val next = (listOf(name) + recent(ctx).filterNot { it == name }).take(12)
        prefs(ctx).edit().putString("recent", next.joinToString("\n")).putString("last", name).apply()
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("bunka", Context.MODE_PRIVATE)

    fun token(ctx: Context): String? = prefs(ctx).getString("session", null)

    fun saveToken(ctx: Context, t: String?) {
        val p = prefs(ctx)
        // Writes only when the value changes; passing null removes the stored session.
        if (p.getString("session", null) != t) p.edit().putString("session", t).apply()
    }

    fun lastChannel(ctx: Context): String = prefs(ctx).getString("last", "") ?: ""

    fun saveLast(ctx: Context, name: String) {
        prefs(ctx).edit().putString("last", name).apply()
    }

    private fun get(url: String, token: String?): Pair<Int, String> {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000; conn.readTimeout = 15_000
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) $UA_TAG")
        conn.setRequestProperty("Cache-Control", "no-cache")
        if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
        return try {
            val code = conn.responseCode
            // Error responses are read from errorStream; a missing stream gives an empty body.
            val text = (if (code < 400) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            code to text
        } finally {
            conn.disconnect()
        }
    }

    /** Token bilan /api/me va playlistni yuklaydi. Qaytargan matn holat kodidir. */
    fun load(ctx: Context): String {
        // Returns "auth" for no token or a 401, "nosub" when there is no playlist link, "ok" when
        // channels loaded, and "net" otherwise.
        val t = token(ctx) ?: return "auth"
        return try {
            val (mc, mb) = get("$BASE/api/me", t)
            if (mc == 401) return "auth"
            if (mc >= 400) return "net"
            val sub = JSONObject(mb).optJSONObject("sub")
            val link = sub?.optString("link").orEmpty()
            // This runs before the link check, so subActive is updated even when "nosub" is
            // returned.
            subActive = sub?.optString("state") == "active"
            if (link.isEmpty()) return "nosub"
            // Playlist tokeni EPG so'rovlari uchun ajratib olinadi.
            plToken = Regex("""/p/([\w-]+)\.m3u""").find(link)?.groupValues?.get(1).orEmpty()

            val (pc, pt) = get(link, null)
            if (pc >= 400) return "net"
            channels = parse(pt)
            val counts = LinkedHashMap<String, Int>()
            for (c in channels) counts[c.group] = (counts[c.group] ?: 0) + 1
            // LinkedHashMap keeps groups in the order they first appear in the playlist.
            groups = counts.entries
                .map { it.key to it.value }
            loadedAt = System.currentTimeMillis()
            refreshEpg(true)
            if (channels.isNotEmpty()) "ok" else "net"
        } catch (_: Exception) {
            "net"
        }
    }

    private val attr = Regex("""([\w-]+)="([^"]*)"""")

    fun parse(pt: String): List<Ch> {
        val out = ArrayList<Ch>()
        var name = ""; var grp = ""; var grpTag = ""; var logo = ""
        for (raw in pt.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            when {
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    val kv = attr.findAll(line).associate { it.groupValues[1].lowercase() to it.groupValues[2] }
                    // Quoted attributes are stripped first so commas inside them are ignored:
                    // #EXTINF:-1 group-title="A, B",Foo yields Foo.
                    val comma = attr.replace(line, "").indexOf(',')
                    name = (if (comma >= 0) attr.replace(line, "").substring(comma + 1) else "").trim()
                        .ifEmpty { kv["tvg-name"].orEmpty() }
                    grp = kv["group-title"].orEmpty()
                    // Logos that are not https are dropped.
                    logo = kv["tvg-logo"].orEmpty().let { if (it.startsWith("https://")) it else "" }
                }
                // #EXTGRP is used only when group-title is empty; 8 is the tag's length.
                line.startsWith("#EXTGRP:", ignoreCase = true) -> grpTag = line.substring(8).trim()
                // Any line that is not a comment is taken as a stream URL for the pending #EXTINF
                // data.
                !line.startsWith("#") -> {
                    out += Ch(out.size, out.size + 1, name.ifEmpty { "Kanal ${out.size + 1}" },
                        grp.ifEmpty { grpTag }.ifEmpty { "Kanallar" }, line, logo)
                    // Resetting stops one entry's metadata from carrying over to the next URL.
                    name = ""; grp = ""; grpTag = ""; logo = ""
                }
            }
        }
        return out
    }
}
