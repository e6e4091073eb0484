/*
 * Loads a landscape photo and its optional mask on a background thread, composites them into one
 * texture bitmap and hands it to a BitmapTexture. doStart checks that the renderer and stage
 * exist, then load captures the local path and starts a thread that runs loadBitmaps. loadBitmaps
 * picks the source (a content URI zip, app assets, a zip file or a directory), derives a sample
 * size from the photo width, and decodes and composites again with a doubled sample size after
 * each OutOfMemoryError, up to MAX_SAMPLE_SIZE. The result or error is posted back to the task's
 * thread, where doFinish gives myRsBitmap to the texture or releases it. Builder creates tasks,
 * using transparent color 0 for the night view.
 */
package yo.lib.gl.stage.landscape.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import lib.android.AndroidApp;
import rs.lib.mp.Logger;
import lib.android.ScreenInfo;
import lib.android.system.settings.LocationSettingsNavigator;
import app.texture.BitmapTexture;
import lib.android.util.DisplayUtil;
import lib.android.util.Util;

import rs.lib.android.bitmap.BitmapUtils;
import rs.lib.android.bitmap.BitmapData;
import rs.lib.android.bitmap.TextureUtil;
import rs.lib.mp.AppContext;
import rs.lib.mp.CrashReporter;
import rs.lib.mp.Flags;
import rs.lib.mp.RsError;
import rs.lib.mp.display.BitmapDisplayObject;
import rs.lib.mp.display.Renderer;
import rs.lib.mp.file.FileUtils;
import rs.lib.mp.device.GlStageRenderer;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.display.Stage;
import rs.lib.mp.task.TaskEvent;

import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeViewInfo;
import yo.lib.utils.BlurUtil;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

class PhotoTextureLoadTask extends BitmapDisplayObject {
	/**
	 * Upper bound for the retry loop; a start of 1 tries 1, 2, 4, 8 and 16 before the load fails.
	 */
	public static final int MAX_SAMPLE_SIZE = 16;
	/**
	 * Divisor for the outline blur: the image is shrunk by this factor and scaled back up, which
	 * softens it.
	 */
	private static final int BLUR_FACTOR = 2;
	private ZipFile myZipFile;
	private File myLandscapeDir;
	private Bitmap myPictureBitmap;
	private Bitmap myMaskBitmap;
	/**
	 * Alpha-only copy of the unblurred mask, made only when createMaskBitmap8 is set and read
	 * through getMaskBitmap8; this class never recycles it.
	 */
	private Bitmap myMaskBitmap8;
	/**
	 * Final pixel data, owned by the task until doFinish either gives it to the texture (clearing
	 * this field) or releases it.
	 */
	private BitmapData myRsBitmap;
	private LandscapeViewInfo myLandscapeViewInfo;
	/**
	 * Source flags set by loadBitmaps; openInputStream checks content URL, then assets, then zip
	 * file, then directory, in that order.
	 */
	private boolean myIsContentUrl;
	private boolean myCleanAlphaForFirstPixelRow = false;
	private boolean isAssetsUrl;
	private int mySampleSize;
	/**
	 * Passed to TextureUtil.createTexture; Builder sets it to 0 for the night view, so it must be
	 * set before the task starts.
	 */
	public int transparentPixelColor = 0xffffff;
	public boolean createMaskBitmap8 = false;

	public PhotoTextureLoadTask(BitmapTexture texture, LandscapeViewInfo infoView) {
		super();
		this.texture = texture;
		myLandscapeViewInfo = infoView;
		// The name also serves as the key for BitmapData.release in releaseBitmap.
		setName("PhotoTextureLoadTask, url=" + infoView.getLandscapeInfo().getId());
		texture.setName(this.getName());
		setUserCanRetryAfterError(true);
	}

	/** The landscape's local path, read on the task's thread (the info belongs to it) for the load thread. */
	private String myLocalPath;

	private void load() {
		myLocalPath = myLandscapeViewInfo.getLandscapeInfo().getLocalPath();
		// The thread is not kept; its results reach the task only through the onBitmapsThreadError
		// and onBitmapsThreadSuccess posts.
		new Thread(() -> {
			loadBitmaps();
		}).start();
	}

	private void loadBitmaps() {
		LandscapeInfo info = myLandscapeViewInfo.getLandscapeInfo();

		try {
			if (LandscapeInfo.isContentUrl(info.getId())) {
				myIsContentUrl = true;
			}
			else if (LandscapeInfo.isAssetsUrl(info.getId())) {
				isAssetsUrl = true;
			}
			else {
				String path = myLocalPath;
				File f = new File(path);
				// A regular file is opened as a zip archive whose entries are read by name; any
				// other path, including one that does not exist, is used as a directory of loose
				// files.
				if (f.isFile()) {
					if (!f.exists()) {
						onBitmapsThreadError(new RsError("error", "file NOT found " + path));
						return;
					}
					myZipFile = new ZipFile(f.getAbsolutePath());
				}
				else {
					myLandscapeDir = f;
				}
			}
		}
		catch (FileNotFoundException fnf) {
			onBitmapsThreadError(new RsError("error", ErrorStrings.get("Error"), fnf.getMessage()));
			return;
		}
		catch (IOException e) {
			onBitmapsThreadError(new RsError("error", ErrorStrings.get("Error"), e.getMessage()));
			return;
		}

		// The longer screen side is the target width for the photo.
		int bitmapMaxSize = Math.max(ScreenInfo.getWidth(), ScreenInfo.getHeight());

		mySampleSize = 1;
		InputStream stream = null;
		try {
			stream = openInputStream("photo.jpg");
			if (stream == null) {
				onBitmapsThreadError(new RsError("error", "Can't open photo.jpg"));
				return;
			}
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			// Only the size is read here, always from "photo.jpg" with no view id prefix.
			BitmapFactory.decodeStream(stream, null, opt);

			// Example: a 4000 px wide photo on a 1920 px screen gives 2.08, floored to 2, which
			// Util.toSampleSize turns into the starting sample size.
			float dScale = (float)opt.outWidth / bitmapMaxSize;
			mySampleSize = Util.toSampleSize((int)Math.floor(dScale));
		}
		catch (IOException e) {
			IoUtils.closeSilently(stream);
			onBitmapsThreadError(new RsError("error", ErrorStrings.get("Error"), e.getMessage()));
			return;
		}
		catch (IllegalArgumentException iae) {
			onBitmapsThreadError(new RsError("error", ErrorStrings.get("Error"), iae.getMessage()));
			return;
		}
		IoUtils.closeSilently(stream);

		// Lower the resolution until the bitmaps fit into memory
		while (mySampleSize <= MAX_SAMPLE_SIZE) {
			// Each attempt decodes photo and mask afresh; the finally block frees them after
			// success as well, because by then the pixels are copied into myRsBitmap.
			try {
				myPictureBitmap = readPhoto();
				Util.check(myPictureBitmap, "Can't load bitmap");
				if (myPictureBitmap == null) {
					Logger.error("Can't load bitmap");
					onBitmapsThreadError(new RsError("error", "Can't load landscape"));
					return;
				}
				if (myMaskBitmap != null) {
					myMaskBitmap.recycle();
				}
				// Orientation 0 means the mask is not rotated, only scaled when needed.
				myMaskBitmap = readMask(myPictureBitmap, 0);
				if (myPictureBitmap == null) {
					throw new RuntimeException("myPictureBitmap is null");
				}
				Bitmap landscapeBitmap = renderLandscapeBitmap();
				if (landscapeBitmap == null) {
					throw new RuntimeException("landscapeBitmap is null, landscape.url=" + info.getId());
				}
				// The composite is copied into BitmapData and then recycled, since only the copy
				// is kept.
				myRsBitmap = TextureUtil.createTexture(landscapeBitmap, getName(), transparentPixelColor);
				landscapeBitmap.recycle();
				break;
			}
			catch (IOException e) {
				onBitmapsThreadError(new RsError("error", ErrorStrings.get("Error"), e.getMessage()));
				return;
			}
			catch (OutOfMemoryError oome) {
				// retry with a bigger sample size
			}
			finally {
				recycleBitmaps();
			}
			// Reached only after an OutOfMemoryError, so the next attempt decodes at half the
			// previous resolution.
			mySampleSize *= 2;
		}

		// The loop ran past MAX_SAMPLE_SIZE, so every sample size ran out of memory.
		if (mySampleSize > MAX_SAMPLE_SIZE) {
			onBitmapsThreadError(new RsError("error", ErrorStrings.get("Landscape load error")));
			return;
		}

		// The first width ints of the pixel array are the top row; zeroing them makes that row
		// fully transparent.
		if (myCleanAlphaForFirstPixelRow) {
			int[] a = ((IntBuffer)myRsBitmap.getPixels()).array();
			int width = myRsBitmap.width;
			for (int i = 0; i < width; i++) {
				a[i] = 0;
			}
		}

		onBitmapsThreadSuccess();
	}

	/**
	 * Runs the error on the task's thread and decrements Logger.pendingTasks there.
	 */
	private void onBitmapsThreadError(final RsError error) {
		this.getThreadController().post(() -> {
			Logger.pendingTasks--;
			this.errorFinish(error);
		});
	}

	/**
	 * Called from the load thread in the code shown; on the task's own thread it only cleans up an
	 * already finished task and never calls finish.
	 */
	private void onBitmapsThreadSuccess() {
		if (this.getThreadController().isCurrentThread()) {
			if (this.isFinished()) {
				recycleBitmaps();
				if (!isSuccess()) {
					releaseBitmap();
				}
			}
			return;
		}

		this.getThreadController().post(() -> {
			Logger.pendingTasks--;
			// If the task finished meanwhile, for example by cancel, the bitmaps are freed and
			// myRsBitmap is released unless the task succeeded; otherwise finish leads to
			// doFinish.
			if (isFinished()) {
				recycleBitmaps();
				if (!isSuccess()) {
					releaseBitmap();
				}
			} else {
				this.finish();
			}
		});
	}

	/**
	 * Returns null when the named entry or file is missing. Every call opens the source again, so
	 * callers must close each stream.
	 */
	private InputStream openInputStream(String fileName) throws IOException {
		Context context = AndroidApp.getInstance().getContext();
		if (myIsContentUrl) {
			String url = myLandscapeViewInfo.getLandscapeInfo().getId();
			InputStream i = context.getContentResolver().openInputStream(Uri.parse(url));
			// The zip is scanned entry by entry; the returned ZipInputStream sits at the matching
			// entry, so reading it yields only that entry's bytes.
			ZipInputStream zis = new ZipInputStream(i);
			ZipEntry ze = null;
			while ((ze = zis.getNextEntry()) != null) {
				String fName = ze.getName();
				if (fName.equals(fileName)) {
					return zis;
				}
			}
			zis.close();
			return null;
		}

		if (isAssetsUrl) {
			String url = myLocalPath;
			url += "/" + fileName;
			// The asset path is the local path plus "/" and the name; unlike the other branches, a
			// missing asset throws instead of returning null.
			return AppContext.context.getAssets().open(url);
		}

		if (myZipFile != null) {
			ZipEntry entry = myZipFile.getEntry(fileName);
			if (entry == null) {
				return null;
			}
			return myZipFile.getInputStream(entry);
		}

		File f = new File(myLandscapeDir, fileName);
		if (!f.exists()) {
			return null;
		}
		return new FileInputStream(f);
	}

	/**
	 * A view id X selects "X_photo.jpg". The bytes are read once so the EXIF rotation and the
	 * decode use the same data without reopening.
	 */
	private Bitmap readPhoto() throws IOException {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = mySampleSize;
		options.inMutable = true;

		String path;

		try {
			path = "photo.jpg";
			String id = myLandscapeViewInfo.getId();
			if (id != null) {
				path = id + "_photo.jpg";
			}
			InputStream inputStream = openInputStream(path);
			if (inputStream == null) {
				throw new IOException("Error opening stream for " + path);
			}
			byte[] fileData = FileUtils.readAllBytes(inputStream);
			inputStream.close();

			int rotation = ExifUtils.getRotation(new ByteArrayInputStream(fileData));

			bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length, options);
			if (bitmap == null) {
				// Deletes the file only when it comes from a directory, then throws IOException,
				// which ends the load with an error.
				removeBrokenFile(path);
				throw new IOException("Can't load photo");
			}

			return BitmapUtils.rotate(bitmap, rotation);
		}
		catch (OutOfMemoryError e) {
			if (bitmap != null) {
				bitmap.recycle();
			}
			throw e;
		}
	}

	private void recycleBitmaps() {
		if (myPictureBitmap != null) {
			myPictureBitmap.recycle();
			myPictureBitmap = null;
		}
		if (myMaskBitmap != null) {
			myMaskBitmap.recycle();
			myMaskBitmap = null;
		}
	}

	/**
	 * Releases under the task name used when the BitmapData was created.
	 */
	private void releaseBitmap() {
		if (myRsBitmap != null) {
			myRsBitmap.release(getName());
			myRsBitmap = null;
		}
	}

	@Override
	protected void doRetry(boolean restart) {
		load();
	}

	@Override
	protected void doStart() {
		// A missing renderer or stage means the stage is being disposed; the task fails with
		// "disposing" and no thread starts.
		Renderer renderer = (GlStageRenderer)texture.getTextureManager().getRenderer();
		if (renderer == null) {
			CrashReporter.logException(new IllegalStateException("PixiRenderer is null"));
			errorFinish(new RsError("error", "disposing"));
			return;
		}

		Stage stage = renderer.getStage();
		if (stage == null) {
			errorFinish(new RsError("error", "disposing"));
			return;
		}
		load();
	}

	@Override
	protected void doFinish(TaskEvent event) {
		super.doFinish(event);
		// On cancel or error the pixels are released; otherwise ownership passes to the texture.
		if (isCancelled() || getError() != null) {
			releaseBitmap();
			return;
		}
		((BitmapTexture)texture).setRsBitmapAndResetPath(myRsBitmap);
		// Cleared so a later releaseBitmap cannot free data the texture now owns.
		myRsBitmap = null;
		// Tells the texture the downscale factor the pixels were decoded with.
		texture.setSampleSize(mySampleSize);
	}

	private void removeBrokenFile(String fileName) {
		// Files are deleted only from a directory source; zip entries are left as they are.
		if (myZipFile != null) {
			return;
		}
		File f = new File(myLandscapeDir, fileName);
		if (f.exists()) {
			f.delete();
		}
	}

	public Bitmap getMaskBitmap8() {
		return myMaskBitmap8;
	}
	/**
	 * With no mask, the photo is returned unchanged. Otherwise the mask, blurred when the manifest
	 * asks, is drawn with DST_OUT, so opaque mask pixels erase the photo there. An optional
	 * outline blur then draws the sharp result with SRC_ATOP onto a softened copy, whose alpha
	 * sets the final edge.
	 */
	private Bitmap renderLandscapeBitmap() {
		Canvas canvas = null;
		Paint paint = null;
		Bitmap landscapeBitmap = myPictureBitmap;
		LandscapeInfo info = myLandscapeViewInfo.getLandscapeInfo();
		String landscapeLocalPath = myLocalPath;
		boolean lumaMatteEnabled = myMaskBitmap != null;

		if (landscapeBitmap.getWidth() <= 0 || landscapeBitmap.getHeight() <= 0) {
			throw new RuntimeException(
					"Unexpected bitmap dimensions, width=" + landscapeBitmap.getWidth() + ", height=" + landscapeBitmap.getHeight() + ", landscapeLocalPath=" + landscapeLocalPath);
		}

		if (!lumaMatteEnabled) {
			return landscapeBitmap;
		}

		landscapeBitmap.setHasAlpha(true);

		//blur mask bitmap
		Bitmap blurredBitmap = myMaskBitmap;
		float blurRadius = this.myLandscapeViewInfo.getManifest().getMaskBlurRadius();
		// A NaN or non-positive radius turns blurring off.
		boolean blurMask = !Float.valueOf(blurRadius).isNaN() && blurRadius > 0;
		if (blurMask) {
			// Maps the manifest value to a blur radius; for example 0.5 gives 1 + 12 = 13.
			blurRadius = 1 + blurRadius * 24;
			float scale = this.myLandscapeViewInfo.getManifest().getMaskBlurScale();
			Logger.debug("PhotoTextureLoadTask", "renderLandscapeBitmap: blurRadius=%f, scale=%f", blurRadius, scale);
			BlurUtil blurUtil = new BlurUtil(AndroidApp.getInstance().getContext());
			blurredBitmap = blurUtil.blurWithSampling(myMaskBitmap, blurRadius, scale);
			blurUtil.dispose();
		}
		// Debug builds only: builds and disposes another BlurUtil, reporting any exception
		// together with os.arch.
		if (Flags.debug && blurMask) {
			try {
				BlurUtil blurUtil = new BlurUtil(AndroidApp.getInstance().getContext());
				blurUtil.dispose();
			}
			catch (Exception e) {
				CrashReporter.setStringKey("os.arch", System.getProperty("os.arch"));
				CrashReporter.logException(e);
			}
		}

		canvas = new Canvas();
		canvas.setBitmap(landscapeBitmap);
		paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		canvas.drawBitmap(blurredBitmap, 0, 0, paint);

		// The blurred bitmap is a separate object only when blurring ran; otherwise it is the
		// mask, which is recycled below.
		if (blurMask) {
			blurredBitmap.recycle();
		}

		if (createMaskBitmap8) {
			myMaskBitmap8 = myMaskBitmap.extractAlpha();
		}

		myMaskBitmap.recycle();
		myMaskBitmap = null;

		boolean anotherMethod = myLandscapeViewInfo.getManifest().isOutlineBlurRequired();
		if (!anotherMethod) {
			// The returned bitmap is the same object as the picture, so the field is cleared and
			// the caller owns it.
			myPictureBitmap = null;
			return landscapeBitmap;
		}

		Bitmap blur1 = null;
		Bitmap blur2;
		try {
			// Example: 1000x600 shrinks to 500x300 and then scales back to 1000x600, which softens
			// the edges.
			blur1 = Bitmap.createScaledBitmap(landscapeBitmap, landscapeBitmap.getWidth() / BLUR_FACTOR, landscapeBitmap.getHeight() / BLUR_FACTOR, true);
			if (blur1 == null) {
				CrashReporter.setStringKey("landscapeId", myLandscapeViewInfo.getLandscapeInfo().getId());
				// A null result becomes an OutOfMemoryError, so loadBitmaps retries with a larger
				// sample size.
				throw new OutOfMemoryError("blur1 is null");
			}
			blur2 = Bitmap.createScaledBitmap(blur1, landscapeBitmap.getWidth(), landscapeBitmap.getHeight(), true);
			if (blur2 == null) {
				CrashReporter.setStringKey("landscapeId", myLandscapeViewInfo.getLandscapeInfo().getId());
				throw new OutOfMemoryError("blur2 is null");
			}
		}
		catch (OutOfMemoryError e) {
			if (blur1 != null) {
				blur1.recycle();
			}
			throw e;
		}
		blur1.recycle();

		canvas = new Canvas();
		canvas.setBitmap(blur2);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

		canvas.drawBitmap(landscapeBitmap, 0, 0, paint);

		landscapeBitmap.recycle();
		myPictureBitmap = null;
		return blur2;
	}

	/**
	 * Returns the stream rewound to its mark; when reset throws because the mark was lost, it
	 * closes the stream and opens the file again.
	 */
	private InputStream resetStream(InputStream in, String path) throws IOException {
		InputStream stream;

		try {
			in.reset();
			stream = in;
		}
		catch (IOException ioe) {
			IoUtils.closeSilently(in);
			stream = openInputStream(path);
		}

		return stream;
	}

	/**
	 * Returns null when there is no mask file, which turns the matte off. A mask at least as large
	 * as the photo is decoded at a power-of-two sample size; a smaller one is decoded at full size
	 * and scaled up by the width ratio.
	 */
	public Bitmap readMask(Bitmap bitmap, int orientation) throws IOException {
		Bitmap mask = null;
		String path;
		InputStream inputStream = null;

		try {
			BitmapFactory.Options opt;

			path = "mask.png";
			String id = myLandscapeViewInfo.getId();
			if (id != null) {
				path = id + "_mask.png";
			}

			try {
				inputStream = openInputStream(path);
			}
			catch (FileNotFoundException fnf) {
				return null;
			}
			if (inputStream == null) {
				return null;
			}

			boolean scale = false;

			int photoWidth;
			int photoHeight;
			// Decode just the dimensions first
			{
				opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				// wrap InputStream with BufferedInputStream if we cannot mark it
				if (!inputStream.markSupported()) {
					inputStream = new BufferedInputStream(inputStream);
				}
				// The mark limit is the number of bytes available now, so the bounds-only decode
				// can be rewound.
				inputStream.mark(inputStream.available());
				BitmapFactory.decodeStream(inputStream, null, opt);
				photoWidth = opt.outWidth;
				photoHeight = opt.outHeight;
				inputStream = resetStream(inputStream, path);
			}
			opt = new BitmapFactory.Options();
			if (photoHeight < bitmap.getHeight() || photoWidth < bitmap.getWidth()) {
				opt.inSampleSize = 1;
				scale = true;
			}
			else {
				float dScale = (float)photoWidth / bitmap.getWidth();
				// Example: a 3000 px mask over a 1000 px photo gives 3, rounded down to sample
				// size 2 (a 1500 px mask); it is not scaled again later.
				opt.inSampleSize = toNearestPower2(Math.round(dScale), false);
			}

			inputStream = resetStream(inputStream, path);
			mask = BitmapFactory.decodeStream(inputStream, null, opt);
			if (mask == null) {
				removeBrokenFile(path);
				LandscapeInfo landscapeInfo = myLandscapeViewInfo.getLandscapeInfo();
				String message = "BitmapFactory.decodeStream() produced null"
						+ ", inputStream=" + inputStream
						+ ", opt=" + opt
						+ ", landscape.url=" + landscapeInfo.getId();

				Logger.logEvent("mask_decode_error", "url=" + landscapeInfo.getId());
				// Reports the failure to the task's thread and returns null to the caller.
				onBitmapsThreadError(new RsError("error", ErrorStrings.get("Landscape load error"), message));
				return null;
			}

			if (scale || (orientation != 0)) {
				float scaleFactor = 1;
				if (scale) {
					scaleFactor = (float)bitmap.getWidth() / photoWidth;
				}
				// A transform is built only for a rotation or an upscale; a factor of 1 or less
				// with no rotation leaves the mask as decoded.
				if (orientation != 0 || scaleFactor > 1) {
					try {
						Matrix m = new Matrix();
						m.setRotate(orientation);
						m.setScale(scaleFactor, scaleFactor);
						Bitmap b2 = Bitmap.createBitmap(mask, 0, 0, mask.getWidth(), mask.getHeight(), m, false);
						// createBitmap may return the same object, and only a new copy lets the
						// old mask be recycled.
						if (b2 != mask) mask.recycle();
						mask = b2;
					}
					catch (NullPointerException ex ) {
						double availableMemory = LocationSettingsNavigator.getAvailableMemory();
						int[] displaySize = DisplayUtil.getDisplaySize(AndroidApp.getInstance().getContext());

						Logger.logEvent("NPE in readMask 2",
								"available memory: " + availableMemory +
										";display: w=" + displaySize[0] + "h=" + displaySize[1] + ";" +
										String.format("mySampleSize: %d", mySampleSize) + ";" +
										String.format("photo: w=%d, h=%d", bitmap.getWidth(), bitmap.getHeight()) + ";" +
										String.format("mask: w=%d, h=%d", mask.getWidth(), mask.getHeight()) + ";" +
										String.format("orientation: %d", orientation) + ";");
						// The NullPointerException is logged with memory and size details, then
						// rethrown as OutOfMemoryError so loadBitmaps retries at lower resolution.
						throw new OutOfMemoryError("NPE in read mask");
					}
				}
			}
		}
		catch (OutOfMemoryError oome) {
			if (mask != null) {
				mask.recycle();
			}
			throw oome;
		}
		catch (IllegalArgumentException e) {
			// Reported as a load error; the mask, possibly null, is still returned.
			onBitmapsThreadError(new RsError("error", ErrorStrings.get("Landscape load error"), e.getMessage()));
		}
		finally {
			IoUtils.closeSilently(inputStream);
		}
		return mask;
	}

	/**
	 * Rounds to a power of two using log base 2; for example 3 gives 1.58, so 2 rounding down and
	 * 4 rounding up; 0 or less gives 1.
	 */
	public static int toNearestPower2(int i, boolean isUp) {
		if (i <= 0) {
			return 1;
		}
		double d = Math.log((double)i) / Math.log(2.0);
		if (isUp) {
			d = Math.ceil(d);
		}
		else {
			d = Math.floor(d);
		}
		return (int)Math.pow(2, d);
	}

	/**
	 * Must be set before the load thread finishes, because loadBitmaps reads it at the end.
	 */
	public void setCleanAlphaForFirstPixelRow(boolean value) {
		myCleanAlphaForFirstPixelRow = value;
	}

	/**
	 * Copies cleanAlphaForFirstPixelRow into each task it creates, so set it before calling
	 * create.
	 */
	public static class Builder extends BitmapDisplayObject.Factory {
		private final BitmapTexture myTexture;
		private final LandscapeViewInfo myLandscapeViewInfo;
		public boolean cleanAlphaForFirstPixelRow = false;

		public Builder(BitmapTexture texture, LandscapeViewInfo infoView) {
			myTexture = texture;
			myLandscapeViewInfo = infoView;
		}

		@Override
		public BitmapDisplayObject create() {
			PhotoTextureLoadTask task = new PhotoTextureLoadTask(myTexture, myLandscapeViewInfo);
			// The night view gets transparent color 0 instead of the 0xffffff default.
			if (LandscapeViewInfo.ID_NIGHT.equals(myLandscapeViewInfo.getId())) {
				task.transparentPixelColor = 0;
			}
			task.setCleanAlphaForFirstPixelRow(cleanAlphaForFirstPixelRow);
			return task;
		}
	}

}
