/*
 * select() keeps every non-timer row and the first of each matching group of known timer rows, in
 * input order. Rows of unknown state are added afterwards, and only when their owner has no timer
 * row kept yet. Two known timers of one owner match when their frozen flags agree and their
 * targets differ by at most 1,000.
 */
package app.soul.status;

import java.util.ArrayList;
import java.util.List;

/** Drops duplicate timer rows; rows of unknown state come last. */
final class TimerRows {
    static <T extends Row> ArrayList<T> select(Iterable<T> input) {
        ArrayList<T> rows = new ArrayList<>();
        ArrayList<T> unknown = new ArrayList<>();
        for (T row : input) {
            if (!row.timer()) {
                rows.add(row);
                continue;
            }
            if (row.unknown()) {
                unknown.add(row);
            } else if (!duplicate(rows, row)) {
                rows.add(row);
            }
        }
        // Unknown rows are checked only after every known row is kept, so a later known timer
        // still takes their place.
        for (T row : unknown) {
            if (!duplicate(rows, row)) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static boolean duplicate(List<? extends Row> rows, Row row) {
        for (Row other : rows) {
            if (!other.timer() || !other.owner().equals(row.owner())) {
                continue;
            }
            if (row.unknown() || other.frozen() == row.frozen()
                && Math.abs(other.target() - row.target()) <= 1_000) {
                return true;
            }
        }
        return false;
    }

    interface Row {
        boolean timer();
        boolean unknown();
        boolean frozen();
        long target();
        String owner();
    }
}
