/*
 * Plays one asset through Android MediaPlayer, mixing its own volume, pan and enable switch with
 * the SoundManager volume. Playback is lazy: setPlayRequested(true) calls prepare, which opens the
 * asset and starts asynchronous preparation, and onPrepared then applies the stored gains and
 * recomputes the play state. Every setter and each manager change event funnels into updateVolume
 * and updatePlayState, and setStarted turns the combined condition into start or pause calls. The
 * manager listener is added and removed through posted actions, and dispose releases the player.
 */
package app.sound;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import lib.android.AndroidApp;
import rs.lib.mp.Logger;

import rs.lib.mp.LogContext;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.sound.SoundManager;
import rs.lib.mp.strings.PathUtils;

/**
 * Sound based on Android MediaPlayer.
 */
public final class MediaPlayerSound {
    private final SoundManager soundManager;
    private MediaPlayer player;
    private String path;
    private float volume = 1.0f;
    private float pan = 0.0f;
    /**
     * Set before the asset is opened, so prepare does its work at most once, even when opening
     * fails.
     */
    private boolean sourceLoaded;
    /**
     * False until MediaPlayer reports prepared; volume, start and pause calls on the player are
     * held back until then.
     */
    private boolean prepared;
    private boolean enabled = true;
    private float leftVolume = 0.5f;
    private float rightVolume = 0.5f;
    private final LibEventListener<Object> listener;
    private boolean playRequested;
    /**
     * Only becomes true while prepared is true, because updatePlayState includes prepared in the
     * value it passes to setStarted.
     */
    private boolean started;
    private MediaPlayer.OnPreparedListener preparedListener;
    private final MediaPlayer.OnErrorListener errorListener;

    public MediaPlayerSound(SoundManager manager, String path) {
        this.listener = new LibEventListener<Object>() {
            @Override
            public void onEvent(Object e) {
                updatePlayState();
                updateVolume();
            }
        };
        this.errorListener = MediaPlayerSound::onError;
        this.soundManager = manager;

        // The subscription is posted instead of made here, so manager change events reach this
        // sound only after the posted action has run.
        PlatformKt.getPlatformFactoryAlt().post(new AddListenerAction());

        // A path with no extension gets .mp3 appended, so "rain" becomes "rain.mp3".
        if (PathUtils.getExtension(path) == null) {
            path = path + ".mp3";
        }
        this.path = path;
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setOnErrorListener(errorListener);
        updateVolume();
        MediaPlayer.OnPreparedListener prepared = player -> onPrepared(this, player);
        this.preparedListener = prepared;
    }

    /**
     * Logs both codes and returns false, leaving the error unhandled from MediaPlayer's point of
     * view.
     */
    private static final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Logger.warn("MediaPlayer error, what=" + what + ", extra=" + extra);
        return false;
    }

    /**
     * Posted action that subscribes the listener to the manager's change signal; invoke returns
     * Unit as Kotlin function types require.
     */
    class AddListenerAction extends Lambda implements Function0 {
        AddListenerAction() {
            super(0);
        }

        public void addListenerAction() {
            soundManager.changeSignal.add(listener);
        }

        @Override
        public Object invoke() {
            addListenerAction();
            return Unit.INSTANCE;
        }
    }

    private static final void onPrepared(MediaPlayerSound sound, MediaPlayer player) {
        sound.prepared = true;
        sound.updateVolume();
        sound.updatePlayState();
    }

    /**
     * Equal values return early, so start and pause are issued only on a change, and no player
     * call is made before preparation.
     */
    private final void setStarted(boolean value) {
        if (value == started) {
            return;
        }
        started = value;
        if (!value) {
            if (!prepared) {
            } else {
                try {
                    player.pause();
                } catch (IllegalStateException e) {
                    Logger.error("RsMediaPlayer.pause(), IllegalStateException", LogContext.current());
                }
            }
        } else if (!prepared) {
        } else {
           try {
                player.start();
            } catch (IllegalStateException e) {
                Logger.error("RsMediaPlayer.playSound(), IllegalStateException", LogContext.current());
            }
        }
    }

    /**
     * Pan is split linearly between the two channels, scaled by this volume, doubled and scaled by
     * the manager volume; for example pan 0.5 at volume 1 and manager volume 1 gives left 0.5/2*2
     * = 0.5 and right 1.5/2*2 = 1.5.
     */
    private final void updateVolume() {
        // Same gains as PooledSound: pan 0 (centre) gives 1 left and 1 right at full volumes.
        float leftVol = Math.max(0.0f, (1 - pan) / 2.0f * volume);
        leftVolume = leftVol * 2 * soundManager.getVolume();
        float rightVol = Math.max(0.0f, (1 + pan) / 2.0f * volume);
        rightVolume = rightVol * 2 * soundManager.getVolume();
        if (!prepared) {
            return;
        }
        try {
            player.setVolume(leftVolume, rightVolume);
        } catch (IllegalStateException e) {
            Logger.logException(e);
        }
    }

    private final void updatePlayState() {
        // Plays only while play is requested, the player is prepared, the sound is enabled and the
        // manager volume is above zero; if any of these is false, the player is paused.
        setStarted(playRequested && prepared && enabled && soundManager.getVolume() > 0);
    }

    public final SoundManager getSoundManager() {
        return this.soundManager;
    }

    public final void prepare() {
        String path = this.path;
        if (path == null || sourceLoaded) {
            return;
        }
        sourceLoaded = true;
        AssetManager assets = AndroidApp.Companion.getInstance().getAssets();
        try {
            // The asset is looked up under the manager's assets path joined with a slash, and any
            // open or data-source failure is logged and ends preparation with sourceLoaded still
            // true.
            AssetFileDescriptor assetFileDescriptor = assets.openFd(soundManager.getAssetsPath() + '/' + path);
            this.player.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
        } catch (IllegalArgumentException e) {
            Logger.logException(e);
            return;
        } catch (IllegalStateException e) {
            Logger.logException(e);
            return;
        } catch (IOException e) {
            Logger.logException(e);
            return;
        }

        // The prepared listener is attached just before prepareAsync and cleared again if that
        // call throws.
        this.player.setOnPreparedListener(preparedListener);
        try {
            player.prepareAsync();
        } catch (Exception e) {
            Logger.logError("native.prepareAsync()", e);
            this.player.setOnPreparedListener(null);
        }
    }

    public final void setPlayRequested(boolean value) {
        if (playRequested == value) {
            return;
        }
        if (!value) {
            playRequested = false;
            updatePlayState();
        } else {
            // The first play request starts preparation; because prepareAsync is asynchronous, the
            // updatePlayState call below normally finds prepared false, and playback then begins
            // from onPrepared.
            if (path != null) {
                prepare();
            }
            playRequested = true;
            updatePlayState();
        }
    }

    public final void setLooping(boolean looping) {
        this.player.setLooping(looping);
    }

    /**
     * Pan is clamped to -1..1, so 1.7 becomes 1, and the channel gains are recomputed.
     */
    public final void setPan(float value) {
        if (pan == value) {
            return;
        }
        pan = Math.min(1.0f, Math.max(-1.0f, value));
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
        volume = Math.min(1.0f, Math.max(0.0f, value));
        updateVolume();
    }

    /**
     * Callbacks are detached before release so that none of them fires on the released player;
     * removing the manager listener is posted, just as adding it was.
     */
    public final void dispose() {
        player.setOnPreparedListener(null);
        player.setOnErrorListener(null);
        player.release();
        PlatformKt.getPlatformFactoryAlt().post(new RemoveListenerAction());
    }

    class RemoveListenerAction extends Lambda implements Function0 {
        RemoveListenerAction() {
            super(0);
        }

        public void removeListenerAction() {
            soundManager.changeSignal.remove(listener);
        }

        @Override
        public Object invoke() {
            removeListenerAction();
            return Unit.INSTANCE;
        }
    }
}
