/*
 * Builds LandscapeItem lists for the "author" or "recent" category from the files in a landscape
 * storage directory. loadItems lists the directory, wraps each file with a bare item in a
 * FileItem, sorts them newest first and caches them in items. loadViewItemInfoAsync later finds an
 * item by id in that cache, reads its LandscapeInfo from the file in a task, and hands back a
 * fully filled item through a callback. loadingTasks holds in-flight loads by id, so a second
 * request for the same id is ignored while one runs. loadItems must run first, or lookups find
 * nothing and no callback fires.
 */
package yo.host.ui.landscape.category2;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.obrorio.thumbnail.LandscapeInfoReader;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import lib.android.AndroidApp;

import rs.lib.mp.Logger;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.task.ResultTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.strings.ThreadAssert;

import yo.host.Host;
import yo.host.ui.landscape.LandscapeStorage;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.valdero.core.PhotoLandscapeHelper;
import yo.valdero.core.io.ContentStreamOpener;

/**
 * Lists landscape files for the "author" or "recent" category and reads their info on demand, on a
 * worker thread (the category store's reload task, the info load task).
 */
public final class CloudLandscapeRepository {
    /**
     * When true, loaded items show their file-name title.
     */
    private boolean currentDefault;
    /**
     * Copied onto each item built by createLandscapeItem; items built earlier keep the old value.
     */
    private boolean showSelection;
    /**
     * Keys are item ids, an entry exists only between starting a load and its finish callback.
     */
    private final Map<String, Task2> loadingTasks;
    /**
     * Folder name chosen from the category by resolveCategoryDir and turned back into a storage
     * dir type in loadItems.
     */
    private String categoryDir;
    /**
     * Replaced as a whole by each loadItems call that reaches the listing; createLandscapeItem
     * searches it by id.
     */
    private List<FileItem> items;
    private final String logTag;
    private final String category;

    /**
     * Pairs the bare list item with its document so the file can be read later when info is
     * requested.
     */
    private final class FileItem {
        private final LandscapeItem item;
        private final DocumentFile file;

        public FileItem(LandscapeItem item, DocumentFile file) {
            Intrinsics.checkNotNullParameter(CloudLandscapeRepository.this, "this$0");
            Intrinsics.checkNotNullParameter(item, "item");
            Intrinsics.checkNotNullParameter(file, "file");
            this.item = item;
            this.file = file;
        }

        public final DocumentFile getFile() {
            return file;
        }

        public final LandscapeItem getItem() {
            return item;
        }
    }

    /**
     * The constructor throws Error for any category other than "author" or "recent".
     */
    public CloudLandscapeRepository(String category) {
        Intrinsics.checkNotNullParameter(category, "category");
        this.category = category;
        this.logTag = Intrinsics.stringPlus("DocumentsLandscapeRepository::", this.category);
        this.items = new ArrayList();
        this.loadingTasks = new LinkedHashMap();
        resolveCategoryDir();
    }

    /**
     * Static accessors let the inner task and callback classes reach private members.
     */
    public static final Map getLoadingTasks(CloudLandscapeRepository repository) {
        return repository.loadingTasks;
    }

    public static final LandscapeItem loadItemInfo(CloudLandscapeRepository repository, LandscapeItem localLandscapeItem) {
        return repository.createLandscapeItem(localLandscapeItem);
    }

    /**
     * Maps "author" to the MY folder and "recent" to the IMPORTED folder.
     */
    private final void resolveCategoryDir() {
        if (Intrinsics.areEqual(this.category, "author")) {
            this.categoryDir = LandscapeStorage.DirType.MY.folderName;
        } else if (Intrinsics.areEqual(this.category, "recent")) {
            this.categoryDir = LandscapeStorage.DirType.IMPORTED.folderName;
        } else {
            throw new Error(Intrinsics.stringPlus("NOT supported ", this.category));
        }
    }

    /**
     * Sorts newest first. For t1 = 100 and t2 = 200 it returns 1, which places o1 after o2.
     */
    private static final int compareByTime(FileItem o1, FileItem o2) {
        Intrinsics.checkNotNullParameter(o1, "o1");
        Intrinsics.checkNotNullParameter(o2, "o2");
        long t1 = o1.getItem().getLastModified();
        long t2 = o2.getItem().getLastModified();
        return t1 < t2 ? 1 : t1 == t2 ? 0 : -1;
    }

    /**
     * Runs on a worker thread. It returns null when the id is not in the cached items or when the
     * file's info can't be read. Otherwise it returns a new item, not the one passed in, with
     * info, date, thumbnail and title filled.
     */
    private final LandscapeItem createLandscapeItem(LandscapeItem localLandscapeItem) {
        ThreadAssert.assertWorkerThread();
        FileItem info = null;
        for (FileItem fileItem : items) {
            FileItem it = fileItem;
            if (Intrinsics.areEqual(it.getItem().id, localLandscapeItem.id)) {
                info = fileItem;
                break;
            }
        }
        FileItem fileItem = info;
        if (fileItem == null) {
            return null;
        }

        DocumentFile file = fileItem.getFile();
        LandscapeInfoReader reader = new LandscapeInfoReader();
        Context context = AndroidApp.Companion.getInstance().getContext();
        ContentStreamOpener streamOpener = new ContentStreamOpener(context);
        PhotoLandscapeHelper sampler = new PhotoLandscapeHelper(context);
        LandscapeInfo landscapeInfo = reader.read(streamOpener, file.getUri());
        if (landscapeInfo == null) {
            return null;
        }
        // The info is registered before the item is built, and the registration is posted rather
        // than run on this worker thread.
        registerLandscape(landscapeInfo);

        String uriString = file.getUri().toString();
        Intrinsics.checkNotNullExpressionValue(uriString, "file.uri.toString()");
        LandscapeItem item = new LandscapeItem(this.category, uriString);
        item.landscapeInfo = landscapeInfo;
        item.setLastModified(file.lastModified());
        item.thumbnailUrl = Intrinsics.stringPlus("file://", sampler.getThumbnailFile(landscapeInfo).getAbsolutePath());

        // file name without the ".yla" extension
        String title = null;
        String fileName = file.getName();
        if (fileName != null) {
            // The extension check is case-sensitive: "beach.yla" becomes "beach", but "beach.YLA"
            // stays as it is.
            if (StringsKt.endsWith(fileName, ".yla", false)) {
                fileName = fileName.substring(0, fileName.length() - 4);
            }
            title = fileName;
        }
        item.title = title;
        // A title is shown only when currentDefault is set and the name is non-empty.
        item.showTitle = currentDefault && title != null && title.length() != 0;
        item.showSelection = showSelection;
        item.isInfoLoaded = true;
        return item;
    }

    private final void registerLandscape(LandscapeInfo landscapeInfo) {
        PlatformKt.getPlatformFactoryAlt().post(new UpdateInfoAction(landscapeInfo));
    }

    /**
     * Returns an empty list, leaving the cached items untouched, when storage can't be accessed or
     * the category directory can't be obtained.
     */
    public final List<LandscapeItem> loadItems() {
        ThreadAssert.assertWorkerThread();
        long t = PlatformKt.getTimeMillis();
        var storage = Host.getInstance().getModel().getLandscapeStorage();
        if (!storage.isStorageAccessible()) {
            return CollectionsKt.emptyList();
        }
        DocumentFile landscapesDir = storage.getDirDocumentOrInit(LandscapeStorage.COMPANION.fromValue(this.categoryDir));
        if (landscapesDir == null) {
            return CollectionsKt.emptyList();
        }
        DocumentFile[] files = landscapesDir.listFiles();
        Intrinsics.checkNotNullExpressionValue(files, "landscapesDir.listFiles()");
        Logger.logDebug(this.logTag, "loadInfoAndViewItems: getting files finished in " + (PlatformKt.getTimeMillis() - t) + " ms");

        List<FileItem> fileItems = new ArrayList();
        var i = 0;
        var n = files.length;
        while (i < n) {
            DocumentFile file = files[i];
            i++;
            Uri uri = file.getUri();
            Intrinsics.checkNotNullExpressionValue(uri, "file.uri");

            String category = this.category;
            String uriString = uri.toString();
            Intrinsics.checkNotNullExpressionValue(uriString, "uri.toString()");
            // The item id is the file's URI string, and createLandscapeItem later matches on this
            // same id.
            LandscapeItem item = new LandscapeItem(category, uriString);
            item.setLastModified(file.lastModified());
            // Marked as a removable file whose info is not loaded yet; loadViewItemInfoAsync fills
            // the rest.
            item.isFile = true;
            item.removable = true;

            Intrinsics.checkNotNullExpressionValue(file, "file");
            fileItems.add(new FileItem(item, file));
        }
        Logger.logDebug(this.logTag, "loadInfoAndViewItems: created items in " + (PlatformKt.getTimeMillis() - t) + " ms");
        CollectionsKt.sortWith(fileItems, (o1, o2) -> compareByTime(o1, o2));
        // bring to LandscapeItem list
        List<LandscapeItem> result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(fileItems, 10));
        for (FileItem fi : fileItems) {
            result.add(fi.getItem());
        }
        // The cache is replaced only after sorting, so it holds the same order as the returned
        // list.
        this.items = fileItems;
        Logger.logDebug(this.logTag, "loadInfoAndViewItems: finished in " + (PlatformKt.getTimeMillis() - t) + " ms");
        return result;
    }

    public final void loadViewItemInfoAsync(LandscapeItem item, Function1<? super LandscapeItem, Unit> callback) {
        Intrinsics.checkNotNullParameter(item, "item");
        Intrinsics.checkNotNullParameter(callback, "callback");
        Logger.logDebug(this.logTag, Intrinsics.stringPlus("loadViewItemInfoAsync: ", item.id));
        // A repeated request for an id that is still loading returns at once, and its callback is
        // never called.
        if (this.loadingTasks.containsKey(item.id)) {
            return;
        }

        final class RetrieveViewItemTask extends ResultTask<LandscapeItem> {
            private LandscapeItem result;

            @Override
            public LandscapeItem getResult() {
                return this.result;
            }

            public void setResult(LandscapeItem landscapeItem) {
                this.result = landscapeItem;
            }

            @Override
            public void doRun() {
                setResult(loadItemInfo(CloudLandscapeRepository.this, item));
            }
        }

        RetrieveViewItemTask loadTask = new RetrieveViewItemTask();
        // Registered before start, so a request that arrives during the load is skipped.
        this.loadingTasks.put(item.id, loadTask);
        final class FinishCallback extends Lambda implements Function1 {
            @Override
            public Object invoke(Object event) {
                invoke((LibEvent) event);
                return Unit.INSTANCE;
            }

            public final void invoke(LibEvent it) {
                // The entry is removed whatever the outcome, so a load that returned null can be
                // requested again. The callback fires only with a non-null item.
                CloudLandscapeRepository.getLoadingTasks(CloudLandscapeRepository.this).remove(item.id);
                LandscapeItem result = loadTask.getResult();
                if (result != null) {
                    callback.invoke(result);
                }
            }

            FinishCallback() {
                super(1);
            }
        }

        loadTask.onFinishSignal.add(new FinishCallback());
        loadTask.start();
    }

    public final void setShowSelection(boolean value) {
        this.showSelection = value;
    }

    public final void setCurrentDefault(boolean value) {
        this.currentDefault = value;
    }
}
