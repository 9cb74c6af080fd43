/*
 * Builds the style editor fresh for each test and checks that clicks on its rows, buttons,
 * switches and seek bar land in the preferences their reader classes later read: Style,
 * NotificationTube, MusicPulse, LiveActivities, SmartColors, LockBlend and LockBar. Controls are
 * found by their visible text through Views.find, so renaming a label breaks the test that uses
 * it. A music player is registered for the CATEGORY_APP_MUSIC query before the activity is built,
 * which gives the player list one entry to toggle.
 */
package app.soul.status;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The style editor's controls change what their classes read. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {
    private Main main;

    @Before
    public void open() {
        // Static bar flags and Style.liveSettings outlive a test, so they are reset before the
        // activity reads them.
        BarService.active = BarService.busy = false;
        Style.liveSettings = null;
        // The package manager must resolve this player before Main is built, since the player
        // switches are created when the activity sets up.
        var player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "org.example.player";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MUSIC), player);
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    private void click(String text) {
        Views.find(main, Button.class, text).performClick();
    }

    private void toggle(String text, boolean on) {
        Views.find(main, Switch.class, text).setChecked(on);
    }

    @Test
    public void themeRowsSwitchTheThemeAndThePreview() {
        // Row 1 selects the iPhone theme and row 2 Custom; only Custom shows the custom panel.
        main.rows.get(1).performClick();
        assertEquals("iPhone", new Style(main).get("theme", null));
        assertEquals(View.GONE, main.custom.getVisibility());
        // lastRender is the preview's latest drawing, kept to prove that a theme change redraws
        // it.
        String iphone = main.preview.lastRender;
        main.rows.get(2).performClick();
        assertEquals("Custom", new Style(main).get("theme", null));
        assertEquals(View.VISIBLE, main.custom.getVisibility());
        assertNotEquals(iphone, main.preview.lastRender);
        assertTrue(main.rows.get(2).getContentDescription().toString().endsWith("selected"));
    }

    @Test
    public void customThemeOptionsAreSaved() {
        main.rows.get(2).performClick();
        // These buttons are labelled with the option constants themselves, so each click saves
        // that exact string.
        click(CustomCell.OPTIONS[1]);
        click(Style.MOTIONS[1]);
        click(Style.NONE);
        click("Use this tint");
        Style style = new Style(main);
        assertEquals(CustomCell.OPTIONS[1], style.get("custom.battery", null));
        assertEquals(Style.MOTIONS[1], style.motion());
        assertEquals(Style.NONE, style.percentage());
        // The chosen tint is stored as eight upper-case hex digits after "#", alpha first.
        assertTrue(style.get("custom.tint", "").matches("#[0-9A-F]{8}"));
    }

    @Test
    public void indicatorsCanBeHiddenAndTheirSwitchesFollowATheme() {
        toggle("Wi-Fi", false);
        assertEquals("off", new Style(main).get("Wi-Fi.show", null));
        toggle("Bluetooth", true);
        assertEquals("on", new Style(main).get("Bluetooth.show", null));
        main.rows.get(1).performClick();
        // Choosing the iPhone preset rewrites Wi-Fi.show with the preset's value, undoing the
        // earlier switch.
        assertEquals("on", new Style(main).get("Wi-Fi.show", null));
        assertTrue("the iPhone preset shows Wi-Fi", Views.find(main, Switch.class, "Wi-Fi").isChecked());
    }

    @Test
    public void replayRestartsTheCustomPreviewsChargingAnimation() {
        Button replay = Views.find(main, Button.class, "Replay charging animation");
        // isShown is false while the Custom panel is hidden, even though the button exists.
        assertFalse("only with the Custom theme's controls", replay.isShown());
        main.rows.get(2).performClick();
        String before = main.preview.lastRender;
        replay.performClick();
        assertTrue(replay.isShown());
        assertNotEquals(before, main.preview.lastRender);
    }

    @Test
    public void pulseSettingsAndPlayersAreSaved() {
        var pulse = main.getSharedPreferences("notification_pulse", 0);
        toggle("Pulse for new notifications", false);
        assertFalse(NotificationTube.enabled(main));
        // Length is stored as set, 90; the "Center" button stores animation 2.
        Views.find(main, SeekBar.class, "Length").setProgress(90);
        click("Center");
        assertEquals(90, pulse.getInt("length", 0));
        assertEquals(2, pulse.getInt("animation", 0));
        toggle("Music pill", false);
        assertFalse(MusicPulse.enabled(main));
        toggle("Only the players chosen below", true);
        toggle("org.example.player", true);
        // With "Only the players chosen below" on, the selection holds just the toggled package.
        assertEquals(java.util.Set.of("org.example.player"), MusicPulse.selection(main));
        toggle("Live activities", false);
        assertFalse(LiveActivities.enabled(main));
    }

    @Test
    public void timerDetailsListARunningClockTimer() {
        var timer = new android.app.Notification.Builder(main, "timers").setContentTitle("Timer")
                .setCategory(android.app.Notification.CATEGORY_ALARM).setOngoing(true).setUsesChronometer(true)
                .setWhen(System.currentTimeMillis() + 300_000).build();
        LiveActivities.update(main, new android.service.notification.StatusBarNotification("com.android.deskclock",
                "com.android.deskclock", 1, null, 0, 0, timer, android.os.Process.myUserHandle(), null, 0));
        click("Timer details");
        String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Expects the count of visible timers, the clock app's package, the source of the deadline
        // and the remaining minutes and seconds.
        assertTrue(details, details.matches("(?s)Visible timers  1\n\ncom.android.deskclock\nNotification deadline\n.*[45]:[0-5][0-9]"));
    }

    @Test
    public void displaySettingsAreSaved() throws Exception {
        toggle("Smart contrast colors", false);
        assertFalse(SmartColors.enabled(main));
        click(LockBlend.LABELS[LockBlend.CLEAR]);
        assertEquals(LockBlend.CLEAR, LockBlend.mode(main));
        click(LockBlend.LABELS[LockBlend.PHOTO]);
        // PHOTO first opens a content picker; the result below hands it the generated wallpaper.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(main).getNextStartedActivity().getAction());
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(picture()));
        // Each saved edge sample must be yellow, the colour of the wallpaper's top tenth.
        for (int edge : LockBlend.read(main, LockBlend.PHOTO)) assertEquals("the wallpaper's top band", Color.YELLOW, edge);
        click(LockBlend.LABELS[LockBlend.PHOTO]);
        // A directory URI cannot be decoded as an image, so a toast is shown.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(main.getCacheDir())));
        assertEquals("That image could not be read.", ShadowToast.getTextOfLatestToast());
        toggle("Solid bar on the lock screen", true);
        assertTrue(main.getSharedPreferences("styles", 0).getBoolean(LockBar.KEY, false));
    }

    /** A wallpaper whose top tenth is yellow and the rest magenta, the size of the screen. */
    private Uri picture() throws Exception {
        var metrics = main.getResources().getDisplayMetrics();
        Bitmap wallpaper = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(Color.MAGENTA);
        Canvas canvas = new Canvas(wallpaper);
        // Integer division: on a 1920-pixel-high screen the yellow band covers rows 0 to 191.
        canvas.clipRect(0, 0, metrics.widthPixels, metrics.heightPixels / 10);
        canvas.drawColor(Color.YELLOW);
        var file = new java.io.File(main.getCacheDir(), "wallpaper.png");
        try (var out = new java.io.FileOutputStream(file)) {
            wallpaper.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void android10ColorIsSavedForTheSolidBar() {
        // SDK_INT is forced to 29 before building the activity so its Android 10 controls are
        // created; the finally block sets it back so later tests run at API 35.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            main = Robolectric.buildActivity(Main.class).setup().get();
            click("Use this bar color");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // The solid bar's colour is saved as an ARGB hex string.
        assertEquals("#FF211E34", new Style(main).get("android10.background", null));
    }

    @Test
    public void diagnosticsAndSetupStateAreShown() {
        click("Diagnostics report");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView report = (TextView) shadowOf(dialog).getView();
        // The report begins with the app name, version and whether the bar runs.
        assertTrue(report.getText().toString().startsWith("Status Studio 0.83 / Bar inactive"));
        assertEquals("1 required step left", main.summary.getText().toString());
        assertTrue(main.state.getText().toString().startsWith("Native bar selected\nShizuku: Shizuku is not reachable"));
        // The three access buttons open these settings pages in this order.
        String[] pages = {Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, Settings.ACTION_USAGE_ACCESS_SETTINGS,
                Settings.ACTION_ACCESSIBILITY_SETTINGS};
        for (int i = 0; i < pages.length; i++) {
            main.access[i].performClick();
            assertEquals(pages[i], shadowOf(main).getNextStartedActivity().getAction());
        }
        // Setting up the activity asks for READ_PHONE_STATE, used by call live activities.
        assertTrue("call live activities ask to read the phone state", java.util.Arrays.asList(
                shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.READ_PHONE_STATE));
    }
}
