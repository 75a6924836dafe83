/*
 * The cabinet: native screens for the signed-in account, with a NavBar at the bottom whose tabs
 * are the profile and, for a seller or a signed-in dealer, the clients. Sign-in happens in the
 * portal (MainActivity): without a stored session, and after logout, the cabinet hands over to it.
 * Overlays (forms, sheets, invoices) are laid over everything and BACK closes the top one first.
 */
package uz.bunkajon.tv.app

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import uz.bunkajon.tv.Bunka
import uz.bunkajon.tv.MainActivity
import uz.bunkajon.tv.R

class HomeActivity : Activity() {
    private lateinit var root: FrameLayout
    private lateinit var content: FrameLayout
    private lateinit var nav: NavBar
    private val overlays = ArrayList<View>()
    private var clients: ClientsScreen? = null
    private var navKeys: List<String> = emptyList()
    private var tv = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tv = detectTv()
        Ui.init(this, tv)
        if (Api.token(this) == null) { toPortal(); return }
        root = FrameLayout(this).apply { setBackgroundColor(Ui.BG) }
        content = FrameLayout(this)
        root.addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        nav = NavBar(this) { switchTab(it) }
        root.addView(nav, Ui.flp(h = 66, g = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            .apply { setMargins(Ui.dp(14), 0, Ui.dp(14), Ui.dp(14)) })
        setContentView(root)
        BkSplash.show(this, savedInstanceState)
        refreshNav()
        // Plans and payment settings come with the site: the first tab waits for it unless it is known already.
        // A stored session that the portal no longer knows hands over to it, as with none.
        if (Api.site != null) switchTab("profile")
        Ui.bg { val auth = Api.loadMe(this) == "auth"; Api.loadSite()
            Ui.ui { when { isFinishing -> {}; auth -> toPortal(); else -> { refreshNav(); if (content.childCount == 0) switchTab("profile") } } } }
    }

    /** TV UI mode, a leanback feature or no touchscreen, as the portal activity detects a TV. */
    private fun detectTv(): Boolean = try {
        (getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature("android.software.leanback") ||
            !packageManager.hasSystemFeature("android.hardware.touchscreen")
    } catch (e: Exception) { false }

    fun isTv() = tv

    private fun toPortal() {
        startActivity(Intent(this, MainActivity::class.java)); finish()
    }

    // ── Tabs ─────────────────────────────────────────────────────────────
    fun refreshNav() {
        val items = mutableListOf(NavBar.Item("profile", "Profil", R.drawable.ic_user))
        if (Api.isSeller() || Api.dealerToken(this) != null)
            items += NavBar.Item("clients", "Mijozlar", R.drawable.ic_users)
        val keys = items.map { it.key }
        if (keys == navKeys) return
        navKeys = keys
        val cur = nav.current
        nav.setItems(items, if (cur in keys) cur else "profile")
        if (cur.isNotEmpty() && cur !in keys) switchTab("profile")
    }

    fun switchTab(key: String) {
        val k = if (key in navKeys) key else "profile"
        nav.select(k, true)
        content.removeAllViews()
        clients = null
        content.addView(if (k == "clients") ClientsScreen(this).also { clients = it; it.load() }.view
            else ProfileScreen(this, true).view())
    }

    fun loadChannels() { Ui.bg { Bunka.load(this) } }

    fun openBot(payload: String) {
        Ui.bg {
            val bot = (Api.site ?: Api.loadSite())?.optString("bot").orEmpty()
            Ui.ui { BkTg.open(this, bot, payload) }
        }
    }

    fun logout() { Ui.bg { Api.logout(this); Ui.ui { toPortal() } } }

    // ── Overlays ─────────────────────────────────────────────────────────
    fun openOverlay(v: View) {
        v.elevation = nav.elevation + Ui.dpf(1)   // over the NavBar too
        root.addView(v, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); overlays += v
    }

    fun closeOverlay(v: View) { Ui.removeSelf(v); overlays.remove(v) }

    /** A dimmed full-screen box holding the content in a centred card of widthDp (capped at the screen). */
    fun overlayBox(content: View, widthDp: Int): FrameLayout {
        val dim = FrameLayout(this).apply { setBackgroundColor(Color.parseColor("#B305060A")); isClickable = true }
        val card = ScrollView(this).apply { background = Ui.round(Ui.BG2, 24, Ui.LINE2); addView(content) }
        dim.addView(card, FrameLayout.LayoutParams(
            Ui.dp(widthDp).coerceAtMost(resources.displayMetrics.widthPixels - Ui.dp(24)),
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        return dim
    }

    override fun onBackPressed() {
        overlays.lastOrNull()?.let { closeOverlay(it); return }
        if (clients?.back() == true) return
        @Suppress("DEPRECATION") super.onBackPressed()
    }

    // ── Small views ──────────────────────────────────────────────────────
    fun splash(text: String): View = Ui.col(this, 14).apply {
        gravity = Gravity.CENTER
        addView(ProgressBar(this@HomeActivity).apply { indeterminateTintList = ColorStateList.valueOf(Ui.SUN) },
            LinearLayout.LayoutParams(Ui.dp(36), Ui.dp(36)))
        addView(Ui.text(this@HomeActivity, text, 15, Ui.FG2))
    }

    fun errorPage(text: String, retry: () -> Unit): View = Ui.col(this, 14).apply {
        gravity = Gravity.CENTER
        addView(Ui.note(this@HomeActivity, R.drawable.ic_alert, text, Ui.BAD, 15))
        addView(Ui.button(this@HomeActivity, "Qayta urinish", small = true, icon = R.drawable.ic_refresh) { retry() })
    }

    fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    fun input(hint: String, password: Boolean = false) = EditText(this).apply {
        this.hint = hint; setSingleLine()
        setTextColor(Ui.FG); setHintTextColor(Ui.MUTE); typeface = Ui.regular; textSize = 16f
        background = Ui.round(Ui.BG1, 14, Ui.LINE2)
        setPadding(Ui.dp(14), Ui.dp(12), Ui.dp(14), Ui.dp(12))
        if (password) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }

    fun qrBitmap(url: String, size: Int): Bitmap {
        val m = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size, size)
        val px = IntArray(m.width * m.height) { if (m[it % m.width, it / m.width]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(px, m.width, m.height, Bitmap.Config.ARGB_8888)
    }
}
