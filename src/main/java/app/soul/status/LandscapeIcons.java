/*
 * The accessibility service of the no-Shizuku path. While connected it is the activeService that
 * NotificationTube and SmartColors use: it hosts the bar's Strip as an accessibility overlay over
 * the native row (masking on while unlocked), takes the screenshots SmartColors samples, and keeps
 * the strip's lock state in step with the keyguard. A locked strip draws its LockBlend backdrop
 * only when the user opted in to a solid lock bar (LockBar.KEY); otherwise it stays clear.
 */
package app.soul.status;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

public final class LandscapeIcons extends AccessibilityService {
    private static LandscapeIcons active;
    private Strip strip;
    /** Set by a window change and cleared once the lock state has been read again. */
    private boolean wakePending;
    private final Runnable sync = this::lock;

    static LandscapeIcons activeService() {
        return active;
    }

    @Override
    protected void onServiceConnected() {
        active = this;
        LockBlend.update(this);
        BarService.resample();
        RuntimeState.publish();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (strip != null) hide(strip);
        if (active == this) active = null;
        RuntimeState.publish();
        return super.onUnbind(intent);
    }

    /** Places the strip at the top of the screen as an accessibility overlay. */
    void show(Strip bar) {
        if (strip != null) hide(strip);
        strip = bar;
        bar.overlayOnly = true;
        getSystemService(WindowManager.class).addView(bar,
                WindowCompat.bar(this, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY));
        Signals.listeners.add(sync);
        lock();
    }

    void hide(Strip bar) {
        if (strip != bar) return;
        Signals.listeners.remove(sync);
        Signals.main.removeCallbacks(sync);
        if (bar.isAttachedToWindow()) getSystemService(WindowManager.class).removeViewImmediate(bar);
        strip = null;
    }

    /** Reads the keyguard into the strip and applies the lock-screen backdrop choice. */
    void lock() {
        if (strip == null) return;
        var keyguard = getSystemService(KeyguardManager.class);
        boolean locked = keyguard.isKeyguardLocked();
        boolean solid = getSharedPreferences("styles", MODE_PRIVATE).getBoolean(LockBar.KEY, LockBar.DEFAULT_SOLID);
        boolean suppress = locked && !solid;
        if (locked != strip.locked || suppress != strip.suppressBackdrop) {
            strip.locked = locked;
            strip.suppressBackdrop = suppress;
            strip.lastRender = null;
            strip.smart.restart();
        }
        // A locked strip that doesn't cover the native row gives way to the lock screen's icons.
        int visibility = locked && !strip.coverNativeRow() ? View.INVISIBLE : View.VISIBLE;
        if (strip.getVisibility() != visibility) {
            strip.setVisibility(visibility);
            if (visibility == View.VISIBLE) strip.refreshAfterVisibility();
        } else strip.drawValues();
        if (locked && WakePolicy.retryLock(wakePending, keyguard.isKeyguardSecure(), false))
            Signals.main.postDelayed(sync, 1_000);
        wakePending = false;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        wakePending = true;
        lock();
    }

    @Override
    public void onInterrupt() {
    }
}
