/*
 * Adds a "Random" category holding a single "#random" item whose thumbnail shows the random
 * scheduler's current landscape, or its next one once the switch time has been reached.
 * setRandomBadge and setRandomSelected must be set before filter, which copies them into the new
 * category. updateThumbnail later refreshes the first item of that category from the scheduler.
 */
package yo.host.ui.landscape.category2;

import yo.host.ui.landscape.filter.LandscapeFilter;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.collections.CollectionsKt;

import rs.lib.mp.locale.ErrorStrings;

import app.landscape.region.LandscapeUrls;
import yo.host.Host;
import yo.host.RandomLandscapeScheduler;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;

public final class RandomLandscapeRepository implements LandscapeFilter {
    public static final Companion Companion = new Companion(null);

    private boolean randomBadge;
    private boolean randomSelected;

    /**
     * Returns shown or to show next random landscape thumbnail URL
     */
    private final String getRandomThumbnail() {
        String landscapeId = getCurrentLandscapeId();
        // With no scheduled ID, the thumbnail URL is null.
        if (landscapeId == null) return null;

        String extractShortId = LandscapeUrls.extractShortId(landscapeId);
        return LandscapeUrls.getThumbnailUrl(extractShortId);
    }


    @Override
    public List<CategoryViewItem> filter(List<CategoryViewItem> list) {
        CategoryViewItem categoryViewItem = new CategoryViewItem("random", ErrorStrings.get("Random"));
        if (randomBadge) {
            categoryViewItem.isNew = true;
        }

        LandscapeItem item = new LandscapeItem("random", "#random");
        item.thumbnailUrl = getRandomThumbnail();
        item.selected = randomSelected;
        ArrayList<LandscapeItem> arrayList = new ArrayList<>(1);
        arrayList.add(item);
        categoryViewItem.items = arrayList;
        // Returns a new list with the category appended; the given list is left as it was.
        return CollectionsKt.plus(list, categoryViewItem);
    }

    /**
     * Returns choosen or next choosen but not yet activated random landscape ID
     */
    public final String getCurrentLandscapeId() {
        RandomLandscapeScheduler randomScheduler = Host.getInstance().getDataStore().getRandomScheduler();
        String currentId = randomScheduler.getCurrentId();
        String nextId = randomScheduler.getNextId();
        // With the switch time reached and a next ID set, the next ID is returned; otherwise the
        // current one, which may be null.
        return (!randomScheduler.isSwitchTimeReached() || nextId == null) ? currentId : nextId;
    }

    /** Enables the "new" mark of the "Random" category */
    public final void setRandomBadge(boolean enabled) {
        randomBadge = enabled;
    }

    /** Marks the "Random" item selected, when the current landscape is "#random". */
    public final void setRandomSelected(boolean selected) {
        randomSelected = selected;
    }

    public final void updateThumbnail(CategoryViewItem categoryViewItem) {
        // Expects the category built by filter, whose item list has exactly one element.
        categoryViewItem.items.get(0).thumbnailUrl = getRandomThumbnail();
    }

    public static final class Companion {

        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
