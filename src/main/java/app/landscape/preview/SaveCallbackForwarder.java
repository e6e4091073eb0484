/*
 * No-argument Kotlin function that calls the fragment's onSaveCallback on each invoke and returns
 * null.
 */
package app.landscape.preview;

import kotlin.jvm.functions.Function0;

public final class SaveCallbackForwarder implements Function0 {
    public final ValdeRoFragment fragment;

    public SaveCallbackForwarder(ValdeRoFragment fragment) {
        this.fragment = fragment;
    }

    public final Object invoke() {
        this.fragment.onSaveCallback();
        return null;
    }
}
