package rs.lib.mp;

/**
 * Lets library code start the host's load and ask whether it has finished.
 */
public interface LoadDelegate {
    boolean isFinished();

    void start(Callback onFinish);
}
