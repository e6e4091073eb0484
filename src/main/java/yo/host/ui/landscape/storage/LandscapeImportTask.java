/*
 * Copies one landscape file from a content uri into the app's imported-landscape storage and
 * records where it landed in resultUri. doRun calls performImport, which picks a file name and
 * then writes either a document in the IMPORTED directory or a plain file, depending on
 * AppState.useDocumentStorage. Outcomes handled here go through loadFinished, which posts them to
 * the task's thread controller: success to onLoadFinish, failure to errorFinish with an RsError.
 */
package yo.host.ui.landscape.storage;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import rs.lib.mp.RsError;
import rs.lib.mp.Logger;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.task.ThreadTask;

import lib.android.AndroidApp;
import rslib.android.AppState;

import yo.host.Host;
import yo.host.ui.landscape.LandscapeStorage;
import yo.host.ui.landscape.cover.FileInfoReader;
import yo.valdero.core.PhotoLandscapeHelper;
import yolib.util.io.StreamUtils;

/**
 * Copies a landscape file from a content uri into the landscape storage
 */
public final class LandscapeImportTask extends ThreadTask {
    public static final Companion companion = new Companion(null);
    private final Context context;
    private final Uri sourceUri;
    /**
     * Stays null until a copy succeeds; read it through getResultUri after the task finishes.
     */
    private Uri resultUri;

    /**
     * The application context is captured now so performImport can use the content resolver later;
     * the uri also goes into the task name for logs.
     */
    public LandscapeImportTask(Uri sourceUri) {
        Intrinsics.checkNotNullParameter(sourceUri, "sourceUri");
        this.sourceUri = sourceUri;
        this.context = AndroidApp.Companion.getInstance().getContext();
        setName(Intrinsics.stringPlus("LandscapeImportTask, url=", sourceUri));
    }

    private final void performImport() {
        String scheme = this.sourceUri.getScheme();
        Logger.logDebug("LandscapeImportTask", Intrinsics.stringPlus("performImport: ", this.sourceUri));
        // Only content uris are handled; any other scheme, such as file, ends in an error without
        // reading anything.
        if (Intrinsics.areEqual("content", scheme)) {
            try {
                InputStream inputStream = this.context.getContentResolver().openInputStream(this.sourceUri);
                if (inputStream != null) {
                    PhotoLandscapeHelper photoLandscapeHelper = new PhotoLandscapeHelper(this.context);
                    String baseName = null;
                    // The display name becomes the base name only when it ends in ".yla"
                    // (case-sensitive), with that suffix removed: "beach.yla" gives "beach", while
                    // "beach.YLA" or a missing name falls back to land_<millis>.
                    FileInfoReader.FileInfo fileInfo = FileInfoReader.INSTANCE.getFileInfo(this.context, this.sourceUri);
                    if (fileInfo != null && (fileInfo.displayName != null && fileInfo.displayName.length() != 0) && StringsKt.endsWith(fileInfo.displayName, ".yla", false)) {
                        String namePart = StringsKt.replace(fileInfo.displayName, ".yla", "", false);
                        baseName = namePart;
                    }
                    if (baseName == null) baseName = Intrinsics.stringPlus("land_", Long.valueOf(System.currentTimeMillis()));
                    if (AppState.useDocumentStorage) {
                        LandscapeStorage landscapeStorage = Host.getInstance().getModel().getLandscapeStorage();
                        DocumentFile importedLandscapesDir = landscapeStorage.getDirDocumentOrInit(LandscapeStorage.DirType.IMPORTED);
                        // Throwing here routes the failure through the IOException handler below,
                        // so the caller gets a generic error carrying this message.
                        if (importedLandscapesDir == null) {
                            throw new IOException("Unable to open imported directory");
                        }
                        String fileName = Intrinsics.stringPlus(baseName, ".yla");
                        // A clash with an existing document adds a timestamp, so beach.yla becomes
                        // beach_<millis>.yla.
                        if (importedLandscapesDir.findFile(fileName) != null) {
                            fileName = baseName + "_" + System.currentTimeMillis() + "." + "yla";
                        }
                        DocumentFile file = importedLandscapesDir.createFile("application/yowindow", fileName);
                        if (file == null) {
                            String error = "Problem creating file " + fileName + " in storage";
                            loadFinished(new RsError("error", error));
                            return;
                        }
                        // The output stream goes straight into the copy; on success the new
                        // document's uri becomes the result.
                        StreamUtils.copy(inputStream, this.context.getContentResolver().openOutputStream(file.getUri(), "w"));
                        this.resultUri = file.getUri();
                    }
                    else {
                        // File storage: the helper chooses a file path for the base name, and
                        // saveStream writes the input into that path's parent directory under the
                        // same name.
                        File sampleFile = photoLandscapeHelper.getAvailableLandscapeFile(baseName, 4);
                        Intrinsics.checkNotNullExpressionValue(sampleFile, "photoLandscapeHelper.getAvailableLandscapeFile(baseName, PhotoLandscapeHelper.STORAGE_IMPORTED_FILES)");
                        sampleFile.mkdirs();
                        boolean ok = StreamUtils.saveStream(inputStream, sampleFile.getParentFile(), sampleFile.getName());
                        Logger.logDebug("LandscapeImportTask", "performImport: ok=" + ok + ", path=" + sampleFile.getAbsolutePath());
                        // saveStream reports failure by returning false rather than throwing, so
                        // it is turned into an error here.
                        if (!ok) {
                            String error = Intrinsics.stringPlus("Problem saving file path=", sourceUri.getPath());
                            loadFinished(new RsError("error", error));
                            return;
                        }
                        this.resultUri = Uri.parse(Intrinsics.stringPlus("file://", sampleFile.getAbsolutePath()));
                    }
                } else {
                    // This IllegalStateException is handled by neither catch below, so it leaves
                    // performImport without calling loadFinished.
                    throw new IllegalStateException("Required value was null.");
                }
            } catch (IOException e) {
                e.printStackTrace();
                loadFinished(new RsError("error", ErrorStrings.get("Error"), e.getMessage()));
                return;
            } catch (SecurityException e) {
                e.printStackTrace();
                String error2 = Intrinsics.stringPlus("Permission denied\nurl=", sourceUri);
                loadFinished(new RsError("error", error2));
                return;
            }
        }
        else {
            String error3 = Intrinsics.stringPlus("Unknown uri scheme ", scheme);
            loadFinished(new RsError("error", error3));
            return;
        }

        // Reached only when one of the two storage branches stored the file and set resultUri.
        loadFinished(null);
    }

    /**
     * Hands the outcome to the task's thread controller: null means success and goes to
     * onLoadFinish; any other value goes straight to errorFinish.
     */
    private final void loadFinished(RsError error) {
        if (error == null) {
            getThreadController().post(new Function0<Unit>() {
                public final void runSuccess() {
                    LandscapeImportTask.this.onLoadFinish(null);
                }

                @Override
                public Unit invoke() {
                    runSuccess();
                    return Unit.INSTANCE;
                }
            });
        } else {
            getThreadController().post(new Function0<Unit>() {
                public final void runError() {
                    LandscapeImportTask.this.errorFinish(error);
                }

                @Override
                public Unit invoke() {
                    runError();
                    return Unit.INSTANCE;
                }
            });
        }
    }

    /**
     * Only success posts reach this method, so the AppState.busyCount decrement happens only on
     * that path; a cancelled task stops right after it. The errorFinish branch runs only if a
     * non-null error is passed.
     */
    private final void onLoadFinish(RsError error) {
        AppState.busyCount += -1;
        if (isCancelled()) {
            return;
        }
        if (error != null) {
            errorFinish(error);
        }
    }

    public final Uri getResultUri() {
        return this.resultUri;
    }

    /**
     * Entry point invoked by ThreadTask; all the work is in performImport.
     */
    @Override
    public void doRun() {
        performImport();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
