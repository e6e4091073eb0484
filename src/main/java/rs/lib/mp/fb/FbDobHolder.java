/*
 * A task that carries an FbWrapper result: subclasses store it with setWrapper, and callers read
 * it with getWrapper.
 */
package rs.lib.mp.fb;

import rs.lib.mp.task.Task2;

public abstract class FbDobHolder extends Task2 {
    private FbWrapper wrapper;

    /**
     * Getter
     * @return wrapper
     */
    public final FbWrapper getWrapper() {
        return wrapper;
    }

    /**
     * @param value wrapper
     */
    protected final void setWrapper(FbWrapper value) {
        this.wrapper = value;
    }
}
