/*
 * Collects flags saying what changed in a landscape context: light, weather, air, day, everything,
 * and the moment model's change flags. It also holds a pending flag and a link back to the
 * context. toString turns the set flags into a newline-separated list.
 */
package app.landscape.region.context;

import kotlin.jvm.internal.DefaultConstructorMarker;

import yo.lib.mp.model.location.moment.ChangeFlags;

public final class LandscapeDelta {
    private static float instanceCount;
    public ChangeFlags momentModelDelta;
    public boolean lightChanged;
    public boolean weatherChanged;
    public boolean airChanged;
    public boolean dayChanged;
    public boolean allChanged;
    public LandscapeContext landscape;
    public static final Companion companion = new Companion(null);
    /**
     * Each construction increments the shared static counter and keeps the new count, so the first
     * delta gets 1.0 and the second 2.0.
     */
    private float instanceId = instanceCount += 1.0f;
    private boolean pending;

    public final boolean getPending() {
        return pending;
    }

    public final void setLandscape(LandscapeContext landscapeContext) {
        landscape = landscapeContext;
    }

    public final void setPending(boolean pending) {
        this.pending = pending;
    }

    @Override
    public String toString() {
        // Each set flag adds a line that starts with a newline, in a fixed order. A delta with
        // only weather and light set gives "\nweather\nlight", and an empty delta gives "".
        // momentModelDelta is appended through its own toString.
        String text;
        text = "";
        if (allChanged) {
            text = (text + "\nall");
        }
        if (momentModelDelta != null) {
            text = text + "\nmomentModelDelta...\n" + momentModelDelta;
        }
        if (weatherChanged) {
            text = text + "\nweather";
        }
        if (airChanged) {
            text = text + "\nair";
        }
        if (dayChanged) {
            text = text + "\nday";
        }
        if (lightChanged) {
            text = text + "\nlight";
        }
        return text;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
