package rs.lib.mp;

/**
 * Debug switch for extra checks and items; off by default.
 */
public final class DebugMode {
    public static boolean enabled;

    private DebugMode() {
    }
}
