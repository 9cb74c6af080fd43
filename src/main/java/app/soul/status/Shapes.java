/*
 * Draws the backing shape of one indicator picture, chosen by the style's "<key>.shape" value.
 * "Plain" leaves the picture as it is; "Pill" fills a faint capsule in the tint behind it and
 * "Outline" strokes one. Unknown names count as Plain.
 */
package app.soul.status;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

final class Shapes {
    interface Size {
        int dp(float value);
    }

    static void apply(String shape, LinearLayout picture, int tint, Size size) {
        if (!"Pill".equals(shape) && !"Outline".equals(shape)) return;
        GradientDrawable back = new GradientDrawable();
        back.setCornerRadius(size.dp(12));
        if ("Pill".equals(shape)) back.setColor(Color.argb(56, Color.red(tint), Color.green(tint), Color.blue(tint)));
        else back.setStroke(size.dp(1), tint);
        picture.setBackground(back);
        picture.setPadding(size.dp(6), size.dp(1), size.dp(6), size.dp(1));
    }
}
