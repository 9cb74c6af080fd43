/*
 * Stores the lock-screen blend mode and edge palette in the "styles" preferences and paints a
 * palette as a horizontal gradient that fades out near the bottom. update caches wallpaper colors
 * on a worker thread and signals only on a change while Auto is active; extract samples a picked
 * image through EdgePalette; read rebuilds the colors for a mode, and matches compares a candidate
 * with the painted one.
 */
package app.soul.status;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ComposeShader;
import android.graphics.ImageDecoder;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;

/** Non-interactive lock-screen blend rendered by the accessibility overlay. */
final class LockBlend extends Drawable {
    static final String MODE = "lock_blend_mode";
    /**
     * These values index LABELS, so their order must stay aligned with the label array.
     */
    static final int AUTO = 0, PHOTO = 1, SCREEN = 2, CLEAR = 3, SOLID = 4;
    static final String[] LABELS = {"Wallpaper colors", "Choose wallpaper image", "Choose lock screen screenshot",
            "Transparent", "Solid color"};

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final int[] colors;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("styles", Context.MODE_PRIVATE);
    }

    static int mode(Context c) {
        return prefs(c).getInt(MODE, AUTO);
    }

    static void save(Context c, int mode, int[] colors) {
        android.content.SharedPreferences.Editor edit = prefs(c).edit().putInt(MODE, mode);
        // Each color goes to key edge0, edge1 and so on; read later loads EdgePalette.COUNT of
        // these, and a null array leaves the stored ones untouched.
        if (colors != null) for (int i = 0; i < colors.length; i++) edit.putInt("edge" + i, colors[i]);
        edit.apply();
        if (RuntimeState.styleChanged != null) RuntimeState.styleChanged.run();
        Signals.changed();
    }

    /** Cached wallpaper, photo, or screenshot palette; null when Auto has none yet or the mode uses none. */
    static int[] read(Context c, int mode) {
        SharedPreferences p = prefs(c);
        if (mode == AUTO) {
            if (!p.contains("wallBase")) return null;
            int base = p.getInt("wallBase", 0);
            // The accent falls back to base when missing, matching what update stores when the
            // wallpaper has no secondary color.
            return EdgePalette.automatic(base, p.getInt("wallAccent", base));
        }
        if (mode != PHOTO && mode != SCREEN) return null;
        int[] result = new int[EdgePalette.COUNT];
        for (int i = 0; i < result.length; i++) result[i] = p.getInt("edge" + i, 0);
        return result;
    }

    static void update(Context context) {
        Context c = context.getApplicationContext();
        new Thread(() -> {
            try {
                WallpaperManager m = WallpaperManager.getInstance(c);
                WallpaperColors colors = m.getWallpaperColors(WallpaperManager.FLAG_LOCK);
                // Falls back to the home wallpaper only when the lock screen reports no colors and
                // has no wallpaper id of its own.
                if (colors == null && m.getWallpaperId(WallpaperManager.FLAG_LOCK) < 0)
                    colors = m.getWallpaperColors(WallpaperManager.FLAG_SYSTEM);
                if (colors == null) return;
                int base = colors.getPrimaryColor().toArgb();
                int accent = colors.getSecondaryColor() == null ? base : colors.getSecondaryColor().toArgb();
                SharedPreferences p = prefs(c);
                // Unchanged colors stop here, so listeners are not signalled for nothing.
                if (p.getInt("wallBase", 0) == base && p.getInt("wallAccent", 0) == accent) return;
                p.edit().putInt("wallBase", base).putInt("wallAccent", accent).apply();
                // The change is signalled on the main thread, and only if the mode is still Auto
                // when the post runs.
                Signals.main.post(() -> {
                    if (mode(c) == AUTO) Signals.changed();
                });
            } catch (RuntimeException e) {
                Log.d("StatusStudio", "Wallpaper colors unavailable");
            }
        }, "LockPalette").start();
    }

    /** Downsample while decoding so the longer edge stays near 2048 px. */
    static int[] extract(Context context, Uri uri, int screenWidth,
                         int screenHeight, int topInsetPx, boolean edgeToEdge) throws Exception {
        Bitmap full = ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.getContentResolver(), uri),
                (d, info, source) -> {
                    // Software allocation is needed because getPixel is not allowed on hardware
                    // bitmaps.
                    d.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                    int big = Math.max(info.getSize().getWidth(), info.getSize().getHeight());
                    // The sample size is the ceiling of the longer edge over 2048: 4000 px gives
                    // 2, decoding to 2000 px, while 2048 px stays at 1.
                    d.setTargetSampleSize(Math.max(1, (big + 2047) / 2048));
                });
        try {
            return EdgePalette.sample((x, y) -> full.getPixel(x, y), full.getWidth(), full.getHeight(),
                    screenWidth, screenHeight, topInsetPx, edgeToEdge);
        } finally {
            // Recycled in finally so the decoded pixels are released even if sampling throws.
            full.recycle();
        }
    }

    LockBlend(int[] colors) {
        this.colors = colors;
    }

    boolean matches(int[] candidate) {
        return Arrays.equals(colors, candidate);
    }

    /** Representative area color behind left/center/right status slots. */
    int tone(String position) {
        int index;
        // With 24 colors the Right, Left and center slots read indices 20, 4 and 12; the array
        // must be non-empty.
        if ("Right".equals(position)) index = colors.length * 5 / 6;
        else if ("Left".equals(position)) index = colors.length / 6;
        else index = colors.length / 2;
        return colors[index];
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (bounds.isEmpty()) return;
        // Null positions space the colors evenly across the width; LinearGradient needs at least
        // two colors.
        Shader horizontal = new LinearGradient(bounds.left, 0, bounds.right, 0, colors, null, Shader.TileMode.CLAMP);
        Shader dissolving = new LinearGradient(0, bounds.top, 0, bounds.bottom,
                new int[]{0xffffffff, 0xffffffff, 0x00ffffff}, new float[]{0f, .79f, 1f},
                Shader.TileMode.CLAMP);
        // DST_IN keeps the horizontal colors but takes alpha from the vertical mask, which is
        // opaque down to 79% of the height and then fades to clear at the bottom.
        paint.setShader(new ComposeShader(horizontal, dissolving, PorterDuff.Mode.DST_IN));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }
}
