package rs.lib.mp;

/**
 * Piece of work to run once something is ready (a host load, a location selection).
 */
public interface Action extends java.lang.Runnable {
}
