package rs.lib.mp;

/**
 * Piece of work handed to a thread controller (execute/post); run() is called on its thread.
 */
public interface Task extends java.lang.Runnable {
}
