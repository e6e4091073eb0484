package rs.lib.mp;

/**
 * Piece of work meant for the main thread; posted there as a Runnable.
 */
public interface MainThreadTask extends Callback {
}
