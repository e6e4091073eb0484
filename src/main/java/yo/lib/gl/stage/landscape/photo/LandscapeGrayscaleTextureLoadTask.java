/*
 * Loads one image file of a landscape off the main thread and hands it to a BitmapTexture as
 * BitmapData, as a task that can be retried after an error. doStart and doRetry both call load,
 * which starts a worker thread running loadBitmaps. That thread picks the source (a content URI
 * read as a zip stream, an assets folder, a zip file on disk, or a plain directory), derives a
 * starting sample size from the image bounds and the screen, and decodes with a doubled sample
 * size after each out-of-memory failure. Results return through MainThreadTask posts to the thread
 * controller, where the task finishes, fails, or releases what it loaded if it was cancelled;
 * doFinish then installs the BitmapData and sample size on the texture.
 */
package yo.lib.gl.stage.landscape.photo;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;


import lib.android.AndroidApp;
import rs.lib.mp.Logger;
import lib.android.ScreenInfo;

import lib.android.util.PathUtils;
import app.texture.BitmapTexture;

import rs.lib.android.bitmap.BitmapUtils;
import rs.lib.android.bitmap.BitmapData;
import rs.lib.android.bitmap.TextureUtil;
import rs.lib.mp.AppContext;
import rs.lib.mp.CrashReporter;
import rs.lib.mp.MainThreadTask;
import rs.lib.mp.RsError;
import rs.lib.mp.display.BitmapDisplayObject;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.task.TaskEvent;

import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

/**
 * Display-object task whose worker thread fills rsBitmap, which the main thread later either
 * installs on the texture or releases.
 */
public final class LandscapeGrayscaleTextureLoadTask extends BitmapDisplayObject {
    private final BitmapTexture bitmapTexture;
    private final LandscapeInfo landscapeInfo;
    private final String fileName;
    /**
     * Converted bitmap produced by the worker thread; it is released by name on cancel and handed
     * to bitmapTexture in doFinish.
     */
    private BitmapData rsBitmap;
    private Bitmap bitmap;
    /**
     * Current inSampleSize passed to BitmapFactory; it doubles after each out-of-memory attempt
     * and is copied to the texture on success.
     */
    private int sampleSize;
    /**
     * Lower bound for the first sample size, copied in by the Builder; it defaults to 0, in which
     * case the bounds-based value alone decides.
     */
    private int startSampleSize;
    /**
     * Source-selection state set once by loadBitmaps and read by every openInputStream call; at
     * most one of the two flags is set per run, and the directory and zip fields are used only
     * when neither is.
     */
    private boolean isContentUrl;
    private boolean isAssetsUrl;
    private File landscapeDir;
    private ZipFile zipFile;

    public LandscapeGrayscaleTextureLoadTask(BitmapTexture bitmapTexture, LandscapeInfo landscapeInfo, String fileName) {
        super();
        
        this.bitmapTexture = bitmapTexture;
        this.landscapeInfo = landscapeInfo;
        this.fileName = fileName;
        this.setTexture(this.bitmapTexture);
        // The task name is also the key passed to createRsBitmap and release, so it must stay the
        // same for the task's lifetime.
        this.setName("DepthTextureLoadTask, url=" + this.landscapeInfo.getId() + "/" + fileName);
        this.bitmapTexture.setName(this.getName());
        // Lets an error be followed by doRetry, which runs load again from the start.
        this.setUserCanRetryAfterError(true);
    }

    /**
     * Runs on the caller's thread and does only a quick check before handing the slow decoding to
     * a new worker thread.
     */
    private final void load() {
        String path = this.landscapeInfo.getLocalPath() + "/" + this.fileName;
        File file = new File(path);
        if (file.isFile() && !file.exists()) {
            this.errorFinish(new RsError("error", "file missing"));
            return;
        } else {
            (new Thread(() -> this.loadBitmaps())).start();
        }
    }

    /**
     * Runs on the worker thread and must not finish the task directly; every outcome goes through
     * onBitmapsThreadError or onBitmapsThreadSuccess, which post to the main thread.
     */
    private final void loadBitmaps() {
        String id = this.landscapeInfo.getId();
        if (id == null) {
            throw new IllegalStateException("Required value was null.");
        } else {
            try {
                if (LandscapeInfo.Companion.isContentUrl(id)) {
                    this.isContentUrl = true;
                } else if (LandscapeInfo.Companion.isAssetsUrl(id)) {
                    this.isAssetsUrl = true;
                } else {
                    String localPath = this.landscapeInfo.getLocalPath();
                    if (localPath == null) {
                        throw new IllegalStateException("Required value was null.");
                    }

                    File file = new File(localPath);
                    if (file.isFile()) {
                        if (!file.exists()) {
                            this.onBitmapsThreadError(new RsError("error", "file NOT found " + localPath));
                            return;
                        }

                        // A file at the local path is opened as a zip archive and kept open for
                        // the entry lookups in openInputStream; a directory is used for plain file
                        // lookups instead.
                        this.zipFile = new ZipFile(file.getAbsolutePath());
                    } else {
                        this.landscapeDir = file;
                    }
                }
            } catch (FileNotFoundException e) {
                this.onBitmapsThreadError(new RsError("error", ErrorStrings.get("Error"), e.getMessage()));
                return;
            } catch (IOException e) {
                this.onBitmapsThreadError(new RsError("error", ErrorStrings.get("Error"), e.getMessage()));
                return;
            }

            this.sampleSize = 1;
            InputStream stream = null;

            try {
                stream = this.openInputStream(this.fileName);
                if (stream == null) {
                    this.onBitmapsThreadError(new RsError("error", "Can't open " + this.fileName));
                    return;
                }

                // Decode only the bounds to pick the initial sample size
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(stream, (android.graphics.Rect) null, options);
                int screenWidth = ScreenInfo.getWidth();
                int screenHeight = ScreenInfo.getHeight();
                // coerceAtLeast(screenWidth, screenHeight) gives the larger of the two, so the
                // ratio compares image width with the longest screen side: a 4000 px wide image on
                // a 1080x1920 screen gives 4000 / 1920 ≈ 2.08, floored to 2.
                float scaleFactor = (float) options.outWidth / kotlin.ranges.RangesKt.coerceAtLeast(screenWidth, screenHeight);
                // The floored ratio goes through floorPowerOfTwo and is then raised to
                // startSampleSize if smaller, so a caller can force a coarser first attempt.
                this.sampleSize = Math.max(PathUtils.floorPowerOfTwo((int) Math.floor((double) scaleFactor)), this.startSampleSize);
                // The bounds-only pass consumes the stream, so it is closed here and readBitmap
                // opens a fresh one.
                IoUtils.closeSilently(stream);
            } catch (IOException e) {
                IoUtils.closeSilently(stream);
                this.onBitmapsThreadError(new RsError("error", ErrorStrings.get("Error"), e.getMessage()));
                return;
            }

            // Retry with a doubled sample size while decoding runs out of memory
            while (this.sampleSize <= 16) {
                try {
                    Bitmap bm = this.readBitmap();
                    this.bitmap = bm;
                    if (bm == null) {
                        // readBitmap returns null only after it caught an out-of-memory error with
                        // a decoded bitmap, so this path reports the failure instead of retrying
                        // at a larger sample size.
                        CrashReporter.Companion.setStringKey("landscapeId", id);
                        CrashReporter.Companion.logException(new IllegalStateException("Can't load landscape image"));
                        this.onBitmapsThreadError(new RsError("error", "Can't load landscape"));
                        return;
                    }

                    // A recycled bitmap is logged with the task's cancel and dispose state, and
                    // this run stops without posting a result.
                    if (bm.isRecycled()) {
                        CrashReporter.Companion.setStringKey("landscapeId", id);
                        CrashReporter.Companion.setBoolKey("cancelled", this.isCancelled());
                        CrashReporter.Companion.setBoolKey("disposed", this.isDisposed());
                        CrashReporter.Companion.logException(new IllegalStateException("Bitmap recycled"));
                        return;
                    }

                    // ALPHA_8 bitmaps, which hold a single channel, get the alpha texture format;
                    // every other config gets RGBA.
                    int format = bm.getConfig() == Bitmap.Config.ALPHA_8 ? TextureUtil.Companion.getAlphaFormat() : TextureUtil.Companion.getRgbaFormat();
                    this.rsBitmap = TextureUtil.Companion.createRsBitmap(bm, format, this.getName());
                    // Leaving with break keeps sampleSize at the value that worked, and doFinish
                    // copies it to the texture.
                    break;
                } catch (IOException e) {
                    this.onBitmapsThreadError(new RsError("error", ErrorStrings.get("Error"), e.getMessage()));
                    return;
                } catch (OutOfMemoryError e) {
                } finally {
                    // Runs on every path, success included, so the decoded Bitmap is recycled
                    // after conversion and only rsBitmap outlives the attempt.
                    this.recycleBitmaps();
                }

                this.sampleSize *= 2;
            }

            if (this.sampleSize > 16) {
                this.onBitmapsThreadError(new RsError("error", "Can't load landscape"));
            } else {
                this.onBitmapsThreadSuccess();
            }
        }
    }

    /**
     * Posts the failure to the main thread; errorFinish runs only for the first error of a task
     * that was not cancelled, and otherwise any loaded data is released.
     */
    private final void onBitmapsThreadError(RsError error) {
        this.getThreadController().post(new MainThreadTask() {
            @Override
            public void run() {
                if (!LandscapeGrayscaleTextureLoadTask.this.isCancelled() && LandscapeGrayscaleTextureLoadTask.this.getError() == null) {
                    // The shared pendingTasks counter is decreased once, on the same branch that
                    // ends the task.
                    Logger.pendingTasks += -1L;
                    LandscapeGrayscaleTextureLoadTask.this.errorFinish(error);
                } else {
                    if (LandscapeGrayscaleTextureLoadTask.this.rsBitmap != null) {
                        BitmapData rsBitmap = LandscapeGrayscaleTextureLoadTask.this.rsBitmap;
                        String name = LandscapeGrayscaleTextureLoadTask.this.getName();
                        if (name == null) {
                            throw new IllegalStateException("Required value was null.");
                        }

                        rsBitmap.release(name);
                        LandscapeGrayscaleTextureLoadTask.this.rsBitmap = (BitmapData) null;
                    }

                    LandscapeGrayscaleTextureLoadTask.this.recycleBitmaps();
                }

            }
        });
    }

    private final void onBitmapsThreadSuccess() {
        // When the controller is stopped, nothing is posted and rsBitmap stays unreleased and not
        // installed.
        if (this.getThreadController().isStopped()) {
            return;
        }
        this.getThreadController().post(new MainThreadTask() {
            @Override
            public void run() {
                // A task cancelled while the worker was decoding throws its result away here
                // instead of finishing.
                if (LandscapeGrayscaleTextureLoadTask.this.isCancelled()) {
                    if (LandscapeGrayscaleTextureLoadTask.this.rsBitmap != null) {
                        BitmapData rsBitmap = LandscapeGrayscaleTextureLoadTask.this.rsBitmap;
                        String name = LandscapeGrayscaleTextureLoadTask.this.getName();
                        if (name == null) {
                            throw new IllegalStateException("Required value was null.");
                        }

                        rsBitmap.release(name);
                        LandscapeGrayscaleTextureLoadTask.this.rsBitmap = (BitmapData) null;
                    }

                    LandscapeGrayscaleTextureLoadTask.this.recycleBitmaps();
                } else {
                    Logger.pendingTasks += -1L;
                    LandscapeGrayscaleTextureLoadTask.this.finish();
                }

            }
        });
    }

    /**
     * Returns a stream positioned at the named image, or null when the source has no such entry or
     * file; the caller owns and must close the stream.
     */
    private final InputStream openInputStream(String fileName) throws IOException {
        Context context = AndroidApp.Companion.getInstance().getContext();
        InputStream stream;
        ZipEntry entry;
        if (this.isContentUrl) {
            String url = this.landscapeInfo.getId();
            Uri uri = Uri.parse(url);
            ContentResolver cr = context.getContentResolver();
            stream = cr.openInputStream(uri);
            // The content URI is read as a zip archive and scanned entry by entry, so the returned
            // ZipInputStream is already positioned at the matching entry's data.
            ZipInputStream zipStream = new ZipInputStream(stream);

            while (true) {
                entry = zipStream.getNextEntry();
                if (entry == null) {
                    break;
                }
                if (entry.getName().equals(fileName)) {
                    return zipStream;
                }
            }

            // No entry matched, so the archive stream is closed and null tells the caller the file
            // is absent.
            zipStream.close();
            stream = null;
            return (InputStream) stream;
        } else if (this.isAssetsUrl) {
            String localPath = this.landscapeInfo.getLocalPath();
            String assetsPath = localPath + "/" + fileName;
            AssetManager assets = AppContext.Companion.getContext().getAssets();
            // Asset paths are built from the landscape's local path plus the file name, as with
            // directory files.
            stream = assets.open(assetsPath);
            return (InputStream) stream;
        } else {
            if (this.zipFile == null) {
                File file = new File(this.landscapeDir, fileName);
                if (file.exists()) {
                    stream = new FileInputStream(file);
                } else {
                    stream = null;
                }

                return (InputStream) stream;
            } else {
                // The zip opened in loadBitmaps is reused; a missing entry gives null instead of
                // an exception.
                entry = this.zipFile.getEntry(fileName);
                InputStream inputStream = null;
                if (entry != null) {
                    inputStream = this.zipFile.getInputStream(entry);
                }

                return (InputStream) inputStream;
            }
        }
    }

    /**
     * Decodes one image at the current sampleSize and applies its EXIF rotation; the result is
     * mutable because inMutable is set.
     */
    private final Bitmap readBitmap() throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = this.sampleSize;
        options.inMutable = true;
        InputStream stream = null;
        Bitmap b = null;

        Bitmap result;
        try {
            stream = this.openInputStream(this.fileName);
            if (stream == null) {
                throw new IllegalStateException("Required value was null.");
            }

            // Reading the EXIF rotation consumes the stream, so it has to support reset
            if (!stream.markSupported()) {
                stream = (InputStream) (new BufferedInputStream(stream));
            }

            int rotation = ExifUtils.getRotation(stream);
            // If reset fails, resetStream closes the stream and reopens the file, which for a
            // content URI means scanning the zip again.
            stream = this.resetStream(stream, this.fileName);
            b = BitmapFactory.decodeStream(stream, (android.graphics.Rect) null, options);
            // A null decode means the data is unreadable, not short of memory, so a loose file is
            // deleted before the error is reported.
            if (b == null) {
                this.removeBrokenFile();
                throw new IOException("Can't load photo");
            }

            result = BitmapUtils.rotate(b, rotation);
        } catch (OutOfMemoryError e) {
            // Only an error after decoding, for example inside rotate, is turned into a null
            // result; an error with no bitmap yet is rethrown so the caller's loop retries with a
            // larger sample size.
            if (b != null) {
                b.recycle();
                if (this.rsBitmap != null) {
                    BitmapData rsBitmap = this.rsBitmap;
                    String name = this.getName();
                    if (name == null) {
                        throw new IllegalStateException("Required value was null.");
                    }

                    rsBitmap.release(name);
                }

                CrashReporter.Companion.setStringKey("landscapeId", this.landscapeInfo.getId());
                CrashReporter.Companion.logException((Throwable) e);
                return null;
            }

            throw e;
        } finally {
            // The stream is closed on every path, including after the EXIF read, the decode and
            // any rethrow.
            IoUtils.closeSilently(stream);
        }

        return result;
    }

    private final void recycleBitmaps() {
        if (this.bitmap != null) {
            this.bitmap.recycle();
            this.bitmap = (Bitmap) null;
        }

    }

    /**
     * Files inside a zip archive are never deleted; only a file in the landscape directory is
     * removed, and only if it exists.
     */
    private final void removeBrokenFile() {
        if (this.zipFile != null) {
            return;
        }

        File file = new File(this.landscapeDir, this.fileName);
        if (file.exists()) {
            file.delete();
        }

    }

    /**
     * BufferedInputStream.reset throws IOException when no mark was set or the mark was
     * invalidated by reading too far, so opening the file again is the fallback.
     */
    private final InputStream resetStream(InputStream stream, String fileName) throws IOException {
        InputStream result;
        try {
            stream.reset();
            result = stream;
        } catch (IOException e) {
            IoUtils.closeSilently(stream);
            result = this.openInputStream(fileName);
        }

        return result;
    }

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        if (this.isCancelled() || this.getError() != null) {
            return;
        }
        if (this.rsBitmap == null) {
            throw new IllegalStateException("Required value was null.");
        }
        this.bitmapTexture.setRsBitmapAndResetPath(this.rsBitmap);
        // Passing the sample size along tells the texture how much the image was scaled down from
        // its full size.
        this.getTexture().setSampleSize(this.sampleSize);
    }

    @Override
    protected void doStart() {
        this.load();
    }

    @Override
    protected void doRetry(boolean isRepeat) {
        // A retry reruns the whole load, so the source and sample size are chosen again from
        // scratch.
        this.load();
    }

    public final BitmapTexture getBitmapTexture() {
        return this.bitmapTexture;
    }

    public final int getStartSampleSize() {
        return this.startSampleSize;
    }

    public final void setStartSampleSize(int startSampleSize) {
        this.startSampleSize = startSampleSize;
    }

    /**
     * Factory that builds a fresh task for the same texture, landscape and file each time create
     * is called, copying the configured startSampleSize into it.
     */
    public static final class Builder extends BitmapDisplayObject.Factory {
        private final BitmapTexture texture;
        private final LandscapeInfo landscapeInfo;
        private final String fileName;
        private int startSampleSize;

        public Builder(BitmapTexture texture, LandscapeInfo landscapeInfo, String fileName) {
            this.texture = texture;
            this.landscapeInfo = landscapeInfo;
            this.fileName = fileName;
        }

        @Override
        public BitmapDisplayObject create() {
            LandscapeGrayscaleTextureLoadTask task = new LandscapeGrayscaleTextureLoadTask(this.texture, this.landscapeInfo, this.fileName);
            task.setStartSampleSize(this.startSampleSize);
            return task;
        }

        public final int getStartSampleSize() {
            return this.startSampleSize;
        }

        public final void setStartSampleSize(int startSampleSize) {
            this.startSampleSize = startSampleSize;
        }
    }
}
