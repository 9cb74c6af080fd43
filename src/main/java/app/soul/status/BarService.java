/*
 * Runs the replacement bar. Started from the editor, it hosts the live Signals and the music
 * pill, and either draws the Strip in an overlay window at the top of the screen while Shizuku
 * hides the native clock, system icons and notification icons, or, in overlay-only mode, hands
 * the Strip to the LandscapeIcons accessibility service. The user's icon_blacklist is kept as
 * "before" in the "recovery" preferences so that stopping gives the native icons back exactly.
 * Shell work runs on one worker thread; state changes are published through RuntimeState.
 */
package app.soul.status;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rikka.shizuku.Shizuku;

public final class BarService extends Service {
    static final String STOP = "app.soul.status.STOP";
    static volatile boolean active, busy, starting, overlayOnly;
    /** The disable flags Android reports as set after the hide request, within the wanted mask. */
    static volatile int accepted;
    static final ExecutorService shell = Executors.newSingleThreadExecutor();
    private Signals signals;
    private Strip strip;
    private MusicPulse music;
    private int stalls;
    private final Runnable watchdog = this::watch;
    /** The running service, whose strip and signals the editor's settings reach. */
    private static BarService running;

    static boolean binderReady() {
        return Shizuku.pingBinder();
    }

    static boolean authorized() {
        try {
            return Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The Android user the shell commands act for. */
    static String user() {
        return String.valueOf(android.os.Process.myUid() / 100_000);
    }

    static void start(Context context, boolean overlay) {
        // A running or busy bar ignores the new start, so it keeps its own mode.
        if (!active && !busy) overlayOnly = overlay;
        context.startForegroundService(new Intent(context, BarService.class));
    }

    /** Restarts the running strip's smart contrast sampling, after its switch or Accessibility changes. */
    static void resample() {
        BarService bar = running;
        if (bar != null && bar.strip != null) bar.strip.smart.restart();
    }

    /** Arms the running bar's call listener once the phone permission is granted. */
    static void listenCalls() {
        BarService bar = running;
        if (bar != null && bar.signals != null) bar.signals.listenCalls();
    }

    static void stop(Context context) {
        context.startService(new Intent(context, BarService.class).setAction(STOP));
    }

    void recordScreen(String action) {
        getSharedPreferences("service_history", MODE_PRIVATE).edit()
                .putString("wake", System.currentTimeMillis() + " " + action).apply();
    }

    private SharedPreferences recovery() {
        return getSharedPreferences("recovery", MODE_PRIVATE);
    }

    private void status(String message, boolean enabled, boolean pending) {
        recovery().edit().putString("message", message).putBoolean("enabled", enabled)
                .putBoolean("pending", pending).commit();
        RuntimeState.publish();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        if (running == this) running = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        var channel = new NotificationChannel("bar", "Status bar", NotificationManager.IMPORTANCE_MIN);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        startForeground(1, new Notification.Builder(this, "bar").setContentTitle("Status Studio")
                .setSmallIcon(android.R.drawable.stat_notify_more).build());
        if (intent != null && STOP.equals(intent.getAction())) finish();
        else if (!active && !busy) begin();
        return START_NOT_STICKY;
    }

    private void begin() {
        busy = starting = true;
        status("Starting status bar…", false, true);
        ServiceHistory.record(this, overlayOnly ? "Start without Shizuku" : "Start with Shizuku");
        if (overlayOnly) {
            LandscapeIcons overlay = LandscapeIcons.activeService();
            if (overlay == null) {
                failed("Turn on Status Studio under Accessibility to run without Shizuku.");
                return;
            }
            show();
            overlay.show(strip);
            ready("Running without Shizuku");
            return;
        }
        if (!authorized()) {
            failed(binderReady() ? "Authorize Shizuku to start the bar." : "Shizuku is not reachable. Start Shizuku, then try again.");
            return;
        }
        shell.execute(() -> {
            try {
                hide();
                Signals.main.post(() -> {
                    show();
                    attach();
                    ready("Replacement enabled");
                });
            } catch (Exception e) {
                Signals.main.post(() -> failed("Android refused to hide the system icons: " + e.getMessage()));
            }
        });
    }

    /** Saves the user's icon_blacklist, then asks Android to hide the native row. */
    private void hide() throws Exception {
        int[] flags = PlatformFlags.resolve();
        String user = user();
        String current = DirectBridge.run("settings", "--user", user, "get", "secure", "icon_blacklist").trim();
        var saved = recovery().edit();
        // Android prints "null" for a key that was never set; the missing "before" restores that.
        if (current.equals("null")) saved.remove("before");
        else saved.putString("before", current);
        saved.commit();
        var names = new LinkedHashSet<String>();
        if (!current.equals("null") && !current.isEmpty()) names.addAll(Arrays.asList(current.split(",", -1)));
        Collections.addAll(names, "clock", "battery", "wifi", "mobile");
        DirectBridge.run("settings", "--user", user, "put", "secure", "icon_blacklist", String.join(",", names));
        DirectBridge.run("cmd", "statusbar", "send-disable-flag", "clock", "system-icons", "notification-icons");
        String reply = DirectBridge.run("service", "call", "statusbar", String.valueOf(flags[1]), "null", "i32", user);
        // The reply parcel holds the exception code, the array length, then disable1 and disable2.
        String[] words = reply.substring(reply.indexOf('(') + 1).split("'")[0].trim().split("\\s+");
        accepted = (int) Long.parseLong(words[2], 16) & flags[2];
        ServiceHistory.record(this, "Android accepted disable flags " + accepted);
    }

    private void show() {
        signals = new Signals(this);
        signals.start();
        strip = new Strip(this, signals, false);
        music = new MusicPulse(this);
    }

    /** Puts the strip's window at the top of the screen, over the native row that Shizuku hid. */
    private void attach() {
        getSystemService(WindowManager.class).addView(strip,
                WindowCompat.bar(this, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY));
    }

    private void ready(String message) {
        active = true;
        busy = starting = false;
        status(message, true, false);
        ServiceHistory.record(this, message);
        stalls = 0;
        Signals.main.postDelayed(watchdog, 5_000);
    }

    private void failed(String message) {
        busy = starting = false;
        status(message, false, false);
        ServiceHistory.record(this, message);
        stopSelf();
    }

    /** Keeps the bar alive: a detached strip is checked again, then rebuilt, then given up. */
    private void watch() {
        if (strip == null) return;
        boolean attached = strip.isAttachedToWindow();
        var action = WakePolicy.check(active, attached && strip.getWindowVisibility() == android.view.View.VISIBLE,
                attached, stalls);
        if (action == WakePolicy.Action.REFRESH) strip.refreshAfterVisibility();
        else if (action == WakePolicy.Action.CHECK_AGAIN) stalls++;
        else if (action == WakePolicy.Action.REBUILD) {
            stalls++;
            ServiceHistory.record(this, "Rebuilding the bar");
            if (overlayOnly && LandscapeIcons.activeService() != null) LandscapeIcons.activeService().show(strip);
            else if (!overlayOnly) attach();
        } else if (action == WakePolicy.Action.STOP) {
            ServiceHistory.record(this, "Bar window lost");
            finish();
            return;
        } else stalls = 0;
        Signals.main.postDelayed(watchdog, 5_000);
    }

    /** Removes the bar, then gives the native icons back through Shizuku. */
    private void finish() {
        Signals.main.removeCallbacks(watchdog);
        boolean wasOverlay = overlayOnly;
        busy = true;
        status("Restoring native…", recovery().getBoolean("enabled", false), true);
        if (strip != null) {
            LandscapeIcons overlay = LandscapeIcons.activeService();
            if (overlay != null) overlay.hide(strip);
            if (strip.isAttachedToWindow() && !wasOverlay) getSystemService(WindowManager.class).removeView(strip);
            strip = null;
        }
        if (signals != null) signals.close();
        if (music != null) music.stop();
        signals = null;
        music = null;
        active = false;
        String before = recovery().getString("before", null);
        shell.execute(() -> {
            String message = "Native bar selected";
            boolean left = false;
            try {
                if (!wasOverlay) LegacyRecovery.restore(DirectBridge::run, user(), before, true);
            } catch (Exception e) {
                message = e.getMessage() + " Use Recover missing system icons.";
                left = true;
            }
            String ended = message;
            boolean stillHidden = left;
            Signals.main.post(() -> {
                busy = false;
                accepted = 0;
                status(ended, stillHidden, false);
                ServiceHistory.record(this, "Stopped: " + ended);
                stopSelf();
            });
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
