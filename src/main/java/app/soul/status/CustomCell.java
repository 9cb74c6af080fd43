/*
 * Draws a battery glyph from asset bitmaps; the static factories return a GalaxyGlyph for "One UI"
 * and "iOS" and a sized CustomCell otherwise. Plain styles draw the mask faintly, redraw it opaque
 * clipped to the level, and may add a bolt or an outlined number. Pet styles swap awake, sleeping
 * or base artwork, bob while charging, and play a 750 ms tilt or tail wag once fullStart is set at
 * full charge. Decoded bitmaps live in one static map keyed by asset path.
 */
package app.soul.status;

import android.animation.ValueAnimator;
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
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class CustomCell extends View {

  /**
   * Styles with their own mask under custom/; any other name falls back to the Capsule mask.
   */
  static final String[] STYLES = {
      "Capsule", "Classic", "Segments", "Dots", "Arc", "Steps", "Cat", "Bunny",
      "Axolotl", "Starcloud"
  };

  static final String[] OPTIONS = {
    "One UI", "iOS", "Capsule", "Classic", "Segments", "Dots", "Arc", "Steps",
    "Cat", "Bunny", "Axolotl", "Starcloud"
  };

  /**
   * When true, turns off the charging bob below 100%, but not the full-charge animation.
   */
  boolean customMotion;
  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  final RectF rect = new RectF();
  final Bitmap mask;
  final Bitmap bolt;
  final boolean pet;
  final int level;
  private final Paint digits = new Paint(Paint.ANTI_ALIAS_FLAG);
  private String number;
  final String animal;
  boolean powered;

  /**
   * The negative default keeps since above 750 ms, so no full-charge animation plays until this is
   * set.
   */
  long fullStart = -10_000;

  static View artwork(
      Context context, String style, int level, boolean charging, int tint, int heightDp, String fontFamily) {
    if ("One UI".equals(style) || "iOS".equals(style)) {
      // One UI and iOS use the glyph renderer; iOS carries no drawn number here.
      boolean ios = "iOS".equals(style);
      return new GalaxyGlyph(context, "Battery", ios ? "" : Integer.toString(level),
          level, tint, heightDp, fontFamily, charging, ios);
    }
    CustomCell glyph = new CustomCell(context, style, level, charging);
    // Height is heightDp in density units, and width is double except for Arc: heightDp 12 at
    // density 2 gives a 48 × 24 px view.
    int heightPx = Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    glyph.setLayoutParams(new LinearLayout.LayoutParams(
        "Arc".equals(style) ? heightPx : heightPx * 2, heightPx));
    return glyph;
  }

  /**
   * A battery glyph, optionally showing the level as a number inside it.
   */
  static View percentageArt(
      Context context, String style, int level, boolean charging, int tint, int heightDp, String fontFamily, String place) {
    boolean inside = "Inside".equals(place);
    if ("One UI".equals(style) || "iOS".equals(style)) {
      return new GalaxyGlyph(context, "Battery", inside ? Integer.toString(level) : "",
          level, tint, heightDp, fontFamily, charging, "iOS".equals(style));
    }
    // The cast holds because artwork returns a CustomCell for every style other than the two
    // handled above.
    CustomCell glyph = (CustomCell) artwork(context, style, level, charging, tint, heightDp, fontFamily);
    if (inside) glyph.number = Integer.toString(level);
    return glyph;
  }

  CustomCell(Context context, String animal, int level, boolean powered) {
    super(context);
    this.animal = animal;
    this.powered = powered;
    pet = Arrays.asList("Cat", "Bunny", "Axolotl", "Starcloud").contains(animal);
    mask = image(context, "custom/" + (!Arrays.asList(STYLES).contains(animal) ? "Capsule" : animal) + ".png");
    bolt = powered ? image(context, "galaxy/charge-bolt.png") : null;
    this.level = Math.max(0, Math.min(100, level));
    setContentDescription("Battery " + this.level + "%" + (powered ? ", charging" : ""));
  }

  /**
   * Decodes each asset path once and reuses the bitmap; a failed read throws IllegalStateException
   * and caches nothing.
   */
  static Bitmap image(Context context, String name) {
    Bitmap bitmap = images.get(name);
    if (bitmap == null) {
      try (InputStream input = context.getAssets().open(name)) {
        bitmap = BitmapFactory.decodeStream(input);
        images.put(name, bitmap);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }
    return bitmap;
  }

  @Override protected void onDraw(Canvas canvas) {
    drawBattery(canvas);
    if (number == null) return;
    float height = getHeight();
    float width = getWidth();
    digits.setTypeface(Typeface.DEFAULT_BOLD);
    digits.setTextAlign(Paint.Align.CENTER);
    digits.setTextSize(height * 0.74f);
    // Shrinks text to 88% of the width: size 20 measuring 110 in a 100 px view becomes 20 × 88 /
    // 110 = 16.
    if (digits.measureText(number) > width * 0.88f) {
      digits.setTextSize(digits.getTextSize() * width * 0.88f / digits.measureText(number));
    }
    float baseline = (height - digits.ascent() - digits.descent()) * 0.5f;
    // The black stroke is drawn first and the white fill over it, leaving a dark outline around
    // each digit.
    digits.setStyle(Paint.Style.STROKE);
    digits.setStrokeWidth(height * 0.13f);
    digits.setStrokeJoin(Paint.Join.ROUND);
    digits.setColor(Color.BLACK);
    canvas.drawText(number, width / 2f, baseline, digits);
    digits.setStyle(Paint.Style.FILL);
    digits.setColor(Color.WHITE);
    canvas.drawText(number, width / 2f, baseline, digits);
  }

  private static final Map<String, Bitmap> images = new HashMap<>();

  private void drawBattery(Canvas canvas) {
    float width = getWidth();
    float height = getHeight();
    if (pet) {
      boolean resting = !powered && level < 20;
      Bitmap pose = powered
          ? image(getContext(), "custom/" + animal + "Awake.png")
          : resting ? image(getContext(), "custom/" + animal + "Sleep.png") : mask;
      long since = SystemClock.uptimeMillis() - fullStart;
      boolean triumph = powered && level == 100 && since >= 0 && since < 750;
      // Animation runs only while shown and with animators enabled, either as the full-charge
      // flourish or as the bob while charging below 100 without customMotion.
      boolean breathing = (triumph || (powered && level < 100 && !customMotion))
          && isShown() && getWindowVisibility() == VISIBLE && ValueAnimator.areAnimatorsEnabled();
      float phase = (float) (2 * Math.PI * (SystemClock.uptimeMillis() % 1600) / 1600);
      // A 1600 ms cycle lifts from 0 up to 9% of the height at mid-cycle; never at 100%, so the
      // flourish does not bob.
      float motion = breathing && level < 100 ? (float) (height * 0.045 * (1 - Math.cos(phase))) : 0;
      float max = 0.90f * height;
      float visibleScale = Math.min(width / pose.getWidth(), max / pose.getHeight());
      float visibleWidth = pose.getWidth() * visibleScale;
      float visibleHeight = pose.getHeight() * visibleScale;
      rect.set((width - visibleWidth) / 2f, height - visibleHeight - motion,
          (width + visibleWidth) / 2f, height - motion);
      // Rises from 0 to 1 and back over 750 ms, peaking at 375 ms.
      float flourish = breathing && triumph
          ? (float) Math.sin(since * Math.PI / 750) : 0;
      canvas.save();
      if (!animal.equals("Cat")) {
        // Non-cats tilt up to 9 degrees about the bottom centre; cats stay upright and wag through
        // the mesh instead.
        canvas.rotate(flourish * 9, rect.centerX(), rect.bottom);
      }
      // A faint full pose, then the opaque pose clipped to the level's share of the width.
      paint.setAlpha(100);
      drawPose(canvas, pose, flourish);
      canvas.save();
      canvas.clipRect(rect.left, rect.top, rect.left + visibleWidth * level / 100f, rect.bottom);
      paint.setAlpha(255);
      drawPose(canvas, pose, flourish);
      canvas.restore();
      canvas.restore();
      if (breathing) postInvalidateOnAnimation();
      return;
    }
    rect.set(0, 0, width, height);
    int layer = canvas.saveLayer(rect, null);
    paint.setAlpha(65);
    canvas.drawBitmap(mask, null, rect, paint);
    canvas.save();
    canvas.clipRect(0, 0, width * level / 100f, height);
    paint.setAlpha(255);
    canvas.drawBitmap(mask, null, rect, paint);
    canvas.restore();
    if (bolt != null && number == null) {
      rect.set(width / 2f - height * 0.16f, height * 0.22f, width / 2f + height * 0.16f, height * 0.78f);
      paint.setColorFilter(new PorterDuffColorFilter(0xFF282828, PorterDuff.Mode.SRC_IN));
      canvas.drawBitmap(bolt, null, rect, paint);
      paint.setColorFilter(null);
      // For square masks the bolt is drawn again with its own colours over the dark copy.
      if (mask.getWidth() == mask.getHeight()) canvas.drawBitmap(bolt, null, rect, paint);
    }
    canvas.restoreToCount(layer);
  }

  private void drawPose(Canvas canvas, Bitmap pose, float amount) {
    if (amount == 0 || !animal.equals("Cat")) {
      canvas.drawBitmap(pose, null, rect, paint);
      return;
    }
    // 8x6 mesh; vertices toward the upper right are pulled to wag the tail.
    float[] mesh = new float[9 * 7 * 2];
    int index = 0;
    for (int y = 0; y <= 6; y++) {
      for (int x = 0; x <= 8; x++) {
        float vertical = y / 6f;
        // Weight is nonzero only for columns 6–8 and rows 0–3: the top-right vertex gets 1, and at
        // row 3 it falls to about 0.09.
        float tail = Math.max(0, (x / 8f - 0.65f) / 0.35f)
            * Math.max(0, 1 - vertical / 0.55f);
        float dx = amount * 0.10f * tail;
        float dy = amount * 0.10f * tail;
        // At full amount the corner moves 10% of the width left and 10% of the height down.
        mesh[index++] = rect.left + rect.width() * (x / 8f - dx);
        mesh[index++] = rect.top + rect.height() * (y / 6f + dy);
      }
    }
    canvas.drawBitmapMesh(pose, 8, 6, mesh, 0, null, 0, paint);
  }
}
