/*
 * Loads the image of an appdata texture as a task. load builds a parent task holding a builder
 * task that, on the app's thread controller, chains any pending preload task and then a file
 * download of the server path. When the download ends without error or cancel, its file path is
 * stored in bitmapPath. When the main task succeeds, a bitmap decode task for that path is added
 * to the parent task and its result is set on the texture. The parent task's finish then reports
 * an error or completion, and retry runs load again.
 */
package yo.lib.gl.stage.util;

import android.content.Context;

import java.io.File;

import lib.android.AndroidApp;
import rs.lib.mp.Logger;
import lib.app.download.DownloadManager;
import app.download.FileDownloadClientTask;
import app.texture.BitmapTexture;
import yo.host.prefs.ServerUrlPrefs;
import lib.android.system.settings.LocationSettingsNavigator;
import lib.app.preload.PreloadTask;

import rs.lib.android.bitmap.BitmapData;
import rs.lib.android.bitmap.BitmapTask;
import rs.lib.mp.RsError;
import rs.lib.mp.display.BitmapDisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.strings.PathUtils;
import rs.lib.mp.task.BuilderTask;
import rs.lib.mp.task.ParentTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskBuilder;
import rs.lib.mp.task.TaskEvent;

public final class AppdataTextureDownloadTask extends BitmapDisplayObject {
    private final BitmapTexture bitmapTexture;
    private final String serverPath;
    /**
     * Result file path
     */
    String bitmapPath;
    /**
     * Non-null only while a load is in progress: afterMainFinish requires it, and both its finish
     * callback and doCancel reset it to null.
     */
    private ParentTask loadTask;

    /**
     * Factory handed to the texture so that the texture can create a new task bound to itself and
     * the server path.
     */
    public static final class Builder extends BitmapDisplayObject.Factory {
        private final BitmapTexture texture;
        private final String serverPath;

        public Builder(BitmapTexture texture, String serverPath) {
            super();

            this.texture = texture;
            this.serverPath = serverPath;
        }

        @Override
        public BitmapDisplayObject create() {
            return new AppdataTextureDownloadTask(this.texture, this.serverPath);
        }
    }

    private AppdataTextureDownloadTask(BitmapTexture bitmapTexture, String serverPath) {
        this.bitmapTexture = bitmapTexture;
        this.serverPath = serverPath;
        this.setTexture(bitmapTexture);
        this.setUserCanRetryAfterError(true);
    }

    /**
     * Decodes the downloaded file into bitmap data, named after the renderer of the texture
     * manager, and sets the result on the texture only if the decode ends successfully and was not
     * cancelled. The decode task is appended to the running load task, so this throws when no load
     * is in progress.
     */
    final void afterMainFinish() {
        String bitmapPath = this.bitmapPath;

        String textureName = this.getTexture().getTextureManager().getRenderer().name;
        final BitmapTask bitmapTask = new BitmapTask(bitmapPath, textureName);
        bitmapTask.onFinishCallback = new Task2.OnFinishCallback() {
            @Override
            public void onFinish(TaskEvent event) {
                if(!bitmapTask.isCancelled() && bitmapTask.isSuccess()) {
                    BitmapData bitmapData = bitmapTask.getBitmapData();
                    if(bitmapData == null) {
                        throw new IllegalStateException("Required value was null.");
                    } else {
                        BitmapTexture bitmapTexture = AppdataTextureDownloadTask.this.getBitmapTexture();
                        String path = AppdataTextureDownloadTask.this.bitmapPath;

                        bitmapTexture.setRsBitmap(bitmapData, path);
                    }
                }
            }
        };
        ParentTask loadTask = this.loadTask;
        if(loadTask == null) {
            String message = "Required value was null.";
            throw new IllegalStateException(message);
        } else {
            loadTask.add(bitmapTask);
        }
    }
    /**
     * Records the local path of the downloaded file; a finished download with no file throws
     * instead of leaving the path unset.
     */
    final void bitmapReadyOnDisk(FileDownloadClientTask downloadTask) {
        File file = downloadTask.getFile();
        if (file == null) {
            throw new IllegalStateException("Required value was null.");
        }
        String path = file.getPath();
        this.bitmapPath = path;
    }

    private final FileDownloadClientTask createDownloadTask() {
        // The app's server URL setting, when set, stands for the appdata server.
        String serverBase = ServerUrlPrefs.getServerUrl();
        // Without a preference value a built-in default base is used; with one, a slash is
        // appended before the server path.
        String baseUrl = serverBase == null ? "http://appdata.example/" : serverBase + "/";
        String dataPath = "appdata/";
        final String remotePath = baseUrl + this.serverPath;
        // Example: server path landscape/sky.jpg gives local path appdata/landscape/sky.jpg, whose
        // parent directory part is resolved under both the app's files directory and the fallback
        // directory.
        String localPath = dataPath + this.serverPath;

        String dirName = PathUtils.getParentDir(localPath);
        if (dirName == null) {
            throw new IllegalStateException("Required value was null.");
        }

        Context context = AndroidApp.Companion.getInstance().getContext();
        final File dir = new File(context.getFilesDir(), dirName);
        File fallbackDir = new File(LocationSettingsNavigator.getFallbackDir(context), dirName);
        final FileDownloadClientTask downloadTask = new FileDownloadClientTask(remotePath, dir);
        downloadTask.fallbackDir = fallbackDir;
        // The download is not run directly: when it signals start, it is handed to the download
        // manager.
        downloadTask.onStartSignal.addListener(new LibEventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                DownloadManager.Companion.start(downloadTask);
            }
        });
        downloadTask.onFinishCallback = new Task2.OnFinishCallback() {
            @Override
            public void onFinish(TaskEvent event) {
                Logger.log("downloadTask=" + downloadTask);
                // A cancelled or failed download returns here and leaves bitmapPath unset.
                if(downloadTask.isCancelled()) {
                    return;
                }

                RsError error = downloadTask.getError();
                if(error != null) {
                    return;
                }

                AppdataTextureDownloadTask.this.bitmapReadyOnDisk(downloadTask);
            }
        };
        return downloadTask;
    }
    private final void load() {
        ParentTask parentTask = new ParentTask();
        this.loadTask = parentTask;
        parentTask.setName("AppdataTextureDownloadTask.loadTask");
        parentTask.onFinishCallback = new Task2.OnFinishCallback() {
            @Override
            public void onFinish(TaskEvent event) {
                // Cleared before the outcome is checked, so a later cancel finds no load to stop;
                // a cancelled load reports nothing.
                AppdataTextureDownloadTask.this.loadTask = null;
                RsError error = parentTask.getError();
                if(parentTask.isCancelled()) {
                    return;
                }

                if(error != null) {
                    AppdataTextureDownloadTask.this.errorFinish(error);
                } else {
                    AppdataTextureDownloadTask.this.done();
                }
            }
        };
        // The sequence is built when the builder task runs, so the preload task is looked up and
        // the download task created at that time, not when load is called.
        BuilderTask mainTask = new BuilderTask(AndroidApp.Companion.getInstance().threadController, new TaskBuilder() {
            @Override
            public Task2 build() {
                ParentTask sequenceTask = new ParentTask();
                sequenceTask.setName("AppdataTextureDownloadTask.c");
                PreloadTask preloadTask = DownloadManager.Companion.getPreloadTask();
                if(preloadTask != null) {
                    // Added before the download in the same successive sequence.
                    sequenceTask.add(preloadTask, false, "successive");
                }

                FileDownloadClientTask downloadTask = AppdataTextureDownloadTask.this.createDownloadTask();
                sequenceTask.add(downloadTask, false, "successive");
                return sequenceTask;
            }
        });
        mainTask.onFinishCallback = new Task2.OnFinishCallback() {
            @Override
            public void onFinish(TaskEvent event) {
                // Only a successful main task leads to decoding.
                if(mainTask.isSuccess()) {
                    AppdataTextureDownloadTask.this.afterMainFinish();
                }

            }
        };
        parentTask.add(mainTask);
        parentTask.start();
    }

    @Override
    protected void doCancel() {
        // Stops a running load and drops the reference either way, so a later start or retry
        // builds a new one.
        Task2 loadTask = this.loadTask;
        if(loadTask != null) {
            if(loadTask.isRunning()) {
                loadTask.cancel();
            }

            this.loadTask = null;
        }

    }

    @Override
    protected void doRetry(boolean fast) {
        // Retry, fast or not, runs the whole load again, including a new download.
        this.load();
    }

    @Override
    protected void doStart() {
        this.load();
    }

    public final BitmapTexture getBitmapTexture() {
        return this.bitmapTexture;
    }
}
