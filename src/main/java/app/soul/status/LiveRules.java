/*
 * Static text heuristics that read a duration in seconds from notification strings and judge
 * whether a notification shows a live call or a running countdown. All checks are case-sensitive
 * substring or regex tests over English and Arabic wording, and timer reuses the TIME pattern to
 * spot a clock reading.
 */
package app.soul.status;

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

    static boolean whatsapp(String pkg, String title, String text) {
        boolean whatsapp = pkg.equals("com.whatsapp") || pkg.equals("com.whatsapp.w4b");
        return whatsapp && (title.contains("call") || text.contains("voice call")
                || text.contains("video call") || text.contains("tap to return to call")
                || text.contains("مكالمة صوتية") || text.contains("مكالمة فيديو"));
    }

    static boolean call(int appOp, boolean filter, boolean media, boolean microphone,
                        boolean camera, boolean phoneState, String text) {
        // Incoming, missed, ringing or ended wording and appOp values 1 or 3 veto a call before
        // any positive signal is weighed.
        if (appOp == 1 || appOp == 3 || text.contains("incoming ") || text.contains("missed ")
                || text.contains("فائتة") || text.contains("واردة") || text.contains("ringing")
                || text.contains("call ended") || text.contains("انتهت المكالمة")) return false;
        return appOp == 2 || ((filter || media) && (microphone || camera || phoneState))
                || ((microphone || camera) && (phoneState || text.contains("ongoing call") || text.contains("مكالمة جارية")));
    }

    static boolean timer(String pkg, String text, boolean appOp, boolean microphone,
                         boolean filter, boolean media, boolean stopCommand) {
        boolean stopwatch = text.contains("stopwatch") || text.contains("ساعة إيقاف")
                || text.contains("timer expired") || text.contains("timer finished")
                || text.contains("time's up");
        // Finished or stopwatch text rules out a timer even when appOp is true.
        if (stopwatch) return false;
        boolean care = pkg.contains("clock") || pkg.contains("alarm");
        boolean time = TIME.matcher(text).find() || text.contains("remaining") || text.contains("left")
                || text.contains("متبقي");
        boolean timer = text.contains("timer") || text.contains("countdown") || text.contains("مؤقت");
        return appOp || (timer && (care || microphone || filter)) || (care && filter)
                || (care && microphone && !stopCommand && !text.contains("alarm")
                && !text.contains("منبه") && (media || time));
    }
}
