package yo.host.migration;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import yolib.util.io.StreamUtils;

import lib.android.AndroidApp;
import rs.lib.mp.Logger;
import lib.android.system.util.DocumentFileUtils;
import lib.android.system.util.PermissionUtil;

import rs.lib.mp.Flags;
import rs.lib.mp.file.BackgroundTask;
import rs.lib.mp.task.TaskEvent;

import yo.host.Host;
import yo.host.prefs.HostPrefs;
import yo.host.ui.landscape.LandscapeStorage;
import yo.valdero.core.PhotoLandscapeHelper;

public class LandscapeMoveTask extends BackgroundTask {
    private Context context = AndroidApp.getInstance().getContext();
    private LandscapeIdReplacer idReplacer = new LandscapeIdReplacer();
    private Map<String, MovedFile> movedFiles = new HashMap<>();

    public static boolean needsMigration(Context context) {
        boolean storageAccessible = Host.getInstance().getModel().getLandscapeStorage().isStorageAccessible();
        // True only when the storage is accessible, the done flag is unset and the external
        // storage read permission is granted.
        return storageAccessible && !HostPrefs.getBoolean("landscape_moved_to_storage", false) && PermissionUtil.hasPermission(context, "android.permission.READ_EXTERNAL_STORAGE");
    }

    private String landscapeUri(String oldUri) {
        // Called only for keys that passed containsKey in doFinish, so the lookup finds an entry.
        MovedFile movedFile = this.movedFiles.get(oldUri);
        return movedFile.target.getUri().toString();
    }

    public Map<String, MovedFile> getMovedFiles() {
        return this.movedFiles;
    }

    @Override
    protected void doRun() {
        Logger.debug("MoveLandscapesToPermittedStorageTask", "doRun");
        // Cleared so that a rerun reports only the moves of this run.
        this.movedFiles.clear();
        LandscapeStorage storage = Host.getInstance().getModel().getLandscapeStorage();
        PhotoLandscapeHelper sampler = new PhotoLandscapeHelper(this.context);
        DocumentFile myTarget = storage.getDirDocumentOrInit(LandscapeStorage.DirType.MY);
        // Without a target folder the task stops and leaves the done flag unset, so needsMigration
        // can report true again.
        if (myTarget == null) {
            return;
        }
        String myPath = sampler.getDirPath(1);
        moveFiles(new File(myPath), myTarget);
        DocumentFile importedTarget = storage.getDirDocumentOrInit(LandscapeStorage.DirType.IMPORTED);
        if (importedTarget == null) {
            // At this point the files of the first folder are already moved, but the flag stays
            // unset.
            return;
        }
        String importedPath = sampler.getDirPath(4);
        moveFiles(new File(importedPath), importedTarget);
        // Reached only when both folders were processed, even if some single files failed.
        HostPrefs.putBoolean("landscape_moved_to_storage", true);
    }

    @Override
    protected void doFinish(TaskEvent e) {
        // With no moved files, the stored ids are left alone.
        if (!this.movedFiles.isEmpty()) {
            this.idReplacer.replaceLandscapeIds(this.movedFiles::containsKey, s -> landscapeUri(s));
        }
    }

    private void moveFiles(File dir, DocumentFile documentFolder) {
        DocumentFile documentFile;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Only regular files whose names end in yla are moved; subfolders are skipped.
                if (!file.isDirectory() && file.getName().endsWith("yla")) {
                    String fileName = file.getName();
                    Logger.infof("MoveLandscapesToPermittedStorageTask", "doRun: copying %s", file.getAbsolutePath());
                    // A file with the same name already exists, so a unique name is used
                    if (DocumentFileUtils.findFile(documentFolder, fileName) != null) {
                        documentFile = documentFolder.createFile("application/yowindow", System.currentTimeMillis() + ".yla");
                    } else {
                        documentFile = documentFolder.createFile("application/yowindow", fileName);
                    }
                    // The folder may refuse to create the file; the source then stays in place.
                    if (documentFile == null) {
                        Logger.infof("MoveLandscapesToPermittedStorageTask", "doRun: cannot create target for %s", file.getAbsolutePath());
                        continue;
                    }
                    try {
                        ContentResolver resolver = this.context.getContentResolver();
                        Uri uri = documentFile.getUri();
                        OutputStream outputStream = resolver.openOutputStream(uri);
                        StreamUtils.copy(new FileInputStream(file), outputStream);
                        MovedFile movedFile = new MovedFile(file, documentFile);
                        // The source is recorded as moved only after the copy returns.
                        this.movedFiles.put(movedFile.getUri(), movedFile);
                    } catch (IOException e) {
                        // Debug builds crash on a copy failure; other builds log it and keep the
                        // source file.
                        if (Flags.debug) {
                            throw new Error(e);
                        }
                        Logger.exception(e);
                        continue;
                    }
                    // The original is deleted only after a successful copy and record.
                    file.delete();
                }
            }
        }
    }

    public static class MovedFile {
        private File source;
        public DocumentFile target;

        public MovedFile(File src, DocumentFile dst) {
            this.source = src;
            this.target = dst;
        }

        public String getUri() {
            return String.format("file://%s", this.source.getAbsolutePath());
        }
    }
}
