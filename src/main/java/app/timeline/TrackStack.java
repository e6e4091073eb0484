/*
 * Keeps movie clip players keyed by name, and only the selected track's movie is a child of this
 * container. addTrack registers a player under its name and shows its movie if that name is
 * already selected, so a name can be selected before its track arrives. selectTrackByName unpauses
 * and detaches the previous track's movie, then attaches the new one. removeAll, which also runs
 * before the children are disposed, detaches the selected movie, disposes every player and leaves
 * the map null.
 */
package app.timeline;

import java.util.HashMap;

import rs.lib.mp.Logger;
import lib.android.util.PathUtils;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.MovieClip;
import rs.lib.mp.display.MovieClipPlayer;

public class TrackStack extends DisplayObjectContainer {
    private boolean closed = false;
    private HashMap<String, MovieClipPlayer> myNameToTrack = new HashMap<>();
    private String mySelectedName;

    public TrackStack(MovieClip[] movieClipArr) {
        if (movieClipArr != null) {
            addTracks(movieClipArr);
        }
    }

    public void addTrack(MovieClipPlayer movieClipPlayer) {
        if (movieClipPlayer == null) {
            Logger.warning("TrackStack.add(), track missing");
            return;
        }
        String name = movieClipPlayer.getName();
        // A player without a name is only logged and is not stored. For a duplicate name, the
        // first player registered stays.
        if (name == null) {
            Logger.warning("TrackStack.add(), name missing, track.mc=" + movieClipPlayer.getMovie());
        } else if (this.myNameToTrack.get(name) != null) {
            Logger.warning("TrackStack.add(), track is already added, name=" + name);
        } else {
            this.myNameToTrack.put(name, movieClipPlayer);
            // Attaches the movie here when its name was selected before this track was added.
            if (name.equals(this.mySelectedName)) {
                addChild(movieClipPlayer.getMovie());
            }
        }
    }

    public void addTracks(MovieClip[] movieClipArr) {
        for (int i = 0; i < movieClipArr.length; i++) {
            // Each clip is wrapped in a new player, and that player's name becomes its key.
            addTrack(new MovieClipPlayer(movieClipArr[i]));
        }
    }

    public MovieClipPlayer getSelectedTrack() {
        String selectedName = this.mySelectedName;
        if (selectedName == null) {
            return null;
        }
        return this.myNameToTrack.get(selectedName);
    }

    public MovieClipPlayer getTrack(String name) {
        return this.myNameToTrack.get(name);
    }

    @Override
    protected void doBeforeChildrenDispose() {
        removeAll();
    }

    public void selectTrack(MovieClipPlayer movieClipPlayer) {
        // Selection goes by name, so any registered player with the same name is the one shown.
        selectTrackByName(movieClipPlayer.getName());
    }

    public MovieClipPlayer selectTrackByName(String name) {
        if (this.closed) {
            return null;
        }
        // Reselecting the current name returns its track without touching the children.
        if (PathUtils.isEqual(this.mySelectedName, name)) {
            return this.myNameToTrack.get(this.mySelectedName);
        }
        String previousName = this.mySelectedName;
        if (previousName != null) {
            MovieClipPlayer movieClipPlayer = this.myNameToTrack.get(previousName);
            if (movieClipPlayer == null) {
                Logger.warning("TrackStack.selectTrackByName(), not found, name=" + this.mySelectedName);
            } else {
                // The outgoing track's timer is unpaused as its movie is detached.
                movieClipPlayer.setTimerPaused(false);
                removeChild(movieClipPlayer.getMovie());
            }
        }
        // The name is stored even when no track has it yet, so a later addTrack can show it. A
        // null name clears the selection.
        this.mySelectedName = name;
        if (name == null) {
            return null;
        }
        MovieClipPlayer track = this.myNameToTrack.get(name);
        if (track == null) {
            return null;
        }
        addChild(track.getMovie());
        return track;
    }

    public void removeAll() {
        HashMap<String, MovieClipPlayer> hashMap = this.myNameToTrack;
        // Because the map is set to null at the end, a second call only logs this warning.
        if (hashMap == null) {
            Logger.warning("TrackStack.removeAll(), myNameToTrack==null");
            return;
        }
        MovieClipPlayer selectedTrack = getSelectedTrack();
        if (selectedTrack != null) {
            removeChild(selectedTrack.getMovie());
        }
        for (String name : this.myNameToTrack.keySet()) {
            MovieClipPlayer movieClipPlayer = this.myNameToTrack.get(name);
            if (movieClipPlayer != null) {
                // Every player must be on its movie's thread. Otherwise an
                // IllegalThreadStateException stops the loop, leaving earlier players disposed and
                // the map still filled.
                if (!movieClipPlayer.getMovie().getThreadController().isCurrentThread()) {
                    throw new IllegalThreadStateException("not an mc thread");
                }
                movieClipPlayer.dispose();
            }
        }
        this.myNameToTrack.clear();
        this.myNameToTrack = null;
    }
}
