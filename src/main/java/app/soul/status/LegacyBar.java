/*
 * Makes a scene colour fully opaque and decides when the bar is solid.
 */
package app.soul.status;

final class LegacyBar {
    static int background(int sceneColor) {
        return (sceneColor & 0x00ffffff) | 0xff000000;
    }

    static boolean useSolid(boolean locked, boolean masking, boolean smart) {
        return !locked && (masking || smart);
    }
}
