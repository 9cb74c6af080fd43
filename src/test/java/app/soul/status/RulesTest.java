/*
 * Checks the bar's decision helpers as plain functions, with no Android runtime: the restored icon
 * blacklist, restoring through shell commands, watchdog steps, setup counting and the lock bar's
 * second colour. Shell answers "settings" and "cmd statusbar" commands from an in-memory secure
 * table and records each command line, so a test can make flag resets fail or writes vanish.
 */
package app.soul.status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The rules that starting, stopping and watching the bar rest on. */
public class RulesTest {
    @Test
    public void restoredBlacklistKeepsTheUsersOwnEntries() {
        // The four bar entries are removed and the saved list comes back in its own order.
        assertEquals("alarm", LegacyIcons.restored("alarm,clock,battery,wifi,mobile", "alarm", true));
        assertEquals("clock,alarm", LegacyIcons.restored("clock,alarm,battery,wifi,mobile", "clock,alarm", true));
        // An entry the user added while the bar ran, "volume", is kept after the saved ones.
        assertEquals("alarm,volume", LegacyIcons.restored("alarm,clock,volume", "alarm", true));
        // A null saved list means the setting did not exist before, so null is returned.
        assertNull(LegacyIcons.restored("clock,battery,wifi,mobile", null, true));
        assertEquals("", LegacyIcons.restored("clock,battery", "", true));
        // With the last argument false the current list is returned unchanged.
        assertEquals("alarm", LegacyIcons.restored("alarm", "alarm", false));
        assertEquals("", LegacyIcons.restored("", "alarm", true));
    }

    /** A phone whose secure settings the restore edits through shell commands. */
    private static final class Shell implements LegacyRecovery.Commands {
        final Map<String, String> secure = new HashMap<>();
        final List<String> ran = new ArrayList<>();
        boolean refuseFlags, forget;

        @Override
        public String run(String... command) throws Exception {
            String line = String.join(" ", command);
            ran.add(line);
            if (line.startsWith("cmd statusbar")) {
                if (refuseFlags) throw new IllegalStateException("Android rejected cmd");
                return "";
            }
            if (command[3].equals("list")) {
                // The extra "ok=1" line keeps a listing non-empty even when the table holds
                // nothing.
                StringBuilder out = new StringBuilder("ok=1\n");
                secure.forEach((key, value) -> out.append(key).append('=').append(value).append('\n'));
                return out.toString();
            }
            // When forget is set, writes are acknowledged but dropped, so the read-back after a
            // restore finds the old value.
            if (forget) return "";
            if (command[3].equals("delete")) secure.remove(command[5]);
            else secure.put(command[5], command[6]);
            return "";
        }
    }

    @Test
    public void recoveryRestoresVerifiesAndReportsAFailedFlagReset() throws Exception {
        Shell shell = new Shell();
        shell.secure.put("icon_blacklist", "alarm,clock,battery,wifi,mobile");
        // Restore writes the saved list and returns what it verified.
        assertEquals("alarm", LegacyRecovery.restore(shell, "0", "alarm", true));
        assertEquals("alarm", shell.secure.get("icon_blacklist"));

        shell.secure.put("icon_blacklist", "clock,battery,wifi,mobile");
        // A null saved list deletes the key with a delete command instead of writing a value.
        assertNull(LegacyRecovery.restore(shell, "0", null, true));
        assertFalse(shell.secure.containsKey("icon_blacklist"));
        assertTrue(shell.ran.contains("settings --user 0 delete secure icon_blacklist"));

        shell.secure.put("icon_blacklist", "alarm,clock,battery,wifi,mobile");
        shell.refuseFlags = true;
        // The icon list is written even though the flag reset fails, and the error message says
        // so.
        var held = assertThrows(IllegalStateException.class, () -> LegacyRecovery.restore(shell, "0", "alarm", true));
        assertTrue(held.getMessage().startsWith("Icon setting restored."));
        assertEquals("alarm", shell.secure.get("icon_blacklist"));

        shell.refuseFlags = false;
        shell.forget = true;
        shell.secure.put("icon_blacklist", "alarm,clock,battery,wifi,mobile");
        var lost = assertThrows(IllegalStateException.class, () -> LegacyRecovery.restore(shell, "0", "alarm", true));
        assertEquals("Android did not retain the restored icon setting", lost.getMessage());
    }

    @Test
    public void recoveryRefusesUnreadableSettings() {
        // Every command returns an empty string, so the listing has no lines and restore stops
        // before writing.
        var failed = assertThrows(IllegalStateException.class,
                () -> LegacyRecovery.restore(command -> "", "0", "alarm", true));
        assertEquals("Secure settings could not be read", failed.getMessage());
    }

    @Test
    public void watchdogChecksRebuildsThenStops() {
        // With the first flag clear nothing is done; with the first two set, also nothing.
        assertEquals(WakePolicy.Action.IGNORE, WakePolicy.check(false, false, false, 0));
        assertEquals(WakePolicy.Action.IGNORE, WakePolicy.check(true, true, false, 5));
        assertEquals(WakePolicy.Action.REFRESH, WakePolicy.check(true, false, true, 5));
        // With only the first flag set, the count picks the step: 0 checks again, 1 rebuilds, 2 or
        // a negative count stops.
        assertEquals(WakePolicy.Action.CHECK_AGAIN, WakePolicy.check(true, false, false, 0));
        assertEquals(WakePolicy.Action.REBUILD, WakePolicy.check(true, false, false, 1));
        assertEquals(WakePolicy.Action.STOP, WakePolicy.check(true, false, false, 2));
        assertEquals(WakePolicy.Action.STOP, WakePolicy.check(true, false, false, -1));
        assertTrue(WakePolicy.retryLock(false, false, true));
        assertTrue(WakePolicy.retryLock(true, true, false));
        assertFalse(WakePolicy.retryLock(true, true, true));
        assertFalse(WakePolicy.retryLock(false, true, false));
    }

    @Test
    public void setupStateCountsStepsAndTheOverlayCountdown() {
        // Only the middle flag decides when the first is false; when the first is true all three
        // must be set.
        assertTrue(AccessState.overlayFirst(true, true, true));
        assertFalse(AccessState.overlayFirst(true, false, false));
        assertFalse(AccessState.overlayFirst(false, true, true));
        assertTrue(AccessState.overlayFirst(false, true, false));
        // The countdown lasts 5 seconds from the elapsed milliseconds: 4001 ms leaves 1, 5000 ms
        // leaves 0, and a negative elapsed time counts as a full 5.
        assertEquals(5, AccessState.secondsLeft(0));
        assertEquals(1, AccessState.secondsLeft(4_001));
        assertEquals(0, AccessState.secondsLeft(5_000));
        assertEquals(5, AccessState.secondsLeft(-3));
        // Two required steps exist; both done reads "Ready to start".
        assertEquals("Ready to start", AccessState.summary(AccessState.completed(true, true)));
        assertEquals("2 required steps left", AccessState.summary(AccessState.completed(false, false)));
        assertEquals("Offline", AccessState.label(false, true));
        assertEquals("Not allowed", AccessState.label(false, false));
    }

    @Test
    public void lockBarTakesAnOpaqueSecondarySourceWithOneEffect() {
        // A secondary colour is taken only when opaque, different from the second colour and
        // paired with effect 2; transparent 0, white or effect 3 are refused.
        assertTrue(LockBar.validSecondary(0xff000000, 0xffffffff, 0xff336699, 2));
        assertFalse(LockBar.validSecondary(0xff000000, 0xffffffff, 0, 2));
        assertFalse(LockBar.validSecondary(0xff000000, 0xffffffff, 0xffffffff, 2));
        assertFalse(LockBar.validSecondary(0xff000000, 0xffffffff, 0xff336699, 3));
    }
}
