/*
 * Renders one status glyph, battery, Wi-Fi or, for any other kind, mobile signal, from one of two
 * art sets chosen by iphone. onMeasure derives the width from heightPx and a logical width chosen
 * by kind. onDraw maps the view to the 64-unit space and dispatches by kind, and every sprite goes
 * through sprite, which loads a bitmap sized from heightPx and tints it with SRC_IN. One shared
 * paint carries color, alpha, xfermode and filter between steps, so the order in which those are
 * set matters.
 */
package app.soul.status;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

/** Draws a status glyph from PNG art, tints it to the current bar, and fills
 * the battery by charge level. Drawing happens in a 64-unit-high logical space
 * scaled to the view while keeping the glyph's aspect ratio. */
final class GalaxyGlyph extends View {
    /**
     * Shared by all drawing steps; each step sets the fields it needs, and the battery code resets
     * its xfermode before returning.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    final String kind, label;
    final Typeface typeface;
    final int level, tint;
    final boolean charging, iphone;
    /**
     * Pixel height from maxHeightDp, at least 1; it is used for measuring and for choosing the
     * bitmap sample size.
     */
    final int heightPx;
    final float logicalWidth;

    GalaxyGlyph(Context context, String kind, String label, int level, int tint,
                int maxHeightDp, String fontFamily, boolean charging, boolean iphone) {
        super(context);
        this.kind = kind; this.label = label; this.level = level; this.tint = tint;
        this.charging = charging; this.iphone = iphone;
        heightPx = Math.max(1, Math.round(maxHeightDp * context.getResources().getDisplayMetrics().density));
        // Logical width per glyph kind, relative to a 64-unit height.
        logicalWidth = iphone ? (kind.equals("Battery") ? 134 : kind.equals("Wi-Fi") ? 86 : 95)
                : kind.equals("Battery") ? 106 + (charging ? 16 : 0)
                : kind.equals("Wi-Fi") ? (label.isEmpty() ? 83 : 106)
                : (label.isEmpty() ? 76 : 116);
        // Weight 700 is applied on top of the named family, so labels draw bold whatever weight
        // fontFamily has.
        this.typeface = Typeface.create(Typeface.create(fontFamily, Typeface.NORMAL), 700, false);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // Height follows the parent's limits and width is derived from it; e.g. 66 px for a
        // non-charging Galaxy battery gives round(66 * 106 / 64) = 109.
        int height = resolveSize(heightPx, heightSpec);
        int width = Math.round(height * logicalWidth / 64f);
        setMeasuredDimension(resolveSize(width, widthSpec), height);
    }

    /**
     * full false fades the tint to 28% of its own alpha for the empty part; e.g. an opaque tint
     * gets alpha round(255 * .28) = 71.
     */
    void ink(boolean full) {
        paint.setColor(tint);
        paint.setAlpha(Math.round(Color.alpha(tint) * (full ? 1 : .28f)));
    }

    @Override protected void onDraw(Canvas canvas) {
        // Saving here keeps the centering transform from leaking into drawing that follows on this
        // canvas.
        canvas.save();
        // Preserve the glyph's logical aspect ratio and center it in the view.
        float scale = Math.min(getWidth() / logicalWidth, getHeight() / 64f);
        canvas.translate((getWidth() - logicalWidth * scale) / 2f,
                (getHeight() - 64f * scale) / 2f);
        canvas.scale(scale, scale);
        if (kind.equals("Battery")) battery(canvas);
        else if (kind.equals("Wi-Fi")) wifi(canvas);
        else mobile(canvas);
        canvas.restore();
    }

    void battery(Canvas canvas) {
        if (iphone) { iphoneBattery(canvas); return; }
        // The offscreen layer lets the CLEAR mode below erase only battery pixels, cutting the
        // label out of the battery instead of punching through to whatever lies under the view.
        canvas.saveLayer(0, 0, logicalWidth, 64, null);
        // The same sprite serves as faint outline and, clipped, as the fill.
        RectF full = new RectF(0, 1, logicalWidth, 63);
        paint.setStyle(Paint.Style.FILL);
        ink(false); sprite(canvas, "battery0", full);
        canvas.save();
        // The fill clip grows linearly with level; e.g. level 50 on a 106-unit battery clips at 53
        // units.
        canvas.clipRect(0, 0, logicalWidth * (iphone ? .92f : 1f) * level / 100f, 64);
        ink(true); sprite(canvas, "battery0", full);
        canvas.restore();
        // While charging the label is drawn in a contrasting color; otherwise
        // it is cut out of the battery layer.
        if (charging) paint.setColor(Color.luminance(tint) > .35 ? 0xff252525 : 0xffffffff);
        else paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setTypeface(typeface); paint.setTextSize(48);
        paint.setTextAlign(Paint.Align.CENTER);
        // Charging reserves 36 units on the left for the bolt; a label wider than the gap shrinks
        // proportionally, e.g. 120 units at size 48 in a 90-unit gap becomes size 36.
        float left = charging ? 36f : 8f, right = logicalWidth - 8f;
        float text = paint.measureText(label);
        if (text > right - left) paint.setTextSize(48 * (right - left) / text);
        Rect bounds = new Rect();
        paint.getTextBounds(label, 0, label.length(), bounds);
        // Subtracting the bounds' center puts the text's visual center on the 64-unit midline,
        // whatever the font metrics.
        canvas.drawText(label, (left + right) / 2f, 32 - bounds.exactCenterY(), paint);
        if (charging) {
            // Without a label the bolt is centered, otherwise it sits inside the reserved left
            // area; because sprite tints the bolt with the paint's current color, it gets the same
            // contrast color as the label.
            paint.setXfermode(null); float boltX = label.isEmpty() ? (logicalWidth - 23f) / 2f : 10f;
            sprite(canvas, "charge-bolt", new RectF(boltX, 15, boltX + 23f, 49));
        }
        // Clearing the xfermode keeps CLEAR from leaking into later draws with the shared paint.
        paint.setXfermode(null);
        canvas.restore();
    }

    /**
     * The iPhone-style art uses the full height, a fill clipped at 91.8% of the width at level
     * 100, and a fill drawn in a fixed color while charging, otherwise in the opaque tint.
     */
    private void iphoneBattery(Canvas canvas) {
        RectF full = new RectF(0, 0, logicalWidth, 64);
        canvas.saveLayer(0, 0, logicalWidth, 64, null);
        ink(false); sprite(canvas, "battery0", full);
        canvas.save();
        canvas.clipRect(0, 0, logicalWidth * .918f * level / 100f, 64);
        int silhouetteInk = charging ? 0xff34c759 : tint | 0xff000000;
        ink(true); sprite(canvas, "battery0", full, silhouetteInk);
        canvas.restore();
        // An empty label leaves just the sprite and its fill.
        if (!label.isEmpty()) {
            paint.setTypeface(typeface); paint.setTextSize(45);
            paint.setTextAlign(Paint.Align.CENTER);
            Rect bounds = new Rect();
            paint.getTextBounds(label, 0, label.length(), bounds);
            float x = logicalWidth * .459f, y = 32 - bounds.exactCenterY();
            // Draw the label in the tint, then redraw the part over the fill
            // in black or white for contrast.
            ink(true); canvas.drawText(label, x, y, paint);
            canvas.save();
            canvas.clipRect(0, 0, logicalWidth * .918f * level / 100f, 64);
            // The part of the label over the fill is black when the fill's luminance is above 0.45
            // or the battery is charging, otherwise white.
            paint.setColor(Color.luminance(silhouetteInk) > .45f
                    || charging ? 0xff000000 : 0xffffffff);
            canvas.drawText(label, x, y, paint);
            canvas.restore();
        }
        canvas.restore();
    }

    void sprite(Canvas canvas, String name, RectF bounds) {
        // Only the bolt takes the paint's current color; other sprites take the opaque tint, while
        // the paint's alpha set by ink still applies when drawing.
        sprite(canvas, name, bounds, name.equals("charge-bolt") ? paint.getColor() : tint | 0xff000000);
    }

    private void sprite(Canvas canvas, String name, RectF bounds, int ink) {
        String path = (iphone ? "iphone/" : "galaxy/") + name + ".png";
        // The bitmap is requested at the pixel height the bounds will take; e.g. a 34-unit bolt in
        // a 66 px glyph asks for round(66 * 34 / 64) = 35 px.
        int height = Math.max(1, Math.round(heightPx * bounds.height() / 64f));
        Bitmap image = IconBitmaps.get(getContext(), path, height);
        // A missing asset is skipped, and the rest of the glyph still draws.
        if (image == null) return;
        paint.setFilterBitmap(true);
        // SRC_IN gives every drawn pixel the ink color while keeping the art's alpha shape; the
        // filter is cleared right after the draw.
        paint.setColorFilter(new PorterDuffColorFilter(ink, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(image, null, bounds, paint); paint.setColorFilter(null);
    }

    void wifi(Canvas canvas) {
        ink(true);
        // The level is clamped to 0..4 to choose one of five sprites; e.g. -1 shows wifi0 and 7
        // shows wifi4.
        sprite(canvas, "wifi" + Math.min(4, Math.max(0, level)),
                new RectF(0, 0, iphone ? 86 : 82.4f, 64));
        if (!label.isEmpty()) {
            paint.setTypeface(typeface);
            paint.setTextSize(28); paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(label, 83, 58, paint);
        }
    }

    void mobile(Canvas canvas) {
        ink(true);
        // The Galaxy art is right-aligned, leaving the left part of the logical width for the
        // label; the iPhone art starts at 0.
        float iconWidth = iphone ? 0f : logicalWidth - 75.4f;
        sprite(canvas, "cell" + Math.min(4, Math.max(0, level)),
                new RectF(iconWidth, 0, logicalWidth, 64));
        if (!label.isEmpty()) {
            paint.setTypeface(typeface); paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(26);
            canvas.drawText(label, 0, 23, paint);
        }
    }
}
