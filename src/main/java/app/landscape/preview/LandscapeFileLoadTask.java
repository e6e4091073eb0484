/*
 * Loads a landscape's photo and mask bitmaps on a worker thread from one of four sources: a
 * content URI holding a zip, app assets, a local zip file or a local directory. doRun first
 * resolves the source in loadSource, then derives a decode sample size from the photo's width
 * against the screen, then decodes the photo and a mask sized to match it. Every entry is read
 * through openInputStream, which relies on zipFile or directory having been set by loadSource. An
 * OutOfMemoryError while decoding doubles the sample size and retries, and other failures end the
 * task through errorFinishThreadSafe. Callers read the results through getPhoto and getMask; these
 * are recycled and cleared if the task was cancelled.
 */
package app.landscape.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;


import app.landscape.util.ThreadUtils;

import lib.android.AndroidApp;
import rs.lib.mp.Logger;
import lib.android.ScreenInfo;
import lib.android.system.settings.LocationSettingsNavigator;
import lib.android.util.DisplayUtils;
import lib.android.util.PathUtils;

import rs.lib.android.bitmap.BitmapUtils;
import rs.lib.mp.AppContext;
import rs.lib.mp.RsError;
import rs.lib.mp.event.ObservableValue;
import yolib.util.io.StreamUtils;
import rs.lib.mp.task.ThreadTask;
import rs.lib.mp.locale.ErrorStrings;

import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeViewInfo;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

public final class LandscapeFileLoadTask extends ThreadTask {
    /**
     * Supplies the landscape id and local path, plus an optional view id that prefixes the photo
     * and mask entry names.
     */
    private final LandscapeViewInfo viewInfo;
    /**
     * Mask decoded to match the photo's width; recycled before being replaced and on cancel.
     */
    private Bitmap mask;
    private Bitmap photo;
    /**
     * >1 - will down sample bitmap
     */
    private int sampleSize = 1;
    /**
     * Set only when the local path is a regular file; while null, openInputStream reads local
     * entries from directory instead.
     */
    private ZipFile zipFile;
    private File directory;
    private ObservableValue<Bitmap> bitmapResult = new ObservableValue<>((Bitmap) null);

    public LandscapeFileLoadTask(LandscapeViewInfo viewInfo) {
        super();
        this.viewInfo = viewInfo;
    }

    /**
     * Content and asset sources are read straight from their URI or asset path, so only local
     * paths are resolved here. A regular file is opened as a zip archive, and any other path is
     * kept as a directory of entries.
     */
    private void loadSource() {
        try {
            if (!isContentSource() && !isAssetsSource()) {
                String path = getLandscapeInfo().getLocalPath();
                // A missing local path is not an IOException, so it escapes the catches below and
                // propagates out of doRun.
                if (path == null) throw new IllegalStateException("Required value was null.");
                File file = new File(path);
                if (file.isFile()) {
                    if (!file.exists()) {
                        errorFinishThreadSafe(new RsError("error", "file NOT found " + path));
                        return;
                    }
                    // Throws IOException when the file is not a readable zip, which is reported
                    // through the catch below.
                    zipFile = new ZipFile(file.getAbsolutePath());
                } else {
                    this.directory = file;
                }
            }
        } catch (FileNotFoundException e) {
            errorFinishThreadSafe(new RsError("error", ErrorStrings.get("Error"), e.getMessage()));
        } catch (IOException e) {
            errorFinishThreadSafe(new RsError("error", ErrorStrings.get("Error"), e.getMessage()));
        }
    }

    private final LandscapeInfo getLandscapeInfo() {
        return this.viewInfo.getLandscapeInfo();
    }

    private final boolean isAssetsSource() {
        return LandscapeInfo.Companion.isAssetsUrl(this.getLandscapeInfo().getId());
    }

    private final boolean isContentSource() {
        return LandscapeInfo.Companion.isContentUrl(this.getLandscapeInfo().getId());
    }

    /**
     * Decodes only the header of photo.jpg, which allocates no pixels, and compares the photo
     * width with the larger screen dimension. It probes the unprefixed name, while readPhoto may
     * use the id-prefixed one.
     */
    private void loadSampleSize() {
        this.sampleSize = 1;
        InputStream fis = null;
        try {
            fis = openInputStream("photo.jpg");
            if (fis == null) {
                errorFinishThreadSafe(new RsError("error", "Can't open photo.jpg"));
                return;
            }

            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fis, null, opt);
            // The new size we want to scale to
            int w = ScreenInfo.getWidth();
            int h = ScreenInfo.getHeight();
            // Find the correct scale value.
            int scale = kotlin.math.MathKt.roundToInt((float)Math.floor(((float)((float)opt.outWidth) / kotlin.ranges.RangesKt.coerceAtLeast(w, h))));
            this.sampleSize = PathUtils.toSampleSize(scale);
            Logger.logWithTag("LoadFileLandscapeTask", "loadSampleSize: " + this.sampleSize);
        }  catch (IOException e) {
            // The stream is closed here only when reading fails.
            IoUtils.closeSilently(fis);
            errorFinishThreadSafe(new RsError("error", ErrorStrings.get("Error"), e.getMessage()));

        } catch (IllegalArgumentException e) {
            errorFinishThreadSafe(new RsError("error", ErrorStrings.get("Error"), e.getMessage()));
        }
    }

    /**
     * Returns a stream positioned at the named entry, or null when the source has no such entry;
     * the caller owns the stream and must close it. The content source is checked first, then
     * assets, then directory, then zip.
     */
    private InputStream openInputStream(String name) throws IOException {
        Context context = AndroidApp.Companion.getInstance().getContext();
        if (isContentSource()) {
            String uri = this.getLandscapeInfo().getId();
            // A content URI stream cannot seek, so the archive is scanned entry by entry. The
            // returned ZipInputStream then reads only the matched entry's bytes.
            InputStream simple = context.getContentResolver().openInputStream(Uri.parse(uri));
            ZipInputStream zis = new ZipInputStream(simple);
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.getName().equals(name)) {
                    return zis;
                }
            }
            // No entry matched; closing the zip stream also closes the underlying content stream.
            zis.close();
            return null;
        }
        if (isAssetsSource()) {
            String localPath = viewInfo.getLandscapeInfo().getLocalPath();
            String assetPath = localPath + "/" + name;
            // AssetManager.open throws FileNotFoundException for a missing asset instead of
            // returning null; readMask treats that as "no mask".
            return AppContext.Companion.getContext().getAssets().open(assetPath);
        } else if (this.zipFile == null) {
            File file = new File(this.directory, name);
            if (!file.exists()) return null;
            return new FileInputStream(file);
        } else {
            ZipFile zipFile = this.zipFile;
            ZipEntry entry = zipFile.getEntry(name);
            if (entry == null) return null;
            return zipFile.getInputStream(entry);
        }
    }

    /**
     * Reads "photo.jpg", or "<viewId>_photo.jpg" when the view has an id, decodes it as a mutable
     * bitmap at sampleSize, and rotates it by its EXIF orientation.
     */
    private final Bitmap readPhoto() throws IOException {
        Bitmap myPictureBitmap = null;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = this.sampleSize;
        opt.inMutable = true;

        try {
            String photoName = "photo.jpg";
            String id = this.viewInfo.getId();
            if (id != null) {
                photoName = id + "_" + photoName;
            }
            InputStream fis = this.openInputStream(photoName);
            if (fis == null) throw new IOException("Error opening stream for " + photoName);
            // The whole file is buffered once so the same bytes can feed both the EXIF lookup and
            // the decode. Content and zip streams cannot be rewound.
            byte[] photoBytes = StreamUtils.readBytes(fis);
            fis.close();
            InputStream inputStream = new ByteArrayInputStream(photoBytes);
            int rotation = ExifUtils.getRotation(inputStream);

            myPictureBitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length, opt);

            // decodeByteArray returns null for data it cannot decode.
            if (myPictureBitmap == null) {
                removeBrokenFile(photoName);
                throw new IOException("Can't load photo");
            }

            return BitmapUtils.rotate(myPictureBitmap, rotation);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
            if (myPictureBitmap != null) myPictureBitmap.recycle();
            throw e;
        }
    }

    private void removeBrokenFile(String name) {
        // Zip entries are left alone; only a file in a directory source is deleted.
        if (this.zipFile != null) return;
        File file = new File(this.directory, name);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Rewinds to the mark set in readMask. BufferedInputStream.reset throws when the mark is
     * invalid, for example after more than the mark limit was read. In that case the entry is
     * reopened from its source. Callers must use the returned stream, which may differ from the
     * one passed in and may be null.
     */
    private final InputStream resetStream(InputStream fisMask, String name) throws IOException {
        try {
            fisMask.reset();
        } catch (IOException e) {
            // The stream can't be rewound, open it again
            IoUtils.closeSilently(fisMask);
            return openInputStream(name);
        }
        return fisMask;
    }

    public final Bitmap getMask() {
        return this.mask;
    }

    public final Bitmap getPhoto() {
        return this.photo;
    }

    @Override
    public void doRun() {
        Logger.logWithTag("LoadFileLandscapeTask", "doRun");
        ThreadUtils.sleep(5000L);
        loadSource();
        loadSampleSize();
        // Each OutOfMemoryError doubles the sample size. For example, a start of 2 retries at 4, 8
        // and 16, and after a failure at 16 the loop ends at 32.
        while (sampleSize <= 16) {
            try {
                photo = readPhoto();
                PathUtils.assertNotNull(photo, "Can't load bitmap");

                if (photo == null) {
                    Logger.log("Can't load bitmap");
                    errorFinishThreadSafe(new RsError("error", "Can't load landscape"));
                    return;
                }

                // Releases a mask held from earlier before a new one is assigned.
                if (mask != null) {
                    mask.recycle();
                }

                Bitmap loadedPhoto = photo;
                if (loadedPhoto == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                // The photo already carries its EXIF rotation from readPhoto, so the mask is read
                // with rotation 0.
                mask = readMask(loadedPhoto, 0);

                if (photo == null) {
                    throw new RuntimeException("myPictureBitmap is null");
                }
                break;
            } catch (IOException e) {
                errorFinishThreadSafe(new RsError("error", ErrorStrings.get("Error"), e.getMessage()));
                return;
            } catch (OutOfMemoryError e) {
                // Retry with a bigger sample size
                sampleSize *= 2;
            }
        }
        // A cancelled task releases both bitmaps so it holds no pixel memory, and the getters then
        // return null.
        if (this.isCancelled()) {
            Bitmap bitmap = this.photo;
            if (bitmap != null) {
                bitmap.recycle();
            }

            photo = null;
            if (mask != null) {
                mask.recycle();
            }

            mask = null;
        }
    }

    /**
     * Reads "mask.png" or "<viewId>_mask.png". A FileNotFoundException returns null, while a null
     * stream raises IOException. The mask's size is read first, and that size decides between
     * downsampling and a later upscale to the photo width.
     */
    public final Bitmap readMask(Bitmap photo, int rotation) throws IOException {
        Bitmap bitmap = null;
        InputStream fisMask = null;
        try {
            String fileName = "mask.png";
            String id = this.viewInfo.getId();
            if (id != null) {
                fileName = id + "_" + fileName;
            }

            try {
                fisMask = this.openInputStream(fileName);
            } catch (FileNotFoundException e) {
                return null;
            }
            if (fisMask == null) {
                throw new IOException("Error opening stream for " + fileName);
            }

            // Read the mask size first, then rewind the stream to decode it
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;
            // mark and reset need a stream that supports them, so a plain stream is wrapped in a
            // buffer.
            if (!fisMask.markSupported()) {
                fisMask = new BufferedInputStream(fisMask);
            }

            // The mark limit is what the stream reports as available. If the bounds decode reads
            // past it, the reset fails and resetStream reopens the entry.
            fisMask.mark(fisMask.available());
            BitmapFactory.decodeStream(fisMask, null, boundsOptions);
            int maskWidth = boundsOptions.outWidth;
            int maskHeight = boundsOptions.outHeight;
            fisMask = this.resetStream(fisMask, fileName);
            // Reopening returns null when the entry is no longer found.
            if (fisMask == null) {
                throw new IllegalStateException("Required value was null.");
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Downsampling applies only when the mask is at least as large as the photo in both
            // dimensions. For example, photo 1000x750 with mask 3000x2250 gives a ratio of 3,
            // floored to a power of two, 2, so the mask decodes to 1500x750... that is, 1500x1125.
            boolean downSample = maskHeight >= photo.getHeight() && maskWidth >= photo.getWidth();
            if (downSample) {
                int roughSampleSize = kotlin.math.MathKt.roundToInt((float) maskWidth / photo.getWidth());
                options.inSampleSize = this.toNearestPower2(roughSampleSize, false);
            } else {
                options.inSampleSize = 1;
            }

            fisMask = this.resetStream(fisMask, fileName);
            bitmap = BitmapFactory.decodeStream(fisMask, null, options);
            // An undecodable mask is deleted if it lives in a directory, reported, and ends the
            // task with an error, and null is returned.
            if (bitmap == null) {
                this.removeBrokenFile(fileName);
                String message = "BitmapFactory.decodeStream() produced null, inputStream=" + fisMask + ", opt=" + options + ", landscape.url=" + this.getLandscapeInfo().getId();
                Logger.reportError("mask_decode_error", "url=" + this.getLandscapeInfo().getId());
                this.errorFinishThreadSafe(new RsError("error", ErrorStrings.get("Landscape load error"), message));
                return null;
            }

            // A mask smaller than the photo is scaled up to the photo width
            float scale;
            // A 500-wide mask for a 1000-wide photo gets scale 2.0; downsampled masks keep scale
            // 1.
            if (!downSample) {
                scale = (float) photo.getWidth() / maskWidth;
            } else {
                scale = 1.0F;
            }

            // With no rotation and no upscale, the decoded bitmap is returned unchanged.
            if (rotation != 0 || scale > 1.0F) {
                try {
                    Matrix transform = new Matrix();
                    transform.setRotate((float) rotation);
                    transform.setScale(scale, scale);
                    Bitmap transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), transform, false);
                    // createBitmap can hand back the source itself, so the source is recycled only
                    // when a new bitmap was produced.
                    if (transformed != bitmap) bitmap.recycle();
                    bitmap = transformed;
                } catch (NullPointerException e) {
                    double availableMemory = LocationSettingsNavigator.getAvailableMemory();
                    int[] size = DisplayUtils.getDisplaySize(AndroidApp.Companion.getInstance().getContext());
                    int displayWidth = size[0];
                    int displayHeight = size[1];
                    String sampleSizeStr = String.format("mySampleSize: %d", this.sampleSize);
                    String photoStr = String.format("photo: w=%d, h=%d", photo.getWidth(), photo.getHeight());
                    String maskStr = String.format("mask: w=%d, h=%d", bitmap.getWidth(), bitmap.getHeight());
                    String orientationStr = String.format("orientation: %d", rotation);
                    Logger.reportError("NPE in readMask 2", "available memory: " + availableMemory + ";display: w=" + displayWidth
                            + "h=" + displayHeight + ";" + sampleSizeStr + ";" + photoStr + ";" + maskStr + ";" + orientationStr + ";");
                    throw new OutOfMemoryError("NPE in read mask");
                }
            }
        } catch (OutOfMemoryError e) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            throw e;
        } catch (IllegalArgumentException e) {
            // Ends the task with an error; the method still returns whatever bitmap holds,
            // possibly null.
            this.errorFinishThreadSafe(new RsError("error", ErrorStrings.get("Landscape load error"), e.getMessage()));
        } finally {
            // Closes whichever stream fisMask refers to at this point, including one reopened by
            // resetStream.
            IoUtils.closeSilently(fisMask);
        }
        return bitmap;
    }

    /**
     * Takes log base 2 and floors or ceils it. For example, 6 gives log2 2.585, so 4 when rounding
     * down and 8 when rounding up, and 3 gives 2 or 4. Zero or negative input returns 1.
     */
    public final int toNearestPower2(int sampleSize, boolean roundUp) {
        if (sampleSize <= 0) {
            return 1;
        } else {
            double x = Math.log((double) sampleSize) / Math.log(2.0);
            return (int) Math.pow(2.0, roundUp ? Math.ceil(x) : Math.floor(x));
        }
    }
}
