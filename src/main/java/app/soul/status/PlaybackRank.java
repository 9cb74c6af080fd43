/*
 * Helpers that decide whether a playback target counts as background and that score a media
 * session.
 */
package app.soul.status;

import java.util.Set;

final class PlaybackRank {
    /**
     * Same as the full form with the foreground not ignored.
     */
    static boolean background(String target, String top, Set<String> eligible, boolean sameOwner) {
        return background(target, top, eligible, sameOwner, false);
    }

    /** True for an allowed target that differs from the top app, or any allowed target when the foreground is ignored. */
    static boolean background(String target, String top, Set<String> eligible,
            boolean sameOwner, boolean ignoreForeground) {
        // A null eligible set allows every non-empty target; sameOwner always yields false.
        return !sameOwner && target != null && !target.isEmpty()
                && (ignoreForeground || top != null && !top.isEmpty() && !target.equals(top))
                && (eligible == null || eligible.contains(target));
    }

    /**
     * Inactive sessions score 0 and focused ones 100. Otherwise a built-in bar session that is
     * audible or moving scores 65 only when it is under 8000 ms old. For example, an age of 8000
     * or -1 scores 0.
     */
    static int score(boolean activeSession, boolean focusedApplication, boolean builtInBar,
            boolean audibleOrMoving, long sessionAgeMs) {
        if (!activeSession) return 0;
        if (focusedApplication) return 100;
        return builtInBar && audibleOrMoving && sessionAgeMs >= 0 && sessionAgeMs < 8_000 ? 65 : 0;
    }
}
