package rs.lib.mp.display;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rs.lib.mp.Logger;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.time.Timer;

/**
 * Drives a [MovieClip] through its frames on a ticker, with optional start/end windows
 * and a frame-reached callback. The player owns its [MovieClip] and disposes it in
 * [dispose].
 *
 * Forward and reverse playback:
 *  - forward: [startFrame] → [endFrame], stepping +1.
 *  - reverse: [endFrame] → [startFrame], stepping -1. Set via [setPlaying], using
 *    [gotoFrame] / [setEndFrame] to scope the range.
 *
 * [onFrame] fires once per full playback pass (at end-frame in forward mode, at
 * start-frame in reverse mode).
 */
public final class MovieClipPlayer {
    private final MovieClip movie;
    private boolean playing = true;

    private int startFrame = -1;
    private int endFrame = -1;
    private boolean playOnce;
    private boolean stopAtEnd;
    private final Timer timer;
    private String customName;

    // A single listener instance, so that dispose() removes the one that was added
    private final Function1<LibEvent, Unit> tickListener = new Function1<LibEvent, Unit>() {
        @Override
        public Unit invoke(LibEvent event) {
            MovieClipPlayer.dispatchTick(MovieClipPlayer.this, event);
            return Unit.INSTANCE;
        }
    };

    /** Callback target for [onFrame]. */
    public interface FrameListener {
        void onEvent(MovieClipPlayer player);
    }

    /** Fired when a playback pass completes — at end-frame forward, at start-frame reverse. */
    public FrameListener onFrame;

    public MovieClipPlayer(MovieClip mc) {
        this.startFrame = 1;
        this.endFrame = mc.getFrameCount();
        this.movie = mc;
        mc.stop();
        // The default tick is 33 ms, which is about 30 fps.
        this.timer = new Timer(33L);
        this.timer.onTick.add(tickListener);
    }

    public static final void dispatchTick(MovieClipPlayer player, LibEvent event) {
        player.tick(event);
    }

    private final void notifyListener() {
        FrameListener current = onFrame;
        if (current != null) {
            current.onEvent(this);
        }
    }

    private void tick(LibEvent event) {
        if (movie.parent == null) {
            Logger.logSevere("MovieClipPlayer.tick(), mc is not added to parent, name=" + (movie).name + ", uin=" + System.identityHashCode(timer));
        }
        // Frames here are 1-based, while the clip is 0-based, hence the -1 in gotoFrame calls
        // below.
        int frameIndex = movie.getFrameIndex() + 1;
        int start = startFrame;
        int end = endFrame;
        final boolean callListener;
        if (playing) {
            if (frameIndex == end) {
                // With playOnce set, playback wraps to start+1. Otherwise the timer stops at the
                // end frame.
                if (playOnce) frameIndex = start + 1;
                else {
                    timer.stop();
                    if (stopAtEnd) frameIndex = start;
                }
                callListener = true;
            }
            else {
                // This adds a second +1 on top of the one above, so forward playback advances two
                // clip frames per tick.
                frameIndex++;
                callListener = frameIndex == end;
            }
        }
        else {
            if (frameIndex == start) {
                if (playOnce) frameIndex = end - 1;
                else {
                    timer.stop();
                    if (stopAtEnd) frameIndex = end;
                }
                callListener = true;
            }
            else {
                frameIndex--;
                callListener = frameIndex == start;
            }
        }
        // Clamps to the end frame, for example after setEndFrame shrinks the range below the
        // current frame.
        if (frameIndex > end) {
            Logger.logSevere("frame > myEndFrame, fixed");
            frameIndex = end;
        }
        movie.gotoFrame(frameIndex - 1);
        if (callListener) notifyListener();
    }

    public final void dispose() {
        // The same tickListener instance that was added in the constructor is removed, so the
        // timer no longer references this player.
        timer.onTick.remove(tickListener);
        timer.stop();
        if (!movie.isDisposed()) movie.dispose();
    }

    public final MovieClip getMovie() {
        return movie;
    }

    public final String getName() {
        String custom = customName;
        return custom != null ? custom : movie.name;
    }

    public final void gotoEndFrame() {
        movie.gotoFrame(endFrame - 1);
    }

    public final void gotoStartFrame() {
        movie.gotoFrame(startFrame - 1);
    }

    public final boolean isPlaying() {
        return playing;
    }

    /** @param endFrameNumber 1-based inclusive end-frame; `-1` = the MC's last frame. */
    public final void setEndFrame(int endFrameNumber) {
        endFrame = endFrameNumber == -1 ? movie.getFrameCount() : endFrameNumber;
    }

    public final void setPlaying(boolean isPlaying) {
        playing = isPlaying;
    }

    public final void setFps(int fps) {
        // A fps of 0 gives an infinite delay, which the cast clamps to Long.MAX_VALUE.
        timer.setDelay((long)(1000f / fps));
    }

    public final void setPlayOnce(boolean playOnce) {
        this.playOnce = playOnce;
    }

    public final void setTimerPaused(boolean paused) {
        timer.setPlay(!paused);
    }

    public final void gotoFrame(int value) {
        // The value -1 means the first frame. The given frame also becomes the new start frame.
        int f = value == -1 ? 1 : value;
        startFrame = f;
        movie.gotoFrame(f - 1);
    }
}
