/*
 * Shows a full-screen animated splash over an activity's existing content and removes it after
 * about two and a half seconds. show() builds the overlay in code, adds it with addContentView and
 * starts staggered animations; the last one fades the overlay out and runs a BkSplash as its end
 * action. That BkSplash holds the overlay and the two endlessly repeating animators, so run() can
 * stop them and detach the overlay, and show() calls run() at once if building fails midway.
 */
package uz.bunkajon.tv.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import uz.bunkajon.tv.R;

/**
 * Runnable that tears the splash down; spin and fade are null when it is created from the failure
 * path in show().
 */
public final class BkSplash implements Runnable {
    private final View overlay;
    private final ObjectAnimator spin;
    private final ObjectAnimator fade;

    private BkSplash(View overlay, ObjectAnimator spin, ObjectAnimator fade) {
        this.overlay = overlay;
        this.spin = spin;
        this.fade = fade;
    }

    /**
     * Builds and animates the splash only on a fresh start of the activity; all sizes are given in
     * dp and converted with toPixels.
     */
    public static void show(Activity activity, Bundle savedState) {
        // A non-null saved state means the activity is being recreated, so the splash is not shown
        // again.
        if (savedState != null) {
            return;
        }
        FrameLayout overlay = null;
        try {
            float density = activity.getResources().getDisplayMetrics().density;
            overlay = new FrameLayout(activity);
            // Being clickable, the overlay consumes touches, so views underneath cannot be tapped
            // while it covers them.
            overlay.setClickable(true);
            overlay.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF1C1233, 0xFF0B0B12, 0xFF221707}));
            LinearLayout column = new LinearLayout(activity);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setGravity(Gravity.CENTER);
            overlay.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            FrameLayout emblem = new FrameLayout(activity);
            // For example, at density 2.75 the 220 dp emblem becomes (int) 605.0 = 605 pixels
            // square.
            int emblemSize = toPixels(density, 220);
            column.addView(emblem, new LinearLayout.LayoutParams(emblemSize, emblemSize));
            View glow = new View(activity);
            GradientDrawable glowDrawable = new GradientDrawable();
            glowDrawable.setShape(GradientDrawable.OVAL);
            glowDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            // A 110 dp radius is half the 220 dp emblem, so the radial glow reaches its last,
            // fully transparent stop at the emblem's edge.
            glowDrawable.setGradientRadius(toPixels(density, 110));
            glowDrawable.setColors(new int[]{0x8CFFC400, 0x338B5CF6, 0});
            glow.setBackground(glowDrawable);
            emblem.addView(glow, new FrameLayout.LayoutParams(emblemSize, emblemSize, Gravity.CENTER));
            View ring = new View(activity);
            GradientDrawable ringDrawable = new GradientDrawable();
            ringDrawable.setShape(GradientDrawable.OVAL);
            ringDrawable.setGradientType(GradientDrawable.SWEEP_GRADIENT);
            // The first and last colors are equal, so the sweep shows no seam where 360 degrees
            // meets 0 while the ring spins.
            ringDrawable.setColors(new int[]{0xFFFFD400, 0xFFFF8A00, 0xFFFF3D7F, 0xFF8B5CF6, 0xFF22D3EE, 0xFFFFD400});
            ring.setBackground(ringDrawable);
            int ringSize = toPixels(density, 168);
            emblem.addView(ring, new FrameLayout.LayoutParams(ringSize, ringSize, Gravity.CENTER));
            View disc = new View(activity);
            disc.setBackground(oval(0xFF0E0C16));
            // The 156 dp disc sits over the 168 dp ring, so only a (168 - 156) / 2 = 6 dp band of
            // the sweep gradient stays visible.
            int discSize = toPixels(density, 156);
            emblem.addView(disc, new FrameLayout.LayoutParams(discSize, discSize, Gravity.CENTER));
            ImageView logo = new ImageView(activity);
            logo.setImageResource(R.mipmap.ic_launcher);
            int logoSize = toPixels(density, 112);
            emblem.addView(logo, new FrameLayout.LayoutParams(logoSize, logoSize, Gravity.CENTER));
            TextView title = new TextView(activity);
            title.setText("BUNKA TV");
            title.setTextSize(30.0f);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setLetterSpacing(0.08f);
            title.setTextColor(0xFFFFD400);
            // The horizontal gradient spans 180 dp and is clamped beyond it; while a shader is set
            // it colors the glyphs instead of the solid text color.
            title.getPaint().setShader(new LinearGradient(0.0f, 0.0f, toPixels(density, 180), 0.0f, new int[]{0xFFFFE36E, 0xFFFFC400, 0xFFFF9F1C}, null, Shader.TileMode.CLAMP));
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleParams.topMargin = toPixels(density, 10);
            column.addView(title, titleParams);
            TextView subtitle = new TextView(activity);
            subtitle.setText("Televizor \u00b7 Telefon \u00b7 Smart TV");
            subtitle.setTextSize(13.0f);
            subtitle.setLetterSpacing(0.12f);
            subtitle.setTextColor(0xA6FFFFFF);
            LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            subtitleParams.topMargin = toPixels(density, 6);
            column.addView(subtitle, subtitleParams);
            activity.addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Timeline in ms: glow 0-900, ring and disc 0-700, logo 180-1030, title 520-1170,
            // subtitle 760-1410, overlay fade 2050-2500.
            glow.setAlpha(0.0f);
            glow.setScaleX(0.5f);
            glow.setScaleY(0.5f);
            glow.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(900).setInterpolator(new DecelerateInterpolator(2.0f)).start();
            ring.setAlpha(0.0f);
            ring.setScaleX(0.4f);
            ring.setScaleY(0.4f);
            ring.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(700).setInterpolator(new OvershootInterpolator(1.4f)).start();
            // With an INFINITE repeat count these animators never stop on their own. They are
            // handed to BkSplash so run() can cancel them.
            ObjectAnimator spinAnimator = ObjectAnimator.ofFloat(ring, "rotation", 0.0f, 360.0f);
            spinAnimator.setDuration(1600L);
            spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
            spinAnimator.setInterpolator(new LinearInterpolator());
            spinAnimator.start();
            // The 900 ms delay starts the pulse just as the glow's fade-in above ends, so the two
            // do not overlap on the glow's alpha; REVERSE swings it 1.0 to 0.55 and back.
            ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(glow, "alpha", 1.0f, 0.55f);
            fadeAnimator.setDuration(800L);
            fadeAnimator.setStartDelay(900L);
            fadeAnimator.setRepeatCount(ValueAnimator.INFINITE);
            fadeAnimator.setRepeatMode(ValueAnimator.REVERSE);
            fadeAnimator.start();
            disc.setScaleX(0.4f);
            disc.setScaleY(0.4f);
            disc.animate().scaleX(1.0f).scaleY(1.0f).setDuration(700).setInterpolator(new OvershootInterpolator(1.4f)).start();
            logo.setAlpha(0.0f);
            logo.setScaleX(0.3f);
            logo.setScaleY(0.3f);
            logo.setRotation(-25.0f);
            logo.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).rotation(0.0f).setStartDelay(180).setDuration(850).setInterpolator(new OvershootInterpolator(1.8f)).start();
            title.setAlpha(0.0f);
            title.setTranslationY(toPixels(density, 26));
            title.animate().alpha(1.0f).translationY(0.0f).setStartDelay(520).setDuration(650).setInterpolator(new DecelerateInterpolator(2.0f)).start();
            subtitle.setAlpha(0.0f);
            subtitle.setTranslationY(toPixels(density, 16));
            subtitle.animate().alpha(1.0f).translationY(0.0f).setStartDelay(760).setDuration(650).setInterpolator(new DecelerateInterpolator(2.0f)).start();
            // The fade-out ends at 2050 + 450 = 2500 ms, and only then does the end action cancel
            // the endless animators and remove the overlay.
            overlay.animate().alpha(0.0f).setStartDelay(2050).setDuration(450).withEndAction(new BkSplash(overlay, spinAnimator, fadeAnimator)).start();
        } catch (Throwable error) {
            // The overlay may or may not be attached yet when this fails; run() handles both by
            // checking its parent.
            if (overlay != null) {
                new BkSplash(overlay, null, null).run();
            }
        }
    }

    private static GradientDrawable oval(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * Each step has its own try, so a failure in one, such as cancelling a null animator from the
     * failure path, does not stop the overlay from being removed.
     */
    public void run() {
        try {
            spin.cancel();
        } catch (Throwable error) {
        }
        try {
            fade.cancel();
        } catch (Throwable error) {
        }
        try {
            ViewParent parent = overlay.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(overlay);
            }
        } catch (Throwable error) {
        }
    }

    /**
     * Truncates toward zero, e.g. 6 dp at density 1.75 gives (int) 10.5 = 10 pixels.
     */
    private static int toPixels(float density, int dp) {
        return (int) (dp * density);
    }
}
