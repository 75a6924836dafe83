/*
 * Wraps the HTTP API that this app's screens talk to, and caches the shared site and account
 * objects. Every request goes through call, which returns a Res and never throws. Code 0 in a Res
 * marks a network failure. The login, QR, confirm, buy, trial and invoice helpers store the
 * session token and refresh the cached me object. The subscription helpers read their values from
 * that cached me. Dealer requests use a separate token kept in shared preferences and skip the
 * user session token.
 */
package uz.bunkajon.tv.app

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import uz.bunkajon.tv.Bunka

/**
 * Bunka API. Har chaqiruvda ilova sarlavhasi (User-Agent) yuboriladi.
 */
object Api {
    /**
     * Holds the HTTP status and the parsed body; code 0 means the request never got a response.
     */
    data class Res(val code: Int, val json: JSONObject) {
        /**
         * A 2xx status is not enough: a 200 whose body has an "error" key, e.g.
         * {"error":"balance"}, still counts as failed.
         */
        val ok get() = code in 200..299 && !json.has("error")
        /**
         * With no "error" key, a code-0 result reports "net", and any other status reports an
         * empty string.
         */
        val err get() = json.optString("error", if (code == 0) "net" else "")
        /**
         * A server "msg" wins; otherwise errText maps the code, and an empty code falls to its
         * generic message.
         */
        val text get() = json.optString("msg").ifEmpty { errText(err) }
    }

    @Volatile var site: JSONObject? = null
    @Volatile var me: JSONObject? = null

    fun token(ctx: Context) = Bunka.token(ctx)
    fun setToken(ctx: Context, t: String?) = Bunka.saveToken(ctx, t)

    /** Tarmoq xatosida Res(0, {"error":"net"}) qaytaradi. */
    fun call(ctx: Context?, method: String, path: String, body: JSONObject? = null,
             timeout: Int = 15_000, bearer: String? = null,
             headers: Map<String, String> = emptyMap()): Res {
        // Any exception while opening, writing or reading turns into Res(0, {"error":"net"}).
        return try {
            val c = URL(Bunka.BASE + path).openConnection() as HttpURLConnection
            c.requestMethod = method
            c.connectTimeout = 10_000
            c.readTimeout = timeout
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) ${Bunka.UA_TAG} BunkaNative/3")
            c.setRequestProperty("Accept", "application/json")
            c.setRequestProperty("Cache-Control", "no-cache")
            (bearer ?: ctx?.let { token(it) })?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            // Extra headers are applied last, so they can override User-Agent, Authorization or
            // the other defaults above.
            for ((k, v) in headers) c.setRequestProperty(k, v)
            // An empty JSONObject still sends "{}", which is how POSTs without data are made here.
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            try {
                val code = c.responseCode
                // Statuses of 400 and up are read from the error stream; a missing stream gives an
                // empty body.
                val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
                // An empty or non-JSON body becomes {}, so ok then depends on the status alone.
                val j = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
                Res(code, j)
            } finally {
                c.disconnect()
            }
        } catch (_: Exception) {
            Res(0, JSONObject().put("error", "net"))
        }
    }

    /**
     * On failure the previously cached site is kept and returned, which may be null.
     */
    fun loadSite(): JSONObject? {
        val r = call(null, "GET", "/api/site")
        if (r.ok) site = r.json
        return site
    }

    /** me holatini qaytaradi: ok / confirm (428) / auth / net */
    fun loadMe(ctx: Context): String {
        // Without a stored token it answers "auth" and makes no request.
        if (token(ctx) == null) return "auth"
        val r = call(ctx, "GET", "/api/me")
        return when {
            // Only 401 drops the session; 428, 5xx and network failures keep the token.
            r.code == 401 -> { setToken(ctx, null); me = null; "auth" } // muddati tugagan
            r.code == 428 -> "confirm" // tasdiqlanmagan
            r.ok -> { me = r.json; "ok" }
            else -> "net" // tarmoq/5xx — sessiyani o'chirmaymiz
        }
    }

    fun login(ctx: Context, login: String, pass: String): Res {
        // Sends the device name, and waits up to 75 seconds for the response.
        val r = call(ctx, "POST", "/api/login",
            JSONObject().put("login", login).put("password", pass).put("device", deviceName()), 75_000)
        if (r.ok) {
            // If the response lacks "session", optString yields an empty string, and that is what
            // gets stored.
            setToken(ctx, r.json.optString("session"))
            me = r.json.optJSONObject("me")
        }
        return r
    }

    /** Sessiyani tasdiqlaydi, muvaffaqiyatli bo'lsa eslab qolishni so'raydi. */
    fun confirm(ctx: Context): Res {
        val r = call(ctx, "POST", "/api/session/confirm", JSONObject(), 75_000)
        // The result of the remember request is ignored; only the confirm result is returned.
        if (r.ok) call(ctx, "POST", "/api/session/remember", JSONObject())
        return r
    }

    /** QR orqali kirish uchun yangi sessiya. */
    fun qrNew(): Res = call(null, "POST", "/api/qrl/new", JSONObject().put("web", true))
    fun qrPoll(ctx: Context, code: String, poll: String): String {
        // Passes no context, so the stored token is not sent with the poll.
        val r = call(null, "GET", "/api/qrl/poll?c=$code&p=$poll&r=1")
        // With no status field, a network failure reads as "net" and any other response as
        // "expired".
        val st = r.json.optString("status", if (r.code == 0) "net" else "expired")
        if (st == "ok") { setToken(ctx, r.json.optString("session")); me = r.json.optJSONObject("me") }
        return st
    }

    /**
     * The local session is cleared even when the server request fails.
     */
    fun logout(ctx: Context) {
        call(ctx, "POST", "/api/logout", JSONObject())
        setToken(ctx, null)
        me = null
    }

    /** Hisobdan to'lash. */
    fun buy(ctx: Context, planId: Int): Res {
        val r = call(ctx, "POST", "/api/buy", JSONObject().put("plan_id", planId))
        // The cached me is replaced whenever the response carries it, even on an error response.
        r.json.optJSONObject("me")?.let { me = it }
        return r
    }
    /** Bepul sinov. */
    fun trial(ctx: Context): Res {
        val r = call(ctx, "POST", "/api/trial", JSONObject())
        r.json.optJSONObject("me")?.let { me = it }
        return r
    }
    fun invoiceNew(ctx: Context, amount: Int): Res =
        call(ctx, "POST", "/api/invoice", JSONObject().put("amount", amount))
    fun invoice(ctx: Context, id: Long, check: Boolean): Res {
        // Appends ?check=1 only when check is true.
        val r = call(ctx, "GET", "/api/invoice/$id" + if (check) "?check=1" else "")
        r.json.optJSONObject("me")?.let { me = it }
        return r
    }
    fun invoiceCancel(ctx: Context, id: Long): Res =
        call(ctx, "POST", "/api/invoice/$id/cancel", JSONObject())

    // ─── Diler ───
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("bunka", Context.MODE_PRIVATE)
    fun dealerToken(ctx: Context) = prefs(ctx).getString("dealer", null)
    /**
     * Passing null removes the dealer key from the preferences.
     */
    fun setDealerToken(ctx: Context, t: String?) = prefs(ctx).edit().putString("dealer", t).apply()

    fun dealerLogin(ctx: Context, login: String, pass: String): Res {
        val r = call(null, "POST", "/api/dealer/login",
            JSONObject().put("login", login).put("password", pass))
        if (r.ok) setDealerToken(ctx, r.json.optString("token"))
        return r
    }
    /** Diler tokeni bilan so'rov; token bo'lmasa 401 qaytaradi. */
    fun dealer(ctx: Context, method: String, path: String, body: JSONObject? = null): Res {
        // With no dealer token it returns a local 401 and makes no request.
        val d = dealerToken(ctx) ?: return Res(401, JSONObject().put("error", "auth"))
        // A null context keeps the user session token out of the request; the dealer token goes in
        // as the bearer.
        val r = call(null, method, path, body, bearer = d, headers = mapOf("X-Dealer" to "1"))
        // The stored dealer token is dropped on 401, so the next call asks for login again.
        if (r.code == 401) setDealerToken(ctx, null) // session tugagan — qayta kirish kerak
        return r
    }
    fun isSeller() = me?.optBoolean("seller") == true

    /** Bildirishnomalar ro'yxati. */
    fun notify(ctx: Context, after: Long?): Res =
        call(ctx, "GET", "/api/app/notify" + (after?.let { "?after=$it" } ?: ""))

    fun deviceName(): String {
        // Trims surrounding spaces and caps the name at 60 characters.
        val n = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        return n.take(60)
    }

    fun sub() = me?.optJSONObject("sub")
    fun subActive() = sub()?.optString("state") == "active"
    fun daysLeft(): Int {
        // A missing sub or expires_at gives 0, so the result is 0 days.
        val left = (sub()?.optLong("expires_at") ?: 0L) - System.currentTimeMillis() / 1000
        // Rounds partial days up: 90000 seconds left gives (90000+86399)/86400 = 2 days.
        return if (left <= 0) 0 else ((left + 86399) / 86400).toInt()
    }

    /**
     * Maps server error codes to Uzbek user messages; an unknown code starting with "trial_" gets
     * a generic trial message, and anything else gets a general error message.
     */
    fun errText(e: String) = when (e) {
        "bad_login" -> "Login yoki parol noto'g'ri"
        "rate" -> "Juda ko'p urinish. Birozdan keyin qayta urining"
        "auth" -> "Login yoki parol noto'g'ri"
        "confirm" -> "Telegramda tasdiqlang"
        "tg_denied" -> "Kirish Telegramda rad etildi"
        "tg_timeout" -> "Telegramda tasdiqlanmadi. Qayta urining"
        "tg_busy" -> "Telegramga tasdiq yuborilgan — avval unga javob bering"
        "auto_off" -> "Avtomatik to'lov hozir ishlamayapti. Adminga yozing"
        "net" -> "Internet aloqasini tekshiring"
        "balance" -> "Balans yetarli emas"
        "trial_used", "trial_used_tg" -> "Sinov muddati avval olingan"
        "trial_ip" -> "Sinov muddati avval olingan"
        "trial_channel" -> "Sinov uchun Telegram kanalimizga a'zo bo'ling"
        "trial_tg" -> "Sinov olish uchun hisobni Telegramga ulang"
        "trial_off" -> "Bepul sinov hozir o'chirilgan"
        "trial_dev" -> "Sinov muddati avval olingan"
        "blocked" -> "Hisob to'xtatilgan. Admin bilan bog'laning"
        "plan" -> "Tarif topilmadi"
        "amount" -> "Summani to'g'ri kiriting"
        "busy" -> "Bu summa hozir band — boshqa summa kiriting"
        else -> if (e.startsWith("trial_")) "Sinov berib bo'lmadi" else "Xatolik yuz berdi"
    }
}
