/*
 * Loads a fixed list of sound files from the task's target directory into a given SoundPool and
 * records each returned sample id in map under its file name. doFilesReady runs loadFromDisk,
 * which passes manualDiskLoadTask to add, starts it if it is not running and issues one load per
 * name. The load-complete callback counts successful loads and finishes manualDiskLoadTask once
 * the count reaches the number of names, or error-finishes it on the first failed status.
 */
package app.sound;

import android.media.SoundPool;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import rs.lib.mp.sound.SoundManager;
import app.download.SpriteTreeLoadTask;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.RsError;
import rs.lib.mp.task.ListenerTask;
import rs.lib.mp.locale.ErrorStrings;

/**
 * Loads the named sounds from the downloaded folder into a SoundPool.
 */
public class SoundSetLoader extends SpriteTreeLoadTask {
    private final SoundManager soundManager;
    private final SoundPool pool;
    private final String[] names;
    private final Map<String, Integer> map;
    /**
     * Counts successful load callbacks; it is compared with names.length to detect that every load
     * has completed.
     */
    private int loadCounter;
    private final ListenerTask manualDiskLoadTask;
    private final SoundPool.OnLoadCompleteListener onSoundLoadComplete;

    public SoundSetLoader(SoundManager soundManager, SoundPool pool, String[] names, String fileName, int downloadCode, String serverDirUrl, String localDirPath) {
        super(fileName, downloadCode, serverDirUrl, localDirPath);
        this.soundManager = soundManager;
        this.pool = pool;
        this.names = names;
        // Keeps the order of names; a duplicate name overwrites its earlier id but is still
        // counted, so names {a, a} finish after two callbacks with a single map entry.
        this.map = new LinkedHashMap();
        this.manualDiskLoadTask = new ListenerTask(null, 1, null);
        this.onSoundLoadComplete = new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Callbacks that arrive after this loader has finished are ignored.
                if (SoundSetLoader.this.isFinished()) {
                    return;
                }
                if (status != 0) {
                    manualDiskLoadTask.errorFinish(new RsError("error", ErrorStrings.get("Error")));
                    return;
                }
                int loadCounter = SoundSetLoader.this.getLoadCounter() + 1;
                SoundSetLoader.this.setLoadCounter(loadCounter);
                // With three names, the third successful callback detaches the listener and calls
                // done.
                if (SoundSetLoader.this.getLoadCounter() == SoundSetLoader.this.getNames().length) {
                    SoundSetLoader.this.getPool().setOnLoadCompleteListener(null);
                    SoundSetLoader.this.getManualDiskLoadTask().done();
                }
            }
        };
    }

    private final void loadFromDisk() {
        PlatformKt.getPlatformFactoryAlt().assertThread();
        String[] nameList = this.names;
        // An empty list returns before manualDiskLoadTask is added or started, since no load
        // callbacks would ever arrive to finish it.
        if (nameList.length == 0) {
            return;
        }
        add(this.manualDiskLoadTask);
        if (!this.manualDiskLoadTask.isRunning()) {
            this.manualDiskLoadTask.start();
        }
        // The listener is set before the loop so that the callback of every load is counted.
        this.pool.setOnLoadCompleteListener(this.onSoundLoadComplete);
        for (String name : this.names) {
            File file = new File(getTargetDir(), name);
            try {
                // keeps the IOException handler below compilable
                if (false) {
                    throw (IOException) null;
                }
                String path = file.getPath();
                // Each file under getTargetDir() is loaded by its path with priority 1, and the
                // returned id is stored under its name.
                int id = this.pool.load(path, 1);
                getMap().put(name, Integer.valueOf(id));
            } catch (IOException e) {
                this.manualDiskLoadTask.errorFinish(new RsError("error", ErrorStrings.get("Error")));
                CrashReporter.Companion companion = CrashReporter.Companion;
                companion.setStringKey("name", name);
                companion.report(e);
            }
        }
    }

    @Override
    protected void doFilesReady() {
        loadFromDisk();
    }

    public final int getLoadCounter() {
        return this.loadCounter;
    }

    public final ListenerTask getManualDiskLoadTask() {
        return this.manualDiskLoadTask;
    }

    public final Map<String, Integer> getMap() {
        return this.map;
    }

    public final String[] getNames() {
        return this.names;
    }

    public final SoundPool getPool() {
        return this.pool;
    }

    public final SoundManager getSoundManager() {
        return this.soundManager;
    }

    public final void setLoadCounter(int loadCounter) {
        this.loadCounter = loadCounter;
    }
}
