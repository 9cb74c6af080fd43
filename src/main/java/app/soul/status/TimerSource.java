/*
 * Works out how many milliseconds a notification's countdown has left. It tries numeric extras
 * through TimerMath.field first, then Chronometer views in the rendered layouts, then a duration
 * read from text, and stops at the first positive result. The fields gather results over one
 * resolve() call, and status() reports them. Nothing resets them, so a second resolve() on the
 * same instance starts from the earlier results.
 */
package app.soul.status;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextClock;
import android.widget.TextView;

import java.util.Locale;

final class TimerSource {
    long left = -1L;
    boolean clock;
    int layouts;
    int failed;
    String source = "No countdown found";
    /**
     * Holds the first duration parsed from text, in milliseconds; once set, text() ignores every
     * later string.
     */
    long snapshot = -1L;

    void resolve(Context context, Notification note, long posted,
                 long now, boolean paused) {
        Bundle bundle = note.extras;
        for (String key : bundle.keySet()) {
            if (key == null) {
                continue;
            }
            String name = key.toLowerCase(Locale.ROOT);
            // Only keys whose names suggest a time, or that hold title and summary text, are
            // examined.
            if (!name.contains("time") && !name.contains("remain")
                && !name.contains("chrono") && !name.contains("countdown")
                && !name.contains("deadline") && !name.contains("summary")
                && !name.contains("textlines") && !name.contains("bigtitle")) {
                continue;
            }
            try {
                Object raw = bundle.get(key);
                if (raw instanceof Number number) {
                    long value = TimerMath.field(key,
                        number.longValue(), now,
                        SystemClock.elapsedRealtime());
                    if (value > 0L) {
                        // For a timer that is not paused, a remaining or time-left duration is
                        // aged by the time since posting: 60,000 posted 10 s ago gives 50,000.
                        // Deadlines are used as they are.
                        long remaining = paused || !(name.contains("remain")
                                || name.replace("_", "").replace(".", "").replace("-", "")
                                    .contains("timeleft"))
                            ? value : value - Math.max(0L, now - posted);
                        if (remaining > 0L) {
                            left = remaining;
                            source = "Timer metadata";
                            return;
                        }
                    }
                } else if (raw instanceof CharSequence sequence) {
                    // Text extras only fill snapshot; they never set left directly.
                    text(sequence);
                } else if (raw instanceof CharSequence[] sequences) {
                    for (CharSequence value : sequences) {
                        text(value);
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }

        // Inspect the rendered stock, expanded and heads-up layouts.
        layout(context, note.contentView);
        layout(context, note.bigContentView);
        layout(context, note.headsUpContentView);
        // Only when the notification carried no layouts and no text duration is it rebuilt through
        // recoverBuilder, which works on a clone.
        if (layouts == 0 && snapshot < 0L) {
            try {
                Notification copy = note.clone();
                Notification.Builder builder = Notification.Builder
                    .recoverBuilder(context, copy);
                layout(context, builder.createContentView());
                if (left < 0L && snapshot < 0L) {
                    layout(context, builder.createBigContentView());
                }
            } catch (RuntimeException | LinkageError ignored) {
                failed++;
            }
        }
        // A text duration is aged like a remaining extra: "5:00" gives 300,000, and 20 s after
        // posting a timer that is not paused this becomes 280,000.
        if (left < 0L && snapshot > 0L) {
            left = snapshot - (paused
                ? 0L : Math.max(0L, now - posted));
            if (left > 0L) {
                source = "Timer text";
            }
        }
    }

    private void layout(Context context, RemoteViews source) {
        // Layouts are counted only when they exist and nothing has been found yet.
        if (source == null || left > 0L) {
            return;
        }
        layouts++;
        try {
            // Inflates the RemoteViews against a throwaway FrameLayout parent and scans the
            // result.
            walk(source.apply(context, new FrameLayout(context)), 0);
        } catch (RuntimeException | LinkageError ignored) {
            failed++;
        }
    }

    private void walk(View view, int depth) {
        if (view == null || view.getVisibility() != View.VISIBLE
            || depth > 24 || left > 0L) {
            return;
        }
        if (view instanceof Chronometer chronometer) {
            clock = true;
            // Only a base later than the current elapsed time gives a countdown. The chronometer's
            // own text is not parsed even when its base has passed.
            long value = TimerMath.until(chronometer.getBase(),
                SystemClock.elapsedRealtime());
            if (value > 0L) {
                left = value;
                source = "Countdown clock";
            }
            return;
        }
        // Buttons, date-time views and clocks are skipped.
        if (view instanceof Button
            || view.getClass().getName().endsWith("DateTimeView")
            || view instanceof TextClock) {
            return;
        }
        if (view instanceof TextView textView) {
            text(textView.getText());
        }
        // Content descriptions are read on every non-image view, including groups.
        if (!(view instanceof ImageView)) {
            text(view.getContentDescription());
        }
        if (view instanceof ViewGroup group) {
            // The loop stops once a chronometer has set left.
            for (int i = 0; i < group.getChildCount() && left < 0L; i++) {
                walk(group.getChildAt(i), depth + 1);
            }
        }
    }

    private void text(CharSequence value) {
        if (value == null || value.length() > 512 || snapshot > 0L) {
            return;
        }
        String text = TimerMath.normalize(value.toString()).trim();
        // Text that starts with "+" or contains one of the listed add or extend words is skipped,
        // so button labels are not taken for a countdown.
        if (text.startsWith("+") || text.contains("add ")
            || text.contains("extend ") || text.contains("إضافة")) {
            return;
        }
        long seconds = LiveRules.seconds(text);
        // Accepts at most 3,600,000 seconds, the same 1,000-hour cap as TimerMath.
        if (seconds > 0L && seconds <= 3_600_000L) {
            snapshot = seconds * 1_000L;
        }
    }

    String status() {
        return source + "\nLayouts checked  " + layouts
            + " · Unavailable  " + failed + "\nChronometer  "
            + (clock ? "Present" : "Absent");
    }
}
