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
    static boolean background(String target, String top, Set<String> eligible, boolean callAudio) {
        return background(target, top, eligible, callAudio, false);
    }

    /** True for an allowed target that differs from the top app, or any allowed target when the foreground is ignored. */
    static boolean background(String target, String top, Set<String> eligible,
            boolean callAudio, boolean ignoreForeground) {
        // A null eligible set allows every non-empty target; callAudio always yields false.
        return !callAudio && target != null && !target.isEmpty()
                && (ignoreForeground || top != null && !top.isEmpty() && !target.equals(top))
                && (eligible == null || eligible.contains(target));
    }

    /**
     * A session that is not a background target scores 0 and a playing one 100. Otherwise a selected
     * session in a transitional state scores 65 only under 8000 ms after the last top score. For
     * example, 8000 or -1 ms scores 0.
     */
    static int score(boolean background, boolean playing, boolean transitional,
            boolean selected, long sinceTopMs) {
        if (!background) return 0;
        if (playing) return 100;
        return transitional && selected && sinceTopMs >= 0 && sinceTopMs < 8_000 ? 65 : 0;
    }
}
