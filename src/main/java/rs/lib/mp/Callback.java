package rs.lib.mp;

/**
 * Piece of work to run when something is ready; posted to thread controllers as a Runnable.
 */
public interface Callback extends java.lang.Runnable {
}
