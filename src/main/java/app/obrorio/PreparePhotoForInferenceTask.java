/*
 * Turns an image stream into JPEG bytes sized for inference. It reads the bytes, first reads only
 * the dimensions, then downsamples and scales so the longer side is at most maxSize, applies the
 * EXIF rotation, and compresses at quality 70. The result is read through getJpegBytes after the
 * task runs, and it stays null if the stream cannot be opened, decoding fails, scaling fails or
 * compression fails.
 */
package app.obrorio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import kotlin.io.ByteStreamsKt;

import rs.lib.mp.Logger;
import rs.lib.mp.task.ThreadTask;

import lib.android.AndroidApp;
import lib.android.AndroidLogger;
import yo.lib.utils.ExifUtils;
import yo.valdero.core.PhotoLandscapeHelper;
import yo.valdero.core.stream.ImageStreamProvider;

public final class PreparePhotoForInferenceTask extends ThreadTask {
    private final Context context;
    private final ImageStreamProvider imageStreamProvider;
    private final int maxSize;
    private byte[] jpegBytes;

    public PreparePhotoForInferenceTask(ImageStreamProvider imageStreamProvider, int maxSize) {
        this.imageStreamProvider = imageStreamProvider;
        this.maxSize = maxSize;
        this.context = AndroidApp.Companion.getInstance().getContext();
    }

    public final byte[] getJpegBytes() {
        return this.jpegBytes;
    }

    @Override
    public void doRun() {
        try {
            InputStream stream;
            try {
                stream = imageStreamProvider.openStream();
            } catch (Exception e) {
                Logger.logThrowable(e);
                return;
            }
            // The image is held in memory because it is decoded up to three times: for bounds, for
            // pixels and for EXIF.
            byte[] bytes = ByteStreamsKt.readBytes(stream);
            stream.close();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, the decoder only fills outWidth and outHeight and
            // allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

            AndroidLogger.logInfo("PreparePhotoForInferenceTask", "run: source=" + options.outWidth + "x" + options.outHeight + ", maxSize=" + maxSize);

            float scaleFactor;
            if ((float) options.outWidth > (float) maxSize || (float) options.outHeight > (float) maxSize) {
                // Example: a 4000x3000 photo with maxSize 1000 gives a scaleFactor of 4.0, while a
                // 900x600 photo keeps a factor of 1.
                scaleFactor = (float) RangesKt.coerceAtLeast(options.outWidth, options.outHeight) / (float) maxSize;
            } else {
                scaleFactor = 1;
            }

            Bitmap bitmap;
            if (scaleFactor > 1) {
                options.inJustDecodeBounds = false;
                // The factor is floored to an integer before a sample size is chosen. Subsampling
                // can leave the bitmap above maxSize, so an exact scale follows when needed.
                options.inSampleSize = PhotoLandscapeHelper.calculateSampleSize(MathKt.roundToInt((float) Math.floor(scaleFactor)), false);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

                if (bitmap != null && (bitmap.getWidth() > maxSize || bitmap.getHeight() > maxSize)) {
                    // Example: a decoded 2000x1500 bitmap with maxSize 1000 gives a scale of 0.5
                    // and a 1000x750 result.
                    float scale = (float) maxSize / (float) RangesKt.coerceAtLeast(bitmap.getWidth(), bitmap.getHeight());
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, MathKt.roundToInt((float) bitmap.getWidth() * scale), MathKt.roundToInt((float) bitmap.getHeight() * scale), false);

                    if (scaledBitmap == null) {
                        bitmap.recycle();
                        return;
                    }
                    bitmap.recycle();

                    bitmap = scaledBitmap;
                }
            } else {
                // Images already within maxSize are decoded at full size with fresh options,
                // because the earlier options still have inJustDecodeBounds set.
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, new BitmapFactory.Options());
            }

            if (bitmap == null) {
                return;
            }

            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            // Rotation is read from the original bytes, since the decoded bitmap carries no EXIF
            // data.
            int rotation = ExifUtils.getRotation(byteArrayInputStream);
            byteArrayInputStream.close();

            AndroidLogger.logInfo("PreparePhotoForInferenceTask", "run: rotation=" + rotation);

            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotation);
                // This makes a rotated copy, so the source is recycled afterwards; for 90 or 270
                // degrees the width and height swap.
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

                bitmap.recycle();
                bitmap = rotatedBitmap;
            }


            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // If compress returns false, jpegBytes stays null, but the bitmap is still recycled
            // below.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)) {
                AndroidLogger.logInfo("PreparePhotoForInferenceTask", "run: result " + bitmap.getWidth() + "x" + bitmap.getHeight());
                this.jpegBytes = out.toByteArray();
            }
            bitmap.recycle();
        } catch (IOException e) {
            // I/O errors propagate unchanged, without wrapping
            throw sneakyThrow(e);
        }
    }

    /**
     * The unchecked generic cast lets a checked IOException leave doRun, which declares none, and
     * the exception is thrown as it is.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
