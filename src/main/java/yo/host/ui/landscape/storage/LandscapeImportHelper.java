/*
 * Finds landscape files (.yla) inside a user-picked document tree and moves them into the app's MY
 * landscape folder. importLandscapes first walks the tree breadth-first, using collectFromDir to
 * gather ImportItem records from matching folders. It then copies each item into its target
 * directory, deletes the source and returns the items that were copied. The cancelled flag is
 * shared between cancel() and both phases, and each phase checks it to return an empty list early.
 */
package yo.host.ui.landscape.storage;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.Logger;

import lib.android.AndroidApp;
import lib.android.system.util.DocumentFileUtils;

import yo.host.Host;
import yo.host.ui.landscape.LandscapeStorage;
import yo.lib.utils.IoUtils;
import yolib.util.io.StreamUtils;

public final class LandscapeImportHelper {
    /**
     * Once true, it stays true: importLandscapes returns an empty list before it reaches its own
     * reset line, so after cancel() every later call on this helper returns an empty list.
     */
    private boolean cancelled;

    /**
     * Looks for a direct subdirectory called name under parent and adds one ImportItem per .yla
     * file in it, each aimed at the MY folder wherever it was found. Returns false when the
     * subdirectory is missing or holds no such files, which the caller takes as a reason to keep
     * searching.
     */
    private final boolean collectFromDir(DocumentFile parent, String name, List<ImportItem> importDataList) {
        DocumentFile yowindowLandscape = DocumentFileUtils.findDirectory(parent, name);
        if (yowindowLandscape == null) return false;

        List<DocumentFile> files = DocumentFileUtils.listFilesWithExtension(yowindowLandscape, "yla");
        Intrinsics.checkNotNullExpressionValue(files, "listFilesWithExtension(myDir, LandscapeInfo.FILE_EXTENSION)");

        for (DocumentFile f: files) {
            Intrinsics.checkNotNullExpressionValue(f, "f");
            importDataList.add(new ImportItem(f, LandscapeStorage.DirType.MY.folderName));
        }
        return !files.isEmpty();
    }

    public final void cancel() {
        Logger.logDebug("LandscapeDirImportHelper", "cancel");
        cancelled = true;
    }

    public final List<ImportItem> importLandscapes(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        if (cancelled) {
            return CollectionsKt.emptyList();
        }
        cancelled = false;
        LandscapeStorage landscapeStorage = Host.getInstance().getModel().getLandscapeStorage();
        ArrayList<ImportItem> importDataList = new ArrayList<>();
        Context context = AndroidApp.Companion.getInstance().getContext();
        // fromTreeUri gives the root of the picked tree; a null root leaves nothing to search.
        DocumentFile root = DocumentFile.fromTreeUri(context, uri);
        if (root == null) {
            return CollectionsKt.emptyList();
        }

        // The deque is used as a FIFO queue: addLast enqueues at the tail and pop takes from the
        // head, so directories are visited level by level.
        Deque<DocumentFile> managedDocumentSelectedDocs = new LinkedList<>();
        managedDocumentSelectedDocs.add(root);
        // The app's own YOWINDOW directory is resolved up front so it can be recognised by uri if
        // the picked tree contains it; without it the import stops with an empty list.
        DocumentFile yowindowDir = landscapeStorage.getDirDocumentOrInit(LandscapeStorage.DirType.YOWINDOW);
        if (yowindowDir == null) return CollectionsKt.emptyList();

        boolean found = false;
        int examined = 0;
        // The search ends at the first directory that yields at least one file; examined counts
        // dequeued directories for the log only.
        while (!managedDocumentSelectedDocs.isEmpty() && !found) {
            examined++;
            DocumentFile curDir = managedDocumentSelectedDocs.pop();
            DocumentFile[] children = curDir.listFiles();
            Intrinsics.checkNotNullExpressionValue(children, "curDir.listFiles()");

            for (DocumentFile file: children) {
                if (cancelled) return CollectionsKt.emptyList();
                // Plain files are skipped; only directories are matched or queued.
                if (file.isFile()) continue;

                // When the child is the app's own YOWINDOW directory, only its landscape subfolder
                // is searched, and that directory is never queued, even when it yields nothing.
                if (Intrinsics.areEqual(yowindowDir.getUri(), file.getUri())) {
                    Intrinsics.checkNotNullExpressionValue(file, "file");
                    found = collectFromDir(file, "landscape", importDataList);
                    if (found) break;
                }
                else {
                    // A folder named like the YOWINDOW folder or "YoWindowWeather" elsewhere in
                    // the tree is searched in both its landscape and MY subfolders; any other
                    // folder is queued for a later level.
                    if (Intrinsics.areEqual(file.getName(), LandscapeStorage.DirType.YOWINDOW.folderName) ||
                            Intrinsics.areEqual(file.getName(), "YoWindowWeather")) {
                        Logger.logDebug("LandscapeDirImportHelper", Intrinsics.stringPlus("importLandscapesFromUri: found yowindow dir ", file.getUri()));
                        Intrinsics.checkNotNullExpressionValue(file, "file");
                        boolean inLandscapeDir = collectFromDir(file, "landscape", importDataList);
                        boolean inMyDir = collectFromDir(file, LandscapeStorage.DirType.MY.folderName, importDataList);
                        // Both lookups have already run, so files from both subfolders are
                        // collected before the results are combined.
                        found = inLandscapeDir | inMyDir;
                        if (found) break;
                    }
                    else {
                        managedDocumentSelectedDocs.addLast(file);
                    }
                }

            }
        }

        Logger.log("LandscapeDirImportHelper", "importLandscapesFromUri: examined " + examined + " dirs");
        Logger.logDebug("LandscapeDirImportHelper", "importLandscapesFromUri: found " + importDataList.size() + " files");
        ArrayList<ImportItem> copiedList = new ArrayList<>();

        //copy all landscapes
        for(int n = importDataList.size(), i=0; i<n; i++) {
            if (cancelled) return CollectionsKt.emptyList();
            ImportItem importItem = importDataList.get(i);
            // Every item built by collectFromDir names the MY folder, so targetDir maps to that
            // directory; if it cannot be opened, the loop stops and only the items already copied
            // are returned.
            DocumentFile targetDir = landscapeStorage.getDirDocumentOrInit(LandscapeStorage.COMPANION.fromValue(importItem.targetDir));
            if (targetDir ==null) break;

            String name = importItem.documentFile.getName();
            DocumentFile existing = DocumentFileUtils.findFile(targetDir, name);
            // On a name clash every .yla is removed and a timestamp plus the extension appended,
            // so forest.yla becomes forest_<millis>.yla.
            if (existing != null) {
                name = (name == null ? null : StringsKt.replace(name, ".yla", "", false)) + "_" + System.currentTimeMillis() + ".yla";
            }
            Logger.log("LandscapeDirImportHelper", "importLandscapesFromUri: importing " + importItem.documentFile.getUri());
            // Without a source name no target file can be created; the item is reported and
            // skipped and not counted as copied.
            if (name == null) {
                rs.lib.mp.CrashReporter.Companion.reportException(new RuntimeException("Importing landscape error: fileName null"));
                continue;
            }
            
            DocumentFile file = targetDir.createFile("application/yowindow", name);
            if (file == null) {
                CrashReporter.Companion.reportException(new RuntimeException("Importing landscape error: file null"));
                continue;
            }
            
            try {
                // The source document is deleted only after the copy, so the import acts as a
                // move; an IOException leaves the source in place and keeps the item out of the
                // returned list.
                OutputStream outputStream = context.getContentResolver().openOutputStream(file.getUri(), "w");
                InputStream inputStream = context.getContentResolver().openInputStream(importItem.documentFile.getUri());
                StreamUtils.copy(inputStream, outputStream);
                IoUtils.closeSilently(outputStream);
                copiedList.add(importItem);
                importItem.documentFile.delete();
            }
            catch (IOException e) {
                Logger.logThrowable(e);
            }
        }

        Logger.log("LandscapeDirImportHelper", "importLandscapesFromUri: copied " + copiedList.size() + " files");

        // Returns the source items in their original order; their source documents have already
        // been asked to delete.
        return copiedList;
    }

    /**
     * Individual imported file item data
     */
    public static final class ImportItem {
        /**
         * The .yla document found in the picked tree.
         */
        public final DocumentFile documentFile;
        /**
         * Folder name passed to LandscapeStorage's fromValue to pick the destination directory.
         */
        public final String targetDir;

        public ImportItem(DocumentFile file, String targetDir) {
            Intrinsics.checkNotNullParameter(file, "file");
            Intrinsics.checkNotNullParameter(targetDir, "targetDir");
            this.documentFile = file;
            this.targetDir = targetDir;
        }
    }
}
