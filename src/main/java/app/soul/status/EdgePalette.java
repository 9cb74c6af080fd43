/*
 * Derives a row of opaque colors from an image. sample crops the source as an aspect fill onto the
 * screen and reads a band of pixels, either inside the top inset or just below it, for each of
 * COUNT columns. It keeps the per-channel median of each column and blends each interior stop with
 * its neighbours through mix. automatic builds a three-stop row from two colors, and Pixels lets
 * callers supply any pixel source.
 */
package app.soul.status;

import java.util.Arrays;

/**
 * Pure color-sampling math for the status bar's edge palette, free of Android
 * services.
 */
final class EdgePalette {
    static final int COUNT = 24;

    interface Pixels {
        int get(int x, int y);
    }

    /**
     * Blends the low three bytes linearly, adding 50 before dividing by 100 to round, and ignores
     * both inputs' alpha in favour of full alpha; e.g. channel values 0 and 255 at percentB 40
     * give (0*60 + 255*40 + 50) / 100 = 102.
     */
    static int mix(int a, int b, int percentB) {
        int out = 0xff000000;
        for (int shift = 0; shift <= 16; shift += 8)
            out |= (((a >>> shift & 255) * (100 - percentB)
                    + (b >>> shift & 255) * percentB + 50) / 100) << shift;
        return out;
    }

    /** Repeat the top stop and keep the midpoint a subtle blend toward the bottom. */
    static int[] automatic(int top, int bottom) {
        // Forcing alpha makes the two end stops opaque even for a translucent input; the midpoint
        // is already opaque because mix sets alpha.
        top |= 0xff000000;
        return new int[]{top, mix(top, bottom, 18), top};
    }

    /** Samples COUNT columns across a band near the top inset, matching the
     * aspect-fill crop, takes the per-channel median of a 9x9 grid in each
     * column, then softens each stop toward its neighbours. Throws on empty
     * sizes. */
    static int[] sample(Pixels source, int sourceWidth, int sourceHeight,
                        int screenWidth, int screenHeight, int topInsetPx,
                        boolean edgeToEdge) {
        if (sourceWidth < 1 || sourceHeight < 1 || screenWidth < 1 || screenHeight < 1)
            throw new IllegalArgumentException();
        // Aspect-fill crop of the source onto the screen.
        double scale = Math.min(sourceWidth / (double) screenWidth, sourceHeight / (double) screenHeight);
        // scale is source pixels per screen pixel, and the smaller ratio makes the crop cover the
        // whole screen, trimming one axis equally on both sides; e.g. a 1000x2000 source on a
        // 500x500 screen gives scale 2, visibleWidth 1000, cropX 0 and cropY 500.
        double visibleWidth = screenWidth * scale;
        double cropX = (sourceWidth - visibleWidth) / 2;
        double cropY = (sourceHeight - screenHeight * scale) / 2;
        int[] raw = new int[COUNT];
        // Reused across columns: each column overwrites all 81 entries before sorting, so no
        // clearing is needed.
        int[][] channels = new int[3][9 * 9];
        for (int x = 0; x < COUNT; x++) {
            for (int y = 0; y < 9; y++)
                for (int s = 0; s < 9; s++) {
                    // Rows are fractions of the inset: edge-to-edge reads from 1.01 to 1.114
                    // insets, just under the bar, and otherwise from 0.16 to 0.928 insets, inside
                    // it.
                    double top = edgeToEdge
                            ? 1.01 + y * .013
                            : .16 + y * .096;
                    int py = Math.max(0, Math.min(sourceHeight - 1,
                            (int) (cropY + topInsetPx * scale * top)));
                    // The nine sub-samples sit at the centers of nine equal slices of column x,
                    // mapped to source pixels by visibleWidth / COUNT.
                    double visibleX = (x + (s + .5) / 9.0) * visibleWidth / COUNT;
                    int px = Math.max(0, Math.min(sourceWidth - 1, (int) (cropX + visibleX)));
                    int c = source.get(px, py);
                    for (int ch = 0; ch < 3; ch++) channels[ch][y * 9 + s] = c >>> ch * 8 & 255;
                }
            int picked = 0xff000000;
            for (int ch = 0; ch < 3; ch++) {
                Arrays.sort(channels[ch]);
                // Index 40 is the middle of 81 sorted values, the median; each channel is picked
                // on its own, so the result can be a color that appears nowhere in the image.
                picked |= channels[ch][40] << ch * 8;
            }
            raw[x] = picked;
        }
        int[] smooth = raw.clone();
        for (int i = 1; i < COUNT - 1; i++)
            smooth[i] = mix(raw[i], mix(raw[i - 1], raw[i + 1], 50), 40);
        return smooth;
    }
}
