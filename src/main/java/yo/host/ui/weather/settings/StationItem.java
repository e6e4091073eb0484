/*
 * Entry of type TYPE_STATION in the station list, holding a provider id, an optional Station, its
 * coordinates, a sort order, a status text and a distance. The inherited constructor stores the
 * name as the item text and leaves the summary null. Whether the provider is "aeris" is worked out
 * once, on the first isAeris call, and then cached. getDistanceText turns the stored distance into
 * a localized "Distance - value" string, or an empty string while the distance is still NaN.
 */
package yo.host.ui.weather.settings;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.units.UnitManager;
import yo.lib.mp.model.location.Station;

/**
 * Item for a weather station from the station list.
 */
public final class StationItem extends WeatherListItem2 {
    /**
     * Provider id of the station.
     */
    private final String providerId;
    private boolean current;
    private Station station;
    /**
     * Distance to the station, NaN when unknown.
     */
    private float distance;
    /**
     * Weather station status text.
     */
    private String statusText;
    /**
     * Sort order.
     */
    private int sortOrder;
    private double latitude;
    private double longitude;
    /**
     * Filled lazily by AerisCheck. Caching is sound because providerId is final, so the answer
     * cannot change after it is first computed.
     */
    private final Lazy<Boolean> aerisFlag;
    private String note;

    public StationItem(String id, String name, String providerId, Station station) {
        // The parent constructor already rejects a null id or name before the checks below run,
        // and the summary always starts null here.
        super(WeatherItemType.TYPE_STATION, id, name, (CharSequence) null);
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(providerId, "providerId");
        this.providerId = providerId;
        this.station = station;
        // NaN means the distance is unknown, which makes getDistanceText return an empty string
        // until setDistance stores a real value.
        this.distance = Float.NaN;
        this.note = "";
        this.aerisFlag = LazyKt.lazy(new AerisCheck());
    }

    public final String getStatusText() {
        return this.statusText;
    }

    public final float getDistance() {
        return this.distance;
    }

    public final int getSortOrder() {
        return this.sortOrder;
    }

    public final void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public final double getLatitude() {
        return this.latitude;
    }

    public final void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public final double getLongitude() {
        return this.longitude;
    }

    public final void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public final String getProviderId() {
        return this.providerId;
    }

    public final String getNote() {
        return this.note;
    }

    public final void setNote(String note) {
        Intrinsics.checkNotNullParameter(note, "<set-?>");
        this.note = note;
    }

    @Override
    public String toString() {
        // Adds the item id and provider id to the parent description, for example "...:
        // st1/aeris".
        return super.toString() + ": " + getItemId() + "/" + this.providerId;
    }

    public final Station getStation() {
        return this.station;
    }

    public final void setStation(Station station) {
        this.station = station;
    }

    public final boolean isCurrent() {
        return this.current;
    }

    public final boolean isAeris() {
        // The first call runs AerisCheck.invoke and later calls reuse the stored Boolean.
        return ((Boolean) this.aerisFlag.getValue()).booleanValue();
    }

    public final String getDistanceText() {
        if (Float.isNaN(this.distance)) {
            return "";
        }
        // The stored value is multiplied by 1000 before it is formatted as a "distance" unit, so
        // 2.5 becomes 2500, and the result is prefixed with the localized "Distance" label.
        String value = UnitManager.formatValue("distance", this.distance * 1000, true);
        return ErrorStrings.getString("Distance") + " - " + value;
    }

    /**
     * Inner class, so it reads providerId from the enclosing StationItem. It matches "aeris"
     * case-sensitively, and any other id, including an empty one, gives false.
     */
    private final class AerisCheck extends Lambda<Boolean> implements Function0<Boolean> {
        AerisCheck() {
            super(0);
        }

        public final boolean isAerisProvider() {
            return Intrinsics.areEqual("aeris", StationItem.this.getProviderId());
        }

        @Override
        public Boolean invoke() {
            return Boolean.valueOf(isAerisProvider());
        }
    }

    public final void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public final void setDistance(float distance) {
        this.distance = distance;
    }

    public final void setCurrent(boolean current) {
        this.current = current;
    }
}
