/*
 * A custom navigation bar that draws a dark rounded gradient capsule, with one clickable cell per
 * item, and marks the selected item with a yellow radial glow that slides from cell to cell.
 * setItems rebuilds the cells and posts an initial select. select restyles every cell and then
 * either moves glowX at once or animates it toward the chosen cell's center. It posts itself again
 * while the cells have no width yet. onSizeChanged rebuilds the clip path and gradient and
 * reapplies the selection. onDraw paints the background and glow beneath the cells, and
 * dispatchDraw paints the borders above them.
 */
package uz.bunkajon.tv.app

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** Navigatsiya paneli: yumaloq shisha kapsula, har bo'lim belgi va yozuvli uyacha,
 *  tanlangan bo'lim ostida sariq radial nur siljib keladi. */
class NavBar(ctx: Context, private val onSelect: (String) -> Unit) : FrameLayout(ctx) {

    /**
     * key is what select, has and onSelect match on; icon is a drawable resource id handed to
     * setImageResource.
     */
    data class Item(val key: String, val label: String, val icon: Int)

    private val SUN = Color.parseColor("#F7E81C")
    private val OFF = Color.parseColor("#8B90A3")
    private val OFF_EDGE = Color.parseColor("#998B90A3")
    /**
     * One radius is shared by the outline, clip path, background and both borders, so every
     * layer's corners coincide.
     */
    private val RADIUS = Ui.dpf(33)                 // bar burchaklari radiusi

    private val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    private var items: List<Item> = emptyList()
    private val cells = ArrayList<LinearLayout>()
    /**
     * An empty value means nothing is selected yet; select compares against it to decide whether
     * the label animation should play.
     */
    var current = ""
        private set

    /**
     * -1 means no glow has been placed: onDraw and dispatchDraw then skip the glow, and select
     * jumps instead of animating.
     */
    private var glowX = -1f
    private var glowAlpha = 0f
    private var mover: ValueAnimator? = null
    private val rect = RectF()
    private val clip = Path()
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glowP = Paint(Paint.ANTI_ALIAS_FLAG)
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = Ui.dpf(1.6f) }

    init {
        // A ViewGroup skips onDraw by default; without this call neither the background nor the
        // glow would be painted.
        setWillNotDraw(false)
        clipToPadding = false
        elevation = Ui.dpf(16)          // xira soya
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, o: Outline) { o.setRoundRect(0, 0, v.width, v.height, RADIUS) }
        }
        clipToOutline = true
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setPadding(Ui.dp(6), 0, Ui.dp(6), 0)
    }

    fun setItems(list: List<Item>, sel: String) {
        // cells is cleared together with row so that cells[i] stays aligned with items[i], which
        // select relies on.
        items = list; row.removeAllViews(); cells.clear()
        for (item in list) {
            val cell = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                isClickable = true; isFocusable = true
                contentDescription = item.label
            }
            cell.setOnClickListener { select(item.key, true); onSelect(item.key) }
            // Bosganda belgi idishi biroz kichrayadi, qo'yib yuborganda yengil bouns bilan qaytadi.
            cell.setOnTouchListener { v, e ->
                val box = (v as LinearLayout).getChildAt(0)
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> box.animate().scaleX(0.8f).scaleY(0.8f).setDuration(80).setInterpolator(null).start()
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                        box.animate().scaleX(1f).scaleY(1f).setDuration(480)
                            .setInterpolator(OvershootInterpolator(4f)).start()
                }
                // Returning false lets the click listener still receive the gesture after the
                // scale animation starts.
                false
            }

            // Belgi idishi: rangi va ramkasi select() da beriladi (tanlanganida sariq, aks holda kulrang).
            val shell = FrameLayout(context)
            val ic = ImageView(context).apply { setImageResource(item.icon) }
            shell.addView(ic, FrameLayout.LayoutParams(Ui.dp(18), Ui.dp(18), Gravity.CENTER))
            cell.addView(shell, LinearLayout.LayoutParams(Ui.dp(32), Ui.dp(32)))
            val lbl = Ui.text(context, item.label, 12.5f, OFF, Ui.bold, 1).apply { gravity = Gravity.CENTER }
            cell.addView(lbl, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(4) })
            row.addView(cell, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            cells.add(cell)
        }
        // Posting defers the first selection until the new cells are attached; select posts again
        // if they still have zero width.
        current = ""
        post { select(sel, false) }
    }

    fun has(key: String): Boolean = items.any { it.key == key }

    fun select(key: String, anim: Boolean) {
        // An unknown key is ignored, leaving current and the glow unchanged.
        val idx = items.indexOfFirst { it.key == key }; if (idx < 0) return
        // Reselecting the already current key restyles the cells but does not replay the label
        // slide-in.
        val first = current == key
        current = key
        for (i in cells.indices) {
            val sel = i == idx
            val shell = cells[i].getChildAt(0) as FrameLayout
            val ic = shell.getChildAt(0) as ImageView
            val lbl = cells[i].getChildAt(1) as TextView
            shell.background = Ui.round(if (sel) Color.parseColor("#14F7E81C") else Color.TRANSPARENT, 11, if (sel) SUN else OFF_EDGE, 1.8f)
            ic.imageTintList = ColorStateList.valueOf(if (sel) SUN else OFF)
            lbl.setTextColor(if (sel) SUN else OFF)
            // Tanlangan idishning soyasi sariq.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                shell.outlineSpotShadowColor = (if (sel) SUN else Color.BLACK)
                shell.outlineAmbientShadowColor = shell.outlineSpotShadowColor
            }
            shell.elevation = if (sel) Ui.dpf(5) else 0f
            if (sel && anim && !first) {
                lbl.alpha = 0f; lbl.translationY = Ui.dpf(4)        // yozuv pastdan chiqib keladi
                lbl.animate().alpha(1f).translationY(0f).setDuration(240).start()
            }
        }
        val cell = cells[idx]
        // Before layout, a zero width would give a wrong target; current is already updated, and
        // the retry passes no animation, so the glow jumps into place.
        if (cell.width == 0) { post { select(key, false) }; return }   // layout hali bo'lmasa — post
        // This is the center in NavBar coordinates, because row.left includes the 6dp padding.
        // Example: a 360dp bar has a 348dp row, which gives four 87dp cells, so the second cell's
        // center is 6 + 87 + 43.5 = 136.5dp.
        val target = row.left + cell.left + cell.width / 2f
        // A running animator is cancelled so that two animators never write glowX at once.
        mover?.cancel()
        if (anim && glowX >= 0f) {
            val from = glowX
            val a = ValueAnimator.ofFloat(0f, 1f); a.duration = 600
            // The overshoot drives t slightly above 1, so the glow passes the target and settles
            // back.
            a.interpolator = OvershootInterpolator(1.15f)
            a.addUpdateListener {
                val t = it.animatedValue as Float
                glowX = from + (target - from) * t; glowAlpha = 1f; invalidate()
            }
            a.start(); mover = a
        } else { glowX = target; glowAlpha = 1f; invalidate() }
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        rect.set(0f, 0f, w.toFloat(), h.toFloat())
        clip.reset(); clip.addRoundRect(rect, RADIUS, RADIUS, Path.Direction.CW)
        // Shisha foni — yuqorida ochroq, pastga qarab to'qlashadi.
        fill.shader = LinearGradient(0f, 0f, 0f, h.toFloat(), Color.parseColor("#23263A"), Color.parseColor("#12141C"), Shader.TileMode.CLAMP)
        invalidateOutline()
        // A resize moves the cell centers, so the glow is recomputed after children are laid out
        // again; current is cleared only for that reselect.
        if (current.isNotEmpty()) { post { val k = current; current = ""; select(k, false) } }
    }

    override fun onDraw(c: Canvas) {
        c.drawRoundRect(rect, RADIUS, RADIUS, fill)                           // 1) shisha fon
        if (glowX < 0f || cells.isEmpty()) return
        // 2) tanlangan bo'lim ostidagi yorug' dog' (radiusi uyacha kengligidan 1.3 barobar).
        val r = (width - paddingLeft - paddingRight).toFloat() / cells.size * 1.3f
        glowP.shader = RadialGradient(glowX, height / 2f, r,
            intArrayOf(Color.argb((77 * glowAlpha).toInt(), 247, 232, 28),
                Color.argb((36 * glowAlpha).toInt(), 247, 232, 28),
                Color.argb((10 * glowAlpha).toInt(), 247, 232, 28), Color.TRANSPARENT),
            floatArrayOf(0f, .38f, .70f, 1f), Shader.TileMode.CLAMP)
        // Clipping to the rounded path keeps the glow inside the capsule's corners.
        c.save(); c.clipPath(clip); c.drawRect(rect, glowP); c.restore()
    }

    override fun dispatchDraw(c: Canvas) {
        super.dispatchDraw(c)          // hujayralar (belgi + yozuv)
        // Insetting by half the stroke keeps the whole line inside the view, and reducing the
        // radius by the same amount keeps the curve concentric with the capsule.
        val inset = edge.strokeWidth / 2
        val rr = RectF(inset, inset, (width - inset), (height - inset))
        val rad = RADIUS - inset
        // 4) yupqa oq shisha chegara
        edge.shader = null; edge.color = Color.parseColor("#33FFFFFF")
        c.drawRoundRect(rr, rad, rad, edge)
        // 5) yorug' chegara — nur atrofida
        if (glowX < 0f) return
        // The gradient is applied to the stroke, so only the border within 100dp of glowX turns
        // yellow, drawn over the white edge.
        edge.shader = RadialGradient(glowX, height / 2f, Ui.dpf(100),
            intArrayOf(Color.argb(242, 247, 232, 28),
                Color.argb(115, 247, 232, 28), Color.TRANSPARENT),
            floatArrayOf(0f, .5f, 1f), Shader.TileMode.CLAMP)
        c.drawRoundRect(rr, rad, rad, edge)
    }
}
