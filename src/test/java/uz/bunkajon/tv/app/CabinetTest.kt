/*
 * Drives the signed-in cabinet (HomeActivity) under Robolectric against the Portal test server,
 * finding views by their shown text and tapping them as a user would. Each test signs in through
 * Portal, builds the activity, and then waits with Portal.idleUntil until the expected texts
 * appear, because the account, plans, invoices and clients all arrive from background work. The
 * helpers walk the whole decor view tree, so lookups see the page and any sheet drawn in the
 * activity window together. Tests change server state directly, through the portal handle or
 * Portal.post, and then check that the screen follows.
 */
package uz.bunkajon.tv.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import uz.bunkajon.tv.Bunka
import uz.bunkajon.tv.MainActivity
import uz.bunkajon.tv.Portal

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CabinetTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Tests use this handle to change the server's side mid-test: marking invoices paid, switching
     * trials on, or resetting sessions.
     */
    private val portal = Portal.fresh()

    /** Starts the cabinet signed in, once the account and the site's plans are drawn. */
    private fun start(login: String, pass: String, confirm: Boolean = false): HomeActivity {
        // The touchscreen feature is declared before the activity is built, so the cabinet starts
        // on a touch device, which the tap and touch helpers rely on.
        shadowOf(app.packageManager).setSystemFeature("android.hardware.touchscreen", true)
        Portal.signIn(app, login, pass)
        // When confirm is true, the session is confirmed with the token Bunka saved on sign-in,
        // and this happens before the activity starts.
        if (confirm) Portal.post("/api/session/confirm", JSONObject(), Bunka.token(app))
        // setup() runs create, start, resume and visible, so the view tree exists before the waits
        // below.
        val a = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Both marks are needed: the login handle comes with the account and the plan button label
        // comes with the plans, and the two can arrive in either order.
        Portal.idleUntil { texts(a).contains("@$login") && texts(a).contains("Olish") }
        // The page refreshes the account in the background: its answer lands before the test taps.
        settled()
        return a
    }

    /** Waits until the app's background work has ended and what it posted has run. */
    private fun settled() {
        // The private static pool of Ui is read by reflection. The cast fails if that field is
        // missing or is not a ThreadPoolExecutor.
        val pool = Ui::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(null) as java.util.concurrent.ThreadPoolExecutor
        // activeCount covers tasks that are running and the queue covers tasks not yet started, so
        // both must be empty.
        Portal.idleUntil { pool.activeCount == 0 && pool.queue.isEmpty() }
        // One more idle pass runs what the finished tasks posted to the main looper.
        Portal.idleUntil { true }
    }

    /**
     * Each parent comes before its children, and children come in index order, so for overlapping
     * siblings a later entry is drawn on top and last{} picks the top-most match.
     */
    private fun all(v: View): List<View> = if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)
    /**
     * Only shown views count, so texts on hidden pages or collapsed parts are left out.
     */
    private fun texts(a: Activity) = all(a.window.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
    /**
     * last{} takes the most recently added field with this hint, such as the one in a sheet over
     * the page.
     */
    private fun field(a: Activity, hint: String) = all(a.window.decorView).filterIsInstance<EditText>().last { it.hint == hint }
    /**
     * An IllegalStateException from idleUntil is rethrown as an AssertionError that lists the
     * texts on screen, which makes a failure readable.
     */
    private fun wait(a: Activity, text: String) = try { Portal.idleUntil { texts(a).any { it.startsWith(text) } } }
        catch (e: IllegalStateException) { throw AssertionError("no \"$text\" in " + texts(a)) }
    /**
     * Unlike wait, this matches whole texts exactly and does not wait; it reports every missing
     * text at once.
     */
    private fun has(a: Activity, vararg want: String) {
        val t = texts(a); val missing = want.filter { it !in t }
        if (missing.isNotEmpty()) throw AssertionError("no $missing in $t")
    }
    /**
     * Robolectric keeps the latest toast text; this is null until a toast has been shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Taps the top-most shown view with this text (or a NavBar cell with this label), as a finger does. */
    private fun tap(a: Activity, text: String) {
        val hit = all(a.window.decorView).last { it.isShown && ((it as? TextView)?.text?.toString() == text || it.contentDescription == text) }
        var v: View = hit
        // Climbs to the first clickable ancestor, the way a touch on a label reaches its row. If
        // no ancestor is clickable, the cast of a non-View parent throws.
        while (!v.isClickable) v = v.parent as View
        // performClick skips hit-testing, so a view covered by another view is still clicked. The
        // touch helper is for cases where covering matters.
        v.performClick()
        Portal.idleUntil { true }
    }

    /** Touches the window at the place of the top-most shown view with this text, as a finger does. */
    private fun touch(a: Activity, text: String) {
        val v = all(a.window.decorView).last { it.isShown && (it as? TextView)?.text?.toString() == text }
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        // Takes the centre of the view in window coordinates. For example, a view at (100, 600)
        // that is 200×80 gives (200, 640).
        val x = at[0] + v.width / 2f; val y = at[1] + v.height / 2f
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // DOWN and then UP at one point go through the window's own dispatch, so whichever
            // view lies on top at that point gets the touch.
            a.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        Portal.idleUntil { true }
    }

    /** Waits until the clients list was drawn again (its rows are new views). */
    private fun redrawn(a: Activity, row: String) {
        // Keeps the current view of the row, the first TextView whose text equals row.
        val old = all(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == row }
        // The redraw counts as done once that old view is detached or no longer shown.
        Portal.idleUntil { old.parent == null || !old.isShown }
    }

    private fun shot(a: Activity): Bitmap {
        val d = a.window.decorView
        // coerceAtLeast(1) keeps createBitmap from failing on a decor view that has not been
        // measured yet and has zero size.
        return Bitmap.createBitmap(d.width.coerceAtLeast(1), d.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888).also { d.draw(Canvas(it)) }
    }

    @Test fun cabinetStarts() {
        shadowOf(app.packageManager).setSystemFeature("android.hardware.touchscreen", true)
        Portal.signIn(app, "ali", "ali12345")
        fun splash(a: Activity) = all(a.window.decorView).any { (it as? TextView)?.text == "BUNKA TV" }
        val c = Robolectric.buildActivity(HomeActivity::class.java).create()
        assertTrue(splash(c.get()))   // over the first screen, on a fresh start only
        // A non-null saved state means the activity is being recreated, and then the splash must
        // not appear.
        assertFalse(splash(Robolectric.buildActivity(HomeActivity::class.java).create(android.os.Bundle()).get()))
        val a = c.start().resume().visible().get()
        wait(a, "@ali")
        Portal.show("cabinet", texts(a), shot(a))
        assertFalse(splash(a))
        // This account has no clients tab; only the seller below gets one.
        assertFalse(texts(a).contains("Mijozlar"))
        // A seller gets the clients tab.
        val s = start("sotuvchi", "seller123")
        Portal.idleUntil { texts(s).contains("Mijozlar") }
        tap(s, "Mijozlar"); wait(s, "Seller · Sotuvchi Aka")
        tap(s, "Profil"); wait(s, "Seller hisobi")
        // Without a session the cabinet hands over to the portal.
        Bunka.saveToken(app, null)
        val none = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // With no saved token, the activity finishes straight away and starts MainActivity.
        assertTrue(none.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(none).nextStartedActivity.component!!.className)
        // Nor with one that the portal has dropped.
        Bunka.saveToken(app, "ended-elsewhere")
        val dropped = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // A token the server does not know is only found out after a request, so the finish is
        // awaited.
        Portal.idleUntil { dropped.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(dropped).nextStartedActivity.component!!.className)
    }

    @Test fun profileShowsAccountSubscriptionAndPlans() {
        val a = start("ali", "ali12345")
        val t = texts(a)
        assertTrue(t.containsAll(listOf("Ali Valiyev", "@ali", "45 000 so'm", "YO'Q", "1 oy", "30 000", "3 oy", "75 000", "oyiga ≈ 25 000", "oyiga ≈ 24 657", "BUNKA TV 2.0")))
        // The plan prices shown come from the site's plans; this account's own price must not be
        // used here.
        assertFalse(t.contains("80 000"))   // this account's own price
        assertFalse(t.contains("Oxirgi amallar"))
        val n = start("nodir", "nodir123", confirm = true)
        has(n, "FAOL · 30 KUN")
        has(n, "0 / 2")
        val link = texts(n).first { it.contains("/p/") }
        tap(n, "Nusxa")
        // The copied clip holds exactly the link text shown on the profile.
        assertEquals(link, (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
    }

    @Test fun buyAPlanAndShortBalance() {
        val a = start("ali", "ali12345")
        // The first tap only arms the plan and shows the confirmation price; the second tap on the
        // same button buys it.
        tap(a, "1 oy")
        has(a, "Tasdiqlash: 30 000 so'm")
        tap(a, "1 oy")
        wait(a, "FAOL · 30 KUN")
        assertEquals("1 oy faollashtirildi", toast())
        // 45 000 less the 30 000 plan leaves 15 000, and the purchase appears in the recent
        // operations.
        has(a, "15 000 so'm", "Oxirgi amallar", "−30 000", "Uzaytirish")
        Portal.idleUntil { Bunka.channels.size == 8 }   // channels reloaded
        tap(a, "1 yil")
        // With 15 000 on balance, a shortfall of 285 000 means a 300 000 plan. The shortfall is
        // also put into the top-up amount field.
        assertEquals("Balans yetarli emas: yana 285 000 so'm kerak", toast())
        assertEquals("285000", field(a, "Summa, so'm").text.toString())
    }

    @Test fun topUpWithInvoice() {
        val a = start("ali", "ali12345")
        tap(a, "To'ldirish")
        field(a, "Summa, so'm").setText("500")
        tap(a, "Davom etish")
        // 500 is below the 1 000 minimum, so no invoice is opened.
        has(a, "Kamida 1 000 so'm")
        // Another payer holds 50 000 now: the portal offers another sum.
        val other = Portal.post("/api/login", JSONObject().put("login", "dilnoza").put("password", "dilnoza1")).getString("session")
        // A second user now holds an open invoice for 50 000, so the same sum is refused for this
        // account and 50 001 is put in the field instead.
        Portal.post("/api/invoice", JSONObject().put("amount", 50000), other)
        field(a, "Summa, so'm").setText("50 000")
        tap(a, "Davom etish")
        wait(a, "Bu summa hozir band")
        assertEquals("50001", field(a, "Summa, so'm").text.toString())
        tap(a, "Davom etish")
        wait(a, "To'lov #2")
        has(a, "50 001 so'm", "8600 1234 5678 9012")
        // The payment timer counts down from 30 minutes, and either reading is accepted because a
        // second may pass before the check.
        assertTrue(texts(a).any { it.startsWith("To'lov kutilmoqda · 29:") || it.startsWith("To'lov kutilmoqda · 30:") })
        portal.markPaid(2)
        // This wait has an explicit limit of 15 000 ms, so the app has time to notice the invoice
        // that was marked paid on the server.
        Portal.idleUntil(15_000) { toast() == "Balans to'ldirildi: +50 001 so'm" }
        // 45 000 + 50 001 = 95 001, and the paid invoice leaves the screen.
        wait(a, "95 001 so'm")
        assertFalse(texts(a).contains("To'lov #2"))
        // Cancelling closes the invoice and the portal drops it.
        tap(a, "To'ldirish"); field(a, "Summa, so'm").setText("70000"); tap(a, "Davom etish"); wait(a, "To'lov #3")
        tap(a, "Bekor qilish")
        assertFalse(texts(a).contains("To'lov #3"))
        // The server's own record of invoice 3 must end up cancelled, not only the view.
        Portal.idleUntil { Api.invoice(app, 3, false).json.optString("status") == "cancelled" }
    }

    @Test fun freeTrialAndItsRefusals() {
        val a = start("ali", "ali12345")
        tap(a, "Bepul sinov olish")
        // Until setTrial(true), the trial is refused with the message that it is switched off.
        Portal.idleUntil { toast() == "Bepul sinov hozir o'chirilgan" }
        portal.setTrial(true)
        tap(a, "Bepul sinov olish")
        Portal.idleUntil { toast() == "Sinov olish uchun hisobni Telegramga ulang" }
        Portal.idleUntil { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals("tg://resolve?domain=bunka_stand_in_bot", shadowOf(a).nextStartedActivity.dataString)
        val d = start("dilnoza", "dilnoza1")
        tap(d, "Bepul sinov olish")
        wait(d, "FAOL · 1 KUN")
        assertEquals("Bepul sinov faollashdi!", toast())
    }

    @Test fun dealerCabinetAndClients() {
        val a = start("ali", "ali12345")
        tap(a, "Diller sifatida kirish")
        tap(a, "Kirish")
        has(a, "Login va parolni kiriting")
        field(a, "Diller login").setText("Diler"); field(a, "Parol").setText("wrong")
        tap(a, "Kirish"); wait(a, "Login yoki parol noto'g'ri")
        field(a, "Parol").setText("diler123")
        tap(a, "Kirish"); wait(a, "Diller · Diler Markaz")
        // 65 clients with 5 left behind "show more" means 60 rows on the first page.
        has(a, "65", "Jami", "65 ta mijoz", "Yana ko'rsatish (5)")
        tap(a, "Yana ko'rsatish (5)")
        has(a, "Mijoz 65")
        tap(a, "Tugayapti")   // the stat filters
        has(a, "4 ta mijoz", "Mijoz 13")
        field(a, "Ism, telefon yoki login bo'yicha qidirish").setText("Mijoz 26")
        // The search filters as text is typed, with no button, so the count is awaited.
        Portal.idleUntil { texts(a).contains("1 ta mijoz") }
        a.onBackPressed()   // BACK clears the search and the filter first
        has(a, "65 ta mijoz")
        tap(a, "Ko'ryapti")
        has(a, "9 ta mijoz")

        // The client sheet: pause, resume, a new link, extend (two taps), delete (confirmed).
        fun op(vararg taps: String) {
            // The row view is captured before the sheet opens. Its hiding shows that the list was
            // redrawn after the action.
            val row = all(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == "Mijoz 7" }
            tap(a, "Mijoz 7"); taps.forEach { tap(a, it) }
            Portal.idleUntil { !row.isShown }
        }
        tap(a, "Mijoz 7")
        has(a, "Tugaydi", "Uzaytirish", "Pauza")
        val old = texts(a).first { it.contains("/p/") }
        a.onBackPressed()
        tap(a, "Mijoz 7"); touch(a, "Pauza")   // the sheet's bottom row lies over the NavBar
        wait(a, "PAUZADA")
        op("Davom ettirish"); has(a, "FAOL · 30 KUN")
        op("Yangi link", "Eski link o'chadi — tasdiqlang")
        tap(a, "Mijoz 7"); assertFalse(texts(a).contains(old)); a.onBackPressed()
        tap(a, "Mijoz 7"); tap(a, "3 oy")
        val armed = all(a.window.decorView).last { (it as? TextView)?.text == "Tasdiqlash →" }.parent as View
        armed.performClick(); armed.performClick()   // the second tap lands while the first one's grant is on its way
        Portal.idleUntil { toast() == "Obuna uzaytirildi" }
        settled(); tap(a, "Yangilash"); settled()
        has(a, "120 000 so'm", "FAOL · 120 KUN")   // 200 000 less 80 000 for the plan once, added to 30 days
        op("O'chirish", "Rostdan o'chirilsinmi?")
        assertFalse(texts(a).contains("Mijoz 7"))

        // Adding a client opens its sheet.
        tap(a, "Yangi mijoz qo'shish")
        field(a, "Ism (masalan: Akmal aka)").setText("Akmal aka")
        tap(a, "Bolalar"); tap(a, "1 oy"); tap(a, "Tasdiqlash →")
        Portal.idleUntil { toast() == "Mijoz qo'shildi" && texts(a).contains("Pleylist") }
        has(a, "Akmal aka")
        a.onBackPressed()

        // A session the portal no longer knows sends the dealer back to the profile.
        portal.reset()
        tap(a, "Yangilash")
        Portal.idleUntil { toast() == "Kabinet sessiyasi tugadi — qayta kiring" }
        assertNull(Api.dealerToken(app))
    }

    @Test fun dealerTopUpAndLeaving() {
        val a = start("ali", "ali12345")
        // The dealer token is stored directly, without the login form, and refreshNav redraws the
        // NavBar so the clients tab appears.
        Portal.post("/api/dealer/login", JSONObject().put("login", "diler").put("password", "diler123")).getString("token")
            .let { Api.setDealerToken(app, it) }
        a.refreshNav(); tap(a, "Mijozlar"); wait(a, "Diller · Diler Markaz")
        tap(a, "To'ldirish")
        field(a, "Summa, so'm").setText("999"); tap(a, "Davom etish")
        has(a, "Kamida 1 000 so'm")
        field(a, "Summa, so'm").setText("100000"); tap(a, "Davom etish")
        wait(a, "To'lov #1")
        portal.markPaid(1)
        Portal.idleUntil(15_000) { toast() == "Balans to'ldirildi: +100 000 so'm" }
        // 200 000 + 100 000 = 300 000 on the dealer's balance.
        wait(a, "300 000 so'm")
        tap(a, "Profil"); wait(a, "Diller kabineti")
        tap(a, "Kabinetdan chiqish")
        // Leaving the cabinet clears the dealer token, and the clients tab goes away with it.
        assertNull(Api.dealerToken(app))
        assertFalse(texts(a).contains("Mijozlar"))
    }

    @Test fun sellerAddsAndRelinksUsers() {
        val s = start("sotuvchi", "seller123")
        Portal.idleUntil { texts(s).contains("Mijozlar") }
        tap(s, "Mijozlar"); wait(s, "Seller · Sotuvchi Aka")
        has(s, "3 ta mijoz", "@jasur", "@zafar")
        tap(s, "Yangi mijoz qo'shish")
        field(s, "Ism (masalan: Akmal aka)").setText("Bobur")
        field(s, "Login (lotin harf/raqam)").setText("Bobur1")
        field(s, "Parol (kamida 6 belgi)").setText("secret1")
        tap(s, "1 oy"); tap(s, "Tasdiqlash →")
        Portal.idleUntil { toast() == "Mijoz qo'shildi" }
        // The login is shown in lower case although it was typed as "Bobur1".
        wait(s, "Yangi link"); has(s, "@bobur1")
        val old = texts(s).first { it.contains("/p/") }
        tap(s, "Yangi link"); tap(s, "Eski link o'chadi — tasdiqlang")
        Portal.idleUntil { toast() == "Bajarildi" }
        // The list is redrawn after the relink, so the old row view must go before the new one is
        // tapped.
        redrawn(s, "Bobur"); tap(s, "Bobur"); wait(s, "Yangi link")
        assertFalse(texts(s).contains(old))
        // The new user signs in with what the seller gave.
        assertEquals("active", Portal.post("/api/login", JSONObject().put("login", "bobur1").put("password", "secret1"))
            .getJSONObject("me").getJSONObject("sub").getString("state"))
    }

    @Test fun writeToAdminAndLogOut() {
        val a = start("ali", "ali12345")
        shadowOf(app).checkActivities(true)   // no Telegram on this device
        tap(a, "Adminga yozish")
        Portal.idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The QR code is the one ImageView in the dialog whose drawable is a BitmapDrawable. ZXing
        // decodes its pixels to check the link.
        val qr = all(dialog.window!!.decorView).filterIsInstance<ImageView>().single { it.drawable is BitmapDrawable }
        val bmp = (qr.drawable as BitmapDrawable).bitmap
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        assertEquals("https://t.me/bunka_stand_in_bot",
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text)
        // The negative button sends the user to install Telegram. Nothing resolves with
        // checkActivities(true), so the app falls back to a toast.
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        Portal.idleUntil { toast() != null }
        assertEquals("Play Market topilmadi. Telegram'ni telefoningizga o'rnating.", toast())
        dialog.dismiss()
        shadowOf(app).checkActivities(false)
        tap(a, "Chiqish")
        // Logging out clears the saved token, finishes the cabinet and starts MainActivity.
        Portal.idleUntil { a.isFinishing }
        assertNull(Bunka.token(app))
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
