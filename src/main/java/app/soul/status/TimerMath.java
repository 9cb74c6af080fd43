/*
 * Pure arithmetic for finding countdowns, with times in milliseconds and -1 meaning no usable
 * value. field() turns a notification extra into the time left: deadline-like names are read as
 * absolute times and remaining-like names as durations. until() and LIMIT cap results at 1,000
 * hours (3,600,000,000 ms). normalize() prepares timer text for parsing, while span, fraction and
 * carry make small clock and progress adjustments.
 */
package app.soul.status;

import java.util.Locale;

final class TimerMath {
    static final long LIMIT = 3_600_000_000L;

    /**
     * Example: span 10,000, previousLeft 5,000, left 8,000; added is 3,000, which exceeds
     * 1,100, so the result is max(8,000, 13,000) = 13,000.
     */
    static long span(long span, long previousLeft, long left) {
        if (span <= 0L || previousLeft <= 0L) {
            return Math.max(0L, left);
        }
        long added = left - previousLeft;
        // Additions of up to 1.1 seconds are ignored.
        return Math.max(left, span + (added > 1_100L ? added : 0L));
    }

    /**
     * 30 of 60 gives 0.5, 90 of 60 is capped at 1, and any non-positive input gives 0.
     */
    static float fraction(long left, long span) {
        return left > 0L && span > 0L
            ? Math.min(1f, left / (float) span) : 0f;
    }

    static long until(long deadline, long now) {
        long remaining = deadline - now;
        return remaining > 0L && remaining <= LIMIT ? remaining : -1L;
    }

    static long field(String name, long value, long wallNow, long elapsedNow) {
        // Separators are removed so spellings match, for example "End_Time-Millis" becomes
        // "endtimemillis".
        String key = name.toLowerCase(Locale.ROOT)
            .replace("_", "").replace(".", "").replace("-", "");
        if (value <= 0L) {
            return -1L;
        }
        if (key.endsWith("endtime") || key.endsWith("endtimemillis")
            || key.endsWith("endtimems") || key.endsWith("deadline")
            || key.endsWith("chronometerbase")
            || key.endsWith("targettime") || key.endsWith("timerend")
            || key.endsWith("countdownbase")
            || key.endsWith("expirationtime")) {
            // Values up to 1,000,000,000,000 are measured against elapsedNow and larger ones
            // against wallNow.
            return until(value, value <= 1_000_000_000_000L ? elapsedNow : wallNow);
        }
        if (key.contains("remaining") || key.contains("timeleft")) {
            // A remaining or time-left name without a millisecond or second suffix falls through
            // to -1.
            if (key.endsWith("millis") || key.endsWith("ms")
                || key.endsWith("milliseconds")) {
                return value <= LIMIT ? value : -1L;
            }
            if (key.endsWith("seconds") || key.endsWith("secs")) {
                // Seconds share the 1,000-hour cap; for example "time_left_seconds" with 90 gives
                // 90,000.
                return value <= 3_600_000L ? value * 1000L : -1L;
            }
        }
        return -1L;
    }

    /**
     * Example: anchor 5,000 and now 2,000 with wasPaused false gives 3,000 when paused is true and
     * 5,000 otherwise; any result that reaches 0 gives -1.
     */
    static long carry(long anchor, boolean wasPaused,
                      boolean paused, long now) {
        if (!wasPaused) {
            anchor -= now;
        }
        return anchor <= 0L ? -1L : paused ? anchor : anchor + now;
    }

    /**
     * Any Unicode decimal digit becomes ASCII and other space characters become plain spaces;
     * spaces around colons are then removed, so "12 ： 30" becomes "12:30".
     */
    static String normalize(String text) {
        StringBuilder cleaned = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Drop invisible format characters such as directional marks.
            if (Character.getType(ch) == Character.FORMAT) {
                continue;
            }
            int digit = Character.digit(ch, 10);
            if (digit >= 0) {
                ch = (char) ('0' + digit);
            } else if (ch == '：' || ch == '∶') {
                ch = ':';
            } else if (Character.isSpaceChar(ch)) {
                ch = ' ';
            }
            cleaned.append(ch);
        }
        return cleaned.toString().toLowerCase(Locale.ROOT)
            .replaceAll(" *: *", ":");
    }
}
