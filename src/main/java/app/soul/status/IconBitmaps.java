/*
 * Loads asset PNGs, decoding each at a power-of-two sample size chosen from the requested height.
 * Results go into a 4 MiB LRU keyed by path and sample, and native heights are kept per path so
 * the bounds are read once. An IOException while opening an asset returns null.
 */
package app.soul.status;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Shares sample-sized asset bitmaps between status items. */
final class IconBitmaps {
    /**
     * Native pixel height per path; this map is never evicted.
     */
    private static final Map<String, Integer> heights = new HashMap<>();
    /**
     * The budget is counted in bytes because sizeOf returns each bitmap's allocation, so 4 << 20
     * allows 4 MiB.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 << 20) {
        @Override protected int sizeOf(String key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };

    static Bitmap get(Context context, String path, int heightPx) {
        try {
            Integer height = heights.get(path);
            if (height == null) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (InputStream in = context.getAssets().open(path)) {
                    BitmapFactory.decodeStream(in, null, bounds);
                }
                height = bounds.outHeight; heights.put(path, height);
            }
            int sample = 1;
            // Downsample while the result stays at least twice the target height.
            while (height / (sample * 2) >= Math.max(1, heightPx) * 2) sample *= 2;
            // Keying by sample lets targets that round to the same sample share one decoded
            // bitmap.
            String key = path + "@" + sample;
            Bitmap image = cache.get(key);
            if (image == null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sample;
                try (InputStream in = context.getAssets().open(path)) {
                    image = BitmapFactory.decodeStream(in, null, options);
                }
                if (image != null) cache.put(key, image);
            }
            return image;
        } catch (IOException ignored) {
            return null;
        }
    }
}
