/*
 * Reference-counts BitmapData by key, either a path or "res:<id>", in one static map that is used
 * only from the platform thread, checked by checkThread. requestPath/requestResource create an
 * item or increase its counter. A BitmapLoadTask attaches itself to the item when it starts, and
 * its onLoadTaskFinished stores the loaded data on the item. If no item remains, or its counter is
 * zero, the data is released instead. releaseKey decreases the counter. At zero it posts a cancel
 * for a running load, releases the data and removes the entry.
 */
package rs.lib.android.bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.Logger;
import lib.android.Platform;

public final class BitmapManager {
	public static final BitmapManager instance = new BitmapManager();

	/**
	 * LinkedHashMap keeps insertion order, so describe() lists keys in the order they were first
	 * requested.
	 */
	private static final Map<String, BitmapItem> items = new LinkedHashMap<>();
	/**
	 * Gates verbose logging here and in BitmapLoadTask.
	 */
	private static boolean logEnabled;

	/**
	 * counter is the number of outstanding requests, task is the load in progress and is cleared
	 * on success, and bitmap is the data once loaded.
	 */
	private static final class BitmapItem {
		private  int counter;
		private BitmapData bitmap;
		private BitmapLoadTask task;

		public final BitmapData getBitmap() {
			return this.bitmap;
		}

		public final int getCounter() {
			return this.counter;
		}

		public final BitmapLoadTask getTask() {
			return this.task;
		}

		public final void setBitmap(BitmapData value) {
			this.bitmap = value;
		}

		public final void setCounter(int value) {
			this.counter = value;
		}

		public final void setTask(BitmapLoadTask value) {
			this.task = value;
		}
	}

	private BitmapManager() {
	}

	/**
	 * resourceId 7 gives "res:7", the same key BitmapLoadTask.getKey builds for resource tasks.
	 */
	static public String keyForResource(int resourceId) {
		return Intrinsics.stringPlus("res:", resourceId);
	}

	/**
	 * Lists each key with its counter, for example "a.png(2) res:7(1) ".
	 */
	public static final String describe() {
		 Platform.getPlatformFactoryAlt().checkThread();
		 StringBuilder s = new StringBuilder();
		 for (Map.Entry entry : items.entrySet()) {
			 BitmapItem item = (BitmapItem)entry.getValue();
			 s.append((String)entry.getKey()).append("(").append(item.getCounter()).append(") ");
		 }
		 return s.toString();
	}

	public static final boolean hasItems() {
		 Platform.getPlatformFactoryAlt().checkThread();
		 return !(items.isEmpty());
	}

	/**
	 * An unknown key or a counter already below 1 is logged and ignored. A counter of 2 becomes 1
	 * with nothing released; 1 becomes 0 and the entry is torn down.
	 */
	private final void releaseKey(String key) {
		 Platform.getPlatformFactoryAlt().checkThread();
		 Map<String, BitmapItem> map = items;
		 BitmapItem item = map.get(key);
		 if (item == null) {
			 Logger.logSevere(Intrinsics.stringPlus("item is null, key=", key));
			 return;
		}

		 if (item.getCounter() < 1) {
			 Logger.logSevere("BitmapManager.releaseBitmap(), unexpected requestCount=" + item.getCounter() + ", key=" + key);
			 return;
		}

		item.setCounter(item.getCounter() - 1);
		 BitmapData bitmap = item.getBitmap();
		 BitmapLoadTask task = item.getTask();
		 if (logEnabled) {
			 Logger.logInfo("releaseBitmap(), key=" + key + ", counter=" + item.getCounter() + ", item.task=" + task  + ", item.bitmap=" + bitmap);
		}

		if (item.getCounter() == 0) {
			// A load still in progress is cancelled through a posted action. The cancelled task's
			// onLoadFinish then releases its own data, and onLoadTaskFinished ignores it.
			if (task != null) {
				final class ReleaseCancelAction extends Lambda implements Function0 {
					final java.lang.String key;
					final BitmapLoadTask task;

					@Override public Object invoke() {
						cancelIfRunning();
						return Unit.INSTANCE;
					}

					public final void cancelIfRunning() {
						Logger.logInfo("BitmapManager.releaseBitmap(), before taskCopy.cancel(), key=" + this.key + ", task.isRunning()=" + this.task.isRunning());
						if (this.task.isRunning()) {
							this.task.cancel();
						}
					}

					ReleaseCancelAction(String key, BitmapLoadTask task) {
						super(0);
						this.key = key;
						this.task = task;
					}
				}

				Logger.logInfo(Intrinsics.stringPlus("BitmapManager.releaseBitmap(), releasing bitmap that is being loaded, key=", key));
				Platform.getPlatformFactoryAlt().post(new ReleaseCancelAction(key,  task));
			}
			if (bitmap != null) {
				bitmap.release(key);
				if (logEnabled) {
					Logger.logInfo("bitmap released " + bitmap.width + 'x' + bitmap.height + ", " + ((bitmap.width * bitmap.height) * 4) / 1000 / 1000 + " MB, key=" + key);
				}
				item.setBitmap(null);
			}
			// Once the entry is gone, a load that still finishes finds no item in
			// onLoadTaskFinished, and its data is released there.
			map.remove(key);
		}
	}

	public final BitmapLoadTask getTaskForResource(int resourceId) {
		 Platform.getPlatformFactoryAlt().checkThread();
		 String key = keyForResource(resourceId);
		 BitmapItem item = items.get(key);
		 if (item == null) {
			 return null;
		}
		 return item.getTask();
	}

	public final BitmapLoadTask getTaskForPath(String path) {
		 Platform.getPlatformFactoryAlt().checkThread();
		 BitmapItem item = items.get(path);
		 if (item == null) {
			 return null;
		}
		 return item.getTask();
	}

	/**
	 * Returns null if the resource was never requested or is still loading. Disposed data held on
	 * an item throws instead of being returned.
	 */
	public final BitmapData getBitmapForResource(int resourceId) {
		 Platform.getPlatformFactoryAlt().checkThread();
		 String key = keyForResource(resourceId);
		 BitmapItem item = items.get(key);
		 if (item == null) {
			 return null;
		}
		 BitmapData bitmap = item.getBitmap();
		 if (bitmap != null && bitmap.isDisposed()) {
			 CrashReporter.Companion.setKey("key", key);
			 throw new IllegalStateException("bitmap released");
		 }
		 return item.getBitmap();
	}

	public final BitmapData getBitmapForPath(String path) {
		 Platform.getPlatformFactoryAlt().checkThread();
		 BitmapItem item = items.get(path);
		 if (item == null) {
			 return null;
		}
		 return item.getBitmap();
	}

	public final boolean isLogEnabled() {
		 return logEnabled;
	}

	/**
	 * Called from BitmapLoadTask.onLoadFinish while the task's result is still set. Cancelled or
	 * failed tasks change nothing here, because onLoadFinish has already released their data.
	 */
	public final void onLoadTaskFinished(BitmapLoadTask task) {
		 Platform.getPlatformFactoryAlt().checkThread();
		 String key = task.getKey();
		 if (logEnabled) {
			 Logger.logInfo(
					 "BitmapManager.onLoadTaskFinish(), key=" + key + ", task.cancelled=" + task.isCancelled());
		}
		Map<String, BitmapItem> map = items;
		BitmapItem item = map.get(key);
		BitmapData bitmap = task.getBitmapData();
		if (task.isCancelled() || task.getError() != null) {
			return;
		}

		if (bitmap == null) {
			CrashReporter.Companion.setKey("key", key);
			CrashReporter.Companion.recordException(new IllegalStateException("bitmap is null, but BitmapLoadTask finished with no error"));
			return;
		}
		if (bitmap.isDisposed()) {
			CrashReporter.Companion.setKey("key", key);
			throw new IllegalStateException("bitmap is released");
		}

		// The key was fully released while loading, so the new data has no owner and is freed.
		if(item == null) {
			bitmap.release(key);
			return;
		}

		item.setTask(null);
		
		if (item.getCounter() == 0) {
			bitmap.release(key);
			if (logEnabled) {
				BitmapData bm = item.getBitmap();
				if (bm == null) {
					throw new IllegalStateException("Required value was null.");
				}
				Logger.logInfo("bitmap released " + bm.width + 'x' + bm.height + ", " + ((bm.width * bm.height) * 4) / 1000 / 1000 + " MB, key=" + key);
			}

			map.remove(key);
			return;
		}
		// The item now owns the data until releaseKey drops its counter to zero.
		item.setBitmap(bitmap);
	}

	/**
	 * Requires a prior requestPath/requestResource for the same key.
	 */
	public final void onLoadTaskStarted(BitmapLoadTask task) {
		 Platform.getPlatformFactoryAlt().checkThread();
		 String key = task.getKey();
		 if (logEnabled) {
			 Logger.logInfo(Intrinsics.stringPlus("BitmapManager.onLoadTaskStart(), key=", key));
		}
		BitmapItem item = items.get(key);
		 if (item == null) {
			 throw new IllegalStateException("Required value was null.");
		}
		item.setTask(task);
	}

	public final void releaseResource(int resourceId) {
		  Platform.getPlatformFactoryAlt().checkThread();
		  String key = keyForResource(resourceId);
		  this.releaseKey(key);
	}

	public final void releasePath(String path) {
		 Platform.getPlatformFactoryAlt().checkThread();
		 this.releaseKey(path);
	}

	/**
	 * Only counts the request: the first call creates the item with counter 1, and starting a
	 * BitmapLoadTask is left to the caller.
	 */
	public final void requestResource(int resourceId) {
		  Platform.getPlatformFactoryAlt().checkThread();
		  String key = keyForResource(resourceId);
		  Map<String, BitmapItem> map = items;
		  BitmapItem item = map.get(key);
		  if (item == null) {
		    item = new BitmapItem();
		    map.put(key, item);
		  }
		  item.setCounter(item.getCounter() + 1);
		  if (logEnabled) {
			   Logger.logInfo("requestBitmap(), resourceId=" + resourceId + ", counter=" + item.getCounter());
		  }
	}

	public final void requestPath(String path) {
		  Platform.getPlatformFactoryAlt().checkThread();
		  Map<String, BitmapItem> map = items;
		  BitmapItem item = map.get(path);
		  if (item == null) {
		    item = new BitmapItem();
		    map.put(path, item);
		  }
		  item.setCounter(item.getCounter() + 1);
		  if (logEnabled) {
			   Logger.logInfo("requestBitmap(), path=" + path + ", counter=" + item.getCounter());
		  }
	}

}
