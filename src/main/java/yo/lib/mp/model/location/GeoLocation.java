/*
 * Represents a location given either by an id or by a latitude/longitude pair, with mutable flags
 * for selection and use. The id constructor removes a leading 'gn ' and refuses the reserved
 * '#home' id, while the coordinate constructor leaves the id null. Coordinates start as NaN, which
 * hasCoordinates and toString read as not set. toString prefers the id, then the coordinates, then
 * the valid flag.
 */
package yo.lib.mp.model.location;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class GeoLocation {
    /**
     * Has no members of its own beyond the constructors.
     */
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    private String id;
    private float latitude = Float.NaN;
    private float longitude = Float.NaN;
    public String label;
    public boolean selected;
    private boolean used;
    /**
     * Set to true by both constructors once the '#home' check passes; no code here sets it back to
     * false.
     */
    private boolean valid;

    public GeoLocation(String id) {
        String idValue;
        // The "gn " prefix is stripped from the given id, and the reserved "#home" id is rejected
        // before the id is stored.
        if (id != null && StringsKt.indexOf(idValue = id, "gn ", 0, false) == 0) {
            // Three characters cover 'gn ' including the space, so 'gn 123' becomes '123'. Only a
            // prefix at index 0 is removed, and only once.
            idValue = idValue.substring(3);
            id = idValue;
        }

        // A null id passes this check, so new GeoLocation(null) yields a valid location with no id
        // and no coordinates, which toString prints as 'valid=true'.
        if (Intrinsics.areEqual("#home", id)) {
            throw new RuntimeException(Intrinsics.stringPlus("Unexpected locationId: ", id));
        } else {
            this.valid = true;
            this.id = id;
        }
    }

    public final String getId() {
        return this.id;
    }

    public final float getLatitude() {
        return this.latitude;
    }

    public final float getLongitude() {
        return this.longitude;
    }

    /**
     * The coordinates are NaN until given, so an id-only location reports none.
     */
    public final boolean hasCoordinates() {
        return !Float.isNaN(this.latitude) && !Float.isNaN(this.longitude);
    }

    public final boolean isUsed() {
        return this.used;
    }

    public final void setUsed(boolean used) {
        this.used = used;
    }

    /**
     * Stores the value as given; unlike the constructor, it neither strips 'gn ' nor rejects
     * '#home'.
     */
    public final void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        String id = this.id;
        StringBuilder builder;
        // An id wins even when coordinates are set, so id '123' prints as id="123".
        if (id != null) {
            builder = text.append("id=\"").append(id).append("\"");
            String idText = builder.toString();
            return idText;
        } else {
            // Either coordinate being set is enough to take this branch; GeoLocation(1.5f, 2f)
            // prints 'lat=1.5, lon=2.0'.
            if (!Float.isNaN(this.latitude) || !Float.isNaN(this.longitude)) {
                builder = text.append("lat=").append(this.latitude).append(", lon=").append(this.longitude);
                String coordinatesText = builder.toString();
                return coordinatesText;
            } else {
                builder = text.append("valid=");
                builder.append(this.valid);
                String validText = builder.toString();
                return validText;
            }
        }
    }

    /**
     * Keeps the coordinates and leaves the id null, so the object reports hasCoordinates true and
     * getId null.
     */
    public GeoLocation(float latitude, float longitude) {
        String idValue;
        if (this.id != null && StringsKt.indexOf(idValue = this.id, "gn ", 0, false) == 0) {
            idValue = idValue.substring(3);
            this.setId(idValue);
        }

        if (Intrinsics.areEqual("#home", this.id)) {
            throw new RuntimeException(Intrinsics.stringPlus("Unexpected locationId: ", this.id));
        } else {
            this.valid = true;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
