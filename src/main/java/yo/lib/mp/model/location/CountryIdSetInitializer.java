/*
 * Supplies, as a Kotlin no-argument function, the fixed set of nineteen id strings that
 * CountryCodes wraps in a lazy value. Each call to invoke builds a new HashSet, and the lazy
 * wrapper keeps the first one.
 */
package yo.lib.mp.model.location;

import java.util.HashSet;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CountryIdSetInitializer extends Lambda<HashSet<String>> implements Function0<HashSet<String>> {
    public static final CountryIdSetInitializer INSTANCE = new CountryIdSetInitializer();

    @Override
    public final HashSet<String> invoke() {
        String[] ids = {
                "2635167",
                "2634895",
                "2638360",
                "2641364",
                "6269131",
                "2963597",
                "2921044",
                "3017382",
                "2750405",
                "2802361",
                "2960313",
                "2510769",
                "2658434",
                "3190538",
                "660013",
                "2661886",
                "3144096",
                "2623032",
                "453733"
        };
        return new HashSet<>(CollectionsKt.listOf(ids));
    }

    CountryIdSetInitializer() {
        // Arity 0 matches Function0, whose invoke takes no arguments.
        super(0);
    }
}
