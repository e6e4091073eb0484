/*
 * One-argument Kotlin function that casts its argument to Boolean, passes it to the fragment's
 * onLandscapeUpdateChanged and returns null.
 */
package app.landscape.preview;

import kotlin.jvm.functions.Function1;

public final class LandscapeUpdateForwarder implements Function1 {
    public final ValdeRoFragment fragment;

    public LandscapeUpdateForwarder(ValdeRoFragment fragment) {
        this.fragment = fragment;
    }

    public final Object invoke(Object value) {
        this.fragment.onLandscapeUpdateChanged((Boolean)value);
        return null;
    }
}
