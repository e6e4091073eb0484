package app.landscape.util;

/**
 * Thread helpers for worker tasks.
 */
public final class ThreadUtils {
    private ThreadUtils() {
    }

    /**
     * Sleeps the current thread; an interrupt ends the sleep early and is kept as the thread's
     * interrupted flag.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
