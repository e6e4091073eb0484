/*
 * Adapts a one-argument Kotlin function to the fragment: each invoke casts its argument to
 * ErrorMessage, passes it to onLandscapeStateChanged and returns null.
 */
package app.landscape.preview;

import kotlin.jvm.functions.Function1;

import yo.host.ui.landscape.menu.action.ErrorMessage;

public final class LandscapeStateForwarder implements Function1 {
    public final ValdeRoFragment fragment;

    public LandscapeStateForwarder(ValdeRoFragment fragment) {
        this.fragment = fragment;
    }

    public final Object invoke(Object value) {
        this.fragment.onLandscapeStateChanged((ErrorMessage)value);
        return null;
    }
}
