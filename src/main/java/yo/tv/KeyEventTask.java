package yo.tv;

import android.view.KeyEvent;

import kotlin.Unit;

/**
 * GL-thread step that hands a copied key event, with the time it was received, to the key handler.
 */
final class KeyEventTask implements Runnable {

    /**
     * Receives the key on the GL thread.
     */
    interface Handler {
        Unit onKeyWithTime(KeyEvent event, long when);
    }

    private final Handler handler;
    private final KeyEvent event;
    private final long when;

    KeyEventTask(Handler handler, KeyEvent event, long when) {
        this.handler = handler;
        this.event = event;
        this.when = when;
    }

    @Override
    public void run() {
        handler.onKeyWithTime(event, when);
    }
}
