/*
 * Lets a window reach the very top of the screen: it may lay out into the display cutout and
 * fits no system insets, so it can sit over the status bar row.
 */
package app.soul.status;

import android.os.Build;
import android.view.WindowManager;

final class WindowCompat {
    static WindowManager.LayoutParams top(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= 30
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        if (Build.VERSION.SDK_INT >= 30) params.setFitInsetsTypes(0);
        return params;
    }
}
