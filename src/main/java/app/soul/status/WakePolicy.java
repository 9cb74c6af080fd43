/*
 * Pure decision functions for a watchdog, with no state of their own.
 */
package app.soul.status;

/** Decides the next watchdog action. */
final class WakePolicy {
    static Action check(boolean active, boolean visible,
                        boolean attached, int stalls) {
        if (!active || visible) return Action.IGNORE;
        if (attached) return Action.REFRESH;
        // A stall count of 0 checks again and 1 rebuilds; any other count, including a negative
        // one, stops.
        return stalls == 0 ? Action.CHECK_AGAIN
            : stalls == 1 ? Action.REBUILD : Action.STOP;
    }

    static boolean retryLock(boolean wakeEventPending,
                             boolean secure, boolean unlockRequested) {
        // Retries when the lock is not secure, or when a wake event is pending and no unlock was
        // requested.
        return !secure || wakeEventPending && !unlockRequested;
    }

    enum Action { IGNORE, REFRESH, CHECK_AGAIN, REBUILD, STOP }
}
