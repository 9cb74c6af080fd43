/*
 * Lets a window reach the very top of the screen: it may lay out into the display cutout and
 * fits no system insets, so it can sit over the status bar row. bar gives the full-width,
 * status-bar-high, untouchable window that the running bar is drawn in.
 */
package app.soul.status;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

final class WindowCompat {
    static WindowManager.LayoutParams top(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= 30
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        if (Build.VERSION.SDK_INT >= 30) params.setFitInsetsTypes(0);
        return params;
    }

    /** The status bar's height in pixels. */
    static int height(Context context) {
        var resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id)
                : Math.round(24 * resources.getDisplayMetrics().density);
    }

    static WindowManager.LayoutParams bar(Context context, int type) {
        var layout = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, height(context), type,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        layout.gravity = Gravity.TOP;
        return top(layout);
    }
}
