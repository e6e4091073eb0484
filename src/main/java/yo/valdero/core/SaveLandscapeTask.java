/*
 * Builds everything the write needs on the main thread, writes the archive on a worker, then
 * updates the shared state on the main thread. doStart fixes the target id, the manifest JSON, the
 * mask flag, the thumbnail file and savedInfo, and doRun reads only those fields and the photo
 * data, so doStart must come first. doRun writes the zip, the thumbnail and optionally deletes the
 * source picture. An IOException there ends the task through errorFinish, and doFinish then leaves
 * the photo data and the collection untouched.
 */
package yo.valdero.core;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lib.android.AndroidApp;
import rs.lib.mp.Logger;
import rs.lib.mp.RsError;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.ThreadTask;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;
import yo.lib.mp.gl.landscape.model.LandscapeManifest;
import yo.lib.mp.gl.landscape.model.LandscapeViewManifest;
import yo.valdero.core.stream.ImageStreamProvider;
import yo.valdero.core.stream.UriImageStream;
import yo.valdero.core.stream.ZipEntryPhotoStream;

/**
 * Writes the edited photo landscape as a .yla archive: the manifest ("landscape.ywlj"), the
 * original photo bytes ("photo.jpg") and, when the landscape wants a sky, the mask ("mask.png").
 * A name makes a new file "name.yla" among the author landscapes; without one the landscape's own
 * file is overwritten. Then a thumbnail is written to the thumbnail cache and the photo data and
 * the landscape collection are pointed at the saved file.
 */
public final class SaveLandscapeTask extends ThreadTask {
    /**
     * Photos wider than this are scaled down to this width with the aspect ratio kept; narrower
     * ones are written as they are.
     */
    private static final int THUMBNAIL_WIDTH = 400;

    private final Landscape2 photoData;
    private final String name;
    private boolean removeSource;
    private LandscapeInfo savedInfo;
    /**
     * Serialized in doStart so the worker never touches manifest objects.
     */
    private String manifestJson;
    private boolean writeMask;
    private File thumbnailFile;

    public SaveLandscapeTask(Landscape2 photoData, String name) {
        this.photoData = photoData;
        this.name = name;
    }

    /**
     * Deletes the picture the landscape was made from once it is saved (a photo taken for it).
     */
    public final void setRemoveSource(boolean removeSource) {
        this.removeSource = removeSource;
    }

    public final LandscapeInfo getSavedInfo() {
        return this.savedInfo;
    }

    /**
     * On the main thread, where manifests may be touched: picks the file and builds the manifest
     * (picture type, the name, the full photo size), then the writing runs on a worker.
     */
    @Override
    protected void doStart() {
        Context context = AndroidApp.getInstance().getContext();
        PhotoLandscapeHelper helper = new PhotoLandscapeHelper(context);
        Landscape2 data = this.photoData;
        String landscapeId;
        // Example: with no name and no saved landscape anywhere in the edit chain, the file is
        // "landscape.yla", or "landscape_1.yla" when that one exists.
        if (this.name != null || data.getSource().getId().startsWith("#")) {
            String baseName = this.name != null ? this.name : "landscape";
            File dir = new File(helper.getDirPath(PhotoLandscapeHelper.STORAGE_AUTHOR_LANDSCAPES));
            // Created before looking for a free name, since FileOutputStream in doRun fails when
            // the folder is missing.
            dir.mkdirs();
            File file = helper.getAvailableLandscapeFile(baseName, PhotoLandscapeHelper.STORAGE_AUTHOR_LANDSCAPES);
            landscapeId = LandscapeInfo.buildLandscapeIdForLocalAbsolutePath(file.getAbsolutePath());
        } else {
            landscapeId = data.getSource().getId();
        }

        // A copy, so the live manifest only changes when doFinish assigns savedInfo.
        LandscapeManifest manifest = data.landscapeInfo.getManifest().copy();
        manifest.setType(LandscapeInfo.TYPE_PICTURE);
        if (this.name != null) {
            manifest.setName(this.name);
        }
        LandscapeViewManifest view = manifest.getDefaultView();
        if (data.photoInfo != null) {
            // Rotated photos swap sides: a stored 4000x3000 photo with rotation 90 gives a
            // 3000x4000 view.
            boolean turned = data.photoInfo.rotation == 90 || data.photoInfo.rotation == 270;
            view.setWidth(turned ? data.photoInfo.height : data.photoInfo.width);
            view.setHeight(turned ? data.photoInfo.width : data.photoInfo.height);
        } else if (data.photo != null) {
            // Fallback from the sampled bitmap: 1000x750 at scale 4 gives 4000x3000.
            view.setWidth(data.photo.getWidth() * data.scale);
            view.setHeight(data.photo.getHeight() * data.scale);
        }
        this.writeMask = data.mask != null && view.getWantSky();
        this.manifestJson = manifest.serializeToString();
        LandscapeInfo info = new LandscapeInfo(landscapeId);
        info.setManifest(manifest);
        this.savedInfo = info;
        // Derived from the new id, so the thumbnail matches the saved file.
        this.thumbnailFile = helper.getThumbnailFile(info);
        // Called only after every field doRun reads has been set.
        super.doStart();
    }

    @Override
    public void doRun() {
        Context context = AndroidApp.getInstance().getContext();
        Landscape2 data = this.photoData;
        String landscapeId = this.savedInfo.getId();
        try {
            // The photo is read fully before the output is opened, because when overwriting, the
            // photo may come from the very archive being truncated.
            byte[] photoBytes = readAll(openPhoto(context, data));
            OutputStream out = openOutput(context, landscapeId);
            // Closing the zip stream also closes out.
            try (ZipOutputStream zos = new ZipOutputStream(out)) {
                zos.putNextEntry(new ZipEntry(LandscapeInfo.MANIFEST_FILE_NAME));
                zos.write(this.manifestJson.getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
                zos.putNextEntry(new ZipEntry(LandscapeInfo.PHOTO_FILE_NAME));
                zos.write(photoBytes);
                zos.closeEntry();
                if (this.writeMask) {
                    zos.putNextEntry(new ZipEntry(LandscapeInfo.MASK_FILE_NAME));
                    // PNG is lossless, so the quality argument has no effect.
                    data.mask.compress(Bitmap.CompressFormat.PNG, 100, zos);
                    zos.closeEntry();
                }
            }
            // The thumbnail comes from the in-memory photo, which may be sampled down.
            if (data.photo != null) {
                writeThumbnail(this.thumbnailFile, data.photo);
            }
            // The source is deleted only after the archive is written, so a failed write keeps it.
            if (this.removeSource && data.photoUri != null) {
                removeSource(context, data.photoUri);
            }
            Logger.logDebug("SaveLandscapeTask", "doRun: saved " + landscapeId);
        } catch (IOException e) {
            Logger.logError("SaveLandscapeTask", "doRun: " + e);
            errorFinish(new RsError("error", ErrorStrings.get("Error"), e.getMessage()));
        }
    }

    /**
     * On the main thread: the photo data now stands for the saved landscape, and the collection
     * gets its info (new) or its manifest (overwritten).
     */
    @Override
    protected void doFinish(TaskEvent e) {
        LandscapeInfo info = this.savedInfo;
        // On failure the photo data keeps its old info, so a retry picks the same kind of target.
        if (info == null || !isSuccess()) {
            return;
        }
        this.photoData.landscapeInfo = info;
        // An existing entry is updated in place, so code holding that info object sees the new
        // manifest.
        LandscapeInfo known = LandscapeInfoCollection.get(info.getId());
        if (known == null) {
            LandscapeInfoCollection.put(info);
        } else {
            known.setManifest(info.getManifest());
            known.apply();
        }
    }

    private ImageStreamProvider openPhoto(Context context, Landscape2 data) {
        if (data.photoUri != null) {
            return new UriImageStream(context, data.photoUri);
        }
        Landscape2 source = data;
        // Walks back through the edits until one has a picture, one stands for a saved landscape,
        // or the chain ends.
        while (source.previous != null && source.photoUri == null && source.isNewLandscape()) {
            source = source.previous;
        }
        if (source.photoUri != null) {
            return new UriImageStream(context, source.photoUri);
        }
        // Without any picture, the photo bytes come from "photo.jpg" in the saved archive.
        return new ZipEntryPhotoStream(context, Uri.parse(data.getSource().getId()), LandscapeInfo.PHOTO_FILE_NAME);
    }

    private static byte[] readAll(ImageStreamProvider provider) throws IOException {
        try (InputStream in = provider.openStream()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toByteArray();
        }
    }

    private static OutputStream openOutput(Context context, String landscapeId) throws IOException {
        if (LandscapeInfo.isContentUrl(landscapeId)) {
            // Mode "wt" truncates, so a shorter archive leaves no old bytes behind.
            OutputStream out = context.getContentResolver().openOutputStream(Uri.parse(landscapeId), "wt");
            if (out == null) {
                throw new IOException("Can't write " + landscapeId);
            }
            return out;
        }
        return new FileOutputStream(LandscapeInfo.normalizeId(landscapeId));
    }

    private static void writeThumbnail(File file, Bitmap photo) throws IOException {
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        Bitmap thumbnail = photo;
        if (photo.getWidth() > THUMBNAIL_WIDTH) {
            // Example: 1000x750 gives 400x300; Math.max keeps a very flat photo such as 5000x2 at
            // least 1 pixel high instead of 0.
            int height = Math.max(1, Math.round(photo.getHeight() * (THUMBNAIL_WIDTH / (float) photo.getWidth())));
            thumbnail = Bitmap.createScaledBitmap(photo, THUMBNAIL_WIDTH, height, true);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } finally {
            // Only the scaled copy is recycled; the photo itself stays with the photo data.
            if (thumbnail != photo) {
                thumbnail.recycle();
            }
        }
    }

    private static void removeSource(Context context, Uri uri) {
        // Content Uris are deleted through the resolver; any other Uri is treated as a file path.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            context.getContentResolver().delete(uri, null, null);
            return;
        }
        String path = uri.getPath();
        if (path != null) {
            new File(path).delete();
        }
    }
}
