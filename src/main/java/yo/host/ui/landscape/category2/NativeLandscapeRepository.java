/*
 * Builds the "Live landscapes" category: an optional pinned default item followed by one item per
 * region landscape ID found in the shared LandscapeInfoCollection. applyParams supplies the
 * default settings before filter calls loadItems. When the default landscape's info is not yet in
 * the collection, its item is added without a thumbnail and a listener waits for collection
 * changes. handleCollectionInfoChange then fills in the thumbnail and emits the item's index
 * through itemUpdates. dispose detaches that listener and closes the update flow.
 */
package yo.host.ui.landscape.category2;

import yo.host.ui.landscape.filter.LandscapeFilter;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import lib.android.AndroidApp;
import lib.android.AppFlags;
import rs.lib.mp.Logger;
import rs.lib.mp.event.CallbackAdapter;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.locale.ErrorStrings;

import app.landscape.region.RegionIds;
import yo.host.Host;
import yo.host.settings.UnlimitedAccessManager;
import yo.host.prefs.ServerUrlPrefs;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.organizer.model.LandscapeItemState;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;
import yo.valdero.core.PhotoLandscapeHelper;

/**
 * Builds the view items of the native landscape category.
 */
public final class NativeLandscapeRepository implements LandscapeFilter {
    public static final Companion Companion = new Companion(null);
	private final Context context;
    private String defaultLandscapeId;
    private String defaultLandscapePath;
    private boolean isDefaultEnabled;
    /**
     * Carries per-item updates as the item's position in items plus the item itself; consumers get
     * the flow from getItemUpdates.
     */
    private EventFlow<LandscapeItemState> itemUpdates;
    private List<LandscapeItem> items;
    /**
     * Subscribed to collection changes only while the default item waits for its info; it is
     * removed on the first change that brings that info, or in dispose.
     */
    private final LibEventListener<LibEvent> onChangeListener;
    private final PhotoLandscapeHelper photoLandscapeHelper;
    /**
     * Set only when loadItems builds a default item; it is not cleared when a later load builds
     * none.
     */
    private LandscapeItem selectedItem;

    public NativeLandscapeRepository() {
        this.onChangeListener = CallbackAdapter.create(event -> {
            NativeLandscapeRepository.notifyCollectionInfoChanged(NativeLandscapeRepository.this);
            return Unit.INSTANCE;
        });
        this.context = AndroidApp.Companion.getInstance().getContext();
        this.photoLandscapeHelper = new PhotoLandscapeHelper(context);
        this.items = new ArrayList();
        this.itemUpdates = new EventFlow<>(false, 1, null);
    }


    public static final void notifyCollectionInfoChanged(NativeLandscapeRepository repository) {
        repository.handleCollectionInfoChange();
    }

    /**
     * Returns the thumbnail URL for the given landscape
     */
    private final String resolveThumbnail(LandscapeInfo info) {
        String id = info.getId();
        if (id == null) {
            throw new IllegalStateException("Required value was null.");
        } else {
            // Native IDs map to a bundled asset, and IDs starting with "http" (which covers
            // "https") get "/thumb.jpg" appended. Any other ID maps to a file in the thumbnail
            // cache dir named after the ID's last path segment plus ".thumb_new2".
            if (LandscapeInfo.Companion.isNative(id)) {
                return Companion.assetThumbnailUrl(id);
            }
            String dirPath = this.photoLandscapeHelper.getDirPath(PhotoLandscapeHelper.STORAGE_THUMBNAIL_CACHE);
            String fileName = Uri.parse(id).getLastPathSegment();
            dirPath = "file://" + (new File(dirPath + File.separator + fileName + ".thumb_new2")).getAbsolutePath();
            return !StringsKt.startsWith(id, "http", false) && !StringsKt.startsWith(id, "https", false) ? dirPath : id + "/thumb.jpg";
        }
    }

    /**
     * Sets the thumbnail of the default item once its landscape info is in the collection and emits the update
     */
    private final void handleCollectionInfoChange() {
        LandscapeItem item = selectedItem;
        if (item == null) return;
        LandscapeInfoCollection landscapeInfoCollection = LandscapeInfoCollection.INSTANCE;
        // Returns early while the info is still missing, keeping the listener for the next change.
        if (!landscapeInfoCollection.has(item.id)) {
            return;
        }
        landscapeInfoCollection.getOnChange().removeListener(onChangeListener);
        LandscapeInfo landscapeInfo = LandscapeInfoCollection.get(item.id);
        if (landscapeInfo == null) {
            return;
        }
        // An item that already has a thumbnail is left alone, and no update is emitted.
        if (item.thumbnailUrl != null) {
            return;
        }
        item.thumbnailUrl = resolveThumbnail(landscapeInfo);
        Logger.logDebug("NativeLandscapeRepository", Intrinsics.stringPlus("handleCollectionInfoChange: info update for ", item.id));

        // The index is looked up in the current items list; if a later loadItems replaced that
        // list, the item is not found and nothing is emitted.
        int i = items.indexOf(item);
        if (i > -1) {
            itemUpdates.emit(LandscapeItemState.Companion.createFlagged(i, item));
        }
    }

    /**
     * First item is optional under the title 'Default'. It is shown only when the location id and the resolved
     * location id are set and the default landscape is enabled.
     * Other items are filled from {@link RegionIds#ids}.
     */
    private final List<LandscapeItem> loadItems() {
        LandscapeInfo landscapeInfo;
        Logger.logDebug("NativeLandscapeRepository", "loadItems: started");
        long start = System.currentTimeMillis();

        // Copies the region ID array into a list; the order of RegionIds.ids is the display order
        // after the default item.
        List<String> ids = CollectionsKt.listOf(Arrays.copyOf(RegionIds.ids, RegionIds.ids.length));
        List<LandscapeItem> newItems = new ArrayList<>(ids.size() + 1);
        String myLocationId = defaultLandscapeId;
        // The default item needs the location ID, the resolved ID and the enabled flag all set,
        // but only the location ID is used to look up the landscape.
        if (myLocationId != null && defaultLandscapePath != null && isDefaultEnabled) {
            String landscapeId = Host.getInstance().getDataStore().getLandscapeIdForLocation(myLocationId);
            landscapeInfo = LandscapeInfoCollection.get(landscapeId);
            String title;

            // With a manifest the title reads, for example, "Default (Seaside)", with both parts
            // localized; without one it is just "Default".
            if (landscapeInfo != null && landscapeInfo.hasManifest) {
                String landscapeName = landscapeInfo.getManifest().getName();
                if (landscapeName == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                String defaultTitle = ErrorStrings.get("Default");
                title = (defaultTitle + " (" + ErrorStrings.get(landscapeName)) + ")";
            } else {
                title = ErrorStrings.get("Default");
            }

            LandscapeItem landscapeItem = new LandscapeItem("native", landscapeId);

            landscapeItem.landscapeInfo = landscapeInfo;
            landscapeItem.title = title;
            landscapeItem.showTitle = true;
            landscapeItem.pinned = true;


            if (landscapeInfo != null) {
                landscapeItem.thumbnailUrl = resolveThumbnail(landscapeInfo);
            } else {
                LandscapeInfoCollection.INSTANCE.getOnChange().addListener(onChangeListener);
            }

            LandscapeInfo.Companion companion = LandscapeInfo.Companion;

            // Disabled when the ID is local or a content URL.
            landscapeItem.enabled = !companion.isLocal(landscapeId) && !companion.isContentUrl(landscapeId);

            newItems.add(landscapeItem);
            selectedItem = landscapeItem;
        }





        // IDs absent from the collection are skipped, so the category may hold fewer items than
        // RegionIds.ids.
        for (String landscapeId : ids) {
            landscapeInfo = LandscapeInfoCollection.get(landscapeId);
            if (landscapeInfo == null) continue;
            String landscapeName = landscapeInfo.getManifest().getName();
            if (landscapeName == null) {
                throw new IllegalStateException("Required value was null.");
            }

            String title = ErrorStrings.get(landscapeName);
            String id = landscapeInfo.getId();
            if (id == null) {
                throw new IllegalStateException("Required value was null.");
            }
            LandscapeItem landscapeItem = new LandscapeItem("native", id);
            landscapeItem.landscapeInfo = landscapeInfo;
            landscapeItem.title = title;
            landscapeItem.thumbnailUrl = resolveThumbnail(landscapeInfo);

            landscapeItem.showTitle = !(title == null || title.length() == 0);

            // Trial and locked flags come from the access rules in updateTrialFlags; an item whose
            // trial has expired loses its title unless trial titles are allowed.
            Companion.updateTrialFlags(landscapeItem);

            if (landscapeItem.trialExpired & !AppFlags.allowTrialTitles) {
                landscapeItem.showTitle = false;
            }
            newItems.add(landscapeItem);
        }

        Logger.logDebug("NativeLandscapeRepository",
                "loadItems: finished in " + (System.currentTimeMillis() - start) + " ms");
        // Stored so that handleCollectionInfoChange can find the default item's position.
        this.items = newItems;

        return newItems;
    }

    @Override
    public List<CategoryViewItem> filter(List<CategoryViewItem> list) {
        // The category is always added, even when loadItems returns no items; the list is changed
        // in place.
        CategoryViewItem itemAux = new CategoryViewItem("native", ErrorStrings.get("Live landscapes"));
        itemAux.items = loadItems();

        list.add(itemAux);
        return list;
    }


    /**
     * Unregister from LandscapeCollection changes and dispose item updates
     */
    public final void dispose() {
        LandscapeInfoCollection landscapeInfoCollection = LandscapeInfoCollection.INSTANCE;
        landscapeInfoCollection.getOnChange().removeListener(onChangeListener);
        itemUpdates.dispose();
    }

    public final EventFlow<LandscapeItemState> getItemUpdates() {
        return this.itemUpdates;
    }

    /**
     * Takes the default landscape settings from the params
     */
    public final void applyParams(LandscapeOrganizerParams params) {
        isDefaultEnabled = params.showDefaultLandscape;
        defaultLandscapeId = params.locationId;
        defaultLandscapePath = params.resolvedLocationId;
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * Path to bundled thumbnail in assets
         */
        public final String assetThumbnailUrl(String landscapeId) {
            // Takes the text after the last dot: "native.seaside" gives "seaside.jpg" under the
            // asset thumb folder; an ID without a dot is used whole, since -1 + 1 = 0.
            String fileName = landscapeId.substring(StringsKt.lastIndexOf(landscapeId, ".", StringsKt.getLastIndex(landscapeId), false) + 1, landscapeId.length());
            return "file:///android_asset/landscape/thumb/" + fileName + ".jpg";
        }

        /**
         * Updates the trial flags of the item, returns true if they changed
         */
        public final boolean updateTrialFlags(LandscapeItem viewItem) {
            LandscapeInfo landscapeInfo = viewItem.landscapeInfo;
            if (landscapeInfo == null) {
                throw new IllegalStateException("Required value was null.".toString());
            }

            boolean allowUnlimited = ServerUrlPrefs.isUnlimitedAllowed();
            UnlimitedAccessManager unlimitedAccess = Host.getInstance().getModel().getUnlimitedAccessManager();
            boolean isRestrictedMode = unlimitedAccess.isLimited();
            // Trial rules apply only in limited access mode and only to premium landscapes, and to
            // native ones only while location data is not outdated. Within these rules a nonzero
            // trial-day counter means trial, and zero means locked.
            boolean trialMode = isRestrictedMode && landscapeInfo.isPremium() && (!landscapeInfo.isNative() || !unlimitedAccess.isLocationDataOutdated());

            boolean hasTrial = trialMode && landscapeInfo.getTrialDaysCounter() != 0;
            // The change check compares against the flags as computed before allowUnlimited clears
            // them.
            boolean update = viewItem.trial != hasTrial || viewItem.locked != (trialMode && landscapeInfo.getTrialDaysCounter() == 0);



            // When unlimited access is allowed, both flags end up false.
            viewItem.trial = hasTrial & !allowUnlimited;
            viewItem.locked = (trialMode && landscapeInfo.getTrialDaysCounter() == 0) & !allowUnlimited;

            return update;
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
