/*
 * Holds the native object that each fb wrapper is built on, returned by getNative.
 */
package rs.lib.mp.fb;

public abstract class FbWrapper {
    private final Object nativeObject;

    public FbWrapper(Object nativeObject) {
        this.nativeObject = nativeObject;
    }

    public final Object getNative() {
        return nativeObject;
    }
}
