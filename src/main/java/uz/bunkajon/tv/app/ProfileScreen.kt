/*
 * Builds the profile page from Api.me and Api.site: an account card with the balance, a
 * subscription card, a dealer or seller card, a grid of plans, recent payments and footer actions.
 * draw() rebuilds all of it. open() shows the page as an overlay and view() returns it as an
 * embedded tab. Both call build() first, so box, scroll and body exist before after() draws and
 * then redraws when a background Api.loadMe returns "ok". Plan cards buy through Api.buy after two
 * taps, or send the user to topup() when the balance is short. topup() creates an invoice and
 * hands it to invoice(), which shows the payment details and polls the status.
 */
package uz.bunkajon.tv.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import org.json.JSONObject
import uz.bunkajon.tv.R

/** Balans, obuna va to'lovlar oqimi. */
class ProfileScreen(private val act: HomeActivity, private val embedded: Boolean = false) {

    /**
     * Passing this value as `at` makes after() scroll to the first plan card and focus it. Any
     * other string, including the default empty one, leaves the scroll position alone.
     */
    companion object { const val PLANS = "plans" }

    private val ctx: HomeActivity = act
    /**
     * Read once and used for layout: TV gets wider padding, a fixed four-column plan grid, no copy
     * buttons and link text that cannot be selected.
     */
    private val tv = act.isTv()
    private lateinit var box: FrameLayout
    private lateinit var scroll: ScrollView
    private lateinit var body: LinearLayout
    /**
     * Reset to null before each plan loop in draw() and set to the first plan card built. With no
     * plans it stays null, and the scroll in after() then does nothing.
     */
    private var plansAnchor: View? = null // "plans" link ochilganda shu yerga scroll

    /**
     * Makes a fresh view tree on each call. box is clickable, so touches are consumed and do not
     * reach views beneath it. Must run before draw(), which reads scroll and clears body.
     */
    private fun build() {
        box = FrameLayout(ctx).apply { setBackgroundColor(Ui.BG); isClickable = true }
        scroll = ScrollView(ctx).apply { isFillViewport = true }
        body = Ui.col(ctx, 16).apply {
            setPadding(Ui.dp(if (tv) 60 else 16), Ui.dp(if (tv) 30 else 12), Ui.dp(if (tv) 60 else 16), Ui.dp(if (embedded) 110 else 40))
        }
        val wrap = FrameLayout(ctx)
        // Body width is capped at 980dp on TV or 720dp on phones, and never more than the screen
        // width in pixels. For example, if Ui.dp(720) comes to 2160px on a 1080px-wide phone, the
        // width becomes 1080px.
        wrap.addView(body, FrameLayout.LayoutParams(
            Ui.dp(if (tv) 980 else 720).coerceAtMost(ctx.resources.displayMetrics.widthPixels),
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL))
        scroll.addView(wrap)
        box.addView(scroll)
    }

    /** draw() darhol; API fonda, javob "ok" bo'lsa qayta draw. */
    private fun after(at: String) {
        // Draws at once with whatever Api.me holds now. draw() copes with an empty or missing
        // object because every field is read through an opt* default.
        draw()
        // Posted so the scroll runs after layout, when the anchor's top is known. The 10dp offset
        // leaves some space above the card.
        if (at == PLANS) scroll.post {
            plansAnchor?.let { a ->
                scroll.smoothScrollTo(0, a.top - Ui.dp(10)); a.requestFocus()
            }
        }
        Ui.bg {
            // Only an "ok" result triggers a redraw; any other result keeps the first drawing.
            if (Api.loadMe(ctx) == "ok") {
                // box.parent is checked because the user may have closed the page while the
                // request ran. The navigation is refreshed together with the redraw.
                Ui.ui { if (box.parent != null) { draw(); act.refreshNav() } }
            }
        }
    }

    /**
     * The order matters: build() creates the views, openOverlay attaches box, and after() then
     * draws into them.
     */
    fun open(at: String = "") { build(); act.openOverlay(box); after(at) }

    /** Asosiy ekran ichidagi tab — overlayga chiqmaydi. */
    fun view(at: String = ""): View { build(); box.post { after(at) }; return box }

    /**
     * In embedded mode the page is a tab, so the back button and logout leave the view hierarchy
     * untouched.
     */
    private fun close() { if (!embedded) act.closeOverlay(box) }

    /**
     * The timestamp is in seconds and is multiplied by 1000 for Date, so 86400 becomes 86400000
     * ms. The output uses the formatter's default time zone.
     */
    private fun fmtDate(t: Long): String =
        SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(Date(t * 1000))

    private fun draw() {
        // The scroll offset is saved before body is cleared and restored at the end. A redraw
        // after a purchase or reload therefore does not jump back to the top.
        val scrollY = scroll.scrollY
        body.removeAllViews()
        // A null account becomes an empty object, so every field below reads its default: an empty
        // string, 0 or false.
        val me = Api.me ?: JSONObject()

        // Sarlavha
        val head = Ui.row(ctx, 12)
        val bk = ImageView(ctx).apply {
            setImageResource(R.drawable.ic_back); imageTintList = ColorStateList.valueOf(Ui.FG)
            background = Ui.press(Ui.round(Color.parseColor("#0FFFFFFF"), 14, Ui.LINE), 14)
            setPadding(Ui.dp(11), Ui.dp(11), Ui.dp(11), Ui.dp(11))
            isFocusable = true; isClickable = true; setOnClickListener { close() }
        }
        if (!embedded) head.addView(bk, LinearLayout.LayoutParams(Ui.dp(46), Ui.dp(46)))
        head.addView(Ui.title(ctx, "Profil", if (tv) 28 else 24))
        body.addView(head, Ui.lp(marginBottom = 4))

        // Hisob kartasi
        val info = Ui.card(ctx, 20, 24, Ui.BG1)
        val ir = Ui.row(ctx, 14)
        // The name falls back to the login. If both are empty, the avatar letter is empty too,
        // because take(1) of an empty string is empty.
        val nm = me.optString("name").ifEmpty { me.optString("login") }
        val av = Ui.text(ctx, nm.take(1).uppercase(Locale.ROOT), 22, Ui.INK, Ui.display).apply {
            gravity = Gravity.CENTER; background = Ui.sunGrad(18)
        }
        ir.addView(av, LinearLayout.LayoutParams(Ui.dp(56), Ui.dp(56)))
        val nc = Ui.col(ctx, 4)
        nc.addView(Ui.text(ctx, nm, 19, Ui.FG, Ui.bold, 1))
        nc.addView(Ui.text(ctx, "@" + me.optString("login"), 14, Ui.MUTE))
        ir.addView(nc, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        info.addView(ir)

        // balans
        val bal = Ui.row(ctx, 12).apply {
            background = Ui.round(Ui.BG2, 18); setPadding(Ui.dp(16), Ui.dp(14), Ui.dp(12), Ui.dp(14))
        }
        val bc = Ui.col(ctx, 2)
        bc.addView(Ui.text(ctx, "Balans", 13, Ui.MUTE))
        bc.addView(Ui.text(ctx, Ui.som(me.optInt("balance")), 24, Ui.SUN, Ui.display))
        bal.addView(bc, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        bal.addView(Ui.button(ctx, "To'ldirish", small = true) { topup() })
        info.addView(bal, Ui.lp(marginTop = 16))
        body.addView(info)

        // Obuna kartasi
        val sub = me.optJSONObject("sub")
        val sc = Ui.card(ctx, 20, 24, Ui.BG1)
        // A null sub and a sub without a state both give an empty state, which the tag below shows
        // as "Yo'q".
        val state = sub?.optString("state") ?: ""
        val sh = Ui.row(ctx, 10)
        sh.addView(Ui.text(ctx, "Obuna", 18, Ui.FG, Ui.display), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // "active" shows the days left from Api.daysLeft(). An empty state means there is no
        // subscription and "disabled" means paused. Any other state string is shown as ended.
        sh.addView(when (state) {
            "active" -> Ui.tag(ctx, "Faol · ${Api.daysLeft()} kun", Ui.OK, Color.parseColor("#205FE39A"))
            "" -> Ui.tag(ctx, "Yo'q", Ui.MUTE, Color.parseColor("#22FFFFFF"))
            "disabled" -> Ui.tag(ctx, "To'xtatilgan", Ui.MUTE, Color.parseColor("#22FFFFFF"))
            else -> Ui.tag(ctx, "Tugagan", Ui.BAD, Color.parseColor("#22FF7466"))
        })
        sc.addView(sh)
        // Expiry, device counts and the link are shown whenever a sub object exists, even when its
        // state is empty.
        if (sub != null) {
            fun kv(k: String, v: String) = Ui.row(ctx, 10).apply {
                addView(Ui.text(ctx, k, 14, Ui.MUTE), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(Ui.text(ctx, v, 15, Ui.FG, Ui.medium))
            }
            sc.addView(kv("Tugaydi", fmtDate(sub.optLong("expires_at"))), Ui.lp(marginTop = 14))
            // Shows devices used over devices allowed, such as 2 / 3; missing fields show 0.
            sc.addView(kv("Qurilmalar", "${sub.optInt("devices")} / ${sub.optInt("max_devices")}"), Ui.lp(marginTop = 8))
            val link = sub.optString("link")
            if (link.isNotEmpty()) {
                sc.addView(Ui.text(ctx, "IPTV havolangiz (boshqa pleyerlar uchun)", 13, Ui.MUTE), Ui.lp(marginTop = 14, marginBottom = 6))
                val lr = Ui.row(ctx, 8).apply {
                    background = Ui.round(Ui.BG2, 14, Ui.LINE2); setPadding(Ui.dp(12), Ui.dp(8), Ui.dp(8), Ui.dp(8))
                }
                // Text selection and the copy button are offered only on non-TV devices.
                lr.addView(Ui.text(ctx, link, 13, Ui.SUN).apply { setTextIsSelectable(!tv) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                if (!tv) lr.addView(Ui.button(ctx, "Nusxa", small = true) {
                    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("BUNKA TV", link)); act.toast("Nusxalandi")
                })
                sc.addView(lr)
            }
        }
        // Shown only when the account reports trial as true and the subscription is not active.
        // trial() redraws the page on success.
        if (me.optBoolean("trial") && state != "active") {
            sc.addView(Ui.button(ctx, "Bepul sinov olish", icon = R.drawable.ic_gift) { trial() }, Ui.lp(marginTop = 14))
        }
        body.addView(sc)

        // Diller / seller kirishi
        body.addView(partnerCard())

        // Tariflar: balansdan olinadi, obunani uzaytiradi
        val site = Api.site
        val plans = site?.optJSONArray("plans")
        // The plan list comes from the site config, but the account's prices object can override
        // individual plan prices.
        val prices = me.optJSONObject("prices") // shu akkaunt uchun alohida narxlar
        body.addView(Ui.text(ctx, if (state == "active") "Uzaytirish" else "Tariflar", 20, Ui.FG, Ui.display), Ui.lp(marginTop = 6))
        plansAnchor = null
        val grid = Ui.col(ctx, 10)
        // Converts the width to dp by dividing pixels by density. For example, 1080px at density
        // 2.625 is about 411dp, which gives 2 columns. 600dp or more gives 3 columns, and TV
        // always gets 4.
        val w = ctx.resources.displayMetrics.widthPixels / ctx.resources.displayMetrics.density
        val cols = if (tv) 4 else if (w >= 600) 3 else 2
        var rowEl: LinearLayout? = null
        for (i in 0 until (plans?.length() ?: 0)) {
            val p = plans!!.getJSONObject(i)
            // prices is keyed by the plan id as a string. If prices is null or has no entry for
            // the id, the plan's own price applies. For example, {"3": 40000} makes plan 3 cost
            // 40000 while other plans keep their listed prices.
            val price = prices?.optInt(p.optInt("id").toString(), p.optInt("price")) ?: p.optInt("price")
            // A new row starts every cols cards. With 5 plans and 2 columns, the rows hold indexes
            // 0–1, 2–3 and 4.
            if (i % cols == 0) { rowEl = Ui.row(ctx, 10).apply { gravity = Gravity.TOP }; grid.addView(rowEl) }
            val card = planCard(p, price)
            if (plansAnchor == null) plansAnchor = card
            // rowEl is never null here, because index 0 always creates a row first. A weight of 1
            // makes the cards in a row share its width equally.
            rowEl!!.addView(card, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        // Fills the last row with empty weighted views up to cols, so a lone last card keeps the
        // width of the cards above it. With 5 plans in 2 columns, one filler is added.
        rowEl?.let { last -> for (j in last.childCount until cols) last.addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f)) }
        body.addView(grid)
        body.addView(Ui.text(ctx, "Tarif balansdan to'lanadi va obuna muddatiga qo'shiladi.", 13, Ui.MUTE))

        // To'lovlar tarixi
        val pays = me.optJSONArray("payments")
        // The whole history section is left out when payments is missing or empty.
        if (pays != null && pays.length() > 0) {
            body.addView(Ui.text(ctx, "Oxirgi amallar", 18, Ui.FG, Ui.display), Ui.lp(marginTop = 8))
            val pc = Ui.card(ctx, 6, 20, Ui.BG1)
            for (i in 0 until pays.length()) {
                val pt = pays.getJSONObject(i)
                val r = Ui.row(ctx, 10).apply { setPadding(Ui.dp(12), Ui.dp(10), Ui.dp(12), Ui.dp(10)) }
                val kind = pt.optString("kind")
                // Top-ups get a fixed label. Every other kind uses the plan name, or "Tarif" when
                // that is empty.
                val what = if (kind == "topup") "Balans to'ldirildi"
                else pt.optString("plan").ifEmpty { "Tarif" }
                val lc = Ui.col(ctx, 2)
                lc.addView(Ui.text(ctx, what, 15, Ui.FG, Ui.medium, 1))
                lc.addView(Ui.text(ctx, fmtDate(pt.optLong("created")) + if (pt.optString("status") == "pending") " · kutilmoqda" else "", 12, Ui.MUTE))
                r.addView(lc, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // Top-ups show a plus in the OK colour. Everything else is shown as a charge with
                // a minus sign.
                val plus = kind == "topup"
                r.addView(Ui.text(ctx, (if (plus) "+" else "−") + Ui.money(pt.optInt("amount")), 15, if (plus) Ui.OK else Ui.FG2, Ui.bold))
                pc.addView(r)
            }
            body.addView(pc)
        }

        // Pastki: admin bot + chiqish
        val bottom = Ui.row(ctx, 10).apply { gravity = Gravity.START }
        bottom.addView(Ui.button(ctx, "Adminga yozish", 'g', true, R.drawable.ic_tg) { act.openBot("") })
        bottom.addView(Ui.button(ctx, "Chiqish", 'r', true, R.drawable.ic_logout) {
            // close() runs before logout, so the overlay is removed first. When embedded, close()
            // does nothing and only logout runs.
            close(); act.logout()
        })
        body.addView(bottom, Ui.lp(marginTop = 10))
        // Ilova versiyasi
        val ver = try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName } catch (e: Exception) { "" }
        body.addView(Ui.text(ctx, "BUNKA TV $ver", 12, Ui.MUTE), Ui.lp(marginTop = 6))

        // Restores the offset saved at the top once the new content has been laid out.
        scroll.post { scroll.scrollTo(0, scrollY) }
        // The back button takes focus only when nothing inside the scroll already has it, so a
        // redraw does not move the D-pad focus away.
        bk.post { if (!scroll.hasFocus()) bk.requestFocus() }
    }

    // --- diller / seller kirishi --------------------------------------------

    /** Diller login-parol bilan kiradi; seller yoki kirgan diller
     * «Mijozlar» bo'limiga o'tadi */
    private fun partnerCard(): View {
        val pc = Ui.card(ctx, 18, 24, Ui.BG1)
        val pr = Ui.row(ctx, 12)
        pr.addView(Ui.icon(ctx, R.drawable.ic_briefcase, Ui.SUN, 9).apply {
            background = Ui.round(Color.parseColor("#1FF7E81C"), 14)
        }, LinearLayout.LayoutParams(Ui.dp(42), Ui.dp(42)))
        val pt = Ui.col(ctx, 3)
        // The card has three states: seller, dealer (a stored dealer token exists), or neither.
        // The seller check takes priority in the title.
        val dealer = Api.dealerToken(ctx) != null
        pt.addView(Ui.text(ctx, when {
            Api.isSeller() -> "Seller hisobi"
            dealer -> "Diller kabineti"
            else -> "Diller yoki sellermisiz?"
        }, 17, Ui.FG, Ui.bold))
        pt.addView(Ui.text(ctx, if (Api.isSeller() || dealer)
            "Mijozlaringiz, balans va tariflar — «Mijozlar» bo'limida"
        else "Diller login-parolingiz bilan kiring — mijozlarni shu ilovada boshqarasiz",
            13, Ui.MUTE))
        pr.addView(pt, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        pc.addView(pr)

        val pr2 = Ui.row(ctx, 10)
        // Only the neither-state offers the login button. A dealer also gets a button that leaves
        // the cabinet, while a seller has no such button here.
        if (!Api.isSeller() && !dealer) {
            pr2.addView(Ui.button(ctx, "Diller sifatida kirish", 'g', true, R.drawable.ic_lock) { dealerLogin() })
        } else {
            pr2.addView(Ui.button(ctx, "Mijozlar", small = true, icon = R.drawable.ic_users) { openClients() })
            if (dealer) pr2.addView(Ui.button(ctx, "Kabinetdan chiqish", 'g', true) {
                // The token is cleared before nav refresh and redraw, so the card returns to the
                // login state at once.
                Api.setDealerToken(ctx, null); act.refreshNav(); draw()
            })
        }
        pc.addView(pr2, Ui.lp(marginTop = 14))
        return pc
    }

    /**
     * On TV the page closes (unless embedded) and a full clients screen opens. On phones the home
     * activity switches to the clients tab.
     */
    private fun openClients() {
        // TV da — to'liq ekran oyna, telefonda tab
        if (tv) { close(); ClientsScreen(act, false).open() } else act.switchTab("clients")
    }

    private fun dealerLogin() {
        // The form is built into a new overlay that is shown only by the openOverlay call at the
        // end, after every view has been added.
        val form = Ui.col(ctx, 14).apply { setPadding(Ui.dp(22), Ui.dp(22), Ui.dp(22), Ui.dp(22)) }
        val ov = act.overlayBox(form, 440)
        form.addView(Ui.title(ctx, "Diller kabineti", 20))
        form.addView(Ui.text(ctx, "Admin bergan diller login va parolini kiriting.", 14, Ui.FG2))
        val u = act.input("Diller login"); val p = act.input("Parol", true)
        val err = Ui.text(ctx, "", 14, Ui.BAD).apply { visibility = View.GONE }
        form.addView(u); form.addView(p); form.addView(err)
        // lateinit lets the button's own click handler change its text.
        lateinit var go: TextView
        go = Ui.button(ctx, "Kirish") {
            // The login is trimmed and lowercased; the password is sent exactly as typed.
            val lg = u.text.toString().trim().lowercase(Locale.ROOT)
            // An empty login or password shows the error without making any request.
            if (lg.isEmpty() || p.text.isEmpty()) { err.text = "Login va parolni kiriting"; err.visibility = View.VISIBLE; return@button }
            go.text = "…"
            Ui.bg {
                val r = Api.dealerLogin(ctx, lg, p.text.toString())
                Ui.ui {
                    go.text = "Kirish"
                    // On success the form closes, the navigation is refreshed and draw() shows the
                    // dealer state before the clients open. On failure the result's text goes into
                    // the error line.
                    if (r.ok) { act.closeOverlay(ov); act.refreshNav(); draw()
                        act.toast("Diller kabinetiga kirdingiz")
                        openClients() // kirilgach mijozlar bo'limiga o'tadi
                    }
                    else { err.text = r.text; err.visibility = View.VISIBLE }
                }
            }
        }
        form.addView(go)
        form.addView(Ui.button(ctx, "Bekor qilish", 'g', true) { act.closeOverlay(ov) })
        act.openOverlay(ov)
    }

    private fun planCard(p: JSONObject, price: Int): View {
        val days = p.optInt("days")
        val card = Ui.col(ctx, 6).apply {
            background = Ui.press(Ui.round(Ui.BG1, 20, Ui.LINE), 20)
            setPadding(Ui.dp(16), Ui.dp(16), Ui.dp(16), Ui.dp(16))
            isFocusable = true; isClickable = true; Ui.zoomOnFocus(this, 1.04f)
        }
        val name = p.optString("name")
        card.addView(Ui.text(ctx, name, 15, Ui.FG2, Ui.bold))
        card.addView(Ui.text(ctx, Ui.money(price), 24, Ui.FG, Ui.display))
        card.addView(Ui.text(ctx, "so'm · $days kun", 13, Ui.MUTE))
        // The monthly equivalent is shown only for plans of 60 days or more with a positive price.
        // It uses integer division: 150000 for 90 days gives 150000*30/90 = 50000.
        if (days >= 60 && price > 0) {
            // bir oyga to'g'ri keladigan narx
            card.addView(Ui.text(ctx, "oyiga ≈ ${Ui.money(price * 30 / days)}", 12, Ui.OK, Ui.medium))
        }
        val btn = Ui.text(ctx, "Olish", 14, Ui.INK, Ui.bold).apply {
            gravity = Gravity.CENTER; background = Ui.sunGrad(12); setPadding(0, Ui.dp(9), 0, Ui.dp(9))
        }
        card.addView(btn, Ui.lp(marginTop = 6))

        // Per-card state captured by the listener. It lasts until draw() rebuilds the card or a
        // failed purchase resets it.
        var confirm = false
        card.setOnClickListener {
            // The balance is read from Api.me at tap time, not taken from the drawn value.
            val bal = Api.me?.optInt("balance") ?: 0
            // When the balance is short, the missing amount is reported and passed to topup(). For
            // example, price 60000 with balance 45000 gives 15000. confirm stays false.
            if (bal < price) {
                val miss = price - bal
                act.toast("Balans yetarli emas: yana ${Ui.som(miss)} kerak")
                topup(miss)
                return@setOnClickListener
            }
            // With enough balance, the first tap only arms the card and shows the price; the
            // second tap buys.
            if (!confirm) { confirm = true; btn.text = "Tasdiqlash: " + Ui.som(price); return@setOnClickListener }
            btn.text = "…"
            Ui.bg {
                val r = Api.buy(ctx, p.optInt("id"))
                Ui.ui {
                    // Success redraws the page and reloads the channels. Failure disarms the card,
                    // so the next tap asks for confirmation again.
                    if (r.ok) {
                        act.toast("$name faollashtirildi"); draw(); act.loadChannels()
                    } else {
                        confirm = false; btn.text = "Olish"; act.toast(Api.errText(r.err))
                    }
                }
            }
        }
        return card
    }

    // --- Bepul sinov ---------------------------------------------------------

    fun trial() {
        // Calls Api.trial through Ui.bg and handles the result through Ui.ui. The trial_tg and
        // trial_channel errors also open the admin bot after the toast.
        Ui.bg {
            val r = Api.trial(ctx)
            Ui.ui {
                if (r.ok) {
                    act.toast("Bepul sinov faollashdi!")
                    // The redraw is skipped unless box was built and is attached, because trial()
                    // is public and may run when this page was never built or is closed.
                    if (::box.isInitialized && box.parent != null) draw()
                    act.loadChannels()
                } else {
                    act.toast(Api.errText(r.err))
                    if (r.err == "trial_tg" || r.err == "trial_channel") act.openBot("")
                }
            }
        }
    }

    // --- Balans to'ldirish oqimi ----------------------------------------------

    /** Summa kiritiladi, invoice yaratiladi, rekvizit + karta nusxalash, 4s poll */
    fun topup(need: Int = 0) {
        val site = Api.site
        // Without a site config, or with auto_pay off, no form is shown and the user is sent to
        // the bot.
        if (site == null || !site.optBoolean("auto_pay")) {
            act.toast("Avtomatik to'lov hozir o'chiq — Telegram bot orqali to'ldiring")
            act.openBot(""); return
        }
        // Falls back to 1000 when min_topup is absent.
        val minAmt = site.optInt("min_topup", 1000)
        val form = Ui.col(ctx, 14).apply { setPadding(Ui.dp(22), Ui.dp(22), Ui.dp(22), Ui.dp(22)) }
        val ov = act.overlayBox(form, 460)
        form.addView(Ui.title(ctx, "Balansni to'ldirish", 20))
        form.addView(Ui.text(ctx, "Summani tanlang — keyin kartaga aynan shu summani o'tkazasiz. " +
            "Pul tushishi bilan balans o'zi to'ladi.", 14, Ui.FG2))

        // With a need, the start amount is the larger of need and the minimum: need 15000 with
        // minimum 1000 gives 15000, and need 500 gives 1000. With no need it is 50000.
        var amount = max(need, if (need > 0) minAmt else 50000)
        val amt = act.input("Summa, so'm").apply { inputType = InputType.TYPE_CLASS_NUMBER; setText(amount.toString()) }
        val chips = Ui.row(ctx, 8)
        // The need is listed first only if it reaches the minimum. Duplicates are then dropped and
        // at most four are kept. Need 50000 gives 50000, 20000, 100000, 200000; need 15000 drops
        // 200000.
        val presets = listOfNotNull(if (need >= minAmt) need else null, 20000, 50000, 100000, 200000).distinct().take(4)
        for (v in presets) {
            // A chip sets both amount and the field, but submit reads only the field.
            val c = Ui.pill(ctx, Ui.money(v), false) { amount = v; amt.setText(v.toString()) }
            chips.addView(c)
        }
        val sc = HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false; addView(chips) }
        form.addView(sc); form.addView(amt)

        val err = Ui.text(ctx, "", 14, Ui.BAD).apply { visibility = View.GONE }
        form.addView(err)
        lateinit var go: TextView
        go = Ui.button(ctx, "Davom etish") {
            // Non-digit characters are stripped before parsing. Empty or too-large input becomes 0
            // and fails the minimum check.
            amount = amt.text.toString().filter { it.isDigit() }.toIntOrNull() ?: 0
            if (amount < minAmt) { err.text = "Kamida ${Ui.som(minAmt)}"; err.visibility = View.VISIBLE; return@button }
            go.text = "…"
            Ui.bg {
                val r = Api.invoiceNew(ctx, amount)
                Ui.ui {
                    go.text = "Davom etish"
                    // On success the amount form closes before the invoice overlay opens with the
                    // server's JSON.
                    if (r.ok) { act.closeOverlay(ov); invoice(r.json) }
                    else {
                        // A failed response may carry alt. When alt is positive it is added to the
                        // error and written into the field, so pressing again submits that amount.
                        r.json.optInt("alt").let { alt ->
                            err.text = Api.errText(r.err) + if (alt > 0) " (masalan ${Ui.som(alt)})" else ""
                            err.visibility = View.VISIBLE
                            if (alt > 0) amt.setText(alt.toString())
                        }
                    }
                }
            }
        }
        form.addView(go)
        form.addView(Ui.button(ctx, "Bekor qilish", 'g', true) { act.closeOverlay(ov) })
        act.openOverlay(ov)
        // Focus is posted so it lands after the overlay is attached.
        go.post { go.requestFocus() }
    }

    private fun invoice(inv0: JSONObject) {
        // A var because polling replaces it with fresh server JSON, and render() always reads the
        // latest value.
        var inv = inv0
        val id = inv.optLong("id")
        val form = Ui.col(ctx, 14).apply {
            setPadding(Ui.dp(22), Ui.dp(22), Ui.dp(22), Ui.dp(22)); gravity = Gravity.CENTER_HORIZONTAL
        }
        val ov = act.overlayBox(form, 480)
        form.addView(Ui.title(ctx, "To'lov #$id", 20))
        form.addView(Ui.text(ctx, "Kartaga aynan shu summani o'tkazing:", 14, Ui.FG2))
        form.addView(Ui.text(ctx, Ui.som(inv.optInt("amount")), 32, Ui.SUN, Ui.display))
        val cardNo = inv.optString("card")
        val cr = Ui.row(ctx, 10).apply {
            background = Ui.round(Ui.BG1, 16, Ui.LINE2); setPadding(Ui.dp(16), Ui.dp(12), Ui.dp(10), Ui.dp(12))
        }
        cr.addView(Ui.text(ctx, cardNo, 19, Ui.FG, Ui.bold).apply { letterSpacing = 0.06f },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (!tv) cr.addView(Ui.button(ctx, "Nusxa", small = true) {
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Only the digits of the card number are copied, so any spacing shown is dropped.
            cm.setPrimaryClip(ClipData.newPlainText("karta", cardNo.filter { it.isDigit() }))
            act.toast("Karta raqami nusxalandi")
        })
        form.addView(cr, Ui.lp())
        form.addView(Ui.note(ctx, R.drawable.ic_alert,
            "Summani o'zgartirmang va yaxlitlamang — to'lov aynan shu summa orqali aniqlanadi.", Ui.AMBER, 13))
        val st = Ui.text(ctx, "", 15, Ui.FG2).apply { gravity = Gravity.CENTER }
        val spin = ProgressBar(ctx).apply { indeterminateTintList = ColorStateList.valueOf(Ui.SUN) }
        form.addView(Ui.row(ctx, 10).apply { addView(spin, LinearLayout.LayoutParams(Ui.dp(22), Ui.dp(22))); addView(st) })
        val cancel = Ui.button(ctx, "Bekor qilish", 'g', true) {
            // The cancel request runs through Ui.bg while the overlay closes at once. Closing it
            // also stops the timer and the poll loop, because both check ov.parent.
            Ui.bg { Api.invoiceCancel(ctx, id) }; act.closeOverlay(ov)
        }
        form.addView(cancel)
        act.openOverlay(ov); cancel.post { cancel.requestFocus() }

        var alive = true
        val started = System.currentTimeMillis()
        fun render() {
            // Seconds left is expires_at minus the current time in seconds. For example, 125 shows
            // 2:05, because 125/60 is 2 and 125%60 is 5, padded to 05.
            val left = inv.optLong("expires_at") - System.currentTimeMillis() / 1000
            when (inv.optString("status")) {
                "paid" -> {
                    // "paid" clears alive, which ends both loops, then closes the overlay and
                    // redraws the page if it is attached. Any status other than paid or pending
                    // hides the spinner.
                    alive = false; act.closeOverlay(ov)
                    act.toast("Balans to'ldirildi: +${Ui.som(inv.optInt("amount"))}")
                    if (::box.isInitialized && box.parent != null) draw()
                }
                "pending" -> st.text = if (left > 0) "To'lov kutilmoqda · ${left / 60}:${(left % 60).toString().padStart(2, '0')}"
                                       else "Vaqt tugadi"
                else -> { st.text = "Vaqt tugadi. Pul o'tkazgan bo'lsangiz — tushishi bilan balansga qo'shiladi."; spin.visibility = View.GONE }
            }
        }
        render()
        val tk = object : Runnable {
            // Reposts itself each second only while alive and the overlay is attached. Otherwise
            // it simply stops.
            override fun run() { if (alive && ov.parent != null) { render(); Ui.main.postDelayed(this, 1000) } }
        }
        Ui.main.postDelayed(tk, 1000)
        // fonda har 4 soniyada holatni tekshirish (40 daqiqagacha)
        Ui.bg {
            // Polls every 4 seconds for at most 40 minutes from opening. The sleep comes first, so
            // the first check happens 4 seconds in. Failed polls are ignored and the loop goes on.
            while (alive && ov.parent != null && System.currentTimeMillis() - started < 40 * 60_000) {
                Thread.sleep(4000)
                // The boolean argument becomes true once more than 60 seconds have passed since
                // opening.
                val r = Api.invoice(ctx, id, System.currentTimeMillis() - started > 60_000)
                // The new JSON is applied inside Ui.ui, so inv and the labels change together.
                if (r.ok) Ui.ui { inv = r.json; render() }
            }
        }
    }
}
