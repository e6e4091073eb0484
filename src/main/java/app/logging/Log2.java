package app.logging;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Logger;

/**
 * Stateless singleton; each call forwards straight to rs.lib.mp.Logger, and the enabled flag is
 * not consulted by either logging method.
 */
public final class Log2 {
    public static final Log2 INSTANCE = new Log2();

    private Log2() {
    }

    /**
     * Logs at severe level with tag and message joined by "::", e.g. "Net::timeout".
     */
    public final void printLine(String str, String str2) {
        Intrinsics.checkNotNullParameter(str, "tag");
        Intrinsics.checkNotNullParameter(str2, "message");
        Logger.logSevere(str + "::" + str2);
    }

    public final void setEnabled(boolean enabled) {
        Log2.enabled = enabled;
    }

    public final void logTagged(String str, String str2) {
        Intrinsics.checkNotNullParameter(str, "tag");
        Intrinsics.checkNotNullParameter(str2, "message");
        Logger.logDebug(str, str2);
    }

    private static boolean enabled = true;
}
