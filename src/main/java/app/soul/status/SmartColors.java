/*
 * Chooses tint colors for the left and right halves of the strip by taking accessibility
 * screenshots and reading the luminance under it or just below it. attach() and restart() bump a
 * generation counter and post this runnable. Each capture returns asynchronously through finish()
 * on the main thread, which drops stale generations, updates the tints and schedules the next
 * capture no sooner than interval after the last start. The pending flag keeps at most one capture
 * in flight. Below API 30 nothing is captured, and tint() works from the authored color alone.
 */
package app.soul.status;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.HardwareBuffer;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Picks icon tint colors by sampling the screen under the strip. */
final class SmartColors implements Runnable {
  /**
   * A single shared thread receives screenshot callbacks off the main thread.
   */
  private static final ExecutorService reader = Executors.newSingleThreadExecutor();
  private final Strip strip;
  private boolean attached, pending;
  /**
   * generation invalidates captures already in flight; left and right are the current tints, where
   * 0 means none; failures counts consecutive failed samples.
   */
  private int generation, left, right, failures;
  private long lastStart = -10000;
  /**
   * Starts at 350ms and grows by 100 after each busy error, up to 1200.
   */
  private int interval = 350;

  SmartColors(Strip strip) {
    this.strip = strip;
  }

  /** Next capture slot. */
  static long waitTime(long lastStart, long now, int interval) {
    // Example: last start at 1000, now 1200 and an interval of 350 give a wait of 150ms; a
    // negative result clamps to 0.
    return Math.max(0, interval - (now - lastStart));
  }

  private void schedule() {
    strip.removeCallbacks(this);
    strip.postDelayed(this, waitTime(lastStart, SystemClock.uptimeMillis(), interval));
  }

  static final String PREF = "contrast";
  /** Whether contrast sampling is switched on. */
  static boolean enabled(Context c) {
    return c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean("enabled", true);
  }

  private boolean sampling() {
    // Masking forces sampling even when the preference is off.
    return strip.masking() || enabled(strip.getContext());
  }

  void attach() {
    attached = true;
    restart();
  }

  void detach() {
    attached = false;
    generation++;
    strip.removeCallbacks(this);
  }

  void restart() {
    generation++;
    strip.removeCallbacks(this);
    // Sampling needs API 30, an attached strip and no preview; otherwise the tints are cleared.
    if (Build.VERSION.SDK_INT >= 30 && attached && !strip.preview && sampling())
      strip.post(this);
    else apply(0, 0);
  }

  private void apply(int leftColor, int rightColor) {
    // The strip redraws only when a color actually changes.
    if (leftColor == left && rightColor == right) return;
    left = leftColor;
    right = rightColor;
    if (attached) strip.drawValues();
  }

  String signature() {
    return left + "/" + right;
  }

  int tint(String group, int authored) {
    if (!sampling()) return 0;
    if (Build.VERSION.SDK_INT < 30)
      return Color.alpha(authored) == 255 ? Color.luminance(authored) > 0.179f ? Color.BLACK : Color.WHITE : 0;
    if (strip.masking()) {
      int tint = "Right".equals(group) ? right : left;
      // While masking, an unsampled side falls back to white.
      return tint != 0 ? tint : Color.WHITE;
    }
    if (Color.alpha(authored) == 255)
      return Color.luminance(authored) > 0.179f ? Color.BLACK : Color.WHITE;
    if (strip.preview) return Color.WHITE;
    return "Right".equals(group) ? right : left;
  }

  /** Whether the strip is visible, settled and the device unlocked and awake. */
  private boolean allowed() {
    Context c = strip.getContext();
    return attached && strip.isShown() && strip.getWindowVisibility() == View.VISIBLE
        && strip.getTranslationY() == 0 && strip.getWidth() > 0 && strip.getHeight() > 0
        && c.getSystemService(PowerManager.class).isInteractive()
        && !c.getSystemService(KeyguardManager.class).isKeyguardLocked();
  }

  @Override
  public void run() {
    if (Build.VERSION.SDK_INT < 30) return;
    capture();
  }

  private void capture() {
    if (!attached || !sampling()) {
      apply(0, 0);
      return;
    }
    LandscapeIcons service = LandscapeIcons.activeService();
    if (service == null || !allowed()) {
      apply(0, 0);
      // Retry while the screen is on.
      if (service != null && strip.getContext().getSystemService(PowerManager.class).isInteractive())
        strip.postDelayed(this, 900);
      return;
    }
    // While a capture is pending its finish() schedules the next one, so no new capture starts
    // here.
    if (pending) return;
    if (waitTime(lastStart, SystemClock.uptimeMillis(), interval) > 0) {
      schedule();
      return;
    }
    // An opaque background needs no sampling unless the strip is masking.
    int authored = Style.color(new Style(strip.getContext()).get("background", "#00202020"), 0);
    // This returns without scheduling, so the loop stops until attach() or restart() posts again.
    if (!strip.masking() && Color.alpha(authored) == 255) return;
    int expectedGeneration = generation;
    int captureWidth = strip.getWidth();
    // A thin band is sampled; a mask samples just below the strip.
    int captureBand = Math.max(1, Math.min(strip.getHeight() / 8, strip.dp(3)));
    boolean mask = strip.masking();
    int captureTop = 1;
    if (mask) {
      int[] location = new int[2];
      strip.getLocationOnScreen(location);
      // With a mask, sampling starts one row below the strip's bottom on screen; otherwise it
      // starts at row 1.
      captureTop = Math.max(1, location[1] + strip.getHeight() + 1);
    }
    // An unchanging copy is needed because captureTop is reassigned and cannot be captured by the
    // callback.
    int sampleTop = captureTop;
    pending = true;
    // Spacing is measured from the moment the request is made.
    lastStart = SystemClock.uptimeMillis();
    try {
      service.takeScreenshot(strip.getDisplay().getDisplayId(), reader,
          new AccessibilityService.TakeScreenshotCallback() {
            @Override
            public void onSuccess(AccessibilityService.ScreenshotResult result) {
              int[] values = null;
              try {
                try (HardwareBuffer buffer = result.getHardwareBuffer()) {
                  Bitmap bitmap = Bitmap.wrapHardwareBuffer(buffer, result.getColorSpace());
                  if (bitmap != null) try {
                    // A screenshot whose width differs from the strip, or that is too short for
                    // the band, leaves values null and counts as a failure.
                    if (bitmap.getWidth() == captureWidth
                        && bitmap.getHeight() >= sampleTop + captureBand) {
                      Bitmap slice =
                          Bitmap.createBitmap(bitmap, 0, sampleTop, captureWidth, captureBand);
                      try {
                        // Hardware bitmaps cannot be read pixel by pixel, so a software ARGB_8888
                        // copy is read instead.
                        Bitmap safe = slice.copy(Bitmap.Config.ARGB_8888, false);
                        if (safe != null) {
                          try {
                            values = mask
                                ? EdgePalette.sample(safe::getPixel, captureWidth, captureBand,
                                    captureWidth, captureBand, captureBand, false)
                                : new int[] {sample(safe, 0), sample(safe, 1)};
                          } finally {
                            safe.recycle();
                          }
                        }
                      } finally {
                        slice.recycle();
                      }
                    }
                  } finally {
                    bitmap.recycle();
                  }
                }
              } catch (RuntimeException ignored) {
                // Treated as an ordinary sample failure.
              }
              // finish() runs on every path, so pending is always cleared.
              finish(expectedGeneration, values, false);
            }

            @Override
            public void onFailure(int errorCode) {
              // A too-frequent error is reported as busy, which lengthens the interval instead of
              // counting as a failure.
              finish(expectedGeneration, null,
                  errorCode == AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERVAL_TIME_SHORT);
            }
          });
    } catch (RuntimeException ignored) {
      // A refused capture counts as a failed sample.
      finish(expectedGeneration, null, false);
    }
  }

  /**
   * Example for a width of 1000: x runs from 55 to 415, and edge 1 mirrors these to 944 down to
   * 584. Rows cycle through the band, luminance is scaled to 0-1000, and the median is element 20
   * of the 41 samples.
   */
  private static int sample(Bitmap bitmap, int edge) {
    // Median luminance across 5.5%-41.5% of the width from the given edge.
    int steps = 41, count = 0;
    int[] values = new int[steps];
    for (int i = 0; i < steps; ++i) {
      int x = (int) (bitmap.getWidth() * (0.055 + 0.36 * i / (steps - 1)));
      if (edge == 1) x = bitmap.getWidth() - 1 - x;
      values[count++] = Math.round(Color.luminance(bitmap.getPixel(x, i % bitmap.getHeight())) * 1000);
    }
    Arrays.sort(values, 0, count);
    return values[count / 2];
  }

  static int contrast(int value, int current) {
    // This is hysteresis: luminance from 150 to 215 keeps an existing tint. Otherwise, values
    // above 179 give black, so 220 gives black and 179 gives white.
    if (current != 0 && value >= 150 && value <= 215) return current;
    return value > 179 ? Color.BLACK : Color.WHITE;
  }

  private void finish(int expectedGeneration, int[] values, boolean busy) {
    // The callback runs on the reader thread, so state changes are posted to the main thread.
    Signals.main.post(() -> {
      pending = false;
      if (!attached || !sampling()) return;
      // A stale result is discarded, and the next capture is scheduled for the current generation.
      if (expectedGeneration != generation) {
        schedule();
        return;
      }
      if (busy) interval = Math.min(1200, interval + 100);
      else if (values != null) {
        failures = 0;
        if (allowed()) {
          if (strip.masking()) {
            // Elements 4 and length-5 of the edge palette set the tints directly instead of going
            // through apply(); updateMask receives the whole array.
            left = contrast(Math.round(Color.luminance(values[4]) * 1000), left);
            right = contrast(Math.round(Color.luminance(values[values.length - 5]) * 1000), right);
            strip.updateMask(values);
          } else apply(contrast(values[0], left), contrast(values[1], right));
        }
      } else if (++failures >= 3) {
        // Repeated failures drop the tint and back off.
        apply(0, 0);
        strip.removeCallbacks(this);
        strip.postDelayed(this, 1800);
        return;
      }
      schedule();
    });
  }
}
