/*
 * Converts between the forms a location id takes: bare digits, a prefixed form such as 'gn:123',
 * and reserved ids starting with '#'. Each method finds the prefix by the first colon in the id.
 */
package yo.lib.mp.model.location;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class LocationIdUtils {
    public static final LocationIdUtils INSTANCE = new LocationIdUtils();

    private LocationIdUtils() {
    }

    /**
     * Drops everything through the first colon, then parses, so 'gn:123' and '123' both give 123.
     * Text that is not a whole number, such as '#home', makes Long.parseLong throw
     * NumberFormatException.
     */
    public static final long toNumericId(String inId) {
        String id = inId;
        int index = StringsKt.indexOf(id, ":", 0, false);
        if (index != -1) {
            id = id.substring(index + 1);
        }
        return Long.parseLong(id);
    }

    public static final String normalizeId(String id) {
        return withGeoPrefix(id);
    }

    public static final String withGeoPrefix(String id) {
        // An empty id is rejected with an IllegalStateException.
        if (!(!Intrinsics.areEqual(id, ""))) {
            throw new IllegalStateException("Check failed.");
        } else {
            // Reserved ids such as '#home' stay unprefixed.
            if (StringsKt.indexOf(id, "#", 0, false) == 0) {
                return id;
            } else {
                int index = StringsKt.indexOf(id, ":", 0, false);
                if (index == -1) {
                    // Only ids with no colon get 'gn:' added: '123' becomes 'gn:123', while
                    // 'gn:123' or any other 'x:123' comes back unchanged.
                    return Intrinsics.stringPlus("gn:", id);
                }
            }
            return id;
        }
    }

    public static final String normalizeNullableId(String id) {
        if (id == null) {
            return null;
        } else {
            return withGeoPrefix(id);
        }
    }

    /**
     * Keeps only what follows the first colon, so 'a:b:c' gives 'b:c', and an id with no colon is
     * returned as is.
     */
    public static final String stripIdPrefix(String id) {
        String result = id;
        int index = StringsKt.indexOf(id, ":", 0, false);
        if (index != -1) {
            result = id.substring(index + 1);
        }
        return result;
    }

    /** The id the app server knows the location by: its id without the "gn:" style prefix. */
    public static final String toServerId(LocationInfo info) {
        return stripIdPrefix(info.getId());
    }
}
