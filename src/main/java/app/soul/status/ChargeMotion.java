/*
 * Renders an animated charging fill for a battery preview held in a LinearLayout. When the
 * preview's only child is a GalaxyGlyph whose iphone flag is false, draw fades from the scaled
 * preview to a capsule drawn by drawOneUi as progress runs from 0 to 0.25. Otherwise it repaints
 * every child scaled into the bounds, optionally tinted, and overlays the fill on the first child
 * up to the level. blend supplies the fill by picking gradient sprite cells by 30 fps frame and
 * crossfading into the next cell, using the shared paint.
 */
package app.soul.status;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;

final class ChargeMotion {
  // Per-frame values at 30 fps, in thousandths.
  static final int[] WIDTH = {
    19, 184, 262, 417, 553, 689, 825, 893, 951, 951,
    961, 971, 971, 971, 971, 971, 971, 971, 981, 981,
    971, 971, 971, 971, 961, 961, 971, 961, 961, 971,
    961, 971, 971, 961, 961, 971, 961, 961, 961, 961,
    961, 951, 961, 961, 951, 951, 951, 951, 951, 951,
    961, 961, 961, 961, 971, 971, 971, 961, 961, 961,
    971, 961, 971, 971, 971, 961, 971, 971, 961, 961,
    971, 961, 961, 971, 961, 981, 971, 971, 971, 981,
    971, 981, 971, 971, 971, 971, 981, 981, 981, 990,
    990, 990, 981, 981, 990, 981, 990, 981, 981, 1000,
    990, 990, 990, 990, 990, 981, 961, 951, 835, 718,
    534, 359, 233, 107, 0, 0
  };

  final Bitmap bolt;
  final Paint boltPaint;
  /**
   * Sprite sheet of 160x48 cells, ten per row, indexed by frame number; frames up to 115 read
   * cells through row 11, column 5.
   */
  final Bitmap gradient;
  final Paint paint;
  final RectF dest = new RectF();
  final Rect src = new Rect();
  final Rect textBounds = new Rect();
  final Path capsule = new Path();
  final RectF track = new RectF();
  final RectF boltBounds = new RectF();

  /**
   * Maps elapsed milliseconds to a 30 fps frame clamped at the last index, 115: 100 ms gives frame
   * 3, and anything from about 3.834 s on stays at 115.
   */
  static int frame(long elapsed) {
    return Math.min(WIDTH.length - 1, (int) (elapsed * 30L / 1_000L));
  }

  /**
   * Interpolates linearly between neighbouring WIDTH entries: at 50 ms, frames 1 and 2 with
   * fraction 0.5 give (184 + 78 × 0.5) / 1000 = 0.223.
   */
  static float expansion(long elapsed) {
    int current = frame(elapsed);
    int next = Math.min(current + 1, WIDTH.length - 1);
    float fraction = (elapsed * 30L % 1_000L) / 1_000f;
    return (WIDTH[current] + (WIDTH[next] - WIDTH[current]) * fraction) / 1_000f;
  }

  ChargeMotion(Context context) {
    bolt = load(context, "charge-bolt");
    boltPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    boltPaint.setColorFilter(new PorterDuffColorFilter(0xFF222724, PorterDuff.Mode.SRC_IN));
    gradient = load(context, "charge-frames");
    paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
  }

  Bitmap load(Context context, String name) {
    try (InputStream input = context.getAssets().open("galaxy/" + name + ".png")) {
      return BitmapFactory.decodeStream(input);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  void draw(
      Canvas canvas,
      RectF bounds,
      LinearLayout preview,
      int level,
      float progress,
      long elapsed,
      int color) {
    if (preview.getWidth() == 0 || preview.getHeight() == 0) return;
    View firstView = preview.getChildAt(0);
    if (firstView instanceof GalaxyGlyph glyph && !glyph.iphone && preview.getChildCount() == 1) {
      // The crossfade completes at progress 0.25: progress 0.1 gives phase 0.4, so the capsule
      // layer gets alpha 102 and the preview layer 153.
      float previewPhase = Math.min(1f, progress * 4f);
      if (previewPhase >= 1f) {
        drawOneUi(canvas, bounds, glyph, level, elapsed);
        return;
      }
      if (previewPhase > 0f) {
        int capsuleLayer = canvas.saveLayerAlpha(bounds, Math.round(previewPhase * 255));
        drawOneUi(canvas, bounds, glyph, level, elapsed);
        canvas.restoreToCount(capsuleLayer);
      }
      int previewLayer = canvas.saveLayerAlpha(bounds, Math.round((1f - previewPhase) * 255));
      canvas.translate(bounds.left, bounds.top);
      // Maps preview pixels onto bounds; for example, a 200 px wide preview drawn into 100 px
      // bounds scales by 0.5.
      canvas.scale(bounds.width() / preview.getWidth(), bounds.height() / preview.getHeight());
      preview.draw(canvas);
      canvas.restoreToCount(previewLayer);
      return;
    }
    int saved = canvas.save();
    canvas.translate(bounds.left, bounds.top);
    canvas.scale(bounds.width() / preview.getWidth(), bounds.height() / preview.getHeight());
    for (int index = 0; index < preview.getChildCount(); index++) {
      View child = preview.getChildAt(index);
      int childSave = canvas.save();
      canvas.translate(child.getLeft(), child.getTop());
      int childWidth = child.getWidth();
      int childHeight = child.getHeight();
      Paint tintPaint = null;
      // White skips the filter so children keep their own colours; any other colour turns each
      // pixel into its luminance times that colour's channels and scales alpha by the colour's
      // alpha.
      if (color != Color.WHITE) {
        float[] matrix = new float[20];
        for (int channel = 0; channel < 3; channel++) {
          float value = ((color >> (16 - channel * 8)) & 0xFF) / 255f;
          matrix[channel * 5] = value * 0.2126f;
          matrix[channel * 5 + 1] = value * 0.7152f;
          matrix[channel * 5 + 2] = value * 0.0722f;
        }
        matrix[18] = Color.alpha(color) / 255f;
        tintPaint = new Paint();
        tintPaint.setColorFilter(new ColorMatrixColorFilter(matrix));
      }
      // The outer layer bounds the child so the SRC_ATOP fill below lands only on pixels the child
      // drew; the inner layer applies tintPaint, if any, when restored.
      int layer = canvas.saveLayer(0, 0, childWidth, childHeight, null);
      int colorized = canvas.saveLayer(0, 0, childWidth, childHeight, tintPaint);
      child.draw(canvas);
      canvas.restoreToCount(colorized);
      if (child == firstView && progress > 0f) {
        // Fill width follows level: level 40 on a 50 px child covers 20 px.
        dest.set(0, 0, childWidth * level / 100f, childHeight);
        // Alpha scales with progress up to 170, for example 85 at progress 0.5, and both alpha and
        // xfermode are reset afterwards for later users of paint.
        paint.setAlpha(Math.round(170 * progress));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        blend(canvas, dest, elapsed);
        paint.setXfermode(null);
        paint.setAlpha(255);
      }
      canvas.restoreToCount(layer);
      canvas.restoreToCount(childSave);
    }
    canvas.restoreToCount(saved);
  }

  /**
   * Draws a grey capsule, then the animated fill clipped to both the capsule and the level, then
   * the bolt and label centred together as one group.
   */
  private void drawOneUi(Canvas canvas, RectF bounds, GalaxyGlyph glyph, int level, long elapsed) {
    int saved = canvas.save();
    canvas.translate(bounds.left, bounds.top);
    float width = bounds.width();
    float height = bounds.height();
    track.set(0, 0, width, height);
    capsule.rewind();
    capsule.addRoundRect(track, height / 2f, height / 2f, Path.Direction.CW);
    paint.setColor(0xFFA2ABA8);
    canvas.drawRoundRect(track, height / 2f, height / 2f, paint);
    int clipped = canvas.save();
    canvas.clipPath(capsule);
    canvas.clipRect(0, 0, width * level / 100f, height);
    // setColor also resets alpha to 255, which blend then reads as its base alpha.
    paint.setColor(Color.WHITE);
    blend(canvas, track, elapsed);
    canvas.restoreToCount(clipped);
    String text = glyph.label;
    paint.setTypeface(glyph.typeface);
    paint.setTextSize(height * 0.63f);
    paint.setTextAlign(Paint.Align.LEFT);
    paint.setColor(0xFF222724);
    paint.getTextBounds(text, 0, text.length(), textBounds);
    float boltHeight = height * 0.43f;
    float boltWidth = boltHeight * bolt.getWidth() / bolt.getHeight();
    float gap = height * 0.07f;
    float total = boltWidth + gap + paint.measureText(text);
    // Centres bolt, gap and text together: width 100 and total 60 put the bolt's left edge at 20.
    float left = (width - total) * 0.5f;
    boltBounds.set(left, (height - boltHeight) / 2f, left + boltWidth, (height + boltHeight) / 2f);
    canvas.drawBitmap(bolt, null, boltBounds, boltPaint);
    canvas.drawText(text, left + boltWidth + gap, height / 2f - textBounds.exactCenterY(), paint);
    canvas.restoreToCount(saved);
  }

  /**
   * Draws the current frame's cell, then the next cell on top at base alpha times the frame
   * fraction: at 50 ms with base 170, frame 1 draws fully and frame 2 at alpha 85.
   */
  private void blend(Canvas canvas, RectF bounds, long elapsed) {
    int current = frame(elapsed);
    int next = Math.min(current + 1, WIDTH.length - 1);
    int baseAlpha = paint.getAlpha();
    int x = (current % 10) * 160;
    int y = (current / 10) * 48;
    src.set(x, y, x + 160, y + 48);
    canvas.drawBitmap(gradient, src, bounds, paint);
    // The last frame has no successor, so the overlay draw is skipped.
    if (next == current) return;
    x = (next % 10) * 160;
    y = (next / 10) * 48;
    src.set(x, y, x + 160, y + 48);
    paint.setAlpha(Math.round(baseAlpha * (elapsed * 30L % 1_000L) / 1_000f));
    canvas.drawBitmap(gradient, src, bounds, paint);
    paint.setAlpha(baseAlpha);
  }
}
