/*
 * Host program for the README's start command (there is no phone here): Robolectric plays
 * Android. It launches Main, the launcher activity, hands the Shizuku server stand-in's binder to
 * the Shizuku client as the Shizuku app would, presses the editor's own Start button, lets Android
 * run the service the app starts, and saves the editor and the running bar as PNG files.
 */
package app.soul.status.host;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import app.soul.status.BarService;
import app.soul.status.Main;

import java.io.File;
import java.io.FileOutputStream;

import moe.shizuku.server.StubShizukuServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import rikka.shizuku.Shizuku;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        StubShizukuServer server = new StubShizukuServer();
        Shizuku.onBinderReceived(server, main.getPackageName());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Editor: " + save(main.getWindow().getDecorView(), "editor", 0));

        findStart(main.getWindow().getDecorView()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) throw new AssertionError("Start launched no service");
        Robolectric.buildService(BarService.class, started).create().startCommand(0, 1);
        var recovery = app.getSharedPreferences("recovery", 0);
        // The service hides the icons on its shell thread, then shows the strip on the main one.
        for (int i = 0; i < 200 && recovery.getBoolean("pending", false); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Bar: " + recovery.getString("message", "?") + "; secure settings " + server.secure
                + String.format("; disable flags %08x %08x", server.disable1, server.disable2));
        var windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root != main.getWindow().getDecorView()) System.out.println("Bar window: " + save(root, "bar", Color.BLACK));
        }
    }

    private static View findStart(View view) {
        if (view instanceof android.widget.Button b && "Start".contentEquals(b.getText())) return view;
        if (view instanceof android.view.ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findStart(group.getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** Draws the window over a backdrop (black: a dark home screen behind the see-through bar). */
    private static String save(View view, String name, int backdrop) throws Exception {
        Bitmap picture = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        picture.eraseColor(backdrop);
        view.draw(new Canvas(picture));
        File file = new File("target", name + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file + " (" + view.getWidth() + "x" + view.getHeight() + ")";
    }
}
