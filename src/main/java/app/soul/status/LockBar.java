/*
 * Pure helpers for the lock overlay's solid-color opt-in: the preference key and default, a check
 * on the secondary source and effect flags, and the cover, height and color rules.
 */
package app.soul.status;

/** Shared, dependency-free consent model for the accessibility lock overlay. */
final class LockBar {
    static final String KEY = "solid_lock_opt_in";
    static final boolean DEFAULT_SOLID = false;

    /** The secondary source must be set, differ from both colors, and carry exactly one effect flag. */
    static boolean validSecondary(int background, int foreground, int source, int effects) {
        return source != 0 && source != background && source != foreground
                && effects > 0 && Integer.bitCount(effects) == 1;
    }

    static boolean covers(boolean locked, boolean preview, boolean shown) {
        return locked && !preview && shown;
    }

    static int height(boolean two, int primary, int secondary) {
        return two ? Math.max(primary, secondary) : primary;
    }

    static int color(boolean solid, int argb) {
        int alpha = argb >>> 24;
        // Only in solid mode: alpha 0 becomes opaque black, and other translucent values keep
        // their RGB, so 0x80336699 becomes 0xff336699.
        return solid && alpha != 255 ? (alpha == 0 ? 0xff000000 : 0xff000000 | argb) : argb;
    }
}
