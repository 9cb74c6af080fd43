package app.soul.status;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: finds a control by its text and lets the main and shell threads settle. */
final class Views {
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (view instanceof TextView t && text.contentEquals(t.getText())
                || text.equals(view.getContentDescription())))
            return type.cast(view);
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }

    static <T extends View> T find(Main main, Class<T> type, String text) {
        T found = find(main.getWindow().getDecorView(), type, text);
        if (found == null) throw new AssertionError("No " + type.getSimpleName() + " \"" + text + "\"");
        return found;
    }

    /** Runs the main looper until the shell thread's queued work has come back, or 10 s pass. */
    static void settle() throws Exception {
        for (int i = 0; i < 200; i++) {
            var done = BarService.shell.submit(() -> { });
            done.get();
            shadowOf(Looper.getMainLooper()).idle();
            if (!BarService.busy) return;
            Thread.sleep(50);
        }
    }
}
