/*
 * Value object for one location's display data: the formatted temperature, an icon resource id,
 * and whether the cached weather behind it was fresh. Instances are compared by all three fields.
 */
package yo.host.ui.location.organizer.weather;

import kotlin.jvm.internal.Intrinsics;

public final class LocationOptions {
    private int iconResId;
    private final boolean isUpdated;
    private String temperature;

    public LocationOptions(String temperature, int iconResId, boolean isUpdated) {
        this.temperature = temperature;
        this.iconResId = iconResId;
        this.isUpdated = isUpdated;
    }

    public final int getIconResId() {
        return this.iconResId;
    }

    public final String getTemperature() {
        return this.temperature;
    }

    public final boolean isUpdated() {
        return this.isUpdated;
    }

    /**
     * Two instances are equal only when temperature (compared null-aware through areEqual), icon
     * id and isUpdated all match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocationOptions)) {
            return false;
        }
        LocationOptions other = (LocationOptions) o;
        if (!Intrinsics.areEqual(this.temperature, other.temperature)) {
            return false;
        }
        if (this.iconResId != other.iconResId) {
            return false;
        }

        return this.isUpdated == other.isUpdated;

    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, so equal objects hash equally; for
        // example, a temperature hash of 7, icon 2 and isUpdated true give (7*31+2)*31+1 = 6790.
        int result = (this.temperature.hashCode() * 31 + this.iconResId) * 31;
        return result + (this.isUpdated ? 1 : 0);
    }

    @Override
    public String toString() {
        return "Weather(temperature=" + this.temperature + ", iconResId=" + this.iconResId + ", isUpdated=" + this.isUpdated + ")";
    }
}
