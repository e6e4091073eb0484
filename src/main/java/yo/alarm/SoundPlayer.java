/*
 * Wraps a single MediaPlayer for alarm sounds. play() first stops the current player, resolves the
 * uri through AlarmSounds, and builds a new looping player with alarm usage; stop() stops and
 * releases it. player is non-null only after a start succeeded, which is all isPlaying() checks.
 */
package yo.alarm;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import rs.lib.mp.Logger;
import yo.alarm.lib.AlarmSounds;

/**
 * Plays one alarm sound at a time, looping on the alarm stream, until stopped.
 */
public class SoundPlayer {
    private final Context context;
    private MediaPlayer player;

    public SoundPlayer(Context context) {
        this.context = context;
    }

    /**
     * The silent uri plays nothing; any playing sound is stopped first.
     */
    public void play(Uri uri) {
        stop();
        Uri actual = AlarmSounds.resolve(context, uri);
        // A null result leaves nothing playing, since stop() has already run.
        if (actual == null) {
            return;
        }
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            mp.setDataSource(context, actual);
            mp.setLooping(true);
            // prepare() is synchronous and blocks the calling thread until the source is ready.
            mp.prepare();
            mp.start();
            // Assigned only after start() returns, so a failure leaves isPlaying() false and the
            // failed player released.
            player = mp;
        } catch (Exception e) {
            Logger.warning("SoundPlayer", "play: failed, uri=" + actual + ", " + e);
            mp.release();
        }
    }

    public boolean isPlaying() {
        return player != null;
    }

    public void stop() {
        MediaPlayer mp = player;
        if (mp == null) {
            return;
        }
        // Cleared before stopping, so the instance counts as stopped even if stop() throws.
        player = null;
        try {
            mp.stop();
        } catch (IllegalStateException e) {
            // not started
        }
        mp.release();
    }

    public void release() {
        stop();
    }
}
