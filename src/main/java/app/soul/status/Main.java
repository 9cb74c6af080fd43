/*
 * The style editor, the app's launcher screen. It shows a live preview of the bar and offers the
 * theme rows, the Custom theme's art, motion, tint and percentage position, the indicator
 * switches, the notification pulse and live activity settings, smart contrast, the lock-screen
 * backdrop, and the controls that start and stop the bar, recover the system icons and show the
 * diagnostics report. Every control writes what its class reads; the preview follows through
 * RuntimeState.styleChanged and the running bar through Signals.
 */
package app.soul.status;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import rikka.shizuku.Shizuku;

/**
 * Builds the whole editor once in onCreate as one scrolling column, with small helpers that append
 * headings, buttons, switches, sliders and choice rows to whatever view `page` points at. Each
 * control writes its preference straight away, and choice groups and indicator switches register
 * runnables in `marks` that refresh re-runs to match them to the stored style before redrawing the
 * preview. While resumed, the activity is a RuntimeState observer and renders the bar's state
 * bundle into the status lines, the access rows and the Start button. Starting through Shizuku may
 * need a permission grant first, so a flag plus a Shizuku result listener start the bar once the
 * grant arrives.
 */
public final class Main extends Activity {
    /**
     * The saved pulse animation is the index into this array ("Slide" 0, "Bounce" 1, "Center" 2),
     * so reordering it changes what stored values mean.
     */
    static final String[] ANIMATIONS = {"Slide", "Bounce", "Center"};
    int fore = EditorUi.INK, secondary = EditorUi.MUTED, accent = EditorUi.ACCENT;
    Signals signals;
    Strip preview;
    /**
     * The helper methods add to `page`; onCreate points it at `custom` for the Custom theme
     * section, which refresh shows only while the Custom theme is selected.
     */
    LinearLayout page, custom;
    /**
     * refresh marks the one row whose theme equals the stored "theme" value.
     */
    final List<StyleRow> rows = new ArrayList<>();
    /** Re-mark the selected button of each choice group. */
    final List<Runnable> marks = new ArrayList<>();
    /**
     * Both are filled by renderState from the published state bundle.
     */
    TextView state, summary;
    /** The setup rows: notification access, usage access and accessibility. */
    final TextView[] access = new TextView[3];
    /**
     * renderState sets its label and disables it while the bar is busy.
     */
    Button start;
    /** The lock mode whose image is being picked, or -1. */
    int picking = -1;
    /**
     * Set when a Shizuku start is asked for before authorization, so the grant listener can finish
     * it.
     */
    private boolean startAfterGrant;
    final Runnable observer = this::renderState;
    /**
     * Starts the bar in Shizuku mode only if a start was pending and authorization now holds; the
     * flag is cleared on every result, so a later grant on its own starts nothing.
     */
    private final Shizuku.OnRequestPermissionResultListener granted = (code, result) -> {
        if (startAfterGrant && BarService.authorized()) BarService.start(this, false);
        startAfterGrant = false;
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        RuntimeState.init(this);
        // The editor keeps its own Signals to feed the preview strip, separate from the running
        // bar's, and closes them in onDestroy.
        signals = new Signals(this);
        signals.start();
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(18), dp(18), dp(18), dp(32));
        page.setBackgroundColor(EditorUi.PAGE);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(EditorUi.PAGE);
        scroll.addView(page);
        setContentView(scroll);
        page.addView(EditorUi.type(this, "Status Studio", 26, fore, true));

        FrameLayout frame = new FrameLayout(this);
        frame.setBackground(surface(0xFF211E34, 16));
        // The preview fills the frame's width at 34dp high.
        preview = new Strip(this, signals, true);
        frame.addView(preview, -1, dp(34));
        page.addView(frame, EditorUi.space(this, 14));

        heading("Theme");
        for (String theme : new String[]{"Samsung rounded", "iPhone", "Custom"}) {
            // Each click builds a fresh Style, applies the theme, then refreshes; any label other
            // than "iPhone" or "Custom" falls to the Samsung theme.
            StyleRow row = new StyleRow(this, theme, () -> {
                Style style = new Style(this);
                if (theme.equals("iPhone")) style.useIphone();
                else if (theme.equals("Custom")) style.useCustom();
                else style.useSamsung();
                refresh();
            });
            row.setBackground(EditorUi.ripple(this, EditorUi.WHITE, 16));
            rows.add(row);
            page.addView(row, EditorUi.space(this, 8));
        }
        choices("Percentage", new String[]{Style.SIDE, Style.INSIDE, Style.NONE},
                () -> new Style(this).percentage(), value -> {
                    Style style = new Style(this);
                    // The key comes from the Style rather than being fixed, so the choice is
                    // stored wherever percentageKey says.
                    style.set(style.percentageKey(), value);
                });

        custom = new LinearLayout(this);
        custom.setOrientation(LinearLayout.VERTICAL);
        page.addView(custom);
        // Everything added until `page` is restored lands inside the hideable Custom section.
        LinearLayout outer = page;
        page = custom;
        heading("Custom theme");
        page.addView(button("Replay charging animation", () -> preview.replay()), EditorUi.space(this, 8));
        choices("Battery art", CustomCell.OPTIONS, () -> new Style(this).get("custom.battery", "Capsule"),
                value -> new Style(this).set("custom.battery", value));
        choices("Charging motion", Style.MOTIONS, () -> new Style(this).motion(),
                value -> new Style(this).set("custom.motion", value));
        picker("custom.tint", "#FFFFFF", "Use this tint");
        page = outer;

        heading("Indicators");
        for (String key : Signals.KEYS) {
            // With no stored value, Mobile and Bluetooth start off and every other indicator on.
            String fallback = Arrays.asList("Mobile", "Bluetooth").contains(key) ? "off" : "on";
            Supplier<Boolean> shown = () -> "on".equals(new Style(this).get(key + ".show", fallback));
            Switch indicator = toggle(key, shown.get(), on -> new Style(this).set(key + ".show", on ? "on" : "off"));
            // The supplier reads the preference anew each time, so refresh brings the switch back
            // in line with the stored value.
            marks.add(() -> indicator.setChecked(shown.get()));
        }

        heading("Notification pulse");
        // One preference file holds the live, music, player, length, glow and animation settings
        // of the pulse section.
        SharedPreferences pulse = getSharedPreferences("notification_pulse", MODE_PRIVATE);
        toggle("Pulse for new notifications", NotificationTube.enabled(this), on -> NotificationTube.setEnabled(this, on));
        toggle("Live activities", LiveActivities.enabled(this), on -> {
            pulse.edit().putBoolean("live", on).apply();
            LiveActivities.reload(this);
        });
        toggle("Music pill", pulse.getBoolean("music", true), on -> {
            pulse.edit().putBoolean("music", on).apply();
            // A music pill that already exists reschedules at once; without one the preference
            // just waits.
            if (MusicPulse.instance != null) MusicPulse.instance.schedule();
        });
        toggle("Only the players chosen below", pulse.getBoolean("limit_background_apps", false),
                on -> {
                    pulse.edit().putBoolean("limit_background_apps", on).apply();
                    MusicPulse.refresh();
                });
        for (String player : MusicPulse.declaredPlayers(this)) {
            // The chosen set is read once per player when the editor is built.
            var chosen = pulse.getStringSet("music_players", new HashSet<>());
            toggle(player, chosen.contains(player), on -> {
                // The set returned by getStringSet must not be changed in place, so a copy is
                // edited and written back.
                var players = new HashSet<>(pulse.getStringSet("music_players", new HashSet<>()));
                if (on) players.add(player); else players.remove(player);
                pulse.edit().putStringSet("music_players", players).apply();
                MusicPulse.refresh();
            });
        }
        FrameLayout pulseFrame = new FrameLayout(this);
        pulseFrame.setBackground(surface(0xFF211E34, 16));
        page.addView(pulseFrame, new LinearLayout.LayoutParams(-1, dp(48)));
        // Rebuilds the sample from the stored values each time (defaults length 64, glow 0,
        // animation 0) and swaps it into the frame, so every slider or choice change shows at
        // once.
        Runnable pulsePreview = () -> {
            NotificationTube.Preview sample = new NotificationTube.Preview(preview, pulse.getInt("animation", 0));
            sample.length = pulse.getInt("length", 64);
            sample.glow = pulse.getInt("glow", 0);
            pulseFrame.removeAllViews();
            pulseFrame.addView(sample, -1, -1);
        };
        pulsePreview.run();
        // onProgressChanged fires on every step, so dragging from 64 to 70 writes and rebuilds the
        // sample several times.
        slider("Length", 40, 120, pulse.getInt("length", 64), value -> {
            pulse.edit().putInt("length", value).apply();
            pulsePreview.run();
        });
        slider("Glow", 0, 100, pulse.getInt("glow", 0), value -> {
            pulse.edit().putInt("glow", value).apply();
            pulsePreview.run();
        });
        choices("Animation", ANIMATIONS, () -> ANIMATIONS[pulse.getInt("animation", 0)], value -> {
            // The stored value is the option's index, so picking "Center" saves 2.
            pulse.edit().putInt("animation", Arrays.asList(ANIMATIONS).indexOf(value)).apply();
            pulsePreview.run();
        });
        page.addView(button("Test on the running bar", NotificationTube::testLive), EditorUi.space(this, 8));
        page.addView(button("Timer details", () -> {
            new AlertDialog.Builder(this).setTitle("Timers").setMessage(LiveActivities.timerDetails())
                    .setPositiveButton("OK", null).show();
        }), EditorUi.space(this, 8));

        heading("Display");
        // Smart contrast restarts the preview's and the running bar's sampling, then re-renders
        // state because the setup summary depends on this switch.
        toggle("Smart contrast colors", SmartColors.enabled(this), on -> {
            getSharedPreferences(SmartColors.PREF, MODE_PRIVATE).edit().putBoolean("enabled", on).apply();
            preview.smart.restart();
            BarService.resample();
            Signals.changed();
            renderState();
        });
        choices("Lock screen backdrop", LockBlend.LABELS, () -> LockBlend.LABELS[LockBlend.mode(this)], value -> {
            int mode = Arrays.asList(LockBlend.LABELS).indexOf(value);
            // Photo and screen backdrops need an image, so the mode waits in `picking` and is
            // saved from onActivityResult under request code 7.
            if (mode == LockBlend.PHOTO || mode == LockBlend.SCREEN) {
                picking = mode;
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 7);
                return;
            }
            // Other modes are saved at once without an image; Auto refreshes LockBlend first.
            if (mode == LockBlend.AUTO) LockBlend.update(this);
            LockBlend.save(this, mode, null);
        });
        toggle("Solid bar on the lock screen", getSharedPreferences("styles", MODE_PRIVATE)
                .getBoolean(LockBar.KEY, LockBar.DEFAULT_SOLID), on -> {
            // LandscapeIcons.lock reads this same styles key to decide whether a locked strip
            // keeps its backdrop.
            getSharedPreferences("styles", MODE_PRIVATE).edit().putBoolean(LockBar.KEY, on).apply();
            Signals.changed();
        });

        // Below API 30 the editor also offers a bar background colour.
        if (Build.VERSION.SDK_INT < 30) picker("android10.background", "#211E34", "Use this bar color");

        heading("Bar");
        summary = EditorUi.type(this, "", 15, fore, true);
        page.addView(summary, EditorUi.space(this, 4));
        state = EditorUi.type(this, "", 14, secondary, false);
        page.addView(state, EditorUi.space(this, 6));
        // Index-aligned with `access`: row 0 opens notification listener settings, row 1 usage
        // access, row 2 accessibility.
        String[] pages = {Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, Settings.ACTION_USAGE_ACCESS_SETTINGS,
                Settings.ACTION_ACCESSIBILITY_SETTINGS};
        for (int i = 0; i < access.length; i++) {
            String settings = pages[i];
            access[i] = EditorUi.type(this, "", 14, accent, false);
            access[i].setOnClickListener(click -> startActivity(new Intent(settings)));
            page.addView(access[i], EditorUi.space(this, 4));
        }
        start = button("Start", this::startOrStop);
        page.addView(start, EditorUi.space(this, 10));
        // The mode dialog gets two callbacks: the Shizuku start path and a direct overlay-only
        // start.
        page.addView(button("Continue without Shizuku", () -> ModeChoice.show(this,
                this::startWithShizuku, () -> BarService.start(this, true))), EditorUi.space(this, 8));
        page.addView(button("Recover missing system icons", this::recover), EditorUi.space(this, 8));
        page.addView(button("Diagnostics report", () -> {
            // The report text comes from the "report" entry of the history bundle.
            TextView report = EditorUi.type(this, RuntimeState.read(this, "history", null).getString("report"), 13, fore, false);
            report.setTextIsSelectable(true);
            new AlertDialog.Builder(this).setTitle("Diagnostics").setView(report)
                    .setPositiveButton("OK", null).show();
        }), EditorUi.space(this, 8));

        // Posting to Signals.main runs refresh through that handler instead of inside the caller.
        RuntimeState.styleChanged = () -> Signals.main.post(this::refresh);
        RuntimeState.editorResumed = () -> {
            LockBlend.update(this);
            renderState();
        };
        Shizuku.addRequestPermissionResultListener(granted);
        // Runs once every row and mark exists, so all selections show their stored state from the
        // start.
        refresh();
        // Call live activities read the phone state.
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 8);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        // Code 8 is the phone state request below; listenCalls does nothing when no bar is
        // running.
        if (request == 8 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
            BarService.listenCalls();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // State rendering happens only while the editor is visible; editorResumed renders once at
        // once instead of waiting for a publish.
        RuntimeState.observers.add(observer);
        if (RuntimeState.editorResumed != null) RuntimeState.editorResumed.run();
    }

    @Override
    protected void onPause() {
        RuntimeState.observers.remove(observer);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clearing the static hooks keeps RuntimeState from calling into a destroyed activity.
        Shizuku.removeRequestPermissionResultListener(granted);
        RuntimeState.styleChanged = null;
        RuntimeState.editorResumed = null;
        signals.close();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a completed request 7 with an image, while a mode is pending, is handled.
        if (request != 7 || result != RESULT_OK || data == null || data.getData() == null || picking < 0) return;
        int mode = picking;
        Uri uri = data.getData();
        var metrics = getResources().getDisplayMetrics();
        try {
            // The image is cut to the screen and bar height; a failure leaves the saved mode as it
            // was and only shows a toast.
            LockBlend.save(this, mode, LockBlend.extract(this, uri, metrics.widthPixels, metrics.heightPixels,
                    WindowCompat.height(this), mode == LockBlend.PHOTO));
        } catch (Exception e) {
            Toast.makeText(this, "That image could not be read.", Toast.LENGTH_LONG).show();
        }
        // Reset on success and failure alike so a later result cannot reuse the mode.
        picking = -1;
    }

    /** Start asks for Shizuku, or goes straight to the overlay when that path was chosen. */
    void startOrStop() {
        // While the bar runs, the Start button acts as Stop.
        if (BarService.active) {
            BarService.stop(this);
            return;
        }
        boolean overlay = ModeChoice.prefersOverlay(this);
        // The overlay path is taken only when preferred and AccessState.overlayFirst agrees for
        // the current authorization and accessibility state; otherwise Shizuku is used.
        if (overlay && AccessState.overlayFirst(BarService.authorized(), true, LandscapeIcons.activeService() == null)) {
            BarService.start(this, true);
            return;
        }
        startWithShizuku();
    }

    /** Starts the bar through Shizuku, once authorized when it asks for authorization first. */
    void startWithShizuku() {
        // Without authorization the flag lets the grant listener start the bar after the user
        // allows it.
        startAfterGrant = !BarService.authorized();
        ModeChoice.shizuku(this, () -> BarService.start(this, false));
    }

    void recover() {
        var recovery = getSharedPreferences("recovery", MODE_PRIVATE);
        // Read on this thread, then used on the shell thread, which BarService's hide and restore
        // also use, so recovery never overlaps them.
        String before = recovery.getString("before", null);
        boolean verified = recovery.getBoolean("enabled", false);
        BarService.shell.execute(() -> {
            String message;
            try {
                LegacyRecovery.restore(DirectBridge::run, BarService.user(), before, verified);
                message = "System icons restored";
                // Only a successful restore clears the enabled and pending flags; the message is
                // stored and published either way.
                recovery.edit().putBoolean("enabled", false).putBoolean("pending", false).apply();
            } catch (Exception e) {
                message = e.getMessage();
            }
            recovery.edit().putString("message", message).apply();
            RuntimeState.publish();
        });
    }

    void renderState() {
        Bundle now = RuntimeState.read(this, "state", null);
        boolean usage = MusicPulse.access(this);
        // Smart contrast counts as set up when it is off or the accessibility service is
        // connected, since that service takes the screenshots it samples.
        boolean smart = !SmartColors.enabled(this) || LandscapeIcons.activeService() != null;
        summary.setText(AccessState.summary(AccessState.completed(usage, smart)));
        var listener = new ComponentName(this, Notices.class);
        boolean listenerAllowed = getSystemService(android.app.NotificationManager.class)
                .isNotificationListenerAccessGranted(listener);
        state.setText(now.getString("message")
                + "\nShizuku: " + (now.getBoolean("authorized") ? "Authorized"
                        : now.getBoolean("binder") ? "Not authorized" : "Shizuku is not reachable"));
        access[0].setText("Notification access: " + AccessState.label(now.getBoolean("listener"), listenerAllowed));
        access[1].setText("Usage access: " + AccessState.label(usage, false));
        access[2].setText("Accessibility: " + AccessState.label(LandscapeIcons.activeService() != null, false));
        // Stop while active, Working… while busy, otherwise Start; the button stays disabled while
        // busy.
        start.setText(now.getBoolean("active") ? "Stop" : now.getBoolean("busy") ? "Working…" : "Start");
        start.setEnabled(!now.getBoolean("busy"));
    }

    void refresh() {
        // The default matches the Samsung row's label, so a fresh install marks that row.
        String theme = new Style(this).get("theme", "Samsung rounded");
        for (StyleRow row : rows) row.render(row.theme.equals(theme));
        custom.setVisibility("Custom".equals(theme) ? View.VISIBLE : View.GONE);
        for (Runnable mark : marks) mark.run();
        // lastRender is cleared before drawValues, the same pair LandscapeIcons.lock uses after a
        // lock change, so the preview is drawn with the new style.
        preview.lastRender = null;
        preview.drawValues();
    }

    Drawable surface(int color, int radius) {
        return EditorUi.shape(this, color, radius);
    }

    int dp(int value) {
        return EditorUi.dp(this, value);
    }

    private void heading(String text) {
        page.addView(EditorUi.type(this, text, 18, fore, true), EditorUi.space(this, 24));
    }

    private Button button(String text, Runnable action) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(text);
        EditorUi.selected(button, false);
        button.setOnClickListener(click -> action.run());
        return button;
    }

    /**
     * Each button saves its option and refreshes; the mark selects the button whose text equals
     * current.get(), so option labels must equal stored values, and a stored value outside the
     * options selects none.
     */
    private void choices(String title, String[] options, Supplier<String> current, Consumer<String> pick) {
        page.addView(EditorUi.type(this, title, 14, secondary, false), EditorUi.space(this, 12));
        LinearLayout line = new LinearLayout(this);
        List<Button> buttons = new ArrayList<>();
        for (String option : options) {
            Button button = button(option, () -> {
                pick.accept(option);
                refresh();
            });
            buttons.add(button);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.rightMargin = dp(6);
            line.addView(button, params);
        }
        marks.add(() -> {
            for (Button button : buttons) EditorUi.selected(button, button.getText().equals(current.get()));
        });
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.addView(line);
        page.addView(scroll, EditorUi.space(this, 6));
    }

    private Switch toggle(String title, boolean on, Consumer<Boolean> change) {
        Switch toggle = new Switch(this);
        toggle.setText(title);
        toggle.setChecked(on);
        EditorUi.styleSwitch(toggle);
        // The listener also runs when setChecked changes the switch, as the indicator marks do on
        // refresh.
        toggle.setOnCheckedChangeListener((view, checked) -> change.accept(checked));
        page.addView(toggle, EditorUi.space(this, 6));
        return toggle;
    }

    /** A colour picker and the button that saves its colour under the style's key. */
    private void picker(String key, String fallback, String label) {
        // The picker starts at the stored colour, with the parsed fallback as the default for an
        // unreadable value.
        TintPicker picker = new TintPicker(this, Style.color(new Style(this).get(key, fallback), Style.color(fallback, 0)));
        page.addView(picker, EditorUi.space(this, 8));
        // Nothing is saved until the button is pressed; the colour is written as eight hex digits
        // of ARGB, so opaque white becomes "#FFFFFFFF".
        page.addView(button(label, () -> new Style(this).set(key, String.format("#%08X", picker.value()))),
                EditorUi.space(this, 6));
    }

    private void slider(String title, int min, int max, int value, Consumer<Integer> change) {
        page.addView(EditorUi.type(this, title, 14, secondary, false), EditorUi.space(this, 10));
        SeekBar bar = new SeekBar(this);
        bar.setContentDescription(title);
        bar.setMin(min);
        bar.setMax(max);
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean user) { change.accept(progress); }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        page.addView(bar, EditorUi.space(this, 4));
    }
}
