/*
 * Holds process-wide runtime hooks and answers state requests. Publish posts one dispatch runnable
 * to the main handler, and that runnable runs every observer. Init runs once per process: it
 * rewrites a stale recovery message when no bar is running, cancels leftover alarms, and ties
 * Shizuku binder and permission events to publish. Read serves named requests from the recovery
 * preferences, BarService fields and the listener state.
 */
package app.soul.status;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import rikka.shizuku.Shizuku;

final class RuntimeState {
    /**
     * Copy-on-write, so observers may add or remove themselves while a dispatch iterates.
     */
    final static Set<Runnable> observers = new CopyOnWriteArraySet<>();
    /**
     * When set, styleChanged runs after a style request has stored the new settings.
     */
    static Runnable styleChanged, editorResumed;
    private static final Runnable dispatch = () -> {
        // Removing any other queued copies first means several publish calls before the dispatch
        // runs cause one pass over the observers.
        Signals.main.removeCallbacks(RuntimeState.dispatch);
        for (var observer : observers) observer.run();
    };
    /**
     * Guards init so that its listeners are registered only once per process.
     */
    private static boolean initialized;

    static void publish() {
        Signals.main.post(dispatch);
    }

    static void init(Context context) {
        if (initialized) return;
        initialized = true;
        var preferences = context.getSharedPreferences("recovery", Context.MODE_PRIVATE);
        var running = BarService.active || BarService.busy;
        // A saved enabled state while no bar is running means the previous session stopped.
        if (!running) {
            var previousMessage = preferences.getString("message", "");
            // Enabled without a pending flag becomes the stopped message. Otherwise, one of the
            // listed transient messages becomes the ended message, and any other message is left
            // unchanged.
            if (preferences.getBoolean("enabled", false) && !preferences.getBoolean("pending", false))
                preferences.edit().putString("message", "Previous session stopped. Use Recover missing system icons.").apply();
            else if (previousMessage.equals("Running without Shizuku")
                    || previousMessage.equals("Replacement enabled")
                    || previousMessage.startsWith("Starting status bar")
                    || previousMessage.startsWith("Restoring native"))
                preferences.edit().putString("message", "Previous session ended. Custom bar off.").apply();
        }
        // Cancels any leftover alarms for these actions.
        var alarms = context.getSystemService(AlarmManager.class);
        for (var action : new String[]{"app.soul.status.CHECK_SERVICE",
                "app.soul.status.CHECK_AFTER_SWIPE"}) {
            // FLAG_NO_CREATE returns null when no matching broadcast exists, so this only finds
            // alarms already scheduled and never creates one.
            var pending = PendingIntent.getBroadcast(context, 0,
                    new Intent(action).setClassName(context, "app.soul.status.AutoStart"),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pending != null) {
                alarms.cancel(pending);
                pending.cancel();
            }
        }
        // The sticky form also fires at once if the binder has already arrived, so observers hear
        // about an existing connection.
        Shizuku.addBinderReceivedListenerSticky(RuntimeState::publish);
        Shizuku.addBinderDeadListener(RuntimeState::publish);
        Shizuku.addRequestPermissionResultListener((code, decision) -> publish());
    }

    /** Handles a named request and returns its result. */
    static Bundle read(Context context, String method, String liveSettings) {
        // Style and authorize return an empty bundle. An unknown method throws
        // IllegalArgumentException.
        var result = new Bundle();
        if ("history".equals(method)) result.putString("report", ServiceHistory.report(context));
        else if ("style".equals(method)) {
            Style.liveSettings = liveSettings;
            if (styleChanged != null) styleChanged.run();
            Signals.changed();
        } else if ("authorize".equals(method)) Shizuku.requestPermission(1);
        else if ("state".equals(method)) {
            var preferences = context.getSharedPreferences("recovery", Context.MODE_PRIVATE);
            result.putBoolean("pending", preferences.getBoolean("pending", false));
            result.putBoolean("enabled", preferences.getBoolean("enabled", false));
            result.putString("before", preferences.getString("before", null));
            // Falls back to the native bar text when no message has been saved.
            result.putString("message", preferences.getString("message", "Native bar selected"));
            result.putBoolean("active", BarService.active);
            result.putBoolean("overlayOnly", BarService.overlayOnly);
            result.putBoolean("busy", BarService.busy);
            result.putBoolean("starting", BarService.starting);
            result.putInt("accepted", BarService.accepted);
            result.putBoolean("binder", BarService.binderReady());
            result.putBoolean("authorized", BarService.authorized());
            result.putBoolean("listener", Notices.connected);
        } else throw new IllegalArgumentException(method);
        return result;
    }

}
