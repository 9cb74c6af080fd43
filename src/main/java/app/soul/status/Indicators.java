/*
 * Appends four extra indicators after the caller's physical keys and resolves each key to a value
 * and an icon number. value returns "Active" when an indicator is on, an empty string when it is
 * off, and null when the state is unknown or the key is not one of its own. icon maps the extras
 * by position to ICONS and handles Bluetooth, and bitmap loads the numbered icon from the style's
 * folder at 24 dp.
 */
package app.soul.status;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaRouter;
import android.provider.Settings;
import android.telecom.TelecomManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Keeps the extra indicator keys, their icons, values and image cache together. */
final class Indicators {
    static final String AP = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    static final String[] EXTRA = {
            "Airplane mode", "Mobile hotspot", "Call in progress", "Casting"
    };
    /**
     * Parallel to EXTRA: ICONS[i] is the icon for EXTRA[i], so the two must be reordered together.
     */
    static final int[] ICONS = {25, 32, 19, 34};
    final static Map<Integer, Bitmap> images = new HashMap<>();

    static String[] keys(String... physical) {
        // Physical keys come first, then the extras, in order; duplicates are kept.
        ArrayList<String> out = new ArrayList<>(Arrays.asList(physical));
        Collections.addAll(out, EXTRA);
        return out.toArray(new String[0]);
    }

    static String visible(boolean active) { return active ? "Active" : ""; }

    static String value(Signals signals, String key) {
        Context c = signals.c;
        switch (key) {
            case "Airplane mode":
                // Reads the global airplane setting and treats an absent value as off.
                return visible(Settings.Global.getInt(c.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
            case "Mobile hotspot":
                // A negative hotspot state counts as unknown and yields null rather than an empty
                // value.
                return signals.hotspot >= 0 ? visible(signals.hotspot == 13) : null;
            case "Call in progress":
                return visible(c.getSystemService(TelecomManager.class).isInCall());
            case "Casting":
                // Only a selected live-video route that plays remotely counts; a local route or no
                // route reads as off.
                MediaRouter.RouteInfo route = c.getSystemService(MediaRouter.class)
                        .getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
                return visible(route != null
                        && route.getPlaybackType() == MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE);
            default:
                return null;
        }
    }

    static int icon(String key, String value) {
        int extra = Arrays.asList(EXTRA).indexOf(key);
        if (extra >= 0) return ICONS[extra];
        if (key.equals("Bluetooth")) return 14;
        // Any key other than the extras and Bluetooth gets -1.
        return -1;
    }

    static Bitmap bitmap(Context context, int icon, boolean iphone) {
        // The target height is 24 dp in pixels, so IconBitmaps picks the sample size for that
        // height.
        return IconBitmaps.get(context, (iphone ? "iphone/indicators/" : "indicators/") + icon + ".png",
                Math.round(24 * context.getResources().getDisplayMetrics().density));
    }
}
