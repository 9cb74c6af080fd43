/*
 * Wraps child views and, for 1,150 ms after a start time on the uptime clock, adds a per-frame
 * effect chosen by name: a decaying bounce, a moving light band, or a white pulse with optional
 * dimming. Outside that window, for "One UI" or "None", or with animators disabled, children draw
 * unchanged and no further frames are requested.
 */
package app.soul.status;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.SystemClock;
import android.widget.LinearLayout;

final class ChargingEffect extends LinearLayout {
  private final String motion;
  private final long start;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Matrix matrix = new Matrix();
  private final Paint dim = new Paint();
  private LinearGradient sweep;

  ChargingEffect(Context context, String motion, long start) {
    super(context);
    this.motion = motion;
    this.start = start;
    // SRC_ATOP confines both overlays to pixels the children drew in the saved layer.
    dim.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
  }

  @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    if (width > 0) {
      // The band spans 65% of the width, so it is rebuilt whenever the size changes.
      sweep = new LinearGradient(0, 0, width * 0.65f, 0, new int[] {0x00FFFFFF, 0x70000000, 0xEEFFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP);
    }
  }

  @Override protected void dispatchDraw(Canvas canvas) {
    // Runs from 0 to 1 over 1,150 ms; 575 ms after start gives 0.5.
    float progress = (SystemClock.uptimeMillis() - start) / 1_150f;
    if (progress < 0 || progress >= 1 || "One UI".equals(motion) || "None".equals(motion) || !ValueAnimator.areAnimatorsEnabled()) {
      super.dispatchDraw(canvas);
      return;
    }
    float pulse = (float) Math.sin(progress * Math.PI);
    if ("Pet bounce".equals(motion)) {
      canvas.save();
      // Two hops that shrink as progress grows: at progress 0.25 the lift factor is 1 × 0.75.
      float bounce = Math.abs((float) Math.sin(progress * Math.PI * 2)) * (1 - progress);
      // Lift is at most one density unit, or 6% of the height if that is smaller.
      float distance = Math.min(getHeight() * 0.06f, getResources().getDisplayMetrics().density);
      canvas.translate(0, -distance * bounce);
      super.dispatchDraw(canvas);
      canvas.restore();
    } else {
      int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
      super.dispatchDraw(canvas);
      if ("Fill sweep".equals(motion) && sweep != null) {
        // Offset runs from -0.65 width to +1 width, so the band enters fully off the left edge and
        // leaves fully off the right.
        matrix.setTranslate(getWidth() * (progress * 1.65f - 0.65f), 0);
        sweep.setLocalMatrix(matrix);
        paint.setShader(sweep);
        paint.setColor(Color.WHITE);
      } else {
        paint.setShader(null);
        // Pulse alpha peaks at 110 at mid-progress.
        paint.setColor(Color.argb(Math.round(110 * pulse), 255, 255, 255));
      }
      canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
      if ("Soft glow".equals(motion)) {
        dim.setColor(Color.argb(Math.round(75 * pulse), 0, 0, 0));
        canvas.drawRect(0, 0, getWidth(), getHeight(), dim);
      }
      canvas.restoreToCount(saved);
    }
    postInvalidateOnAnimation();
  }
}
