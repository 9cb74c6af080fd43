/*
 * Stand-in for an Android 16 class that Robolectric 4.18.1's wallpaper shadow names in its method
 * signatures. The SDK 35 host lacks it, so WallpaperManager could not load without this empty class.
 */
package android.app.wallpaper;

public final class WallpaperDescription {}
