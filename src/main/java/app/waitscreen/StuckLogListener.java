/*
 * Watchdog timer listener that reports a stuck wait screen: it builds a message from the watcher
 * task's string form and the full log text, with the common indent trimmed, then logs it as severe
 * under Flags.logOnly, throws it as a RuntimeException under Flags.failFast, and otherwise logs it
 * titled "WaitScreen stuck".
 */
package app.waitscreen;

import kotlin.text.StringsKt;

import rs.lib.mp.Flags;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

import rs.lib.mp.Logger;

public final class StuckLogListener implements LibEventListener<LibEvent> {
    final WaitScreenController controller;

    StuckLogListener(WaitScreenController waitScreenController) {
        this.controller = waitScreenController;
    }

    @Override
    public void onEvent(LibEvent libEvent) {
        String message = StringsKt.trimIndent("\n     WaitScreen stuck, myWatcherTask...\n     " + WaitScreenController.getWatcherTask(this.controller) + "\n     log...\n     " + Logger.getLogText() + "\n     ");
        if (Flags.logOnly) {
            rs.lib.mp.Logger.logSevere(message);
        } else if (Flags.failFast) {
            throw new RuntimeException(message);
        } else {
            Logger.logWithTitle("WaitScreen stuck", message);
        }
    }
}
