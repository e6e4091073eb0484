/*
 * Keeps two fixed lists of location ids as bare digit strings. One holds eight excluded ids and is
 * also offered as a HashSet for membership tests; the other holds eight default ids.
 */
package yo.lib.mp.model.location;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class SpecialLocationIds {
    private static final String[] excludedIds;
    private static HashSet<String> excludedIdSet;
    private static final String[] defaultIds;

    static {
        String[] ids = {
                "2589581",
                "1149361",
                "357994",
                "294640",
                "289688",
                "290557",
                "102358",
                "1733045"
        };
        excludedIds = ids;
        // The set is built from a copy of the array, so it holds the same eight ids without
        // sharing storage with it.
        List list = CollectionsKt.listOf(Arrays.copyOf(excludedIds, excludedIds.length));
        excludedIdSet = new HashSet<>(list);
        defaultIds = new String[]{
                "2635167",
                "1269750",
                "1861060",
                "2077456",
                "953987",
                "1605651",
                "1819730",
                "2963597"
        };
    }

    /**
     * Returns the shared set itself, so a change made by one caller affects every later caller.
     */
    public static final HashSet<String> getExcludedIdSet() {
        return excludedIdSet;
    }

    /**
     * Returns the array itself, so writing into it changes the defaults for every later caller.
     */
    public static final String[] getDefaultIds() {
        return defaultIds;
    }
}
