/*
 * Stateless singleton that forwards tagged messages to Logger: printLine joins tag and message
 * with "::" and logs the result as severe, while logTagged hands both to Logger's debug call; both
 * reject null arguments.
 */
package app.logging;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Logger;

public final class Log2 {
    public static final Log2 INSTANCE = new Log2();

    private Log2() {
    }

    public final void printLine(String tag, String message) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        Logger.logSevere(tag + "::" + message);
    }

    public final void setEnabled(boolean enabled) {
        Log2.enabled = enabled;
    }

    public final void logTagged(String tag, String message) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        Logger.logDebug(tag, message);
    }

    private static boolean enabled = true;
}
