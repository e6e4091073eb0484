package rs.lib.mp;

/**
 * Piece of work handed to a thread controller; run() is called on that controller's thread.
 */
public interface MpRunnable extends Callback {
}
