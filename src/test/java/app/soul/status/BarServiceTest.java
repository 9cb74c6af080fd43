/*
 * Drives the bar's lifecycle under Robolectric: the editor's buttons and dialogs queue service
 * intents, runService hands each queued intent to one BarService controller, and assertions read
 * back the server's secure settings and the "recovery" preferences. BarService's static flags and
 * the Shizuku binder outlive a single test, so phone clears them first and end clears the binder
 * again. Tests without Shizuku connect a LandscapeIcons service by hand so the Strip window
 * appears among WindowManagerGlobal's root views. The smart contrast tests set Screen.color and
 * Screen.error to decide what each screen capture yields.
 */
package app.soul.status;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.Switch;

import java.util.Map;

import moe.shizuku.server.StubShizukuServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import rikka.shizuku.Shizuku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starting, stopping and recovering the bar from the editor, with and without Shizuku. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds per-user secure settings in secure, plus granted and disable1; tests set these to
     * shape the phone and read them back to check what the bar changed.
     */
    private final StubShizukuServer server = new StubShizukuServer();
    private Main main;
    private ServiceController<BarService> bar;
    /**
     * Set only by tests that connect the accessibility service; end unbinds it so the next test
     * starts without an overlay service.
     */
    private LandscapeIcons overlay;

    @Before
    public void phone() {
        // These are statics, so a bar left active or busy by an earlier test would change how this
        // test's start behaves.
        BarService.active = BarService.busy = BarService.starting = BarService.overlayOnly = false;
        // Every test starts with no Shizuku server; tests that need one pass server to
        // onBinderReceived themselves.
        Shizuku.onBinderReceived(null, app.getPackageName());
        // User 0's secure table begins with only "alarm" hidden, the user's own entry that a
        // restore must keep. Map.of is immutable, so the TreeMap copy lets the server write to it
        // and keeps keys sorted for list output.
        server.secure.put("0", new java.util.TreeMap<>(Map.of("icon_blacklist", "alarm")));
    }

    @After
    public void end() {
        // Unbinds the connected accessibility service so its overlay window does not carry into
        // the next test.
        if (overlay != null) overlay.onUnbind(null);
        Shizuku.onBinderReceived(null, app.getPackageName());
    }

    private void open() {
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    /** Android runs the service that the editor asked for. */
    private void runService() throws Exception {
        // Takes the oldest queued service intent; null means the editor never asked Android to
        // start BarService.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("the app started the service", started);
        // One controller is kept across commands, so a later Stop reaches the same service
        // instance that started the bar; create runs only for the first command.
        if (bar == null) bar = Robolectric.buildService(BarService.class, started).create();
        // Delivers the intent with flags 0 and start id 1, then Views.settle lets the work it
        // posted finish.
        bar.withIntent(started).startCommand(0, 1);
        Views.settle();
    }

    private String blacklist() {
        return server.secure.get("0").get("icon_blacklist");
    }

    /** Starts the bar with Shizuku from the editor's Start button. */
    private void startShizuku() throws Exception {
        // The binder arrives before the activity is built, so the editor sees Shizuku as reachable
        // from the start.
        Shizuku.onBinderReceived(server, app.getPackageName());
        open();
        Views.find(main, Button.class, "Start").performClick();
        // Runs the permission request that the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("Start asks Shizuku for permission", server.granted);
        runService();
        // "message" in the "recovery" preferences holds the bar's latest status line.
        assertEquals("Replacement enabled", app.getSharedPreferences("recovery", 0).getString("message", null));
    }

    /** Continues without Shizuku from the editor's dialog, once its countdown is over. */
    private void continueWithoutShizuku() {
        Views.find(main, Button.class, "Continue without Shizuku").performClick();
        // Waits out the dialog's five-second countdown; AccessState.secondsLeft reaches 0 at 5000
        // ms, and only then does the OK button take effect.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        var dialog = ShadowAlertDialog.getLatestAlertDialog();
        Views.find(dialog.getWindow().getDecorView(), Button.class, "OK · Continue without Shizuku").performClick();
    }

    @Test
    public void startWithShizukuHidesTheNativeRowAndStopGivesItBack() throws Exception {
        startShizuku();
        // Start saved the prior blacklist, "alarm", under "before" so a stop or recovery can put
        // it back.
        assertEquals("alarm", app.getSharedPreferences("recovery", 0).getString("before", null));
        // The four native icons the bar replaces are appended after the user's own entry.
        assertEquals("alarm,clock,battery,wifi,mobile", blacklist());
        assertTrue(server.disable1 != 0 && BarService.accepted != 0);
        assertEquals("Stop", main.start.getText().toString());
        assertTrue(main.state.getText().toString().contains("Shizuku: Authorized"));

        // Choosing to continue without Shizuku while the bar runs queues a new start, which must
        // not change the running mode.
        continueWithoutShizuku();
        runService();
        assertEquals("a running bar keeps its mode", "Replacement enabled",
                app.getSharedPreferences("recovery", 0).getString("message", null));
        Strip strip = overlayRoot();
        // Removing the strip by hand mimics the system dropping the window; 11 seconds gives the
        // watchdog time to notice and attach it again.
        app.getSystemService(WindowManager.class).removeView(strip);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        assertTrue("the watchdog puts the window back", strip.isAttachedToWindow());
        // Ten more seconds check that the reattached bar stays active rather than being stopped on
        // a later watchdog pass.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertTrue(BarService.active);

        // The Start button reads "Stop" while the bar runs, so this click stops it.
        main.start.performClick();
        runService();
        assertFalse(BarService.active);
        assertEquals("alarm", blacklist());
        assertEquals(0, server.disable1);
        assertEquals("Native bar selected", app.getSharedPreferences("recovery", 0).getString("message", null));
        // ServiceHistory records each stop with its reason, which the diagnostics report prints.
        assertTrue(ServiceHistory.report(app).contains("Stopped: Native bar selected"));
    }

    @Test
    public void withoutTheBinderShizukuIsNotReachableThenTheDialogAuthorizesAndStarts() throws Exception {
        open();
        assertTrue(main.state.getText().toString().contains("Shizuku is not reachable"));
        // Starting with false while no binder is connected must leave the bar inactive and explain
        // why.
        BarService.start(app, false);
        runService();
        assertFalse(BarService.active);
        assertTrue(app.getSharedPreferences("recovery", 0).getString("message", "").startsWith("Shizuku is not reachable"));

        // The binder connects only now, so the dialog offers "Authorize Shizuku" instead of
        // waiting out its countdown.
        Shizuku.onBinderReceived(server, app.getPackageName());
        Views.find(main, Button.class, "Continue without Shizuku").performClick();
        var dialog = ShadowAlertDialog.getLatestAlertDialog();
        Views.find(dialog.getWindow().getDecorView(), Button.class, "Authorize Shizuku").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runService();
        assertEquals("Replacement enabled", app.getSharedPreferences("recovery", 0).getString("message", null));
    }

    @Test
    public void recoverRestoresTheSavedBlacklist() throws Exception {
        Shizuku.onBinderReceived(server, app.getPackageName());
        // Permission is already granted, so recovery can run shell commands without asking.
        server.granted = true;
        // Recreates a phone where an earlier run hid the native icons and recorded "alarm" as the
        // user's own list.
        server.secure.get("0").put("icon_blacklist", "alarm,clock,battery,wifi,mobile");
        app.getSharedPreferences("recovery", 0).edit().putString("before", "alarm").putBoolean("enabled", true).commit();
        open();
        Views.find(main, Button.class, "Recover missing system icons").performClick();
        Views.settle();
        assertEquals("alarm", blacklist());
        assertTrue(main.state.getText().toString().startsWith("System icons restored"));
    }

    /** Continues without Shizuku, turns the accessibility service on and starts the bar again. */
    private Strip startOverlay() throws Exception {
        // Without Shizuku the first start is refused until the accessibility service is on.
        open();
        continueWithoutShizuku();
        runService();
        assertTrue("The overlay needs the accessibility service", app.getSharedPreferences("recovery", 0)
                .getString("message", "").startsWith("Turn on Status Studio under Accessibility"));

        overlay = Robolectric.buildService(LandscapeIcons.class).create().get();
        overlay.onServiceConnected();
        // Drops intents queued so far, so runService picks up only the one from this click.
        shadowOf(app).clearStartedServices();
        main.start.performClick();
        // Forces a fresh BarService for the second start rather than reusing the instance that
        // refused.
        bar = null;
        runService();
        assertEquals("Running without Shizuku", app.getSharedPreferences("recovery", 0).getString("message", null));
        return overlayRoot();
    }

    @Test
    public void startWithoutShizukuDrawsTheOverlayAndFollowsTheLockScreen() throws Exception {
        Strip strip = startOverlay();
        assertEquals("alarm", blacklist());
        assertTrue(strip.overlayOnly && strip.isAttachedToWindow());
        assertEquals(android.view.Gravity.TOP, ((WindowManager.LayoutParams) strip.getLayoutParams()).gravity);
        // The clock's TextView is found by the same text Signals produces for "Time", so the strip
        // shows live values, not labels.
        assertNotNull("the clock's live value", Views.find(strip, android.widget.TextView.class, new Signals(app).value("Time")));

        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // A window-state event makes the overlay service re-read the keyguard and pass the locked
        // state to the strip.
        overlay.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        assertTrue(strip.locked);
        // With LockBar.KEY unset, the locked strip draws no backdrop.
        assertTrue("a clear lock bar unless opted in", strip.suppressBackdrop);
        app.getSharedPreferences("styles", 0).edit().putBoolean(LockBar.KEY, true).commit();
        overlay.lock();
        assertFalse(strip.suppressBackdrop);
        // Twenty-four blue samples stand for a saved lock photo's top band.
        int[] photo = new int[24];
        java.util.Arrays.fill(photo, Color.BLUE);
        LockBlend.save(app, LockBlend.PHOTO, photo);
        overlay.lock();
        shadowOf(Looper.getMainLooper()).idle();
        // In PHOTO mode the locked strip's background becomes a LockBlend of the saved samples.
        assertTrue("the chosen photo's blend", strip.getBackground() instanceof LockBlend);
        LockBlend.save(app, LockBlend.CLEAR, null);
        overlay.lock();
        // CLEAR mode hides the strip on the lock screen instead of drawing a clear bar over the
        // system's row.
        assertEquals("a transparent lock bar leaves the lock screen's own row", View.INVISIBLE, strip.getVisibility());
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        overlay.lock();
        // A new mask after unlocking must not bring back the photo blend or the solid lock fill.
        strip.updateMask(new int[] {Color.RED, Color.GREEN});
        assertFalse("the unlocked strip drops the photo's blend", strip.solidLock || strip.blend != null);
    }

    @Test
    @Config(shadows = {Screen.Capture.class, Screen.Pixels.class})
    public void smartContrastTintsTheOverlayFromTheScreenUnderIt() throws Exception {
        // The shadowed capture returns a screen filled with Screen.color; an error of 0 means the
        // capture succeeds.
        Screen.color = Color.WHITE;
        Screen.error = 0;
        Strip strip = startOverlay();
        sample();
        // signature joins the two tints with "/"; a white screen yields black for both.
        assertEquals(Color.BLACK + "/" + Color.BLACK, strip.smart.signature());
        assertEquals(Color.BLACK, strip.smart.tint("Right", 0));
        Screen.color = Color.BLACK;
        sample();
        assertEquals(Color.WHITE + "/" + Color.WHITE, strip.smart.signature());
        Screen.error = AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR;
        sample();
        // With every capture failing, the tints fall back to 0 and the signature reads "0/0".
        assertEquals("repeated failures drop the tints", "0/0", strip.smart.signature());
    }

    @Test
    @Config(shadows = {Screen.Capture.class, Screen.Pixels.class})
    public void smartContrastRestartsOnTheRunningBarWithItsSwitchAndAccessibility() throws Exception {
        Screen.color = Color.WHITE;
        Screen.error = 0;
        startShizuku();
        Strip strip = overlayRoot();
        Switch smart = Views.find(main, Switch.class, "Smart contrast colors");
        smart.setChecked(false);
        // Turning smart contrast off drops its step, so the summary reads "Ready to start" at once
        // without a restart.
        assertEquals("the summary counts smart contrast at once", "Ready to start", main.summary.getText().toString());
        smart.setChecked(true);
        assertEquals("1 required step left", main.summary.getText().toString());
        overlay = Robolectric.buildService(LandscapeIcons.class).create().get();
        overlay.onServiceConnected();
        sample();
        // Connecting accessibility on the already running bar starts sampling without restarting
        // the service.
        assertEquals(Color.BLACK + "/" + Color.BLACK, strip.smart.signature());
        smart.setChecked(false);
        // Switching off clears the tints at once; switching on again needs a new sample before
        // they return.
        assertEquals("0/0", strip.smart.signature());
        smart.setChecked(true);
        sample();
        assertEquals(Color.BLACK + "/" + Color.BLACK, strip.smart.signature());
    }

    @Test
    public void aPulseOverTheOverlayOpensItsAppOnTap() throws Exception {
        Strip strip = startOverlay();
        var open = PendingIntent.getActivity(app, 0, new Intent(app, Main.class),
                PendingIntent.FLAG_IMMUTABLE);
        var notification = new Notification.Builder(app, "chat")
                .setSmallIcon(android.R.drawable.ic_dialog_email).setContentIntent(open).build();
        // A posted notification with a content intent starts a pulse on the overlay.
        NotificationTube.onPosted(Robolectric.buildService(Notices.class).get(),
                new StatusBarNotification(app.getPackageName(), app.getPackageName(), 1,
                        null, 0, 0, notification, android.os.Process.myUserHandle(), null, 0));
        // Robolectric's host draws no frames on its own; the pulse places its tap target while drawing.
        var frame = new Canvas(Bitmap.createBitmap(320, 24, Bitmap.Config.ARGB_8888));
        // Five 200 ms steps with a draw after each give the pulse about a second to animate and
        // place its tap target.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            strip.draw(frame);
        }
        View tap = window(view -> "Open notification app".equals(view.getContentDescription()));
        // The tap target is its own accessibility overlay window, separate from the strip.
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                ((WindowManager.LayoutParams) tap.getLayoutParams()).type);
        tap.performClick();
        // Tapping it sends the notification's PendingIntent, which opens Main.
        assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Lets a capture go out, come back on the reader thread and land on the main thread. */
    private static void sample() throws Exception {
        // Each round runs 400 ms of main-looper time, then sleeps 100 ms of wall time so the
        // reader thread can deliver its result; four rounds cover the capture's round trip.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
            Thread.sleep(100);
        }
    }

    @Test
    public void shellCommandsFailWithoutShizukuOrOnRefusal() throws Exception {
        // With no binder, DirectBridge fails before any command is sent.
        var off = assertThrows(IllegalStateException.class, () -> DirectBridge.run("settings", "list", "secure"));
        assertEquals("Shizuku is disconnected", off.getMessage());
        Shizuku.onBinderReceived(server, app.getPackageName());
        // Connected but not granted, the server refuses the command.
        assertThrows(SecurityException.class, () -> DirectBridge.run("settings", "--user", "0", "list", "secure"));
        server.granted = true;
        assertEquals("icon_blacklist=alarm\n", DirectBridge.run("settings", "--user", "0", "list", "secure"));
        // A command the server does not know fails with "Android rejected" and the command's name.
        var unknown = assertThrows(IllegalStateException.class, () -> DirectBridge.run("reboot"));
        assertEquals("Android rejected reboot", unknown.getMessage());
    }

    @Test
    public void platformFlagsPrintsTheStatusBarCodes() throws Exception {
        var out = new java.io.ByteArrayOutputStream();
        var saved = System.out;
        // PlatformFlags.main prints to System.out, so output is captured and System.out is
        // restored in finally even if main throws.
        System.setOut(new java.io.PrintStream(out, true));
        try {
            PlatformFlags.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        // Expects "StatusStudio" followed by exactly five integers, which may be negative.
        assertTrue(out.toString(), out.toString().trim().matches("StatusStudio( -?\\d+){5}"));
    }

    private static Strip overlayRoot() {
        // Finds the bar's window by its root view's type.
        return (Strip) window(view -> view instanceof Strip);
    }

    private static View window(java.util.function.Predicate<View> wanted) {
        // Searches every window root Robolectric knows; the first one matching wanted is returned,
        // and none raises AssertionError.
        var windows = android.view.WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames())
            if (wanted.test(windows.getRootView(name))) return windows.getRootView(name);
        throw new AssertionError("No such window");
    }
}
