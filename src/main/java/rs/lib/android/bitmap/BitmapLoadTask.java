/*
 * Loads one bitmap on a new background thread and hands the result back to the thread that started
 * the task. The source is either a path or an Android raw resource id. doStart registers the task
 * with BitmapManager and starts a BitmapLoadRunnable. The runnable either lets BitmapData decode
 * the path itself, or decodes with BitmapFactory and converts the result through TextureUtil,
 * turning any failure into an RsError. It then posts DeliverResultAction to the task's thread
 * controller. There onLoadFinish releases the data if the task was cancelled or failed, notifies
 * BitmapManager, and finishes the task. The result field holds the data only while the manager and
 * done() read it.
 */
package rs.lib.android.bitmap;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import rs.lib.mp.Analytics;
import rs.lib.mp.AppContext;
import rs.lib.mp.CrashReporter;
import rs.lib.mp.Flags;
import rs.lib.mp.Logger;
import lib.android.Platform;
import rs.lib.mp.RsError;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.device2.DeviceMetrics;
import rs.lib.mp.task.Task2;

public final class BitmapLoadTask extends Task2 {
	public static final Companion Companion = new Companion(null);
	/**
	 * Global switch read by every runnable: when true and the task has a path, run() uses
	 * prepareBitmapData; resource-id tasks have a null path and always go through loadBitmap.
	 */
	public static boolean useDirectLoad = true;
	private Context context;
	/**
	 * -1 means "no resource"; getKey checks it before the path.
	 */
	private  int resourceId;
	private String path;
	private BitmapData result;
	private BitmapLoadRunnable loadRunnable;
	
	/**
	 * Static accessors let the inner runnable read the outer task's fields.
	 */
	static public Context getContext(BitmapLoadTask instance) {
		return instance.context;
	}
	
	static public int getResourceId(BitmapLoadTask instance) {
		return instance.resourceId;
	}
	 
	/**
	 * Path tasks keep resourceId at -1, so their key is the path itself.
	 */
	public BitmapLoadTask(String path) {
		super();
		this.resourceId = -1;
		this.path = path;
		this.setName(path);
	}

	/**
	 * Runs on its own thread started in doStart; it keeps the path given at construction and
	 * stores the decoded data in bitmapData for DeliverResultAction to read.
	 */
	final class BitmapLoadRunnable implements Runnable {
		private final AssetManager assetManager;
		private final String path;
		private BitmapData bitmapData;
		
		public BitmapLoadRunnable(AssetManager assetManager, String path) {
			super();
			this.assetManager = assetManager;
			this.path = path;
		}

		static public BitmapData getBitmapData(BitmapLoadRunnable instance) {
			return instance.bitmapData;
		}

		static public String getPath(BitmapLoadRunnable instance) {
			return instance.path;
		}


		/**
		 * Decodes with BitmapFactory from an asset, a file or a raw resource, then converts the
		 * result to BitmapData. An IOException, such as a missing asset, is only logged and yields
		 * null, which run() reports as "Unknown error".
		 */
		private final BitmapData loadBitmap() throws RsError {
			BitmapData texture = null;
			try {
				Context context = BitmapLoadTask.getContext(BitmapLoadTask.this);
				Bitmap bitmap = null;
				String path = this.path;
				// A path takes priority over a resource id.
				if (path != null) {
					// plain relative paths are read from the assets
					boolean isAssetPath = !StringsKt.contains(path, "://", false) && !StringsKt.startsWith(path, "/", false);
					// cut off the leading string if it is "assets://"
					if (!isAssetPath && StringsKt.startsWith(path, "assets://", false)) {
						isAssetPath = true;
						path = path.substring(9);
					}
					if (isAssetPath) {
						InputStream inputStream = this.assetManager.open(path);
						bitmap = BitmapFactory.decodeStream(inputStream);
					}
					else {
						bitmap = BitmapFactory.decodeFile(path);
					}
				}
				else if (context != null && BitmapLoadTask.getResourceId(BitmapLoadTask.this) != -1) {
					InputStream inS = context.getResources().openRawResource(BitmapLoadTask.getResourceId(BitmapLoadTask.this));
					bitmap = BitmapFactory.decodeStream(inS);
				}
				else {
					// Neither a path nor a usable context and resource id was supplied.
					throw new IllegalStateException("Unexpected input, myResourceId=" + BitmapLoadTask.getResourceId(BitmapLoadTask.this) + ", myPath=" + BitmapLoadTask.this.getPath());
				}
				// A null bitmap for a resource id reaches this check with path still null, so it
				// throws an RsError, which run() turns into the task's error.
				if (bitmap == null) {
					if (path == null) {
						throw new RsError("error", ErrorStrings.translate("Landscape load error"), "Bitmap is null, resourceId=" + BitmapLoadTask.getResourceId(BitmapLoadTask.this));
					}
					// Splits the failure into a file that exists but did not decode and a file
					// that is not there, with a different internal message for each.
					File file = new File(path);
					if (file.exists()) {
						Logger.analyticsAssert2("BitmapLoadTask.loadJava(), bitmap is null, but file exists", Intrinsics.stringPlus("myPath=", path));
						RsError error = new RsError("error", ErrorStrings.translate("Landscape load error"));
						error.setInternalMessage("Bitmap is null, but file exists");
						throw error;
					}
					RsError error = new RsError("error", ErrorStrings.translate("Landscape load error"));
					error.setInternalMessage(Intrinsics.stringPlus("Bitmap file missing, myPath=", path));
					throw error;
				}
				// The BitmapData is keyed by the task key so that later release(key) calls match.
				// The Android Bitmap is recycled once the texture has been created from it.
				BitmapData loadedTexture = TextureUtil.createTexture(bitmap, BitmapLoadTask.this.getKey(), 0, 4, null);
				bitmap.recycle();
				texture = loadedTexture;
			}
			catch (IOException e) {
				Logger.logSevere("bitmap not found, path: \"" + this.path + '\"');
			}
			return texture;
		}

		/**
		 * Uses the same asset/file rules as loadBitmap but leaves decoding to
		 * BitmapData.loadAsset/loadFile. Any exception reaches run(), which classifies it.
		 */
		private final BitmapData prepareBitmapData() {
			BitmapData bitmapData = BitmapData.factory.create(BitmapLoadTask.this.getKey());
			if (BitmapManager.instance.isLogEnabled()) {
				Logger.logInfo(Intrinsics.stringPlus("BitmapManager.LOG, Before create bitmap, path=", this.path));
			}
			String path = this.path;
			if (path == null) {
				throw new IllegalStateException("Required value was null.");
			}
			// plain relative paths are read from the assets
			boolean isAssetPath = !StringsKt.contains(path, "://", false) && !StringsKt.startsWith(path, "/", false);
			// cut off the leading string if it is "assets://"
			if (!isAssetPath && StringsKt.startsWith(path, "assets://", false)) {
				isAssetPath = true;
				path = path.substring(9);
			}
			if (isAssetPath) {
				bitmapData.loadAsset(this.assetManager, path);
			}
			else {
				bitmapData.loadFile(path);
			}
			return bitmapData;
		}


		@Override
		public void run() {
			Platform.getTimeMillis();
			RsError error = null;
			// Picks the direct BitmapData loader or the BitmapFactory path; both leave either
			// bitmapData or error for delivery.
			if (BitmapLoadTask.useDirectLoad && this.path != null) {
				try {
					this.bitmapData = prepareBitmapData();
				}
				catch (OutOfMemoryError e) {
					CrashReporter.Companion.setKey("path", this.path);
					CrashReporter.Companion.setKey("e", e.getMessage());
					CrashReporter.Companion.recordException(new OutOfMemoryError("Bitmap load"));
					error = new RsError("outOfMemory", "Out of memory bitmap load");
					error.setInternalMessage(e.getMessage());
					Map<String, String> pars = new HashMap<>();
					pars.put("path", this.path);
					Analytics.Companion.logEvent("bitmap_load_error_oom", pars);
				}
				catch (Exception e) {
					final Exception exception = e;
					if (Flags.reportErrors) {
						final class ReportExceptionAction extends Lambda implements Function0 {
							@Override public Object invoke() {
								reportException();
								return Unit.INSTANCE;
							}

							public final void reportException() {
								CrashReporter.Companion.setKey("path", BitmapLoadTask.BitmapLoadRunnable.getPath(BitmapLoadRunnable.this));
								CrashReporter.Companion.recordException(new IllegalStateException(exception.getMessage()));
							}

							ReportExceptionAction() {
								super(0);
							}
						}

						// The crash report is posted through the platform factory rather than sent
						// from this loader thread.
						Platform.getPlatformFactoryAlt().post(new ReportExceptionAction());

					}

					error = new RsError("error", "Bitmap load error");
					error.setInternalMessage(e.getMessage());
					Map<String, String> pars = new HashMap<>();
					pars.put("path", this.path);
					Analytics.Companion.logEvent("bitmap_load_error", pars);
				}
			}
			else {
				try {
					this.bitmapData = loadBitmap();
					// loadBitmap returns null without throwing only after a swallowed IOException.
					if (this.bitmapData == null) {
						error = new RsError("error", "Unknown error");
					}
				}
				catch (OutOfMemoryError e) {
					Logger.analyticsAssert2("BitmapLoadTask.OutOfMemory", StringsKt.trimIndent("\n     myPath=" + this.path + ", e...\n     " + Logger.stackTraceOf(e) + "\n     "));
					error = new RsError("outOfMemory", "Out of memory");
				}
				catch (RsError e) {
					// RsErrors from loadBitmap, such as a missing or undecodable file, are
					// delivered unchanged.
					error = e;
				}
				catch (Error e) {
					error = new RsError("error", ErrorStrings.translate("Error"), e.getMessage());
				}
			}

			// Holds the task, the runnable and the error. It reads bitmapData from the runnable
			// only when invoked on the controller thread.
			final class DeliverResultAction extends Lambda implements Function0 {
				final BitmapLoadTask task;
				final BitmapLoadRunnable runnable;
				final RsError error;

				@Override public Object invoke() {
					deliver();
					return Unit.INSTANCE;
				}

				public final void deliver() {
					BitmapLoadTask.deliverResult(task, BitmapLoadTask.BitmapLoadRunnable.getBitmapData(runnable), error);
				}

				DeliverResultAction(BitmapLoadTask task, BitmapLoadRunnable runnable, RsError error) {
					super(0);
					this.task = task;
					this.runnable = runnable;
					this.error = error;
				}
			}

			// onLoadFinish must run on the task's controller thread, not on this loader thread.
			BitmapLoadTask.this.getThreadController().post(new DeliverResultAction(BitmapLoadTask.this, this, error));

		}
	}

	static public void deliverResult(BitmapLoadTask instance, BitmapData bitmapData, RsError error) {
		instance.onLoadFinish(bitmapData, error);
	}

	/**
	 * Has four outcomes. If cancelled, it releases any data and notifies the manager, which
	 * ignores cancelled tasks. On error, it releases any data, calls errorFinish and notifies. If
	 * the data is null without an error, it reports and calls errorFinish. On success, it notifies
	 * the manager and then calls done().
	 */
	private final void onLoadFinish(BitmapData bitmap, RsError error) {
		BitmapManager instance = BitmapManager.instance;
		boolean logEnabled = instance.isLogEnabled();
		if (logEnabled) {
			Logger.logInfo("BitmapLoadTask.onLoadFinish(), key=" + this.getKey() + ", cancelled=" + this.isCancelled());
		}
		if (this.isCancelled()) {
			if (bitmap != null) {
				bitmap.release(this.getKey());
				logEnabled = instance.isLogEnabled();
				if (logEnabled) {
					// MB figure uses integer division: 2048x1024 gives 2048*1024*4 = 8388608,
					// which /1000/1000 prints as 8.
					Logger.logInfo("bitmap released " + bitmap.width + 'x' + bitmap.height + ", " + ((bitmap.width * bitmap.height) * 4) / 1000 / 1000 + " MB, path=" + this.path);
				}
			}
			this.result = null;
			instance.onLoadTaskFinished(this);
			return;
		}
		this.result = bitmap;
		if (error != null) {
			if (bitmap != null) {
				bitmap.release(this.getKey());
			}
			// Cleared before errorFinish so no failed task exposes data that has just been
			// released.
			this.result = null;
			this.errorFinish(error);
			instance.onLoadTaskFinished(this);
			return;
		}
		if (bitmap == null) {
			CrashReporter.Companion.setKey("myPath", this.path);
			CrashReporter.Companion.recordException(new IllegalStateException("bitmap is null with no error"));
			this.errorFinish(new RsError("error", "bitmap is null, but no error"));
			instance.onLoadTaskFinished(this);
			return;
		}
		// Order matters: onLoadTaskFinished reads getBitmapData() and stores it on the manager's
		// item, and done() listeners can still read it. Clearing result afterwards leaves the
		// manager's item as the holder of the data.
		instance.onLoadTaskFinished(this);
		this.done();
		this.result = null;
	}

	/**
	 * The same key names the BitmapManager item and is passed to BitmapData.release. Resource 5
	 * gives "res:5"; a path task gives the path unchanged.
	 */
	public final String getKey() {
		if (this.resourceId != -1) {
			return BitmapManager.keyForResource(this.resourceId);
		}
		String path = this.path;
		if (path == null){
			throw new IllegalStateException("Required value was null.");
		}
		return path;
	}

	/**
	 * Must run on the platform thread. onLoadTaskStarted throws unless requestPath/requestResource
	 * already created an item for this key.
	 */
	@Override
	protected void doStart() {
		  Platform.getPlatformFactoryAlt().checkThread();
		  BitmapManager instance = BitmapManager.instance;
		  if (instance.isLogEnabled()) {
			   Logger.logInfo(Intrinsics.stringPlus("BitmapLoadTask.doStart(), key=", this.getKey()));
			}
		  instance.onLoadTaskStarted(this);
		  // Assets come from the application context, not the context given to the resource
		  // constructor.
		  AssetManager assetManager = AppContext.Companion.getContext().getAssets();
		  this.loadRunnable = new BitmapLoadRunnable(assetManager, this.path);
		  try {
			  BitmapLoadRunnable runnable = this.loadRunnable;
			  new Thread(runnable).start();
		  }
		  catch (OutOfMemoryError err) {
			  // A failure to start a thread is rethrown with the device memory info attached.
			  String s = StringsKt.trimIndent("\n    Looks like too many download threads\n    " + DeviceMetrics.getMemoryInfo() + "\n    caused by " + Logger.stackTraceOf(err) + "\n    ");
			  throw new RuntimeException(s);
		  }
	  }

	/**
	 * Returns the data only while onLoadFinish's success path runs (during onLoadTaskFinished and
	 * done()); at any other time it is null.
	 */
	public final BitmapData getBitmapData() {
		return this.result;
	}

	public final String getPath() {
		return this.path;
	}

	/**
	 * Name is "resource=" plus the id, for example "resource=5"; the path stays null, so loading
	 * goes through loadBitmap.
	 */
	public BitmapLoadTask(Context context, int resourceId) {
		super();
		this.resourceId = -1;
		this.context = context;
		this.resourceId = resourceId;
		this.setName(Intrinsics.stringPlus("resource=", resourceId));
	}

	public static final class Companion {
		private Companion() {
			// empty private constructor
		}

	        public Companion(DefaultConstructorMarker marker) {
	            this();
	        }
	}
}
