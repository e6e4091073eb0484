/*
 * Imports landscapes from a URI on a background task and reports the outcome through progress,
 * toast and imported-URI LiveData that the host injects through setters. Backup imports run an
 * ImportTask, guarded by a static isImporting flag shared by all instances, and reload the author
 * or recent category depending on where items landed. A single file runs a LandscapeImportTask.
 * When storage is not accessible, onFileSelected parks the file's URI and calls the cancel action
 * until a later result resumes it. The setters and setViewItemRepository must be called before any
 * import starts.
 */
package yo.host.ui.landscape.storage;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import lib.android.Platform;
import rs.lib.mp.Logger;
import rs.lib.mp.event.CallbackAdapter;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.strings.ThreadAssert;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.ThreadTask;

import yo.host.Host;
import yo.host.ui.landscape.LandscapeStorage;
import yo.host.ui.landscape.category2.LandscapeCategoryStore;
import yo.host.ui.landscape.menu.action.ErrorMessage;
import yo.host.ui.landscape.menu.action.LandscapeUiState;

/**
 * Runs backup imports (code 13) and single landscape imports (code 12 or a direct file pick), then
 * reports progress, toasts and the imported URI through LiveData. Calls are expected on the thread
 * main thread.
 */
public final class ImportLandscapeController {
    public static final Companion Companion = new Companion();
    /**
     * Static, so no controller can start a backup import while another runs; it is reset in the
     * finish callback and in onImportCancel.
     */
    private static boolean isImporting;
    /**
     * A file waiting for a storage folder to be chosen; it survives recreation through instance
     * state.
     */
    private Uri importedUri;
    /**
     * Invoked when a selected file cannot be imported yet because storage access is missing.
     */
    private Function0<Unit> onCancelAction;
    public LandscapeCategoryStore viewItemRepository;
    private MutableLiveData<LandscapeUiState> progressViewState;
    private MutableLiveData<ErrorMessage> toastState;
    private final MutableLiveData<Uri> importedUriState = new MutableLiveData<>();
    /**
     * Non-null only while a backup import runs; onImportCancel uses it to stop the task.
     */
    private ImportTask importTask;

    /**
     * On error only the progress is hidden; this path shows no toast.
     */
    private final void startImport(Uri uri) {
        ThreadAssert.assertMainThread();
        final LandscapeImportTask task = new LandscapeImportTask(uri);
        task.onFinishSignal.add(CallbackAdapter.create(it -> {
            // Listeners are removed on the first finish so the handler runs once.
            task.onFinishSignal.removeAll();
            progressViewState.setValue(LandscapeUiState.HIDE_PROGRESS);
            if (task.getError() != null) {
                return Unit.INSTANCE;
            }
            // The URI is published only after the recent category reloads successfully, so
            // observers can find the item in the list. A null reload task publishes nothing.
            Task2 reload = getViewItemRepository().reloadCategoryItems("recent");
            if (reload != null) {
                reload.onFinishSignal.addOnce(CallbackAdapter.create(event -> {
                    if (reload.isSuccess()) {
                        importedUriState.setValue(task.getResultUri());
                    }
                    return Unit.INSTANCE;
                }));
            }
            return Unit.INSTANCE;
        }));
        task.start();
    }

    public final LiveData<Uri> getImportedUri() {
        return importedUriState;
    }

    public final LandscapeCategoryStore getViewItemRepository() {
        return viewItemRepository;
    }

    public final void importLandscapesFromUri(Uri uri) {
        Logger.logDebug("ImportLandscapeController", "importLandscapesFromUri: " + uri);
        ThreadAssert.assertMainThread();
        if (isImporting) {
            Logger.logDebug("ImportLandscapeController", "importLandscapesFromUri: already running");
            return;
        }
        // With isImporting false, no backup task should still be held.
        if (!(importTask == null)) {
            throw new IllegalStateException("Check failed.");
        }
        if (!(!isImporting)) {
            throw new IllegalStateException("Check failed.");
        }
        // Set before the task starts, so a repeat call during the import returns early.
        isImporting = true;
        progressViewState.setValue(new LandscapeUiState(true, ErrorStrings.get("Please wait..."), true));
        final ImportTask task = new ImportTask(uri);
        task.onFinishSignal.addOnce(CallbackAdapter.create(it -> {
            Companion.setImporting(false);
            // A finished task must have a list; an empty list leads to the "No landscapes found"
            // toast.
            List<LandscapeImportHelper.ImportItem> importedLandscapes = task.getResult();
            if (importedLandscapes == null) {
                throw new IllegalStateException("Required value was null.");
            }
            importTask = null;
            progressViewState.setValue(new LandscapeUiState(false));
            // Only the first item per target folder is sought; its presence decides which
            // categories reload.
            Iterator<LandscapeImportHelper.ImportItem> iterator = importedLandscapes.iterator();
            LandscapeImportHelper.ImportItem myItem = null;
            while (iterator.hasNext()) {
                LandscapeImportHelper.ImportItem element = iterator.next();
                if (Objects.equals(element.targetDir, LandscapeStorage.DirType.MY.folderName)) {
                    myItem = element;
                    break;
                }
            }
            boolean myLandscapesFound = myItem != null;
            Iterator<LandscapeImportHelper.ImportItem> iterator2 = importedLandscapes.iterator();
            LandscapeImportHelper.ImportItem importedItem = null;
            while (iterator2.hasNext()) {
                LandscapeImportHelper.ImportItem element = iterator2.next();
                if (Objects.equals(element.targetDir, LandscapeStorage.DirType.IMPORTED.folderName)) {
                    importedItem = element;
                    break;
                }
            }
            boolean importedArchivesFound = importedItem != null;
            // Example: items only in the MY folder reload author and show "Your landscapes
            // restored". No items in MY or IMPORTED show "No landscapes found".
            if (myLandscapesFound) {
                getViewItemRepository().reloadCategoryItems("author");
            }
            if (importedArchivesFound) {
                getViewItemRepository().reloadCategoryItems("recent");
            }
            if (!myLandscapesFound && !importedArchivesFound) {
                toastState.setValue(new ErrorMessage(ErrorStrings.get("No landscapes found"), true));
            } else {
                toastState.setValue(new ErrorMessage(ErrorStrings.get("Your landscapes restored"), true));
            }
            return Unit.INSTANCE;
        }));
        task.start();
        importTask = task;
    }

    /**
     * Result codes other than 10 are ignored. Code 13 carries a backup URI in the intent, code 12
     * resumes the file held in importedUri, and other request codes do nothing.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        ThreadAssert.assertMainThread();
        if (resultCode != 10) {
            return;
        }
        if (data == null) {
            throw new IllegalStateException("Required value was null.");
        }
        if (requestCode != 12) {
            if (requestCode == 13) {
                Uri uri = data.getData();
                if (uri == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                importLandscapesFromUri(uri);
            }
        } else {
            Uri uri = importedUri;
            if (uri == null) {
                throw new IllegalStateException("Required value was null.");
            }
            startImport(uri);
        }
    }

    public final void onFileSelected(Uri uri) {
        ThreadAssert.assertMainThread();
        LandscapeStorage storage = Host.getInstance().getModel().getLandscapeStorage();
        // Outside scoped storage the import always proceeds; under it storage.hasYoWindowDir()
        // must be true.
        boolean storageAccessible = !Platform.scopedStorage || storage.hasYoWindowDir();
        if (storageAccessible) {
            progressViewState.setValue(LandscapeUiState.SHOW_PROGRESS);
            startImport(uri);
            return;
        }
        importedUri = uri;
        // The current folder is forgotten and the cancel action runs, leaving importedUri for the
        // code 12 result to resume.
        storage.forgetCurrentStorageFolder();
        Function0<Unit> action = onCancelAction;
        if (action != null) {
            action.invoke();
        }
    }

    /**
     * Listeners are removed before cancelling, so the finish handler, which requires a result,
     * does not run for a cancelled task.
     */
    public final void onImportCancel() {
        Logger.logDebug("ImportLandscapeController", "onImportCancel");
        progressViewState.setValue(new LandscapeUiState(false));
        ImportTask task = importTask;
        if (task != null) {
            task.onFinishSignal.removeAll();
            task.cancelAndRelease();
            importTask = null;
        }
        isImporting = false;
    }

    public final void onRestoreInstanceState(Bundle state) {
        Logger.logDebug("ImportLandscapeController", "onRestoreInstanceState");
        if (state.containsKey("imported_landscape_uri")) {
            importedUri = (Uri) state.getParcelable("imported_landscape_uri");
        }
    }

    public final void onSaveInstanceState(Bundle outState) {
        Logger.logDebug("ImportLandscapeController", "onSaveInstanceState");
        Uri uri = importedUri;
        if (uri != null) {
            outState.putParcelable("imported_landscape_uri", uri);
        }
    }

    public final void setOnCancelAction(Function0<Unit> action) {
        onCancelAction = action;
    }

    public final void setProgressViewState(MutableLiveData<LandscapeUiState> viewState) {
        progressViewState = viewState;
    }

    public final void setToastState(MutableLiveData<ErrorMessage> toastState) {
        this.toastState = toastState;
    }

    public final void setViewItemRepository(LandscapeCategoryStore store) {
        viewItemRepository = store;
    }

    /**
     * Runs LandscapeImportHelper.importLandscapes in doRun and keeps the list for getResult, which
     * stays null until doRun completes.
     */
    static final class ImportTask extends ThreadTask {
        private final Uri uri;
        private final LandscapeImportHelper parser;
        private List<LandscapeImportHelper.ImportItem> importedLandscapes;

        public ImportTask(Uri uri) {
            super();
            this.uri = uri;
            parser = new LandscapeImportHelper();
        }

        public final List<LandscapeImportHelper.ImportItem> getResult() {
            return importedLandscapes;
        }

        /**
         * The parser is cancelled first so a running parse can stop, then the task itself.
         */
        public final void cancelAndRelease() {
            parser.cancel();
            cancel();
        }

        @Override
        public void doRun() {
            importedLandscapes = parser.importLandscapes(uri);
        }
    }

    /**
     * Accessors for the static isImporting flag; the backup finish callback resets it through
     * setImporting.
     */
    public static final class Companion {
        private Companion() {
        }

        public final boolean isImporting() {
            return ImportLandscapeController.isImporting;
        }

        public final void setImporting(boolean importing) {
            ImportLandscapeController.isImporting = importing;
        }
    }
}
