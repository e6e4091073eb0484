/*
 * Mutable holder for a precipitation description, rain and snow flags, a duration and an error;
 * reset empties every field, and clone makes a field-by-field copy.
 */
package app.weather;

import rs.lib.mp.RsError;

public final class PrecipitationData {
    public String description;
    public long durationMs;
    public RsError error;

    public boolean isRaining;
    public boolean isSnowing;

    public final void reset() {
        this.description = null;
        this.isRaining = false;
        this.isSnowing = false;
        this.durationMs = 0L;
        this.error = null;
    }

    @Override
    public final Object clone() {
        PrecipitationData data = new PrecipitationData();
        data.description = this.description;
        data.isRaining = this.isRaining;
        data.isSnowing = this.isSnowing;
        data.durationMs = this.durationMs;
        // The clone refers to the same error object as this instance.
        data.error = this.error;
        return data;
    }
}
