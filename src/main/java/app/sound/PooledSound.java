/*
 * Plays one looping sound through Android SoundPool, either by loading an asset into its own pool
 * on first activation or by using a sample id already loaded into a pool it is given. setActive,
 * setEnabled, setPan, setVolume and manager change events all feed updatePlayState and
 * updateVolume, which combine these inputs with the SoundManager volume. setPlaybackState plays a
 * stream once and afterwards pauses and resumes that same stream id. dispose marks the sound
 * disposed, disables it, posts removal of the manager listener and releases the pool.
 */
package app.sound;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import lib.android.AndroidApp;
import lib.android.system.settings.LocationSettingsNavigator;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.sound.SoundManager;
import rs.lib.mp.strings.PathUtils;

/**
 * Pooled sound based on Android SoundPool.
 */
public final class PooledSound {
    private final SoundManager soundManager;
    private SoundPool pool;
    /**
     * -1 means no sample has been loaded yet; setActive checks it to decide whether loadSound must
     * run.
     */
    private int soundId = -1;
    /**
     * Stream priority passed to SoundPool.play().
     */
    public int priority;
    private float rate;
    private String path;
    /**
     * Stays -1 until the first play call; after that the same stream is paused and resumed instead
     * of being played again.
     */
    private int streamId = -1;
    private boolean disposed;
    private float leftVolume;
    private float rightVolume;
    private float volume;
    private float pan;
    private boolean enabled;
    private boolean isActive;
    /**
     * Becomes true when a load-complete callback arrives, or at construction when a loaded sample
     * is supplied; playback and live volume changes wait for it.
     */
    private boolean loaded;
    private final LibEventListener<Object> listener;
    private final SoundPool.OnLoadCompleteListener loadListener;

    public PooledSound(SoundManager manager) {
        this.rate = 1.0f;
        enabled = true;
        volume = 1.0f;
        pan = 0.0f;
        leftVolume = 0.5f;
        rightVolume = 0.5f;
        listener = new LibEventListener<Object>() {
            @Override
            public void onEvent(Object e) {
                // Manager events that arrive after dispose are ignored, because the posted
                // listener removal may not have run yet.
                if (disposed) {
                    return;
                }
                updatePlayState();
                updateVolume();
            }
        };
        this.soundManager = manager;
        PlatformKt.getPlatformFactoryAlt().post(new AddListenerAction());
        String path = this.path;
        if (path != null && PathUtils.getExtension(path) == null) {
            this.path = this.path + ".mp3";
        }
        updateVolume();
        this.loadListener = PooledSound.this::onLoadComplete;
    }

    public PooledSound(SoundManager manager, String path) {
        this(manager);
        this.path = path != null && PathUtils.getExtension(path) == null ? path + ".mp3" : path;
        this.pool = LocationSettingsNavigator.Companion.createSoundPool(4, AudioManager.STREAM_MUSIC, 0);
    }

    public PooledSound(SoundManager manager, SoundPool soundPool, int soundId) {
        this(manager);
        this.pool = soundPool;
        this.soundId = soundId;
        // The sample counts as ready, so activating the sound plays it without calling loadSound.
        loaded = true;
    }

    private final void onLoadComplete(SoundPool soundPool, int sampleId, final int status) {
        // A failed load is reported together with its path, but loaded is set either way, so the
        // play state is always recomputed.
        if (status != 0) {
            final CrashReporter.Companion companion = CrashReporter.Companion;
            companion.setStringKey("path", path);
            companion.report(new IllegalStateException("sound load error"));
        }
        loaded = true;
        updatePlayState();
    }

    private final void setPlaybackState(boolean playRequested) {
        if (!playRequested) {
            if (streamId != -1) {
                this.pool.pause(streamId);
            }
        } else {
            if (streamId != -1) {
                this.pool.resume(streamId);
            } else if (!loaded) {
            } else  {
                // Loop count -1 makes SoundPool repeat the sample until it is paused or stopped;
                // the returned id is kept for later pause, resume and volume calls.
                streamId = this.pool.play(soundId, leftVolume, rightVolume, priority, -1, rate);
            }
        }
    }

    private final void updateVolume() {
        // pan 0 (centre) at volume 1 and manager volume 1 gives left (1-0)/2*1*2 = 1 and right
        // (1+0)/2*1*2 = 1.
        float leftVol = kotlin.ranges.RangesKt.coerceAtLeast(0.0f, (1 - pan) / 2.0f * volume);
        leftVolume = leftVol * 2 * soundManager.getVolume();
        float rightVol = kotlin.ranges.RangesKt.coerceAtLeast(0.0f, (1 + pan) / 2.0f * volume);
        rightVolume = rightVol * 2 * soundManager.getVolume();
        // New gains go to the pool only for a live stream of a loaded sample; otherwise they are
        // kept and passed to the next play call.
        if (!loaded) {
        } else if (streamId != -1) {
            this.pool.setVolume(streamId, leftVolume, rightVolume);
        }
    }

    private final void updatePlayState() {
        // Playback needs the sound to be active, loaded and enabled, with a manager volume above
        // zero; if any of these is false, the live stream is paused.
        setPlaybackState(isActive && loaded && enabled && soundManager.getVolume() > 0);
    }

    public final SoundManager getSoundManager() {
        return this.soundManager;
    }

    public final void loadSound() {
        AssetManager assets = AndroidApp.Companion.getInstance().getAssets();
        AssetFileDescriptor assetFileDescriptor = null;
        try {
            String path = this.path;
            if (path == null) {
                // Only IOException is caught below, so a missing path makes this exception
                // propagate out of loadSound.
                throw new IllegalStateException("Required value was null.");
            }

            assetFileDescriptor = assets.openFd(soundManager.getAssetsPath() + '/' + path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The completion listener is attached before load, and the returned sample id is stored so
        // that later activations skip loading.
        this.pool.setOnLoadCompleteListener(loadListener);
        this.soundId = this.pool.load(assetFileDescriptor, 1);
    }

    public final void setActive(boolean value) {
        if (isActive == value) {
            return;
        }
        isActive = value;
        // The first activation without a sample only starts the load; playback then begins when
        // onLoadComplete calls updatePlayState.
        if (value && soundId == -1) {
            loadSound();
        } else {
            updatePlayState();
            updateVolume();
        }
    }

    public final void setPan(float value) {
        if (pan == value) {
            return;
        }
        // Pan is clamped to -1..1 before the gains are recomputed; setVolume clamps volume to 0..1
        // in the same way.
        pan = kotlin.ranges.RangesKt.coerceAtMost(1.0f, kotlin.ranges.RangesKt.coerceAtLeast(-1.0f, value));
        updateVolume();
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        updatePlayState();
    }

    public final void setVolume(float value) {
        if (volume == value) {
            return;
        }
        volume = kotlin.ranges.RangesKt.coerceAtMost(1.0f, kotlin.ranges.RangesKt.coerceAtLeast(0.0f, value));
        updateVolume();
    }

    public final void dispose() {
        disposed = true;

        class RemoveListenerAction extends Lambda implements Function0 {
            RemoveListenerAction() {
                super(0);
            }

            public void invokeInternal() {
                soundManager.changeSignal.remove(listener);
            }

            @Override
            public Object invoke() {
                invokeInternal();
                return Unit.INSTANCE;
            }
        }

        PlatformKt.getPlatformFactoryAlt().post(new RemoveListenerAction());
        // Disabling pauses any live stream before the pool is released.
        setEnabled(false);
        this.pool.setOnLoadCompleteListener(null);
        this.pool.release();
    }


    class AddListenerAction extends Lambda implements Function0 {
        AddListenerAction() {
            super(0);
        }

        public final void invokeInternal() {
            soundManager.changeSignal.add(listener);
        }

        @Override
        public Object invoke() {
            invokeInternal();
            return Unit.INSTANCE;
        }
    }
}
