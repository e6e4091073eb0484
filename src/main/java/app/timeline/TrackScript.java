/*
 * Runs a movie clip track as a script and counts the player's frame events to decide when the
 * script finishes. doStart moves the player to its start or end frame, hooks the frame listener
 * and sets the timer to match the script's play state. doPlay keeps the timer in step while the
 * script is running. Each frame event goes first to the public listener; then, for a finite repeat
 * count, it decrements the count and finishes the script at zero. doCancel and doFinish unpause
 * the timer and unhook the listener.
 */
package app.timeline;

import rs.lib.mp.Logger;
import rs.lib.mp.display.MovieClipPlayer;
import rs.lib.mp.script.Script;

public class TrackScript extends Script {
    public MovieClipPlayer.FrameListener listener;
    private MovieClipPlayer myTrack;
    private MovieClipPlayer.FrameListener myTrackListener = new MovieClipPlayer.FrameListener() {
        @Override
        public void onEvent(MovieClipPlayer movieClipPlayer) {
            MovieClipPlayer.FrameListener frameListener = TrackScript.this.listener;
            if (frameListener != null) {
                frameListener.onEvent(movieClipPlayer);
            }
            // Events that arrive while the script is not running still reach the public listener,
            // but they do not count toward the repeat count.
            if (!TrackScript.this.isRunning) {
                return;
            }
            // A repeat count of -1 means endless repetition.
            if (TrackScript.this.myRepeatCount == -1) {
                TrackScript.this.myTrack.setTimerPaused(!TrackScript.this.isPlay());
                return;
            }
            // With the default count of 1, the first counted event finishes the script; a count of
            // 3 finishes it on the third event.
            TrackScript.this.myRepeatCount--;
            if (TrackScript.this.myRepeatCount == 0) {
                TrackScript.this.finish();
            }
        }
    };
    private int myRepeatCount = 1;

    @Override
    protected void doCancel() {
        this.myTrack.setTimerPaused(false);
        this.myTrack.onFrame = null;
    }

    @Override
    protected void doFinish() {
        this.myTrack.setTimerPaused(false);
        this.myTrack.onFrame = null;
    }

    @Override
    protected void doPlay(boolean play) {
        if (!this.isRunning) {
            return;
        }
        // The player's timer is paused exactly when the script is not playing.
        this.myTrack.setTimerPaused(!play);
    }

    @Override
    protected void doStart() {
        MovieClipPlayer movieClipPlayer = this.myTrack;
        // With no player set, the script logs a warning and starts without hooking anything.
        if (movieClipPlayer == null) {
            Logger.warning("TrackScript.doStart(), myTrack missing");
            return;
        }
        // A player that is playing restarts from its start frame; otherwise it jumps to its end
        // frame.
        if (movieClipPlayer.isPlaying()) {
            this.myTrack.gotoStartFrame();
        } else {
            this.myTrack.gotoEndFrame();
        }
        movieClipPlayer.onFrame = this.myTrackListener;
        if (this.myRepeatCount == -1) {
            movieClipPlayer.setPlayOnce(true);
        }
        this.myTrack.setTimerPaused(!isPlay());
    }

    public void setRepeatCount(int count) {
        // Zero is rejected with a warning, and the previous count is kept.
        if (count == 0) {
            Logger.warning("TrackScript.repeatCount(), unexpected repeatCount, n=" + count);
            return;
        }
        this.myRepeatCount = count;
    }

    public TrackScript(MovieClipPlayer movieClipPlayer) {
        this.myTrack = movieClipPlayer;
    }
}
