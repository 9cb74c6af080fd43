/*
 * Removes the four owned icon names from a comma-separated blacklist, optionally reverting to a
 * saved backup.
 */
package app.soul.status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class LegacyIcons {
    private static final String[] OWNED = { "clock", "battery", "wifi", "mobile" };

    private static LinkedHashSet<String> parts(String value) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        // A limit of -1 keeps empty entries, including trailing ones.
        if (value != null && !value.isEmpty()) out.addAll(Arrays.asList(value.split(",", -1)));
        return out;
    }

    static String restored(String current, String backup, boolean useBackup) {
        LinkedHashSet<String> previous = parts(backup);
        LinkedHashSet<String> values = new LinkedHashSet<>(previous);
        values.addAll(Arrays.asList(OWNED));
        // When current is exactly the backup plus the owned names it lacked, the backup returns as
        // is; backup "alarm" and current "alarm,clock,battery,wifi,mobile" give "alarm".
        if (useBackup && String.join(",", values).equals(current)) return backup;
        if (current == null || current.isEmpty()) return current;

        Set<String> ownedOnly = new HashSet<>(Arrays.asList(OWNED));
        // Owned names that were already in the backup stay.
        if (useBackup) ownedOnly.removeAll(previous);
        List<String> retained = new ArrayList<>();
        boolean changed = false;
        for (String item : current.split(",", -1)) {
            if (ownedOnly.contains(item.trim())) changed = true;
            else retained.add(item);
        }
        // An empty result gives null, meaning delete, except an empty backup in use gives
        // "".
        return !changed ? current : retained.isEmpty()
                ? (useBackup && "".equals(backup) ? "" : null)
                : String.join(",", retained);
    }
}
