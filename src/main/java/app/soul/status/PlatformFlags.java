/*
 * Reads, by reflection, the binder transaction codes and disable-flag constants of the platform
 * status bar service and returns them as an int array. The main method prints them on one line.
 * The method signatures are checked before any constant is read, so an incompatible interface
 * fails with NoSuchMethodException.
 */
package app.soul.status;

import android.os.IBinder;

/** Read-only query for the status bar service's transaction codes and disable flags. */
public final class PlatformFlags {
    static final String INTERFACE = "com.android.internal.statusbar.IStatusBarService";

    /**
     * Returns the disableForUser code, the getDisableFlags code, the clock, system-info and
     * notification-icon mask, the disable2ForUser code and the system-icons disable2 flag, in that
     * order.
     */
    static int[] resolve() throws ReflectiveOperationException {
        var service = Class.forName(INTERFACE);
        if (service.getMethod("disableForUser", int.class, IBinder.class, String.class, int.class)
                .getReturnType() != Void.TYPE
                || service.getMethod("getDisableFlags", IBinder.class, int.class)
                .getReturnType() != int[].class) throw new NoSuchMethodException("Unsupported status bar interface");
        var stub = Class.forName(INTERFACE + "$Stub");
        var disable1 = constant(stub, "TRANSACTION_disableForUser");
        var getFlags = constant(stub, "TRANSACTION_getDisableFlags");
        var bar = Class.forName("android.app.StatusBarManager");
        var mask = constant(bar, "DISABLE_CLOCK") | constant(bar, "DISABLE_SYSTEM_INFO")
                | constant(bar, "DISABLE_NOTIFICATION_ICONS");
        // The last two values stay 0 when disable2ForUser is absent or has another shape; the
        // first three must resolve or the method throws.
        int disable2 = 0, icons = 0;
        try {
            if (service.getMethod("disable2ForUser", int.class, IBinder.class, String.class, int.class)
                    .getReturnType() == Void.TYPE) {
                disable2 = constant(stub, "TRANSACTION_disable2ForUser");
                icons = constant(bar, "DISABLE2_SYSTEM_ICONS");
            }
        } catch (ReflectiveOperationException | SecurityException ignored) {}
        return new int[]{disable1, getFlags, mask, disable2, icons};
    }

    private static int constant(Class<?> type, String name) throws ReflectiveOperationException {
        var field = type.getDeclaredField(name);
        // Reads a static int field even when it is not public.
        field.setAccessible(true);
        return field.getInt(null);
    }

    /** Prints the resolved codes and flags on one line. */
    public static void main(String[] arguments) throws Exception {
        var codes = resolve();
        System.out.println("StatusStudio " + codes[0] + " " + codes[1] + " " + codes[2] + " " + codes[3] + " " + codes[4]);
    }
}
