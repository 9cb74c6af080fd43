/*
 * Timing and shape curves for a pulse animation. Opening gives a phase from 0 to 1 over 720 ms for
 * BOUNCE and 480 ms otherwise. The keyframed functions map that phase to stretch, height and icon
 * scale through a smoothstep ease.
 */
package app.soul.status;

final class PulseMotion {
    static final int BOUNCE = 1, CENTER = 2;

    static int duration(int mode) { return mode == BOUNCE ? 720 : 480; }
    static float opening(int mode, long now, long start) {
        // A negative start is treated as 0. For example, BOUNCE started at 1000 and read at 1360
        // gives 360 / 720 = 0.5, capped at 1.
        return Math.min(1f, (now - Math.max(0, start)) / (float) duration(mode));
    }

    /**
     * Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
     */
    private static float ease(float phase) { return phase * phase * (3f - 2f * phase); }
    private static float between(float phase, float from, float to, float start, float end) {
        // Maps phase within from to to onto start to end through the ease, so each keyframe
        // segment starts and stops smoothly.
        return start + (end - start) * ease((phase - from) / (to - from));
    }

    /** Elastic overshoot that settles exactly on 1. */
    static float stretch(float phase) {
        if (phase <= 0f) return 0f;
        if (phase < 0.32f) return between(phase, 0f, 0.32f, 0f, 1.22f);
        if (phase < 0.55f) return between(phase, 0.32f, 0.55f, 1.22f, 0.81f);
        if (phase < 0.74f) return between(phase, 0.55f, 0.74f, 0.81f, 1.08f);
        if (phase < 0.89f) return between(phase, 0.74f, 0.89f, 1.08f, 0.97f);
        if (phase < 1f) return between(phase, 0.89f, 1f, 0.97f, 1f);
        return 1f;
    }

    static float progress(int mode, float phase, float disappear) {
        var closed = mode == BOUNCE ? stretch(phase) : ease(phase);
        // Scales the opening shape down as disappear moves from 0 to 1.
        var value = closed * (1f - disappear);
        // CENTER takes the square root, which grows faster early: 0.25 becomes 0.5.
        return mode == CENTER ? (float) Math.sqrt(value) : value;
    }

    /**
     * The target width scaled by progress, capped at the available width.
     */
    static float width(float target, float available, float progress) { return Math.min(available, target * progress); }

    static float height(int mode, float phase, float morph, float progress, float barHeight, float maxHeight) {
        if (mode != BOUNCE || phase >= 1f)
            return barHeight * (progress * 0.78f + 0.22f);
        var scale = phase < 0.32f ? between(phase, 0f, 0.32f, 0.22f, 0.84f)
                : phase < 0.55f ? between(phase, 0.32f, 0.55f, 0.84f, 1.17f)
                : phase < 0.74f ? between(phase, 0.55f, 0.74f, 1.17f, 0.94f)
                : phase < 0.89f ? between(phase, 0.74f, 0.89f, 0.94f, 1.03f)
                : between(phase, 0.89f, 1f, 1.03f, 1f);
        // The bounce keyframes overshoot to 1.17 of the bar height, capped at maxHeight.
        return Math.min(barHeight * scale, maxHeight);
    }

    /** Icon scale during the bounce opening; 1 otherwise. */
    static float icon(int mode, float phase) {
        if (mode != BOUNCE || phase >= 1f) return 1f;
        return phase < 0.32f ? 0.86f
                : phase < 0.55f ? between(phase, 0.32f, 0.55f, 0.86f, 1.19f)
                : phase < 0.74f ? between(phase, 0.55f, 0.74f, 1.19f, 0.95f)
                : between(phase, 0.74f, 1f, 0.95f, 1f);
    }
}
