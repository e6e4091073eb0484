/*
 * Lists the files of one landscape directory as view items in a given category, then fills in each
 * item's details on a background task. loadItems keeps a private list that pairs each view item
 * with its file, newest first. loadViewItemInfoAsync later looks an item up in that list by ID,
 * reads its landscape info and manifest, and registers the info in the shared
 * LandscapeInfoCollection on another thread. It then passes a completed copy of the item to the
 * callback. loadItems must therefore run before details are requested, and the markFirstAsDefault
 * and showHidden values are read when each item's details are loaded.
 */
package yo.host.ui.landscape.category2;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import lib.android.AndroidApp;
import rs.lib.mp.Logger;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.strings.ThreadAssert;
import rs.lib.mp.task.ResultTask;
import rs.lib.mp.task.Task2;

import app.obrorio.thumbnail.LandscapeInfoReader;
import yo.host.settings.DebugConfig;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;
import yo.valdero.core.PhotoLandscapeHelper;

public final class LocalLandscapeRepository {
    public static final Companion Companion = new Companion(null);
	private final String category;
    /**
     * Files found by the latest successful loadItems call, sorted newest first; the whole list is
     * replaced on each listing, and loadItem searches it by ID.
     */
    private final List<LocalItem> items;
    /**
     * Tasks still running, keyed by view item ID; an entry exists from task start until its finish
     * signal, which stops duplicate loads of the same item.
     */
    private final Map<String, Task2> loadingTasks;
    private boolean markFirstAsDefault;
    private final String logTag;
    private boolean showHidden;

    public LocalLandscapeRepository(String myCategory) {
        this.category = myCategory;
        this.items = new ArrayList();
        this.loadingTasks = new LinkedHashMap();
        this.logTag = Intrinsics.stringPlus("LocalLandscapeRepository::", myCategory);
    }



    /**
     * Orders by last-modified time, descending: for t1 = 100 and t2 = 200 it returns 1, so the
     * older o1 sorts after o2.
     */
    private static final int compareByModified(LocalItem o1, LocalItem o2) {
        long t1 = o1.getItem().getLastModified();
        long t2 = o2.getItem().getLastModified();
        return t1 < t2 ? 1 : (t1 == t2 ? 0 : -1);
    }

    /**
 * Given view item has already have ID filled.
 * All other fields are filled in a new item.
 */
    private final LandscapeItem loadItem(LandscapeItem item) {
        LocalItem itemAux;
        // Runs inside the loading task's worker thread, like the loadItems listing it reads.
        ThreadAssert.assertWorkerThread();
        Iterator<LocalItem> it = items.iterator();
        // Linear search of the listing for an entry whose view item ID equals the requested ID; an
        // empty or non-matching list leaves itemAux null and the method returns null.
        do {
            if (!it.hasNext()) {
                itemAux = null;
                break;
            } else {
                itemAux = it.next();
            }
        } while (!Intrinsics.areEqual(itemAux.getItem().id, item.id));
        LocalItem localItem = itemAux;
        if (localItem == null) {
            return null;
        }

        File file = localItem.getFile();
        LandscapeInfoReader thumbnailLoader = new LandscapeInfoReader();
        Context context = AndroidApp.Companion.getInstance().getContext();
        PhotoLandscapeHelper helper = new PhotoLandscapeHelper(context);

        LandscapeInfo.Companion companion = LandscapeInfo.Companion;
        String absolutePath = file.getAbsolutePath();
        // The info reader is keyed by an ID built from the file's absolute path, not by the view
        // item ID.
        String id = companion.buildLandscapeIdForLocalAbsolutePath(absolutePath);
        LandscapeInfo landscapeInfo = thumbnailLoader.load(id);

        // Both a missing info and an info without a manifest are logged and give a null result,
        // which the task's finish handler drops without calling the callback.
        if (landscapeInfo == null) {
            rs.lib.mp.Logger.logError("LocalLandscapeRepository", Intrinsics.stringPlus("loadItems: ERROR loading file ", file.getAbsolutePath()));
            return null;
        }

        if (!landscapeInfo.hasManifest) {
            rs.lib.mp.Logger.logError("LocalLandscapeRepository", Intrinsics.stringPlus("loadItems: ERROR manifest not loaded ", file.getAbsolutePath()));
            return null;
        }

        // Registration is only posted, so the collection may not yet hold this info when the
        // loaded item reaches the callback.
        registerInfo(landscapeInfo);
        // A fresh item is built rather than filling the given one; only category and ID are
        // carried over, and removable and editable are not set on it.
        LandscapeItem loadedItem = new LandscapeItem(item.category, item.id);
        loadedItem.landscapeInfo = landscapeInfo;
        loadedItem.setLastModified(file.lastModified());
        loadedItem.thumbnailUrl = Intrinsics.stringPlus("file://", helper.getThumbnailFile(landscapeInfo).getAbsolutePath());

        String name = file.getName();
        // Drops a case-sensitive ".yla" extension for the title: "beach.yla" (9 chars) becomes
        // substring(0, 5) = "beach"; other names stay whole.
        if (StringsKt.endsWith(name, ".yla", false)) {
            name = name.substring(0, name.length() - 4);
        }

        loadedItem.title = name;
        loadedItem.showTitle = markFirstAsDefault && !(name == null || name.length() == 0);
        loadedItem.showHidden = showHidden;
        loadedItem.isLocal = true;

        return loadedItem;
    }

    /**
     * Register loaded item info into landscape collection
     */
    private final void registerInfo(LandscapeInfo landscapeInfo) {
        // Runs on the thread behind the platform factory's post; an existing collection entry with
        // the same ID keeps its object and only receives the new manifest, so holders of that
        // object see the update.
        PlatformKt.getPlatformFactoryAlt().post(() -> {
            String id = landscapeInfo.getId();
            if (id == null) {
                throw new IllegalStateException("Required value was null.");
            }
            LandscapeInfo info = LandscapeInfoCollection.get(id);
            if (info == null) {
                LandscapeInfoCollection.put(landscapeInfo);
            } else {
                info.setManifest(landscapeInfo.getManifest());
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Lists the files of the landscape directory, newest first
     *
     * @param landscapeDir directory with landscape files
     * @return initial list of view items: without title, thumbnail and other details
     */
    public final List<LandscapeItem> loadItems(File landscapeDir) {
        List<LocalItem> foundItems = new ArrayList<>();
        File[] listFiles = landscapeDir.listFiles();
        // listFiles returns null when the path is not a readable directory; the method then
        // returns an empty list and leaves the previous listing in items untouched.
        if (listFiles == null) {
            return CollectionsKt.emptyList();
        }
        for (File file : listFiles) {
            String id = Intrinsics.stringPlus("file://", file.getAbsolutePath());
            LandscapeItem item = new LandscapeItem(category, id);
            item.setLastModified(file.lastModified());
            item.removable = true;
            item.editable = true;
            LocalItem localItem = new LocalItem(item, file);
            foundItems.add(localItem);
        }

        CollectionsKt.sortWith(foundItems, (localItem, localItem2) -> LocalLandscapeRepository.compareByModified(localItem, localItem2));
        ArrayList<LandscapeItem> arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(foundItems, 10));
        Iterator<LocalItem> it = foundItems.iterator();
        while (it.hasNext()) {
            arrayList.add(it.next().getItem());
        }
        // The cached listing is replaced only after sorting, so its order matches the returned
        // items.
        this.items.clear();
        this.items.addAll(foundItems);

        return arrayList;
    }

    /**
     * Loads thumbnail and landscape manifest for given item,
     * registers it, prepares view model update and sends it to the listener.
     */
    public final void loadViewItemInfoAsync(LandscapeItem item, Function1<? super LandscapeItem, Unit> callback) {
        Logger.logDebug(this.logTag, Intrinsics.stringPlus("loadViewItemInfoAsync: ", item.id));

        // A second request for an ID that is still loading returns at once; its callback is not
        // called, and only the first request's callback receives the result.
        if (this.loadingTasks.containsKey(item.id)) {
            return;
        }

        ResultTask<LandscapeItem> task = new ResultTask<LandscapeItem>() {
            private LandscapeItem result;

            @Override
            public LandscapeItem getResult() {
                return result;
            }

            public void setResult(LandscapeItem value) {
                result = value;
            }

            @Override
            public void doRun() {
                setResult(LocalLandscapeRepository.resolveItem(LocalLandscapeRepository.this, item));
            }
        };
        // Registered before start so that a repeat call made while the task runs is already seen
        // as a duplicate.
        this.loadingTasks.put(item.id, task);
        task.onFinishSignal.add(event -> {
            // The entry is removed before the callback runs, so the callback may request the same
            // ID again.
            LocalLandscapeRepository.getLoadingTasks(LocalLandscapeRepository.this).remove(item.id);
            LandscapeItem result = task.getResult();
            if (result != null) {
                callback.invoke(result);
            }
            return Unit.INSTANCE;
        });
        task.start();
    }


 /**
 * Shows the titles of loaded items that have a non-empty name
 */
    public final void setMarkFirstAsDefault(boolean markFirstAsDefault) {
        this.markFirstAsDefault = markFirstAsDefault;
    }



    /**
     * A local item is a combination of LandscapeItem and its file.
     */
    private final class LocalItem {
        private final File file;
        private final LandscapeItem item;

        public LocalItem(LandscapeItem item, File file) {
            this.item = item;
            this.file = file;
        }

        public final File getFile() {
            return file;
        }

        public final LandscapeItem getItem() {
            return item;
        }
    }

    /**
     * Makes view item from given LandscapeInfo and photo landscape helper
     */
    public static final class Companion {

        private Companion() {
        }

        /**
         * Create LandscapeItem from given LandscapeInfo
         */
        public final LandscapeItem createItem(String category, LandscapeInfo landscapeInfo, PhotoLandscapeHelper photoLandscapeHelper) {
            String id = landscapeInfo.getId();
            if (id == null) {
                throw new IllegalStateException("Required value was null.");
            }
            LandscapeItem item = new LandscapeItem(category, id);
            item.landscapeInfo = landscapeInfo;
            item.setLastModified(PlatformKt.getTimeMillis());
            item.thumbnailUrl = Intrinsics.stringPlus("file://", photoLandscapeHelper.getThumbnailFile(landscapeInfo).getAbsolutePath());
            item.title = landscapeInfo.getManifest().getName();
            if (DebugConfig.showDebugLabels && landscapeInfo.getDefaultView().getManifest().getWasSkyAutoMasked()) {
                item.title = Intrinsics.stringPlus(landscapeInfo.getManifest().getName(), " (auto)");
            }
            if (DebugConfig.showDebugLabels && !landscapeInfo.getDefaultView().getManifest().getWantSky()) {
                item.title = Intrinsics.stringPlus(landscapeInfo.getManifest().getName(), " (nosky)");
            }
            item.enabled = false;
            item.showTitle = DebugConfig.showDebugLabels;

            return item;
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final LandscapeItem createViewItem(String category, LandscapeInfo landscapeInfo, PhotoLandscapeHelper photoLandscapeHelper) {
        return Companion.createItem(category, landscapeInfo, photoLandscapeHelper);
    }

    /**
     * Static accessors that the anonymous task and its finish handler use to reach private
     * members.
     */
    public static final Map<String, Task2> getLoadingTasks(LocalLandscapeRepository repository) {
        return repository.loadingTasks;
    }

    public static final LandscapeItem resolveItem(LocalLandscapeRepository repository, LandscapeItem item) {
        return repository.loadItem(item);
    }

/**
 * Value given to showHidden of every loaded item.
 */
public final void setShowHidden(boolean show) {
        this.showHidden = show;
    }


}
