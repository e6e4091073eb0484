package rs.lib.android.bitmap;

import android.content.Context;

import rs.lib.mp.PlatformKt;
import rs.lib.mp.RsError;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.task.Task2;

/**
 * Gets the bitmap of a path or raw resource through {@link BitmapManager}: counts a request for
 * it, reuses a bitmap that is already loaded or a load under way, and starts a
 * {@link BitmapLoadTask} otherwise. The request stays counted until {@link #releaseBitmap()} (or
 * until the owner of the bitmap releases the path). The manager is used on the main thread; the
 * task itself may run on another thread (the GL thread).
 */
public final class BitmapTask extends Task2 {
    private final String path;
    private final Context context;
    private final int resourceId;
    private final String ownerName;
    private BitmapLoadTask loadTask;
    private BitmapData bitmap;
    private boolean requested;

    private final LibEventListener<LibEvent> onLoadFinish = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent event) {
            BitmapTask.this.onLoadFinish();
        }
    };

    public BitmapTask(String path, String ownerName) {
        this.path = path;
        this.context = null;
        this.resourceId = -1;
        this.ownerName = ownerName;
        setName("BitmapTask, path=" + path + ", owner=" + ownerName);
    }

    public BitmapTask(Context context, int resourceId, String ownerName) {
        this.path = null;
        this.context = context;
        this.resourceId = resourceId;
        this.ownerName = ownerName;
        setName("BitmapTask, resource=" + resourceId + ", owner=" + ownerName);
    }

    private BitmapData findBitmap() {
        BitmapManager manager = BitmapManager.instance;
        return this.path != null ? manager.getBitmapForPath(this.path) : manager.getBitmapForResource(this.resourceId);
    }

    /**
     * BitmapManager and its loads live on the main thread: the request is made there, and the
     * result is handed back to this task's own thread (the GL thread for textures).
     */
    @Override
    protected void doStart() {
        PlatformKt.getMainThreadController().run(new Runnable() {
            @Override
            public void run() {
                requestOnMainThread();
            }
        });
    }

    private void requestOnMainThread() {
        BitmapManager manager = BitmapManager.instance;
        if (this.path != null) {
            manager.requestPath(this.path);
        } else {
            manager.requestResource(this.resourceId);
        }
        this.requested = true;
        BitmapData loaded = findBitmap();
        if (loaded != null) {
            deliver(loaded, null, false);
            return;
        }
        BitmapLoadTask task = this.path != null ? manager.getTaskForPath(this.path) : manager.getTaskForResource(this.resourceId);
        boolean isNew = task == null;
        if (isNew) {
            task = this.path != null ? new BitmapLoadTask(this.path) : new BitmapLoadTask(this.context, this.resourceId);
        }
        this.loadTask = task;
        task.onFinishSignal.add(this.onLoadFinish);
        if (isNew) {
            task.start();
        }
    }

    /** On the main thread, where the load task finishes. */
    private void onLoadFinish() {
        BitmapLoadTask task = this.loadTask;
        if (task == null) return;
        task.onFinishSignal.remove(this.onLoadFinish);
        this.loadTask = null;
        if (task.isCancelled()) {
            deliver(null, null, true);
            return;
        }
        RsError error = task.getError();
        if (error != null) {
            deliver(null, error, false);
            return;
        }
        BitmapData loaded = findBitmap();
        if (loaded == null) {
            deliver(null, new RsError("error", "bitmap is null, but no error, name=" + getName()), false);
            return;
        }
        deliver(loaded, null, false);
    }

    /** Finishes this task on its own thread. */
    private void deliver(final BitmapData loaded, final RsError error, final boolean cancelled) {
        getThreadController().run(new Runnable() {
            @Override
            public void run() {
                if (isCancelled() || isFinished()) return;
                if (cancelled) {
                    cancel();
                } else if (error != null) {
                    errorFinish(error);
                } else {
                    BitmapTask.this.bitmap = loaded;
                    done();
                }
            }
        });
    }

    @Override
    protected void doCancel() {
        PlatformKt.getMainThreadController().run(new Runnable() {
            @Override
            public void run() {
                BitmapLoadTask task = BitmapTask.this.loadTask;
                if (task != null) {
                    task.onFinishSignal.remove(BitmapTask.this.onLoadFinish);
                    BitmapTask.this.loadTask = null;
                }
            }
        });
    }

    public final BitmapData getBitmap() {
        return this.bitmap;
    }

    public final BitmapData getBitmapData() {
        return this.bitmap;
    }

    public final String getOwnerName() {
        return this.ownerName;
    }

    /**
     * Gives up the request counted at start; the manager releases the bitmap with its last
     * request.
     */
    public final void releaseBitmap() {
        if (!this.requested) return;
        this.requested = false;
        this.bitmap = null;
        PlatformKt.getMainThreadController().run(new Runnable() {
            @Override
            public void run() {
                if (BitmapTask.this.path != null) {
                    BitmapManager.instance.releasePath(BitmapTask.this.path);
                } else {
                    BitmapManager.instance.releaseResource(BitmapTask.this.resourceId);
                }
            }
        });
    }
}
