/*
 * Weather conditions built from child entities: description, primary and secondary cloud strings,
 * precipitation, mist and thunderstorm. addToMap and readFrom handle each child as its own nested
 * object under a fixed key. After reading, an active thunderstorm forces the clouds to "overcast".
 * cloudsSecondary and cloudFactor are not part of the JSON; they arrive through the public field,
 * setCloudFactor or copyConditionsFrom, and they feed getOvercastFactor and getCloudiness, which
 * blend the two cloud values.
 */
package app.weather.forecast;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.weather.entity.DataEntity;
import app.weather.entity.StringEntity;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.strings.HexUrlUtils;

public final class Conditions extends DataEntity {
    public StringEntity description = new StringEntity();
    public StringEntity clouds = new StringEntity();
    public StringEntity cloudsSecondary = new StringEntity();
    public PrecipitationData precipitation = new PrecipitationData();
    public MistEntity mist = new MistEntity();
    public ThunderstormEntity thunderstorm = new ThunderstormEntity();
    /**
     * Weight of cloudsSecondary against clouds in both blends; 0 means only clouds counts. It is
     * not clamped here.
     */
    private float cloudFactor;

    @Override
    public void reset() {
        super.reset();
        this.description.reset();
        this.clouds.reset();
        this.cloudsSecondary.reset();
        this.cloudFactor = 0.0f;
        this.precipitation.reset();
        this.mist.reset();
        this.thunderstorm.reset();
    }

    @Override
    public void addToMap(Map<String, JsonElement> map) {
        super.addToMap(map);
        // A child with nothing to write hands null from toJsonObject to setJsonObject.
        JsonUtils.setJsonObject(map, "description", this.description.toJsonObject());
        JsonUtils.setJsonObject(map, "clouds", this.clouds.toJsonObject());
        JsonUtils.setJsonObject(map, "precipitation", this.precipitation.toJsonObject());
        // Mist and thunderstorm are left out unless they hold data: mist needs a non-null value,
        // and thunderstorm must be active.
        if (this.mist.isProvided() && this.mist.value != null) {
            JsonUtils.setJsonObject(map, "mist", this.mist.toJsonObject());
        }
        if (this.thunderstorm.isProvided() && this.thunderstorm.isActive()) {
            JsonUtils.setJsonObject(map, "thunderstorm", this.thunderstorm.toJsonObject());
        }
    }

    @Override
    public void readFrom(JsonObject jo) {
        super.readFrom(jo);
        this.description.readFrom(JsonUtils.getJsonObject(jo, "description"));
        this.clouds.readFrom(JsonUtils.getJsonObject(jo, "clouds"));
        // A clouds value of "2" stops the read with a RuntimeException after description and
        // clouds were read, so precipitation, mist and thunderstorm keep their earlier state.
        if (Intrinsics.areEqual("2", this.clouds.getValue())) {
            throw new RuntimeException("unexpected clouds value, value=" + this.clouds.getValue());
        }
        this.precipitation.readFrom(JsonUtils.getJsonObject(jo, "precipitation"));
        this.mist.readFrom(JsonUtils.getJsonObject(jo, "mist"));
        this.thunderstorm.readFrom(JsonUtils.getJsonObject(jo, "thunderstorm"));
        // This runs after the thunderstorm is read, so the override wins over whatever the
        // "clouds" key held and is what addToMap later writes.
        if (this.thunderstorm.isActive()) {
            this.clouds.setValue("overcast");
        }
    }

    public final float getCloudFactor() {
        return this.cloudFactor;
    }

    // Blends the overcast state of the two cloud values by the cloud factor.
    public final float getOvercastFactor() {
        String cloudsOrEmpty;
        String secondaryOrEmpty;
        String cloudsValue = this.clouds.getValue();
        if (cloudsValue == null) {
            cloudsOrEmpty = "";
        } else {
            cloudsOrEmpty = cloudsValue;
        }
        String secondaryValue = this.cloudsSecondary.getValue();
        if (secondaryValue == null) {
            secondaryOrEmpty = "";
        } else {
            secondaryOrEmpty = secondaryValue;
        }
        boolean isOvercast = Intrinsics.areEqual(cloudsOrEmpty, "overcast");
        boolean isOvercastSecondary = Intrinsics.areEqual(secondaryOrEmpty, "overcast");
        // Trace with factor 0.3: overcast clouds with "fair" secondary gives 0.7, overcast
        // secondary alone gives 0.3, both overcast gives 1, and neither gives 0. With factor 0
        // only clouds decides, giving 1 or 0.
        if (!(this.cloudFactor == 0.0f)) {
            if (isOvercast || isOvercastSecondary) {
                if (!isOvercastSecondary) {
                    return 1 - this.cloudFactor;
                }
                return isOvercast ? 1.0f : this.cloudFactor;
            }
            return 0.0f;
        } else if (isOvercast) {
            return 1.0f;
        } else {
            return 0.0f;
        }
    }

    public final boolean isOvercast() {
        return Intrinsics.areEqual(this.clouds.getValue(), "overcast");
    }

    public final void setCloudFactor(float cloudFactor) {
        this.cloudFactor = cloudFactor;
    }

    /**
     * Its own error is cleared so the copy counts as provided, and its own source is kept. Each
     * child copies value and status through its own copy method.
     */
    public final void copyConditionsFrom(Conditions other) {
        this.error = null;
        this.description.copyFrom(other.description);
        this.clouds.copyFrom(other.clouds);
        this.cloudsSecondary.copyFrom(other.cloudsSecondary);
        this.cloudFactor = other.cloudFactor;
        this.precipitation.copyFrom(other.precipitation);
        this.mist.copyFrom(other.mist);
        this.thunderstorm.copyFrom(other.thunderstorm);
    }

    @Override
    public String toString() {
        StringBuilder lines = new StringBuilder();
        // cloudsSecondary and cloudFactor are not printed. With no child provided the result is an
        // empty string.
        if (this.description.isProvided()) {
            lines.append("description  ").append(this.description).append("\n");
        }
        if (this.clouds.isProvided()) {
            lines.append("clouds  ").append(this.clouds).append("\n");
        }
        if (this.precipitation.isProvided()) {
            lines.append("precipitation \n").append(HexUrlUtils.INSTANCE.indent(this.precipitation.toString())).append("\n");
        }
        if (this.mist.isProvided()) {
            lines.append("mist  ").append(this.mist.toString()).append("\n");
        }
        if (this.thunderstorm.isProvided()) {
            lines.append("thunderstorm  ").append(this.thunderstorm.toString()).append("\n");
        }
        return lines.toString();
    }

    /**
     * Share of the sky under cloud, 0..1: "clear" 0, "fair" 0.25, "partlyCloudy" 0.5,
     * "mostlyCloudy" 0.75, "overcast" 1; the secondary clouds are blended in by the cloud factor,
     * as in getOvercastFactor().
     */
    public final float getCloudiness() {
        // Example: clouds "partlyCloudy" (0.5), secondary "overcast" (1) and factor 0.4 give 0.5 *
        // 0.6 + 1 * 0.4 = 0.7.
        float primary = cloudCover(this.clouds.getValue());
        if (this.cloudFactor == 0.0f) {
            return primary;
        }
        return primary * (1 - this.cloudFactor) + cloudCover(this.cloudsSecondary.getValue()) * this.cloudFactor;
    }

    /**
     * Null and any name not listed, "clear" included, map to 0.
     */
    private static float cloudCover(String clouds) {
        if (clouds == null) {
            return 0.0f;
        }
        switch (clouds) {
            case "fair":
                return 0.25f;
            case "partlyCloudy":
                return 0.5f;
            case "mostlyCloudy":
                return 0.75f;
            case "overcast":
                return 1.0f;
            default:
                return 0.0f;
        }
    }
}
