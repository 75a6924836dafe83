/*
 * Central helpers for building screens in code: a colour palette, dp conversion, typefaces, thread
 * hand-off and factories for drawables, views and layout params. init must run before any
 * text-based builder, because text() defaults its face to the lateinit regular, and dp values use
 * the density that init stores. Builders layer on each other: round or sunGrad make a surface,
 * press adds the focus ring and ripple, text supplies the TextView, and button, pill and tag
 * combine these. bg runs work on a fixed pool of four threads, while ui and later post to the main
 * looper; all three swallow any Throwable.
 */
package uz.bunkajon.tv.app

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import uz.bunkajon.tv.R

/**
 * Small view toolkit. Screens are built by composing the primitives below.
 */
@Suppress("TooManyFunctions")
object Ui {

    // ── Palette ───────────────────────────────────────────────────────────
    val BG = Color.parseColor("#0B0C10")
    val BG1 = Color.parseColor("#111218")
    val BG2 = Color.parseColor("#171922")
    val BG3 = Color.parseColor("#20232E")
    /**
     * The eight-digit form puts alpha first, so LINE and LINE2 are translucent white rather than
     * opaque colours.
     */
    val LINE = Color.parseColor("#1AFFFFFF")
    val LINE2 = Color.parseColor("#26FFFFFF")
    val FG = Color.parseColor("#F4F2E8")
    val FG2 = Color.parseColor("#C9C7BD")
    val MUTE = Color.parseColor("#8A8C9C")
    val SUN = Color.parseColor("#F7E81C")
    val AMBER = Color.parseColor("#FFB01C")
    val INK = Color.parseColor("#14151B")          // text drawn ON the yellow
    val OK = Color.parseColor("#5FE39A")
    val BAD = Color.parseColor("#FF7466")

    // ── Metrics / devices ────────────────────────────────────────────────
    private var density = 1f
    /**
     * Holds the isTv flag from the most recent init call.
     */
    var tv = false

    /**
     * Adding 0.5 before truncating rounds to nearest: at density 2.625, dp(12) gives 31.5 + 0.5 =
     * 32. Truncation goes toward zero, so negative inputs do not round the same way. Before init,
     * density is 1 and the value passes through.
     */
    fun dp(v: Number): Int = (v.toFloat() * density + 0.5f).toInt()
    /**
     * Unrounded variant, used for corner radii and Z translation, where fractional pixels are
     * fine.
     */
    fun dpf(v: Number): Float = v.toFloat() * density

    // ── Typography (Onest / Unbounded, falling back to system faces) ─────
    lateinit var regular: Typeface
    lateinit var medium: Typeface
    lateinit var bold: Typeface
    lateinit var display: Typeface

    /**
     * Density and tv are refreshed on every call, but fonts load only once because of the
     * isInitialized guard. The local f falls back when getFont returns null or throws.
     */
    fun init(ctx: Context, isTv: Boolean) {
        density = ctx.resources.displayMetrics.density
        tv = isTv
        if (::regular.isInitialized) return
        fun f(id: Int, fallback: Typeface) =
            try { ResourcesCompat.getFont(ctx, id) ?: fallback } catch (_: Exception) { fallback }
        regular = f(R.font.onest_regular, Typeface.DEFAULT)
        medium = f(R.font.onest_medium, Typeface.DEFAULT)
        bold = f(R.font.onest_bold, Typeface.DEFAULT_BOLD)
        display = f(R.font.unbounded_black, Typeface.DEFAULT_BOLD)
    }

    // ── Threads ──────────────────────────────────────────────────────────
    private val pool: ExecutorService = Executors.newFixedThreadPool(4)
    val main = Handler(Looper.getMainLooper())

    /** Run work off the UI thread; errors are swallowed. */
    fun bg(f: () -> Unit) { pool.execute { try { f() } catch (_: Throwable) {} } }

    /**
     * Returns Handler.post's result, which is false if the main looper is quitting.
     */
    fun ui(f: () -> Unit): Boolean = main.post { try { f() } catch (_: Throwable) {} }

    /** Post a delayed UI callback and hand back the runnable (for cancel). */
    fun later(ms: Long, f: () -> Unit): Runnable =
        Runnable { try { f() } catch (_: Throwable) {} }.also { main.postDelayed(it, ms) }

    // ── Drawables ────────────────────────────────────────────────────────
    fun round(color: Int, r: Number, stroke: Int = 0, strokeW: Number = 1) =
        GradientDrawable().apply {
            // A stroke colour of 0 means no stroke, so a fully transparent stroke cannot be
            // requested.
            setColor(color)
            cornerRadius = dpf(r)
            // The width is clamped to at least 1 px, so a thin width such as 0.2 at density 1
            // (rounding to 0) still draws.
            if (stroke != 0) setStroke(dp(strokeW).coerceAtLeast(1), stroke)
        }

    /**
     * Two-stop gradient with rounded corners, running top-left to bottom-right unless told
     * otherwise.
     */
    fun grad(c1: Int, c2: Int, r: Number, o: GradientDrawable.Orientation = GradientDrawable.Orientation.TL_BR) =
        GradientDrawable(o, intArrayOf(c1, c2)).apply { cornerRadius = dpf(r) }

    fun sunGrad(r: Number) =
        GradientDrawable(GradientDrawable.Orientation.TL_BR,
            intArrayOf(Color.parseColor("#FFF36B"), SUN, AMBER)).apply { cornerRadius = dpf(r) }

    /** Button surface: solid/gradient base + ripple, and a crisp focus ring. */
    fun press(base: GradientDrawable, r: Number, focusStroke: Int = SUN): Drawable {
        // The base is copied through its constant state and mutated, so the focus stroke does not
        // land on the unfocused base. It falls back to base itself when no GradientDrawable copy
        // can be made.
        val focused = (base.constantState?.newDrawable()?.mutate() as? GradientDrawable ?: base)
            .apply { setStroke(dp(2.5f), focusStroke) }
        // StateListDrawable picks the first matching entry, and an empty state set matches
        // everything, so the focused entry must come first.
        val sel = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), focused)
            addState(intArrayOf(), base)
        }
        // The white rounded mask confines the translucent ripple to the button's corner shape;
        // only the mask's alpha matters, not its colour.
        return RippleDrawable(ColorStateList.valueOf(Color.parseColor("#33FFFFFF")),
            sel, round(Color.WHITE, r))
    }

    /**
     * Smooth "the element magnifies toward you" on D-pad focus: scale up and
     * lift on Z. Chains any existing focus listener instead of overwriting it.
     */
    fun zoomOnFocus(v: View, k: Float = 1.06f) {
        // The old listener is captured before being replaced, so it still runs, and runs before
        // the zoom starts.
        val prev = v.onFocusChangeListener
        v.setOnFocusChangeListener { view, hasFocus ->
            prev?.onFocusChange(view, hasFocus)
            // view.animate() retargets from the current values, so focus lost mid-animation
            // reverses smoothly. The 8 dp Z lift deepens the shadow.
            view.animate()
                .scaleX(if (hasFocus) k else 1f)
                .scaleY(if (hasFocus) k else 1f)
                .translationZ(if (hasFocus) dpf(8) else 0f)
                .setDuration(140).setInterpolator(DecelerateInterpolator())
                .start()
        }
    }

    // ── Primitives ───────────────────────────────────────────────────────
    fun text(ctx: Context, s: CharSequence = "", size: Number = 15, color: Int = FG,
             face: Typeface = regular, lines: Int = 0) = TextView(ctx).apply {
        // textSize set this way is in sp, so size scales with the user's font setting.
        text = s; textSize = size.toFloat(); setTextColor(color); typeface = face
        includeFontPadding = false
        setLineSpacing(0f, 1.12f)
        // lines = 0 leaves the line count unlimited; a positive value caps it and ends with an
        // ellipsis.
        if (lines > 0) { maxLines = lines; ellipsize = TextUtils.TruncateAt.END }
    }

    fun title(ctx: Context, s: CharSequence, size: Number = 22) =
        text(ctx, s, size, FG, display).apply { letterSpacing = -0.03f }

    /** Filled / tonal action button with ripple + zoom. */
    fun button(ctx: Context, s: CharSequence, kind: Char = 'y', small: Boolean = false,
               icon: Int = 0, onClick: () -> Unit): TextView = text(ctx, s,
        if (small) 14 else 16,
        when (kind) { 'r' -> BAD; 'y' -> INK; else -> FG },
        bold).apply {
        gravity = Gravity.CENTER
        // The icon takes currentTextColor, which text() has already set from kind ('r' red, 'y'
        // ink, otherwise FG).
        if (icon != 0) withIcon(this, icon, currentTextColor, if (small) 17 else 19)
        val r = if (small) 12 else 15
        // Yellow buttons get a white focus ring; red and tonal ones use the default SUN ring.
        background = press(when (kind) {
            'r' -> round(Color.parseColor("#22FF7466"), r)
            'y' -> sunGrad(r)
            else -> round(Color.parseColor("#14FFFFFF"), r, LINE2)
        }, r, if (kind == 'y') Color.WHITE else SUN)
        setPadding(dp(if (small) 14 else 20), dp(if (small) 9 else 14),
            dp(if (small) 14 else 20), dp(if (small) 9 else 14))
        // Focusable is needed for D-pad navigation to reach the button and trigger zoomOnFocus.
        isFocusable = true; isClickable = true
        setOnClickListener { onClick() }
        zoomOnFocus(this, 1.04f)
    }

    /** Pill chip. */
    fun pill(ctx: Context, s: CharSequence, on: Boolean, onClick: () -> Unit) =
        text(ctx, s, 14, if (on) INK else FG2, bold).apply {
            gravity = Gravity.CENTER; maxLines = 1
            // A 999 dp radius exceeds half of any pill's height, which yields fully rounded ends.
            background = press(
                if (on) round(SUN, 999) else round(Color.parseColor("#0DFFFFFF"), 999, LINE2),
                999, if (on) Color.WHITE else SUN)
            setPadding(dp(16), dp(9), dp(16), dp(9))
            isFocusable = true; isClickable = true
            setOnClickListener { onClick() }
        }

    /** Small upper-case status tag. */
    fun tag(ctx: Context, s: CharSequence, fg: Int = SUN,
            bgc: Int = Color.parseColor("#1FF7E81C")) = text(ctx, s.toString().uppercase(), 11, fg, bold)
        .apply { letterSpacing = 0.06f; background = round(bgc, 999); setPadding(dp(9), dp(4), dp(9), dp(4)) }

    fun withIcon(t: TextView, res: Int, tint: Int = t.currentTextColor, size: Int = 18, gapDp: Int = 8): TextView {
        // Returns t untouched when the resource cannot be loaded. mutate keeps the tint from
        // leaking to other users of the same drawable.
        val d = ContextCompat.getDrawable(t.context, res)?.mutate() ?: return t
        // Bounds must be set by hand because setCompoundDrawablesRelative uses the bounds as
        // given. The icon sits at the start edge, which is the right edge in RTL layouts.
        d.setTint(tint); d.setBounds(0, 0, dp(size), dp(size))
        t.setCompoundDrawablesRelative(d, null, null, null)
        t.compoundDrawablePadding = dp(gapDp)
        return t
    }

    /**
     * pad is in dp and applied equally on all four sides.
     */
    fun icon(ctx: Context, res: Int, tint: Int = FG, pad: Int = 0) = ImageView(ctx).apply {
        setImageResource(res); imageTintList = ColorStateList.valueOf(tint)
        if (pad > 0) setPadding(dp(pad), dp(pad), dp(pad), dp(pad))
    }

    /** Square icon button. */
    fun iconBtn(ctx: Context, res: Int, desc: String,
                bgc: Int = Color.parseColor("#14FFFFFF"), tint: Int = FG,
                r: Int = 14, onClick: () -> Unit) = icon(ctx, res, tint, 11).apply {
        contentDescription = desc
        // The LINE outline is the resting border; press adds the SUN ring on focus.
        background = press(round(bgc, r, LINE), r)
        isFocusable = true; isClickable = true
        setOnClickListener { onClick() }
        zoomOnFocus(this, 1.08f)
    }

    /**
     * Icon and text share one colour, medium weight by default.
     */
    fun note(ctx: Context, res: Int, s: CharSequence, color: Int = AMBER, size: Number = 14) =
        withIcon(text(ctx, s, size, color, medium), res, color, 18)

    fun progress(ctx: Context, track: Int = Color.parseColor("#26FFFFFF")) =
        ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
            // With max 1000, progress is in thousandths: 37.5% is 375. ProgressBar maps this to
            // the clip level, revealing that share of the SUN bar from the start edge.
            max = 1000
            // The layer ids let ProgressBar find the track and the clipped fill.
            progressDrawable = LayerDrawable(arrayOf(
                round(track, 4),
                ClipDrawable(round(SUN, 4), Gravity.START, ClipDrawable.HORIZONTAL)
            )).apply { setId(0, android.R.id.background); setId(1, android.R.id.progress) }
        }

    fun col(ctx: Context, gap: Int = 0, pad: Int = 0) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        if (pad > 0) setPadding(dp(pad), dp(pad), dp(pad), dp(pad))
        // A transparent divider of gap dp, shown only between children, spaces them with no
        // leading or trailing gap.
        if (gap > 0) { showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE; dividerDrawable = space(gap) }
    }

    fun row(ctx: Context, gap: Int = 0) = LinearLayout(ctx).apply {
        // Rows centre children vertically and, unlike col, take no padding argument.
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        if (gap > 0) { showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE; dividerDrawable = space(gap) }
    }

    /**
     * The divider is square, so the same helper works for both orientations.
     */
    private fun space(gap: Int) = GradientDrawable().apply { setSize(dp(gap), dp(gap)); setColor(Color.TRANSPARENT) }

    fun card(ctx: Context, pad: Int = 18, r: Int = 22, color: Int = BG1,
             stroke: Int = LINE) = col(ctx).apply {
        // col is called without a gap, so spacing inside a card comes from the children
        // themselves.
        background = round(color, r, stroke)
        setPadding(dp(pad), dp(pad), dp(pad), dp(pad))
    }

    // ── Layout helpers (terse layout params) ─────────────────────────────
    fun lp(w: Int = ViewGroup.LayoutParams.MATCH_PARENT, h: Int = ViewGroup.LayoutParams.WRAP_CONTENT, weight: Float = 0f,
           marginLeft: Int = 0, marginTop: Int = 0, marginRight: Int = 0, marginBottom: Int = 0) =
        LinearLayout.LayoutParams(if (w > 0) dp(w) else w, if (h > 0) dp(h) else h, weight)
            .apply { setMargins(dp(marginLeft), dp(marginTop), dp(marginRight), dp(marginBottom)) }

    /**
     * Only positive sizes are converted from dp; MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 pass
     * through unchanged, so flp(48) gives dp(48) but flp(0) stays 0.
     */
    fun flp(w: Int = ViewGroup.LayoutParams.MATCH_PARENT, h: Int = ViewGroup.LayoutParams.MATCH_PARENT, g: Int = Gravity.NO_GRAVITY) =
        FrameLayout.LayoutParams(if (w > 0) dp(w) else w, if (h > 0) dp(h) else h, g)

    // ── Small utilities ──────────────────────────────────────────────────
    fun View.gone(b: Boolean = true) = apply { visibility = if (b) View.GONE else View.VISIBLE }

    /**
     * Does nothing when the view has no parent or its parent is not a ViewGroup.
     */
    fun removeSelf(v: View) { (v.parent as? ViewGroup)?.removeView(v) }

    fun fadeIn(v: View, ms: Long = 180) {
        // Alpha is forced to 0 first, so the fade starts from invisible even if the view was
        // already showing.
        v.alpha = 0f; v.animate().alpha(1f).setDuration(ms).start()
    }

    fun count(tv: TextView, to: Int, suffix: String = "") {
        // Counts from 0 to `to` over 500 ms, formatting each frame with money plus suffix; a
        // negative target counts downward. The parameter tv shadows the object's tv flag.
        ValueAnimator.ofInt(0, to).apply {
            duration = 500
            addUpdateListener { tv.text = "${money(it.animatedValue as Int)}$suffix" }
        }.start()
    }

    /** 12500 → "12 500" (uz thousands separator). */
    fun money(n: Number): String {
        // toLong truncates fractions, so 12500.9 shows as "12 500". For -1234 the reversed text is
        // "4321-": a space goes in at index 3 before '1', and the minus at index 4 gets none, so
        // the result is "-1 234".
        val s = n.toLong().toString()
        val sb = StringBuilder()
        // Walk the digits from the right; no separator right before the minus sign.
        s.reversed().forEachIndexed { i, ch ->
            if (i > 0 && i % 3 == 0 && ch != '-') sb.append(' ')
            sb.append(ch)
        }
        // Reversing restores left-to-right digit order.
        return sb.reverse().toString()
    }

    /**
     * money's grouping with the " so'm" suffix appended.
     */
    fun som(n: Number) = "${money(n)} so'm"
}
