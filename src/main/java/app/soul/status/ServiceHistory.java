/*
 * Writes a short rolling log of service events to preferences and builds a plain-text diagnostic
 * report. The report combines bar state, power settings, the last recovery message, the stored
 * events and up to four recent exits of the app's main process. Record keeps the log bounded by
 * dropping older lines each time it appends. Report only reads, and uses exit history only where
 * the platform offers it.
 */
package app.soul.status;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Combines app-owned milestones with Android's process-exit history. */
final class ServiceHistory {
    private static String stamp(long milliseconds) {
        // Uses the device's default time zone. A new formatter per call avoids sharing
        // SimpleDateFormat, which is not thread-safe.
        return new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date(milliseconds));
    }

    /** Persists synchronously with commit(). */
    static void record(Context context, String message) {
        var preferences = context.getSharedPreferences("service_history", Context.MODE_PRIVATE);
        // Keeps the last fifteen stored events plus the new one.
        var kept = new ArrayList<>(List.of(preferences.getString("events", "").split("\n")));
        // Split drops trailing empty strings, so with twenty stored lines indices 5 to 19 are
        // kept. An empty store yields one empty string, which is skipped.
        var start = Math.max(0, kept.size() - 15);
        var events = new StringBuilder();
        for (int i = start; i < kept.size(); i++)
            if (!kept.get(i).isEmpty()) events.append(kept.get(i)).append('\n');
        // Newlines in the message become spaces so that each event stays on exactly one line.
        events.append(stamp(System.currentTimeMillis())).append("  ")
                .append(message.replace('\n', ' '));
        preferences.edit().putString("events", events.toString()).commit();
    }

    static String report(Context context) {
        var manager = context.getSystemService(ActivityManager.class);
        var wake = context.getSharedPreferences("service_history", Context.MODE_PRIVATE)
                .getString("wake", "None yet");
        // The wake value is epoch milliseconds, a space, then text, and the number is shown as a
        // timestamp. The default None yet fails to parse and is shown unchanged.
        var separator = wake.indexOf(' ');
        if (separator > 0) try {
            wake = stamp(Long.parseLong(wake.substring(0, separator))) + wake.substring(separator);
        } catch (NumberFormatException ignored) {}
        var report = new StringBuilder("Status Studio 0.83 / ")
                .append(BarService.active ? (BarService.overlayOnly ? "Overlay active" : "Shizuku active") : "Bar inactive")
                .append("\nLast display event: ").append(wake)
                .append("\nShizuku reachable: ").append(BarService.binderReady())
                .append("\nPower saver: ").append(context.getSystemService(PowerManager.class).isPowerSaveMode())
                .append("\nLast status: ").append(context.getSharedPreferences("recovery", Context.MODE_PRIVATE).getString("message", "None"))
                .append("\nBackground restricted: ").append(manager.isBackgroundRestricted())
                .append("\nBattery optimization exemption: ").append(context.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(context.getPackageName()))
                .append("\n\nService events\n")
                .append(context.getSharedPreferences("service_history", Context.MODE_PRIVATE).getString("events", "None recorded yet"))
                .append("\n\nAndroid process exits (most recent first)");
        // Process-exit history needs API 30.
        if (Build.VERSION.SDK_INT < 30) return report.append("\nUnavailable on Android 10").toString();
        int shown = 0;
        // Requests up to 32 exits for the package across all processes. Only those named exactly
        // as the package, the main process, are listed, and at most four are shown.
        for (var exit : manager.getHistoricalProcessExitReasons(
                context.getPackageName(), 0, 32)) {
            if (!context.getPackageName().equals(exit.getProcessName())) continue;
            report.append('\n').append(stamp(exit.getTimestamp())).append("  ")
                    .append(reason(exit.getReason())).append(" [")
                    .append(exit.getReason()).append("] ")
                    .append(exit.getDescription() == null ? "" : exit.getDescription());
            if (++shown == 4) break;
        }
        if (shown == 0) report.append("\nNo service-process exit on record");
        return report.toString();
    }

    /**
     * Maps an exit code to a label. The report also prints the raw code in brackets, so unlisted
     * codes stay identifiable under the generic label.
     */
    static String reason(int value) {
        switch (value) {
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "User-requested stop";
            case ApplicationExitInfo.REASON_SIGNALED: return "Process received signal";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "Memory pressure";
            case ApplicationExitInfo.REASON_ANR: return "App unresponsive";
            case ApplicationExitInfo.REASON_CRASH: return "Java crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "Native crash";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "Dependency exited";
            default: return "Android exit reason";
        }
    }
}
