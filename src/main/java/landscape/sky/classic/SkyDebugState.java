/*
 * Mutable holder for sky debug flags plus a LandscapeDelta, shared by whoever holds the instance.
 * Most flags are public fields, while ready and offsetChanged sit behind getters and setters.
 */
package landscape.sky.classic;

import kotlin.text.StringsKt;

import app.landscape.region.context.LandscapeDelta;

public final class SkyDebugState {
    public LandscapeDelta contextDelta;
    public boolean all;
    public boolean size;
    public boolean mist;
    public boolean astro;
    private boolean ready;
    public boolean whiteAlphaChanged;
    private boolean offsetChanged;

    public final boolean getOffsetChanged() {
        return this.offsetChanged;
    }

    public final void setOffsetChanged(boolean offsetChanged) {
        this.offsetChanged = offsetChanged;
    }

    public final boolean getReady() {
        return this.ready;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * trimIndent drops the blank first and last lines and the common indentation, so each value
     * prints flush left on its own line. The astro, ready, whiteAlphaChanged and offsetChanged
     * flags are not included.
     */
    public String toString() {
        return StringsKt.trimIndent("\n            all=" + this.all + "\n            size=" + this.size + "\n            mist=" + this.mist + "\n            contextDelta...\n            " + this.contextDelta + "\n            ");
    }
}
