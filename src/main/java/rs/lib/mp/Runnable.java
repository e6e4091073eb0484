package rs.lib.mp;

/**
 * Piece of work handed to a thread controller or renderer; run() is called on its thread.
 */
public interface Runnable extends java.lang.Runnable {
}
