package rs.lib.mp.file;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.Executor;

import kotlin.NotImplementedError;
import kotlin.Unit;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import rs.lib.mp.AppContext;
import rs.lib.mp.CrashReporter;
import rs.lib.mp.Logger;
import rs.lib.mp.RsError;
import rs.lib.mp.locale.ErrorStrings;

/**
 * Loads text from an asset or from a file in the cache directory.
 */
public class TextDiskLoadTask extends TextLoadTaskBase {
	public static final Companion Companion = new Companion();

	private final Executor executor;
	private String assetsPath;
	private File cacheFile;
	private LoadRunnable loadTask;

	public TextDiskLoadTask(String path) {
		super();
		this.executor = IOExecutor.Companion.getInstance().getExecutor();
		if (path.startsWith("cache://")) {
			String relativePath = path.substring("cache://".length());
			Context context = AppContext.Companion.getContext();
			this.cacheFile = new File(context.getCacheDir().toString() + '/' + relativePath);
		} else {
			if (!path.startsWith("assets://")) {
				throw new NotImplementedError("An operation is not implemented: " + "File paths are not supported yet");
			}
			this.assetsPath = path.substring("assets://".length());
		}
	}

	@Override
	protected void doStart() {
		LoadRunnable nextTask = null;
		File file = this.cacheFile;
		if (file != null) {
			// With useCache set, an absent cache file is not an error: the task completes with no
			// text and without using the executor.
			if (this.isUseCache() && !file.exists()) {
				this.done();
				return;
			}
			nextTask = new LoadRunnable(this.cacheFile);
		}
		// Asset paths reach this branch because cacheFile is null for them. LoadRunnable's
		// constructors write back to the outer fields, so the chosen source stays set.
		if (nextTask == null) {
			nextTask = new LoadRunnable(this.assetsPath);
		}
		this.loadTask = nextTask;
		Executor executor = this.executor;
		executor.execute(nextTask);
	}

	/**
	 * Runs on the executor thread. It is protected and not final, so subclasses can override how
	 * the loaded text is handled.
	 */
	protected void onTextLoaded(String text) {
		this.setText(text);
		this.done();
	}

	@Override
	public String toString() {
		return "TextDiskLoadTask, assetsPath=" + this.assetsPath;
	}

	/**
	 * Runs on the IOExecutor thread and reads whichever source the outer fields hold.
	 */
	private final class LoadRunnable implements Runnable {

		public LoadRunnable(File file) {
			TextDiskLoadTask.this.cacheFile = file;
		}

		public LoadRunnable(String assetsPath) {
			TextDiskLoadTask.this.assetsPath = assetsPath;
		}

		@Override
		public void run() {
			Exception error = null;

			try {
				String path = TextDiskLoadTask.this.assetsPath;
				Unit loaded;
				// The asset path takes precedence over the cache file
				if (path != null) {
					Logger.logDebug("TextDiskLoadTask", "run: " + TextDiskLoadTask.this.assetsPath);
					error = null;
					// A failure to open the asset jumps to the IOException handler below, which
					// logs it and then reports an RsError.
					InputStream stream = AppContext.Companion.getContext().getAssets().open(path);
					byte[] bytes = kotlin.io.ByteStreamsKt.readBytes(stream);
					TextDiskLoadTask task = TextDiskLoadTask.this;
					Charset charset = Charsets.UTF_8;
					task.onTextLoaded(new String(bytes, charset));

					try {
						stream.close();
					} catch (IOException e) {
						error = e;
						CrashReporter.Companion.report(e);
					}

					// loaded acts as a marker: non-null means the asset branch ran, so the cache
					// branch below is skipped.
					loaded = Unit.INSTANCE;
				} else {
					loaded = null;
				}

				if (loaded == null) {
					File file = TextDiskLoadTask.this.cacheFile;
					if (file != null) {
						Logger.logDebug("TextDiskLoadTask", "run: " + file.getAbsolutePath());
						// A missing file finishes quietly when useCache is set; otherwise the task
						// fails with an RsError.
						if (!file.exists()) {
							if (TextDiskLoadTask.this.isUseCache()) {
								TextDiskLoadTask.this.done();
							} else {
								TextDiskLoadTask.this.errorFinishThreadSafe(new RsError("error", ErrorStrings.get("Error"), error != null ? error.getMessage() : null));
							}

							return;
						}

						// readFileText yields null for a read error or an empty file, so an empty
						// cache file is treated as a failure here.
						String text = FileUtils.instance.readFileText(file);
						if (text == null) {
							TextDiskLoadTask.this.errorFinishThreadSafe(new RsError("error", ErrorStrings.get("Error")));
							return;
						}

						TextDiskLoadTask.this.onTextLoaded(text);
					}
				}
			} catch (IOException e) {
				// Also catches FileNotFoundException from readFileText. The error is logged here
				// and turned into an RsError after the try.
				error = e;
				Logger.logSevere(StringsKt.trimIndent("Failed loading json, path: " + TextDiskLoadTask.this.assetsPath + ", e...\n" + error));
			}

			if (error != null) {
				TextDiskLoadTask.this.errorFinishThreadSafe(new RsError("error", ErrorStrings.get("Error"), error.getMessage()));
			}

		}
	}

	public static final class Companion {
		private Companion() {
		}
	}
}
