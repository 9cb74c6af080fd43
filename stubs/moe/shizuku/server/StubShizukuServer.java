/*
 * Stand-in for the Shizuku server that runs on the phone (there is no phone here). It answers the
 * real Shizuku client over its binder interface, grants permission when asked, and runs the shell
 * commands the app sends against a small in-memory phone state: the secure settings of each user
 * and the status bar's disable flags.
 */
package moe.shizuku.server;

import android.app.StatusBarManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import rikka.shizuku.ShizukuApiConstants;

public final class StubShizukuServer extends IShizukuService.Stub {
    /** Secure settings by user, then by key; a user's settings start with a few that every phone has. */
    public final Map<String, Map<String, String>> secure = new TreeMap<>();
    /** The status bar's disable and disable2 flags. */
    public int disable1, disable2;
    public boolean granted;
    private IShizukuApplication application;

    @Override public int getVersion() { return ShizukuApiConstants.SERVER_VERSION; }
    @Override public int getUid() { return Process.SHELL_UID; }
    @Override public int checkPermission(String permission) { return 0; }
    @Override public String getSELinuxContext() { return "u:r:shell:s0"; }
    /**
     * Ignores name and always returns defaultValue, whereas the real server reads the system
     * property.
     */
    @Override public String getSystemProperty(String name, String defaultValue) { return defaultValue; }
    /**
     * Sets nothing, whereas the real server writes the property.
     */
    @Override public void setSystemProperty(String name, String value) {}
    @Override public int addUserService(IShizukuServiceConnection connection, Bundle options) { return -1; }
    @Override public int removeUserService(IShizukuServiceConnection connection, Bundle options) { return -1; }
    @Override public boolean checkSelfPermission() { return granted; }
    @Override public boolean shouldShowRequestPermissionRationale() { return false; }
    /**
     * Does nothing, whereas the real server stops its own process.
     */
    @Override public void exit() {}
    @Override public void attachUserService(IBinder binder, Bundle options) {}
    @Override public void dispatchPackageChanged(Intent intent) {}
    @Override public boolean isHidden(int uid) { return false; }
    @Override public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) {}
    @Override public int getFlagsForUid(int uid, int mask) { return granted ? mask : 0; }
    @Override public void updateFlagsForUid(int uid, int mask, int value) {}

    @Override public void attachApplication(IShizukuApplication application, Bundle args) throws android.os.RemoteException {
        this.application = application;
        Bundle reply = new Bundle();
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, ShizukuApiConstants.SERVER_VERSION);
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, ShizukuApiConstants.SERVER_PATCH_VERSION);
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, Process.SHELL_UID);
        reply.putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, getSELinuxContext());
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted);
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false);
        application.bindApplication(reply);
    }

    /** The user taps "Allow" in the permission dialog. */
    @Override public void requestPermission(int requestCode) throws android.os.RemoteException {
        // No dialog is shown. The grant is immediate and always allowed, whereas the real server
        // waits for the user's choice.
        granted = true;
        Bundle reply = new Bundle();
        reply.putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, true);
        if (application != null) application.dispatchRequestPermissionResult(requestCode, reply);
    }

    /** Runs {@code sh -c 'exec "$@" 2>&1' label command...}: the words after the label. */
    @Override public IRemoteProcess newProcess(String[] script, String[] env, String dir) {
        if (!granted) throw new SecurityException("Permission denial: Shizuku is not authorized");
        StringBuilder out = new StringBuilder();
        int status;
        try {
            // Starts no process. The shell words are interpreted in memory, and only the settings
            // secure, statusbar send-disable-flag and service call statusbar commands are known.
            // Any other command gives status 255.
            status = run(Arrays.asList(script).subList(4, script.length), out);
        } catch (RuntimeException e) {
            out.append("Exception: ").append(e).append('\n');
            status = 1;
        }
        return new Finished(out.toString(), status);
    }

    private synchronized int run(List<String> words, StringBuilder out) throws RuntimeException {
        String all = String.join(" ", words);
        if (all.startsWith("settings --user ") && words.size() >= 5 && words.get(4).equals("secure")) {
            Map<String, String> values = secure.computeIfAbsent(words.get(2), user -> new TreeMap<>(
                    Map.of("accessibility_enabled", "0", "location_mode", "3", "screensaver_enabled", "1")));
            switch (words.get(3)) {
                case "get": out.append(values.getOrDefault(words.get(5), "null")).append('\n'); return 0;
                case "list": values.forEach((key, value) -> out.append(key).append('=').append(value).append('\n')); return 0;
                case "put": values.put(words.get(5), words.size() > 6 ? words.get(6) : ""); return 0;
                case "delete": out.append("Deleted ").append(values.remove(words.get(5)) == null ? 0 : 1).append(" rows\n"); return 0;
                default: break;
            }
        } else if (all.startsWith("cmd statusbar send-disable-flag")) {
            int next1 = 0, next2 = 0;
            for (String flag : words.subList(3, words.size())) {
                switch (flag) {
                    case "none": break;
                    case "clock": next1 |= StatusBarManager.DISABLE_CLOCK; break;
                    case "notification-icons": next1 |= StatusBarManager.DISABLE_NOTIFICATION_ICONS; break;
                    case "system-icons": next2 |= StatusBarManager.DISABLE2_SYSTEM_ICONS; break;
                    default: out.append("Unknown flag ").append(flag).append('\n'); return 1;
                }
            }
            disable1 = next1;
            disable2 = next2;
            return 0;
        } else if (all.startsWith("service call statusbar ") && words.size() >= 4) {
            if (Integer.parseInt(words.get(3)) != transaction("TRANSACTION_getDisableFlags")) {
                out.append("Result: Parcel(fffffffc '....')\n");
                return 0;
            }
            out.append(String.format("Result: Parcel(00000000 00000002 %08x %08x '................')%n", disable1, disable2));
            return 0;
        }
        out.append("Unknown command: ").append(all).append('\n');
        return 255;
    }

    private static int transaction(String name) {
        try {
            var field = Class.forName("com.android.internal.statusbar.IStatusBarService$Stub").getDeclaredField(name);
            field.setAccessible(true);
            return field.getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A process that has already run: its merged output, read from a file, and its exit status. */
    private static final class Finished extends IRemoteProcess.Stub {
        private final File output;
        private final int status;

        Finished(String text, int status) {
            this.status = status;
            try {
                output = File.createTempFile("stub-shizuku", ".out");
                output.deleteOnExit();
                Files.write(output.toPath(), text.getBytes(StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Offers no stdin, whereas a real remote process gives a pipe to write to.
         */
        @Override public ParcelFileDescriptor getOutputStream() { return null; }
        @Override public ParcelFileDescriptor getErrorStream() { return null; }
        @Override public ParcelFileDescriptor getInputStream() {
            try {
                return ParcelFileDescriptor.open(output, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        @Override public int waitFor() { return status; }
        @Override public int exitValue() { return status; }
        @Override public void destroy() { output.delete(); }
        /**
         * The command has already run, so the process is never alive and waiting never times out.
         */
        @Override public boolean alive() { return false; }
        @Override public boolean waitForTimeout(long timeout, String unit) { return true; }
    }
}
