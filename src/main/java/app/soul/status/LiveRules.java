/*
 * Static text heuristics that read a duration in seconds from notification strings and judge
 * whether a notification shows a live call or a running countdown. All checks are case-sensitive
 * substring or regex tests over English and Arabic wording, and timer reuses the TIME pattern to
 * spot a clock reading.
 */
package app.soul.status;

import android.app.Notification;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Heuristics that recognise ongoing calls and running timers from notification text. */
final class LiveRules {
    /**
     * Matches m:ss or h:mm:ss with up to three leading digits; the lookarounds reject neighbouring
     * digits or colons and a trailing am/pm, so 10:30 pm is not read as a duration.
     */
    private static final Pattern TIME = Pattern.compile("(?<![0-9:])([0-9]{1,3}):([0-5][0-9])(?::([0-5][0-9]))?(?![0-9:]|\\s*(?:am|pm)\\b)");
    private static final Pattern UNIT = Pattern.compile("(?<![0-9])([0-9]{1,3})\\s*(hours?|hrs?|h|minutes?|mins?|m|seconds?|secs?|s|ساعات|ساعة|دقائق|دقيقة|ثواني|ثوان|ثانية)(?!\\p{L})");

    /**
     * A colon reading wins over unit words, even 0:00 which returns 0. "12:34" gives 754,
     * "1:02:03" gives 3723, "1 h 30 min" gives 5400, and -1 means nothing parsed or the units
     * summed to zero.
     */
    static long seconds(String raw) {
        Matcher time = TIME.matcher(raw);
        if (time.find()) {
            long result = Long.parseLong(time.group(1)) * 60L + Integer.parseInt(time.group(2));
            return time.group(3) == null ? result : result * 60L + Integer.parseInt(time.group(3));
        }
        Matcher unit = UNIT.matcher(raw);
        long result = 0;
        while (unit.find()) {
            char c = unit.group(2).charAt(0);
            // An h or the Arabic hour words' first letter scales by 3600, an m or the minute
            // words' first letter by 60, and anything else by 1.
            result += Long.parseLong(unit.group(1)) * (c == 'h' || c == 'س' ? 3600L : c == 'm' || c == 'د' ? 60L : 1L);
        }
        return result > 0 ? result : -1;
    }

    static boolean whatsapp(String pkg, String channel, String text) {
        boolean whatsapp = pkg.equals("com.whatsapp") || pkg.equals("com.whatsapp.w4b");
        return whatsapp && (channel.contains("call") || text.contains("voice call")
                || text.contains("video call") || text.contains("tap to return to call")
                || text.contains("مكالمة صوتية") || text.contains("مكالمة فيديو"));
    }

    static boolean call(int callType, boolean whatsappCall, boolean callStyle, boolean ongoing,
                        boolean chronometer, boolean hangUp, String text) {
        // Incoming, missed, ringing or ended wording and an incoming or screening call type veto
        // a call before any positive signal is weighed.
        if (callType == Notification.CallStyle.CALL_TYPE_INCOMING
                || callType == Notification.CallStyle.CALL_TYPE_SCREENING
                || text.contains("incoming ") || text.contains("missed ")
                || text.contains("فائتة") || text.contains("واردة") || text.contains("ringing")
                || text.contains("call ended") || text.contains("انتهت المكالمة")) return false;
        return callType == Notification.CallStyle.CALL_TYPE_ONGOING
                || ((whatsappCall || callStyle) && (ongoing || chronometer || hangUp))
                || ((ongoing || chronometer) && (hangUp || text.contains("ongoing call") || text.contains("مكالمة جارية")));
    }

    static boolean timer(String pkg, String text, boolean countDown, boolean ongoing,
                         boolean timerControls, boolean futureWhen, boolean alarm) {
        boolean stopwatch = text.contains("stopwatch") || text.contains("ساعة إيقاف")
                || text.contains("timer expired") || text.contains("timer finished")
                || text.contains("time's up");
        // Finished or stopwatch text rules out a timer even with the count-down flag.
        if (stopwatch) return false;
        boolean clockApp = pkg.contains("clock") || pkg.contains("alarm");
        boolean time = TIME.matcher(text).find() || text.contains("remaining") || text.contains("left")
                || text.contains("متبقي");
        boolean timer = text.contains("timer") || text.contains("countdown") || text.contains("مؤقت");
        return countDown || (timer && (clockApp || ongoing || timerControls)) || (clockApp && timerControls)
                || (clockApp && ongoing && !alarm && !text.contains("alarm")
                && !text.contains("منبه") && (futureWhen || time));
    }
}
