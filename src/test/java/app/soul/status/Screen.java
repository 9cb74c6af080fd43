/*
 * Fakes the screenshot path for tests on a host with no compositor. Capture answers takeScreenshot
 * with a display-sized buffer, and Pixels turns any wrapped buffer into a bitmap of one colour.
 * Tests set the shared static fields before a capture to choose its result.
 */
package app.soul.status;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.hardware.HardwareBuffer;
import android.os.SystemClock;

import java.util.concurrent.Executor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test shadows for what Robolectric's host has no compositor for: a screenshot is a display-sized
 * buffer, and its pixels are all {@link #color}, the colour of whatever lies under the bar; a
 * non-zero {@link #error} makes captures fail with that code instead.
 */
final class Screen {
    /**
     * Volatile so that values written by the test thread are seen by the thread that runs the
     * shadowed calls. An error of 0 means captures succeed.
     */
    static volatile int color, error;

    @Implements(AccessibilityService.class)
    public static class Capture extends ShadowAccessibilityService {
        @Implementation
        protected void takeScreenshot(int displayId, Executor executor,
                AccessibilityService.TakeScreenshotCallback callback) {
            if (error != 0) {
                // Failure goes through the caller's executor just as success does, so the callback
                // runs on the same thread in both cases.
                executor.execute(() -> callback.onFailure(error));
                return;
            }
            var size = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
            // Only this buffer's width and height matter. Its contents are never read, since
            // Pixels fills the bitmap from color.
            var buffer = HardwareBuffer.create(size.widthPixels, size.heightPixels, HardwareBuffer.RGBA_8888, 1,
                    HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
            // ScreenshotResult's constructor is not public, so reflection builds it from the
            // buffer, sRGB and the current elapsed time as the timestamp.
            executor.execute(() -> callback.onSuccess(ReflectionHelpers.callConstructor(
                    AccessibilityService.ScreenshotResult.class,
                    ClassParameter.from(HardwareBuffer.class, buffer),
                    ClassParameter.from(ColorSpace.class, ColorSpace.get(ColorSpace.Named.SRGB)),
                    ClassParameter.from(long.class, SystemClock.elapsedRealtimeNanos()))));
        }
    }

    @Implements(value = Bitmap.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class Pixels extends ShadowNativeBitmap {
        @Implementation
        protected static Bitmap wrapHardwareBuffer(HardwareBuffer buffer, ColorSpace space) {
            Bitmap bitmap = Bitmap.createBitmap(buffer.getWidth(), buffer.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            return bitmap;
        }
    }
}
