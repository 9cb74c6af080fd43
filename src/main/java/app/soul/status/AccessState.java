/*
 * Pure helpers that turn permission flags and elapsed time into display values: a whole-second
 * countdown, a count of true flags, and status text.
 */
package app.soul.status;

final class AccessState {
  static boolean overlayFirst(boolean granted, boolean overlay, boolean blocked) {
    return granted ? overlay : !blocked;
  }

  static int secondsLeft(long elapsed) {
    long held = Math.max(0, Math.min(5_000, elapsed));
    // Rounds up, so 4,001 ms elapsed leaves 999 ms and shows as 1, while elapsed 0 gives 5.
    return (int) ((5_000 - held + 999) / 1_000);
  }

  static int completed(boolean usage, boolean smart) {
    return (usage ? 1 : 0) + (smart ? 1 : 0);
  }

  static String label(boolean allowed, boolean granted) {
    return allowed ? "Allowed" : granted ? "Offline" : "Not allowed";
  }

  static String summary(int completed) {
    return completed == 2 ? "Ready to start" : completed == 1 ? "1 required step left" : "2 required steps left";
  }
}
