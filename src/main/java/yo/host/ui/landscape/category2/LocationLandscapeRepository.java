/*
 * Builds the "Nearby" category from the landscapes listed in a location's server info.
 * setLocationInfo must be called before filter, which calls loadItems. loadItems reads the server
 * landscapes, and buildItems turns each one into a selectable item whose ID is the landscape's web
 * URL. An item is marked ready when the shared LandscapeInfoCollection already holds info with a
 * manifest for that ID.
 */
package yo.host.ui.landscape.category2;

import yo.host.ui.landscape.filter.LandscapeFilter;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Logger;
import rs.lib.mp.locale.ErrorStrings;

import app.landscape.region.LandscapeUrls;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.host.ui.landscape.view.LocationLandscapeItem;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;
import yo.lib.mp.gl.landscape.model.LandscapeViewInfo;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfo3;

public final class LocationLandscapeRepository implements LandscapeFilter {
    public static final Companion Companion = new Companion(null);
	private LocationInfo myLocationInfo;

    private final List<LocationLandscapeItem> buildItems(LocationInfo3.Landscape2[] landscapes) {
        ArrayList<LocationLandscapeItem> items = new ArrayList<>();
        // A null array gives an empty list, so filter leaves the categories unchanged.
        if (landscapes == null) {
            return items;
        }
        int index = 0;
        int size = landscapes.length - 1;
        if (size >= 0) {
            // Walks indices 0 through length - 1; for three landscapes size is 2, and the loop
            // breaks after index 2, when i = 3.
            while (true) {
                int i = index + 1;
                LocationInfo3.Landscape2 landscape = landscapes[index];
                String landscapeId = LandscapeUrls.getLandscapeWebUrl(landscape.getShortId());
                LocationLandscapeItem locationLandscapeItem = new LocationLandscapeItem(landscapeId);

                locationLandscapeItem.title = landscape.getDisplayName();
                String shortId = landscape.getShortId();
                // A landscape without a short ID aborts the whole listing with an
                // IllegalStateException.
                if (shortId == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                locationLandscapeItem.shortId = shortId;
                locationLandscapeItem.thumbnailUrl = LandscapeUrls.getThumbnailUrl(landscape.getShortId());

                LandscapeInfo landscapeInfo = LandscapeInfoCollection.get(landscapeId);
                locationLandscapeItem.enabled = true;
                locationLandscapeItem.hasNightView = landscape.hasView(LandscapeViewInfo.ID_NIGHT);
                locationLandscapeItem.selectable = true;
                if (landscapeInfo != null && landscapeInfo.hasManifest) {
                    locationLandscapeItem.ready = true;
                }
                items.add(locationLandscapeItem);
                if (i > size) {
                    break;
                }
                index = i;
            }
        }
        return items;
    }

    /**
     * Loads items from the location's server info
     */
    private final List<LandscapeItem> loadItems() {
        Logger.logDebug("LocationLandscapeRepository", "loadItems: started");
        long start = System.currentTimeMillis();
        LocationInfo locationInfo = myLocationInfo;
        // Throws if setLocationInfo was never called.
        if (locationInfo == null) {
            Intrinsics.throwUninitializedPropertyAccessException("myLocationInfo");
            throw null;
        }
        LocationInfo3.Landscape2[] landscapes = locationInfo.getServerInfo().getLandscapes();
        List<LandscapeItem> items = new ArrayList<>();

        List<LocationLandscapeItem> locationLandscapeItems = buildItems(landscapes);
        items.addAll(locationLandscapeItems);


        Logger.logDebug("LocationLandscapeRepository",
                "loadItems: finished in " + (System.currentTimeMillis() - start) + " ms with " + locationLandscapeItems.size() + " items");
        return items;
    }

    @Override
    public List<CategoryViewItem> filter(List<CategoryViewItem> list) {
        CategoryViewItem catalogItemAux = new CategoryViewItem("near", ErrorStrings.get("Nearby"));
        List<LandscapeItem> items = loadItems();
        // The category is added to the given list only when it has items; the list is changed in
        // place and returned.
        if (!items.isEmpty()) {
            catalogItemAux.items = items;
        }
        if (items.isEmpty()) {

            return list;
        }
        list.add(catalogItemAux);
        return list;
    }

    /**
     * Sets the location whose landscapes are listed
     */
    public final void setLocationInfo(LocationInfo locationInfo) {
        this.myLocationInfo = locationInfo;
    }

    public static final class Companion {

        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

    }


}
