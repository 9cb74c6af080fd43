/*
 * Restores a user's secure icon_blacklist through shell commands and reads it back to confirm
 * Android kept it. A failed shell-flag reset is reported only after the setting is restored.
 */
package app.soul.status;

import java.util.Objects;

final class LegacyRecovery {
    interface Commands {
        String run(String... command) throws Exception;
    }

    private static String blacklist(Commands shell, String user) throws Exception {
        String output = shell.run("settings", "--user", user, "list", "secure");
        // Output with no "=" is a failed read; a missing key returns null instead.
        if (!output.contains("=")) throw new IllegalStateException("Secure settings could not be read");
        for (String line : output.split("\n")) if (line.startsWith("icon_blacklist=")) return line.substring("icon_blacklist=".length());
        return null;
    }

    static String restore(Commands shell, String user, String backup,
            boolean useBackup) throws Exception {
        Exception flagReset = null;
        // This failure is held so the restore still runs and is verified first.
        try { shell.run("cmd", "statusbar", "send-disable-flag", "none"); }
        catch (Exception e) { flagReset = e; }
        String current = blacklist(shell, user), restored = LegacyIcons.restored(current, backup, useBackup);
        // A null result deletes the key, which blacklist then reads back as null, so the check
        // below still matches.
        if (!Objects.equals(current, restored))
            if (restored == null) shell.run("settings", "--user", user, "delete", "secure", "icon_blacklist");
            else shell.run("settings", "--user", user, "put", "secure", "icon_blacklist", restored);
        if (!Objects.equals(restored, blacklist(shell, user)))
            throw new IllegalStateException("Android did not retain the restored icon setting");
        if (flagReset != null) {
            throw new IllegalStateException("Icon setting restored. Android rejected the old shell flag reset.", flagReset);
        }
        return restored;
    }
}
