/*
 * Supplies shared styling for the editor screen: a fixed color palette, dp conversion, rounded and
 * ripple backgrounds, and text and switch styling. It also provides an entry animation, a status
 * pill, and two custom-drawn pieces: Mark, a view showing a check or an exclamation mark, and
 * Arrow, a chevron drawable. The background helpers create new drawables on each call, so one
 * view's background is never shared with another's.
 */
package app.soul.status;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

final class EditorUi {
    static final int INK = 0xff201e30;
    static final int MUTED = 0xff625f76;
    static final int PAGE = 0xfff4f3fa;
    static final int WHITE = 0xffffffff;
    static final int SOFT = 0xffebe6fd;
    static final int ACCENT = 0xff6044bd;
    static final int GOOD = 0xffd9f7e7;
    static final int BAD = 0xffffe3e8;
    static final int GREEN = 0xff08653f;
    static final int RED = 0xffac2539;

    /**
     * Scales dp by the display density and rounds; e.g. 16 at density 2.75 gives 44 px.
     */
    static int dp(Context c, int value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    /**
     * radius is given in dp and converted here, so callers pass design values.
     */
    static GradientDrawable shape(Context c, int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radius));
        return d;
    }

    static RippleDrawable ripple(Context c, int color, int radius) {
        // The white shape is the ripple's mask, so only its rounded outline bounds the translucent
        // ripple color and its own color is not drawn.
        ColorStateList rings = ColorStateList.valueOf(0x246248c4);
        return new RippleDrawable(rings, shape(c, color, radius), shape(c, WHITE, radius));
    }

    static LinearLayout.LayoutParams space(Context c, int top) {
        // Full width and its own height, with only a top margin set.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(c, top);
        return p;
    }

    static TextView type(Context c, String text, int sp, int color, boolean bold) {
        TextView v = new TextView(c);
        v.setText(text);
        v.setTextColor(color);
        v.setTextSize(sp);
        // Weight comes from the font family name, not from a bold style.
        v.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        v.setGravity(Gravity.CENTER_VERTICAL);
        // Without font padding the text box hugs the glyphs, so vertical spacing comes only from
        // the callers' margins and padding.
        v.setIncludeFontPadding(false);
        return v;
    }

    static void enter(View v, int fromDp, int delay) {
        // Cancelling first lets a repeated call restart from the offset instead of racing a
        // running animation.
        v.animate().cancel();
        // With system animations off, the view is put straight into its final state so it never
        // stays at the faded start values.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            v.setAlpha(1f);
            v.setTranslationY(0);
            return;
        }
        // Starts fromDp lower (for positive values) at 12% opacity, then eases to rest over 240 ms
        // after delay ms.
        v.setTranslationY(dp(v.getContext(), fromDp));
        v.setAlpha(.12f);
        v.animate().alpha(1f).translationY(0).setDuration(240)
                .setStartDelay(delay).setInterpolator(new DecelerateInterpolator(1.7f)).start();
    }

    /**
     * included picks the green pair and otherwise the red pair, for both the text and the
     * background.
     */
    static void pill(TextView v, String text, boolean included) {
        Context c = v.getContext();
        v.setText(text);
        v.setTextColor(included ? GREEN : RED);
        v.setBackground(shape(c, included ? GOOD : BAD, 24));
        v.setGravity(Gravity.CENTER);
        v.setPadding(dp(c, 10), dp(c, 6), dp(c, 10), dp(c, 6));
    }

    static void styleSwitch(Switch sw) {
        Context c = sw.getContext();
        sw.setTextColor(INK);
        sw.setTextSize(16);
        sw.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        sw.setSwitchPadding(dp(c, 10));
        sw.setMinHeight(dp(c, 52));
        sw.setPadding(dp(c, 14), dp(c, 8), dp(c, 12), dp(c, 8));
        sw.setBackground(ripple(c, WHITE, 16));
        // The empty state set matches every state, so it must come last: it makes unchecked
        // switches fall through to the grey tints.
        int[][] states = {{android.R.attr.state_checked}, {}};
        sw.setThumbTintList(new ColorStateList(states, new int[]{ACCENT, 0xff888499}));
        sw.setTrackTintList(new ColorStateList(states, new int[]{0xffcfc3ff, 0xffe4e1ed}));
    }

    static void selected(Button b, boolean selected) {
        b.setSelected(selected);
        b.setTextColor(selected ? WHITE : INK);
        // The background is replaced on each call, so toggling swaps the fill between ACCENT and a
        // light fill while keeping the ripple.
        b.setBackground(ripple(b.getContext(), selected ? ACCENT : 0xffebe9f3, 14));
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    /**
     * Icon view that fills a circle and draws a check or an exclamation mark in the GOOD/GREEN or
     * BAD/RED pair, chosen by ok.
     */
    static class Mark extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean ok;
        /**
         * Accessibility services skip this view; only its drawing conveys the state.
         */
        Mark(Context c) { super(c); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        void state(boolean ok) { this.ok = ok; invalidate(); }
        @Override protected void onDraw(Canvas canvas) {
            // The canvas is centered and scaled so that radius 1 reaches the edge of the shorter
            // side, and every coordinate below is in that unit space.
            float unit = Math.min(getWidth(), getHeight()) * .5f;
            canvas.translate(getWidth() * .5f, getHeight() * .5f);
            canvas.scale(unit, unit);
            p.setStyle(Paint.Style.FILL);
            p.setColor(ok ? GOOD : BAD);
            canvas.drawCircle(0, 0, 1, p);
            p.setColor(ok ? GREEN : RED);
            // Stroke width is in unit space too, 0.135 of the radius, so it scales with the view.
            p.setStrokeWidth(.135f);
            p.setStrokeCap(Paint.Cap.ROUND);
            if (ok) {
                canvas.drawLine(-.42f, 0, -.12f, .30f, p);
                canvas.drawLine(-.12f, .30f, .43f, -.31f, p);
            } else {
                // When not ok, a vertical bar above a dot forms an exclamation mark.
                canvas.drawLine(0, -.42f, 0, .06f, p);
                canvas.drawCircle(0, .38f, .085f, p);
            }
        }
    }

    /**
     * Right-pointing chevron in a 16 dp square; alpha and color filter go to its single paint, and
     * it reports itself as translucent because only the strokes are painted.
     */
    static final class Arrow extends Drawable {
        final int size;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Arrow(Context c) { size = dp(c, 16); p.setColor(0xff8a829e); p.setStrokeWidth(dp(c, 2)); p.setStrokeCap(Paint.Cap.ROUND); }
        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        @Override public void setAlpha(int a) { p.setAlpha(a); }
        @Override public void setColorFilter(ColorFilter cf) { p.setColorFilter(cf); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public void draw(Canvas canvas) {
            canvas.drawLine(size * .35f, size * .2f, size * .65f, size * .5f, p);
            canvas.drawLine(size * .65f, size * .5f, size * .35f, size * .8f, p);
        }
    }
}
