/*
 * Decodes a photo on a ThreadTask and writes it into the Landscape2 it was given, which getResult
 * returns. It also stores the photo's size, rotation and sample factor and, for a saved landscape,
 * a mask. doRun opens the image three times: once for its bounds, once for the EXIF rotation and
 * once for the sampled pixels. Each time, openSource chooses between the picture's URI and an
 * entry of the saved landscape. Decode failures, I/O errors and running out of memory end the task
 * through errorFinish with an RsError.
 */
package yo.valdero.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import lib.android.AndroidApp;
import rs.lib.mp.Logger;
import rs.lib.mp.RsError;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.task.ThreadTask;
import yo.lib.utils.ExifUtils;
import yo.valdero.core.Landscape2;
import yo.valdero.core.PhotoLandscapeHelper;
import yo.valdero.core.stream.ImageStreamProvider;
import yo.valdero.core.stream.UriImageStream;
import yo.valdero.core.stream.ZipEntryPhotoStream;

/**
 * Decodes the editor's photo (and, for a saved landscape, its sky mask) into the photo data on a
 * worker thread. The photo is sampled down to about the given width unless loadFull; its EXIF
 * rotation is applied; the mask is scaled to the photo's size.
 */
public final class PhotoLoadTask extends ThreadTask {
    private final Landscape2 photoData;
    private final int width;
    private final boolean loadFull;

    public PhotoLoadTask(Landscape2 photoData, int width, boolean loadFull) {
        this.photoData = photoData;
        this.width = width;
        this.loadFull = loadFull;
    }

    public final Landscape2 getResult() {
        return this.photoData;
    }

    /**
     * The picture itself when the data has one, otherwise "photo.jpg" of the saved landscape.
     */
    private ImageStreamProvider openSource(Context context, String entryName) {
        if (this.photoData.photoUri != null && "photo.jpg".equals(entryName)) {
            return new UriImageStream(context, this.photoData.photoUri);
        }
        // The saved landscape's source id is parsed as the URI that the entry is read from.
        return new ZipEntryPhotoStream(context, Uri.parse(this.photoData.getSource().getId()), entryName);
    }

    @Override
    public void doRun() {
        Context context = AndroidApp.getInstance().getContext();
        ImageStreamProvider photoStream = openSource(context, "photo.jpg");
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // A bounds-only decode reads the size without allocating pixels, so the sample factor
            // can be chosen before the real decode.
            bounds.inJustDecodeBounds = true;
            InputStream in = photoStream.openStream();
            try {
                BitmapFactory.decodeStream(in, null, bounds);
            } finally {
                in.close();
            }
            // A non-positive size means BitmapFactory could not read the image header.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                errorFinish(new RsError("error", ErrorStrings.get("Error"), "Can't decode photo"));
                return;
            }
            int rotation = readRotation(photoStream);
            // For a photo turned a quarter, its height becomes the shown width: a stored 3000x4000
            // image with rotation 90 gives photoWidth 4000.
            int photoWidth = (rotation == 90 || rotation == 270) ? bounds.outHeight : bounds.outWidth;
            int sampleSize = 1;
            if (!this.loadFull && this.width > 0) {
                // The helper gets the integer ratio of photo width to target width: photoWidth
                // 4000 over width 1080 passes 3.
                sampleSize = PhotoLandscapeHelper.calculateSampleSize(photoWidth / this.width, false);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            in = photoStream.openStream();
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            if (bitmap == null) {
                errorFinish(new RsError("error", ErrorStrings.get("Error"), "Can't decode photo"));
                return;
            }
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                // Rotating after decoding keeps the sampled size. The identity check avoids
                // recycling the result when createBitmap returns the source bitmap itself.
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (rotated != bitmap) {
                    bitmap.recycle();
                }
                bitmap = rotated;
            }
            // photoInfo keeps the stored full-size, unrotated dimensions, while photo holds the
            // sampled and rotated bitmap.
            this.photoData.photoInfo = new Landscape2.PhotoInfo(bounds.outWidth, bounds.outHeight, rotation);
            this.photoData.scale = sampleSize;
            this.photoData.photo = bitmap;
            // Only a saved landscape reads a mask; a new picture has photoUri set.
            if (this.photoData.photoUri == null) {
                this.photoData.mask = readMask(context, bitmap);
            }
            Logger.logDebug("PhotoLoadTask", "doRun: photo " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", sampleSize=" + sampleSize);
        } catch (IOException e) {
            errorFinish(new RsError("error", ErrorStrings.get("Error"), e.getMessage()));
        } catch (OutOfMemoryError e) {
            errorFinish(new RsError("error", ErrorStrings.translate("Not enough memory.")));
        }
    }

    private int readRotation(ImageStreamProvider stream) {
        try (InputStream in = stream.openStream()) {
            return ExifUtils.getRotation(in);
        } catch (IOException e) {
            // A stream that fails to open or read counts as no rotation rather than failing the
            // load.
            return 0;
        }
    }

    /**
     * "mask.png" of the saved landscape scaled to the photo; null when the landscape has none.
     */
    private Bitmap readMask(Context context, Bitmap photo) {
        Bitmap mask;
        try (InputStream in = openSource(context, "mask.png").openStream()) {
            mask = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
        if (mask == null) {
            return null;
        }
        // A mask that already matches the photo is returned as it is. Otherwise it is stretched
        // without filtering, and the unscaled copy is recycled.
        if (mask.getWidth() == photo.getWidth() && mask.getHeight() == photo.getHeight()) {
            return mask;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(mask, photo.getWidth(), photo.getHeight(), false);
        mask.recycle();
        return scaled;
    }
}
