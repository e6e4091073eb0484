package rs.lib.mp;

/**
 * Resources that become ready later; onReady runs the action once they are (at once when they
 * already are).
 */
public abstract class AsyncResources {
    public abstract boolean isReady();

    public boolean isLoaded() {
        return isReady();
    }

    public abstract void onReady(Action action);
}
