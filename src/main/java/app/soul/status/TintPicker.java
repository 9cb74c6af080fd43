/*
 * A color chooser that holds the color as HSV plus a separate alpha. A hue slider and an opacity
 * slider sit beside a drawn plane, where horizontal position sets saturation and vertical position
 * sets brightness. Each input writes into the shared hsv array or alpha and calls refresh(), which
 * repaints the swatch and the plane. value() combines them into one ARGB color.
 */
package app.soul.status;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

final class TintPicker extends LinearLayout {
    interface Change {
        void set(int value);
    }

    /**
     * hsv[0] is hue in degrees; hsv[1] is saturation and hsv[2] is brightness, each in the range
     * 0–1.
     */
    final float[] hsv = new float[3];
    int alpha;
    final Plane plane;
    final View sample;

    TintPicker(Context context, int initial) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(dp(22), dp(8), dp(22), dp(8));
        // colorToHSV ignores alpha, so the opacity is kept separately.
        Color.colorToHSV(initial, hsv);
        alpha = Color.alpha(initial);

        sample = new View(context);
        sample.setContentDescription("Selected color");
        addView(sample, LayoutParams.MATCH_PARENT, dp(30));
        plane = new Plane(context);
        LinearLayout.LayoutParams planeParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(138));
        planeParams.topMargin = dp(8);
        addView(plane, planeParams);

        // The slider gives whole degrees, so dragging it moves hue in 1° steps.
        slider("Hue", 359, Math.round(hsv[0]), value -> hsv[0] = value);
        slider("Opacity", 255, alpha, value -> alpha = value);
        refresh();
    }

    int dp(int value) {
        return Math.round(value * getResources()
            .getDisplayMetrics().density);
    }

    void slider(String name, int maximum, int value, Change change) {
        TextView label = new TextView(getContext());
        label.setText(name);
        addView(label);
        SeekBar bar = new SeekBar(getContext());
        bar.setContentDescription(name);
        bar.setMax(maximum);
        bar.setProgress(value);
        addView(bar, LayoutParams.MATCH_PARENT, dp(36));
        // The listener is attached after setProgress, so the initial value does not run the
        // callback.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int value,
                                          boolean user) {
                change.set(value);
                refresh();
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    int value() {
        return Color.HSVToColor(alpha, hsv);
    }

    void refresh() {
        sample.setBackgroundColor(value());
        plane.invalidate();
    }

    final class Plane extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Plane(Context context) {
            super(context);
            setContentDescription("Drag to choose saturation and brightness");
        }

        protected void onDraw(Canvas c) {
            float width = getWidth();
            float height = getHeight();
            // A white-to-full-hue horizontal gradient is covered by a transparent-to-black
            // vertical one, which gives the saturation and brightness square for the current hue.
            paint.setShader(new LinearGradient(0, 0, width, 0,
                Color.WHITE, Color.HSVToColor(new float[] {hsv[0], 1, 1}),
                Shader.TileMode.CLAMP));
            c.drawRect(0, 0, width, height, paint);
            paint.setShader(new LinearGradient(0, 0, 0, height,
                0x00000000, Color.BLACK, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, width, height, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            // The ring is drawn twice, a 3 dp black stroke under a 1 dp white one, so it shows on
            // both light and dark areas.
            paint.setStrokeWidth(dp(3));
            paint.setColor(Color.BLACK);
            // Example: saturation 0.5 and brightness 0.75 on a 200 × 100 plane put the marker at
            // (100, 25).
            float cx = width * hsv[1];
            float cy = height * (1f - hsv[2]);
            c.drawCircle(cx, cy, dp(7), paint);
            paint.setStrokeWidth(dp(1));
            paint.setColor(Color.WHITE);
            c.drawCircle(cx, cy, dp(7), paint);
            // The fill style is restored because the same Paint is reused on the next draw.
            paint.setStyle(Paint.Style.FILL);
        }

        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                return true;
            }
            // Down, move and up all update the color; touches outside are clamped, so x = -10
            // gives saturation 0 and y = height gives brightness 0.
            hsv[1] = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
            hsv[2] = 1f - Math.max(0f, Math.min(1f, event.getY() / getHeight()));
            refresh();
            return true;
        }
    }
}
