/*
 * Produces landscape thumbnails from zip archives that hold a photo.jpg entry. getThumbnailFile
 * returns an existing thumbnail file if there is one. Otherwise it reads the archive: a content
 * URI is streamed and its photo is copied to a temp file, while any other URI path is opened as a
 * ZipFile. A downsampled, EXIF-rotated thumbnail is then decoded into the bitmap field. The
 * manifest's default-view rotation is applied, the bitmap is written as JPEG at quality 80, and
 * then it is recycled. The width, height, uri and bitmap fields carry state between these calls,
 * so calls on one instance must not overlap.
 */
package app.obrorio.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import lib.android.AndroidApp;
import rs.lib.mp.Logger;
import lib.android.util.DisplayUtils;
import lib.android.util.PathUtils;

import yolib.util.io.StreamUtils;

import rs.lib.android.bitmap.BitmapUtils;
import rs.lib.mp.CrashReporter;

import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeViewManifest;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;
import yo.valdero.core.PhotoLandscapeHelper;
import yo.valdero.core.io.ContentStreamOpener;
import yo.valdero.core.stream.FilePhotoStreamProvider;
import yo.valdero.core.stream.ImageStreamProvider;
import yo.valdero.core.stream.ZipEntryPhotoStream;

/**
 * Extracts preview with correct orientation and saves in thumbnail folder.
 */
public class LandscapeThumbnailHelper {
    private Context context;
    private final PhotoLandscapeHelper cache;
    /**
     * Working bitmap. extractPhotoFromUri fills it, getThumbnailFile may swap in a rotated copy,
     * and recycleBitmap frees it and sets it to null.
     */
    private Bitmap bitmap;
    /**
     * Requested thumbnail width and height, set by getThumbnailFile before extraction starts.
     */
    private int width;
    private int height;
    private Uri uri;

    public LandscapeThumbnailHelper() {
        this.context = AndroidApp.getInstance().getContext();
        this.cache = new PhotoLandscapeHelper(this.context);
    }

    /**
     * Decodes a thumbnail from one zip entry in three passes over the entry: bounds only, a
     * sampled decode, then the EXIF orientation. Between passes the stream is rewound or the entry
     * is reopened. It returns null when the sampled decode yields no bitmap or the thumbnail comes
     * back recycled.
     */
    public static Bitmap decodeZipThumbnail(ZipFile zipFile, ZipEntry zipEntry, int thumbWidth, int thumbHeight) throws IOException {
        InputStream inputStream = zipFile.getInputStream(zipEntry);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;

        // {inputStream} is for some reason not a RepeatableInputStream, so let's use a buffered support mark/reset
        if (!inputStream.markSupported())
            inputStream = new BufferedInputStream(inputStream);

        // The mark limit is 1 MiB. BufferedInputStream.reset only works if no more than this was
        // read since the mark; past that, rewindOrReopen reopens the entry instead.
        inputStream.mark(1024 * 1024);

        BitmapFactory.decodeStream(inputStream, null, opt);

        int screenWidth;
        int screenHeight;

        int[] screenSize = DisplayUtils.getScreenSize(AndroidApp.getInstance().getContext());
        screenWidth = screenSize[0];
        screenHeight = screenSize[1];

        int bitmapWidth = opt.outWidth;
        int bitmapHeight = opt.outHeight;

        //noinspection SuspiciousNameCombination
        int proposedScaledSize = (int) Math.round(Math.floor((float) Math.max(bitmapWidth, bitmapHeight) / Math.min(screenWidth, screenHeight)));
        // A 3 becomes 4, so the decode keeps a quarter of the pixels along each side.
        int scaledSize = calcSampleSize(proposedScaledSize);

        // Load it now
        BitmapFactory.Options ropt = new BitmapFactory.Options();
        ropt.inSampleSize = scaledSize;

        // The bounds pass consumed the stream, so it must be back at the start before the real
        // decode.
        inputStream = rewindOrReopen(inputStream, zipFile, zipEntry);

        Bitmap decodedBitmap;
        try {
            decodedBitmap = BitmapFactory.decodeStream(inputStream, null, ropt);
        }
        catch (OutOfMemoryError e) {
            // Running out of memory is turned into an IOException, so callers handle it like any
            // other read failure.
            throw new IOException("Unable decode image");
        }

        if (decodedBitmap == null)
            return null;

        // Get orientation and correct if necessary
        int rotation;
        // Rewinds again for the EXIF pass. If the full decode read past the mark limit, reset
        // fails and the entry is reopened.
        InputStream exifStream = rewindOrReopen(inputStream, zipFile, zipEntry);

        rotation = ExifUtils.getRotation(exifStream);
        // An odd multiple of 90 (90 or 270, e.g. 270/90 = 3) means the stored pixels are sideways.
        // Width and height are swapped so the crop matches them before the final rotation.
        if ((rotation / 90) % 2 != 0) {
            int tmp = thumbWidth;
            thumbWidth = thumbHeight;
            thumbHeight = tmp;
        }

        // extractThumbnail scales and center-crops to the requested size. The source is recycled
        // right after, so only thumb may be used from here on.
        Bitmap thumb = ThumbnailUtils.extractThumbnail(decodedBitmap, thumbWidth, thumbHeight);
        decodedBitmap.recycle();

        PathUtils.assertTrue(!thumb.isRecycled(), "thumb is recycled!");
        if (thumb.isRecycled()) {
            Logger.logError("thumb is recycled!");
            return null;
        }

        // Reset inputStream
        IoUtils.closeSilently(rewindOrReopen(exifStream, zipFile, zipEntry));
        return BitmapUtils.rotate(thumb, rotation);
    }

    /**
     * Fills this.bitmap from the photo.jpg entry of the archive at this.uri. It returns false
     * after clearing the bitmap on an I/O error, or when the content stream cannot be opened.
     * Running out of entries without finding a photo still returns true, so callers must check
     * bitmap, as getThumbnailFile does.
     */
    private boolean extractPhotoFromUri() {
        if (this.uri.getScheme().equals("content")) {
            // content uri
            ZipInputStream zis = null;
            InputStream inputStream;
            try {
                inputStream = ContentStreamOpener.open(this.context, this.uri);

                if (inputStream == null) {
                    return false;
                }

                zis = new ZipInputStream(inputStream);
                ZipEntry ze;
                try {
                    while ((ze = zis.getNextEntry()) != null) {
                        String entryName = ze.getName();
                        switch (entryName) {
                            case "photo.jpg":
                                // Copy the photo entry to a temp file and decode it from there
                                ZipEntryPhotoStream stream = new ZipEntryPhotoStream(context, this.uri, "photo.jpg");
                                // The temp file prefix is the URI hash in hex, e.g. a hash of 4096
                                // gives "1000".
                                String name = Integer.toHexString(this.uri.hashCode());
                                // decodeThumbnail opens its provider three times, so the photo is
                                // copied to a file that can be reopened.
                                File tmpPhotoFile = createTempPhotoFile(stream, name);
                                if (tmpPhotoFile != null) {
                                    FilePhotoStreamProvider fileStream = new FilePhotoStreamProvider(tmpPhotoFile);

                                    this.bitmap = decodeThumbnail(fileStream, this.width, this.height);
                                    // The temp file is deleted once decoded. If decoding throws,
                                    // the deleteOnExit set in createTempPhotoFile still covers it.
                                    tmpPhotoFile.delete();
                                }
                                break;
                        }
                        // The first photo that decodes ends the scan. Entries other than photo.jpg
                        // are skipped.
                        if (this.bitmap != null) {
                            return true;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    recycleBitmap();
                    return false;
                } finally {
                    IoUtils.closeSilently(zis);
                }

            } catch (IOException e) {
                e.printStackTrace();
                recycleBitmap();
                return false;
            } finally {
                IoUtils.closeSilently(zis);
            }
        }
        else {
            // file uri
            String uriString = this.uri.getPath();
            ZipFile zipFile = null;
            try {
                // On this branch the URI path is used as a local file path.
                zipFile = new ZipFile(uriString);

                final Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    final ZipEntry entry = entries.nextElement();
                    final String name = entry.getName();
                    switch (name) {
                        case "photo.jpg":
                            this.bitmap = decodeZipThumbnail(zipFile, entry, this.width, this.height);
                            break;
                    }
                    if (this.bitmap != null) {
                        return true;
                    }
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                recycleBitmap();
                return false;
            }
            finally {
                IoUtils.closeSilently(zipFile);
            }
            return true;
        }
        return true;
    }

    /**
     * A no-op when the bitmap is already null. Otherwise it frees the pixels and sets the field to
     * null, so later checks see no bitmap.
     */
    private void recycleBitmap() {
        if (this.bitmap != null) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
    }

    /**
     * Returns a stream at the start of the entry. That is the same stream when reset succeeds, or
     * a fresh one from the ZipFile, after closing the old one, when reset throws.
     */
    private static InputStream rewindOrReopen(InputStream stream, ZipFile zipFile, ZipEntry zipEntry) throws IOException {
        try {
            stream.reset();
        } catch (IOException e) {
            // Can't rewind: reopen stream
            IoUtils.closeSilently(stream);
            stream = zipFile.getInputStream(zipEntry);
        }
        return stream;
    }

    private File createTempPhotoFile(ZipEntryPhotoStream photoStream, String prefix) throws IOException {
        String suffix = "_photo.tmp";
        // Creates prefix + random part + "_photo.tmp" in the app cache directory. The file that
        // createTempFile just made is deleted here, then recreated empty by FileOutputStream
        // before the copy.
        File tmpPhotoFile = File.createTempFile(prefix, suffix, this.context.getCacheDir());
        if (tmpPhotoFile.exists() && !tmpPhotoFile.delete()) {
            throw new IOException("Failed to delete temp file " + tmpPhotoFile.getAbsolutePath());
        }

        FileOutputStream photoFileStream = new FileOutputStream(tmpPhotoFile);
        InputStream photoInputStream = photoStream.openStream();
        StreamUtils.copy(photoInputStream, photoFileStream);
        photoFileStream.close();
        photoInputStream.close();
        // The caller deletes the file after decoding; deleteOnExit is only a fallback.
        tmpPhotoFile.deleteOnExit();
        return tmpPhotoFile;
    }

    /**
     * Rounds a positive size up to a power of two for inSampleSize: 1 gives 1, 3 gives 4 and 5
     * gives 8. Zero or a negative size gives 1, which means no downsampling.
     */
    static public int calcSampleSize(int size) {
        return (size <= 0) ? 1 : (int)Math.pow(2, Math.ceil(Math.log(size) / Math.log(2)));
    }

    /**
     * Creates a preview of the photo in the archive at {@code uri} and saves it as the landscape thumbnail.
     * Returns the existing thumbnail file if there is one, or null if no photo could be decoded.
     */
    public File getThumbnailFile(Uri uri, LandscapeInfo info, int width, int height) {
        // Set first because extractPhotoFromUri and decodeZipThumbnail read these fields.
        this.width = width;
        this.height = height;
        this.uri = uri;

        File thumbFile = cache.getThumbnailFile(info);
        File dir = thumbFile.getParentFile();
        // The parent folder is created up front so that the later FileOutputStream can create the
        // file.
        if(!dir.exists()) {
            dir.mkdirs();
        }
        // An existing thumbnail is returned without reading the archive, so an old file is kept as
        // it is.
        if(thumbFile.exists()) {
            return thumbFile;
        }

        // The boolean result is ignored; whether bitmap was set decides success.
        extractPhotoFromUri();

        if (this.bitmap == null)
            return null;

        LandscapeViewManifest defaultView = info.getManifest().getDefaultView();

        // The default-view rotation comes on top of the EXIF rotation already applied while
        // decoding. The source is recycled once the rotated copy exists.
        if (defaultView.getRotation() != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(defaultView.getRotation());
            Bitmap rotatedBitmap = Bitmap.createBitmap(this.bitmap, 0, 0, this.bitmap.getWidth(), this.bitmap.getHeight(), matrix, false);
            this.bitmap.recycle();
            this.bitmap = rotatedBitmap;
        }

        // A write failure is only logged. The bitmap is still recycled and the file path is still
        // returned.
        try {
            FileOutputStream out = new FileOutputStream(thumbFile);
            this.bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
        }
        catch (IOException e) {
            Logger.logWithTag("LandscapeThumbnailHelper","doInBackground: saving thumbnail error: " + e.toString());
            e.printStackTrace();
        }

        recycleBitmap();
        return thumbFile;
    }

    /**
     * Decodes the image from {@code imageStreamProvider}, sampled down relative to the screen size, and extracts
     * a thumbnail of {@code width} x {@code height}, rotated according to the photo orientation.
     * @return decoded thumbnail or NULL if the image could not be decoded.
     * @throws IOException if decoding runs out of memory or the exif attributes cannot be read
     */
    public Bitmap decodeThumbnail(ImageStreamProvider imageStreamProvider, int width, int height) throws IOException {
        InputStream inputStream;
        Bitmap bitmap = null;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;

        // {inputStream} stream provided is not always RepeatableInputStream, so let's use a buffered support mark/reset
        inputStream = imageStreamProvider.openStream();
        if (!inputStream.markSupported())
            inputStream = new BufferedInputStream(inputStream);
        // This stream is closed right after the bounds pass, so each later pass opens a new one
        // rather than resetting to this mark.
        inputStream.mark(1024 * 1024);

        BitmapFactory.decodeStream(inputStream, null, opt);
        IoUtils.closeSilently(inputStream);

        int screenWidth;
        int screenHeight;

        int[] screenSize = DisplayUtils.getScreenSize(AndroidApp.getInstance().getContext());
        screenWidth = screenSize[0];
        screenHeight = screenSize[1];

        int bitmapWidth = opt.outWidth;
        int bitmapHeight = opt.outHeight;

        //noinspection SuspiciousNameCombination
        int proposedScaledSize = (int)Math.round(Math.floor((float)Math.max(bitmapWidth, bitmapHeight) / Math.min(screenWidth, screenHeight)));
        // Same sampling rule as decodeZipThumbnail, e.g. 4000x3000 on a 1080x1920 screen gives 3,
        // which becomes 4.
        int scaledSize = calcSampleSize(proposedScaledSize);

        // Load it now
        BitmapFactory.Options ropt = new BitmapFactory.Options();
        ropt.inSampleSize = scaledSize;

        // Each pass calls openStream again, so the provider must be able to open the image at
        // least three times.
        inputStream = imageStreamProvider.openStream();

        try {
            bitmap = BitmapFactory.decodeStream(inputStream, null, ropt);
            IoUtils.closeSilently(inputStream);
        } catch (OutOfMemoryError e) {
            if(bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            throw new IOException("Unable decode image");
        }

        if (bitmap == null)
            return null;

        // Get orientation and correct if necessary
        int rotation;
        // The third stream, used for EXIF, is closed after the thumbnail is extracted.
        inputStream = imageStreamProvider.openStream();

        try {
            rotation = ExifUtils.getRotation(inputStream);
        } catch (RuntimeException e) {
            CrashReporter.logException(e);
            throw new IOException("Error getting exif attributes", e);
        }
        // For 90 or 270 degrees the requested width and height are swapped to match the unrotated
        // pixels, e.g. 300x200 becomes 200x300.
        if ((rotation / 90) % 2 != 0) {
            int tmp = width;
            width = height;
            height = tmp;
        }

        // The full decode is recycled right after cropping; from here on only thumb is used.
        Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, width, height);
        bitmap.recycle();

        PathUtils.assertTrue(!thumb.isRecycled(), "thumb is recycled!");
        if (thumb.isRecycled()) {
            Logger.logError("thumb is recycled!");
            return null;
        }

        IoUtils.closeSilently(inputStream);

        return BitmapUtils.rotate(thumb, rotation);
    }
}
