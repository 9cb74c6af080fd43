/*
 * Draws an animated charging pill: a black body grows in from the centre, shows a "Charging"
 * label, the level percentage and a battery gauge, then shrinks away by 2400 ms. Both bitmaps load
 * once in the constructor, and one shared Paint and RectF serve every draw. tint draws into
 * whatever rect currently holds, so rect must be set before each call.
 */
package app.soul.status;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.IOException;
import java.io.InputStream;

final class IslandCharge {
    final Bitmap body, battery; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final RectF rect = new RectF(); final float density;

    IslandCharge(Context c) { density = c.getResources().getDisplayMetrics().density; body = load(c, "island"); battery = load(c, "battery0"); paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); }
    Bitmap load(Context c, String name) { try (InputStream in = c.getAssets().open("iphone/" + name + ".png")) { return BitmapFactory.decodeStream(in); } catch (IOException e) { throw new IllegalStateException(e); } }
    /**
     * White paint with a SRC_IN filter replaces every pixel's colour while keeping the bitmap's
     * alpha; the filter is cleared so later text isn't tinted.
     */
    void tint(Canvas canvas, Bitmap b, int color) { paint.setColor(0xffffffff); paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)); canvas.drawBitmap(b, null, rect, paint); paint.setColorFilter(null); }

    void draw(Canvas canvas, int width, int height, int level, long elapsed) {
        // Ramps up over 245 ms and down over the last 215 ms, clamped to 0..1, then smoothstepped;
        // elapsed 122.5 gives 0.5, which stays 0.5.
        float growIn = Math.min(elapsed / 245f, (2400 - elapsed) / 215f), p = Math.max(0f, Math.min(1f, growIn)); p = p * p * (3f - 2f * p);
        // Height is capped at 28 dp; width grows from 2.8h to 9.1h, capped at 88% of the view.
        float h = Math.min(height * .93f, density * 28f), w = Math.min(width * .88f, h * (2.8f + 6.3f * p)), x = (width - w) / 2f, y = (height - h) / 2f;
        // The whole pill fades with p through this layer, which is composited at restoreToCount.
        int layer = canvas.saveLayerAlpha(x, y, x + w, y + h, (int) (255 * p));
        rect.set(x, y, x + w, y + h); tint(canvas, body, 0xff000000);
        if (p > .45f) {
            // Text fades in as p goes from .45 to 1; p .725 gives alpha 128.
            paint.setAlpha(Math.round((p - .45f) * 255 / .55f)); paint.setTextSize(h * .41f); paint.setColorFilter(null);
            float baseline = height / 2f - (paint.ascent() + paint.descent()) / 2f;
            paint.setColor(Color.argb(paint.getAlpha(), 255, 255, 255)); paint.setTextAlign(Paint.Align.LEFT); canvas.drawText("Charging", x + h * .33f, baseline, paint);
            float bx = x + w - h * .32f; paint.setColor(Color.argb(paint.getAlpha(), 0x79, 0xee, 0x94)); paint.setTextAlign(Paint.Align.RIGHT); canvas.drawText(level + "%", bx - h * 1.12f, baseline, paint);
            rect.set(bx - h, height / 2f - h * .23f, bx, height / 2f + h * .23f); tint(canvas, battery, 0xff405a47);
            // Fill is clipped to 92% of the gauge width times level, so level 50 fills 46%.
            canvas.save(); canvas.clipRect(rect.left, rect.top, rect.left + rect.width() * .92f * level / 100f, rect.bottom); tint(canvas, battery, 0xff81f38d); canvas.restore();
        }
        canvas.restoreToCount(layer);
    }
}
