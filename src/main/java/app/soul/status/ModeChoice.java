/*
 * Drives the choice between the privileged Shizuku path and the accessibility overlay, storing the
 * pick as overlayMode in the "setup" preferences and publishing it through RuntimeState. shizuku
 * takes the quickest route available: it runs the callback when already authorized, requests
 * authorization when the binder is up, and otherwise opens the manager app. show builds a dialog
 * whose overlay button stays disabled until the AccessState countdown reaches zero, while the
 * primary button hands off to the caller's Shizuku runnable.
 */
package app.soul.status;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** Shared onboarding/settings controller for Shizuku and accessibility overlay. */
final class ModeChoice {
    private static final String MANAGER = "moe.shizuku.privileged.api";

    static void preferOverlay(Activity activity, boolean overlay) {
        activity.getSharedPreferences("setup", Context.MODE_PRIVATE).edit()
                .putBoolean("overlayMode", overlay).apply();
        RuntimeState.publish();
    }

    static boolean prefersOverlay(Activity activity) {
        return activity.getSharedPreferences("setup", Context.MODE_PRIVATE)
                .getBoolean("overlayMode", false);
    }

    /** Persist Shizuku preference and start only the Shizuku-authorization path. */
    static void shizuku(Activity activity, Runnable alreadyAuthorized) {
        preferOverlay(activity, false);
        if (BarService.authorized()) {
            alreadyAuthorized.run();
        } else if (BarService.binderReady()) {
            try {
                // A RuntimeException from the authorize request falls through to opening the
                // manager app.
                RuntimeState.read(activity, "authorize", null);
            } catch (RuntimeException configuredLater) {
                manager(activity);
            }
        } else {
            manager(activity);
        }
    }

    static void manager(Activity activity) {
        try {
            Intent launch = activity.getPackageManager().getLaunchIntentForPackage(MANAGER);
            // Without an installed manager, the download page opens in a browser; if neither can
            // be started, a toast tells the user what to do.
            activity.startActivity(launch != null ? launch
                    : new Intent(Intent.ACTION_VIEW, Uri.parse("https://shizuku.rikka.app/download/")));
        } catch (RuntimeException e) {
            Toast.makeText(activity, "Open Shizuku, start its service, then return here.",
                    Toast.LENGTH_LONG).show();
        }
    }

    static AlertDialog show(Activity activity, Runnable shizuku, Runnable overlay) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = EditorUi.dp(activity, 22);
        content.setPadding(pad, EditorUi.dp(activity, 12), pad, 0);
        TextView warning = EditorUi.type(activity,
                "This is a secondary option for phones that can’t use Shizuku. If your "
                        + "phone supports it, continue with Shizuku for the best result.\n\n"
                        + "Without Shizuku, the bar covers system icons and may hide indicators. "
                        + (Build.VERSION.SDK_INT < 30
                        ? "Android 10 uses a solid color. Change it under Display."
                        : "Accessibility captures the screen about every 350 ms while the bar is visible "
                        + "and unlocked. Only colors below the bar are sampled locally. Images are discarded "
                        + "immediately."),
                15, 0xff201e30, false);
        warning.setLineSpacing(EditorUi.dp(activity, 2), 1f);
        content.addView(warning);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Continue without Shizuku?")
                .setView(scroll)
                .setNegativeButton("Cancel", null)
                .create();

        Button primary = new Button(activity);
        primary.setAllCaps(false);
        // The label reflects the authorization state at the moment the dialog is built.
        primary.setText(BarService.authorized() ? "Continue with Shizuku"
                : BarService.binderReady() ? "Authorize Shizuku" : "Start Shizuku");
        primary.setTextColor(Color.WHITE);
        primary.setBackground(EditorUi.ripple(activity, 0xff6044bd, 15));
        primary.setMinHeight(EditorUi.dp(activity, 50));
        content.addView(primary, EditorUi.space(activity, 16));

        Button ok = new Button(activity);
        ok.setAllCaps(false);
        // Starts disabled; update enables it once the countdown reaches zero.
        ok.setEnabled(false);
        ok.setTextColor(0xff6044bd);
        ok.setBackground(EditorUi.ripple(activity, 0xffebe6fd, 15));
        ok.setMinHeight(EditorUi.dp(activity, 50));
        content.addView(ok, EditorUi.space(activity, 8));

        primary.setOnClickListener(click -> {
            // Dismissing first also removes the pending countdown callback through the dismiss
            // listener.
            dialog.dismiss();
            shizuku.run();
        });
        // Shown before update first runs, since update returns early while the dialog is not
        // showing and would leave the button blank and disabled.
        dialog.show();

        long opened = SystemClock.elapsedRealtime();
        Runnable update = new Runnable() {
            @Override
            public void run() {
                if (!dialog.isShowing()) return;
                long time = SystemClock.elapsedRealtime() - opened;
                int left = AccessState.secondsLeft(time);
                ok.setEnabled(left == 0);
                ok.setAlpha(left == 0 ? 1f : .55f);
                ok.setText(left == 0 ? "OK · Continue without Shizuku" : "OK (" + left + " s)");
                // Reschedules at the next whole second since opening: at 2300 ms the delay is 700
                // ms.
                if (left > 0) ok.postDelayed(this, 1000 - time % 1000);
            }
        };
        ok.setOnClickListener(click -> {
            // Rechecks the countdown on click, so an early tap does nothing.
            if (AccessState.secondsLeft(SystemClock.elapsedRealtime() - opened) > 0) return;
            dialog.dismiss();
            // The overlay preference is saved before the caller's runnable runs.
            preferOverlay(activity, true);
            overlay.run();
        });
        // Stops pending ticks once the dialog closes by any button or by cancel.
        dialog.setOnDismissListener(ended -> ok.removeCallbacks(update));
        update.run();
        return dialog;
    }
}
