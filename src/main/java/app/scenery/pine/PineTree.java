/*
 * Builds one PineSway for each child container of the pine's display object except "trunk_mc", and
 * sways them all from a shared timer. The timer runs only while the part is playing, the sways
 * exist and the wind speed is nonzero. This is rechecked on attach, on play changes and on weather
 * or full context changes. doAttach creates the sways, and doDetach stops the timer, releases them
 * and drops the list. Context deltas are forwarded to each sway so it can refresh its wind and
 * colors.
 */
package app.scenery.pine;

import java.util.ArrayList;

import app.landscape.LandscapePart;
import app.landscape.region.context.LandscapeDelta;
import rs.lib.mp.Logger;
import lib.android.util.PathUtils;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.time.Timer;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class PineTree extends LandscapePart {

    private ArrayList<PineSway> branchesList;
    private Timer timer;

    public PineTree() {
        super("pine_mc");

        // At a timeScale of 1 this is about 33.3 ms, roughly 30 ticks per second.
        this.timer = new Timer((long)(33.333332F * Logger.timeScale));
        this.timer.onChange.add((LibEventListener) timerListener);
        StaticObjectPart trunk = new StaticObjectPart("trunk_mc", 400f);
        add(trunk);

    }

    private void updateTimerState() {
        float windSpeed = context.getWindSpeed();
        boolean play = isPlay() && branchesList != null && windSpeed != 0;
        this.timer.setRunning(play);

    }

    private void update() {
        updateTimerState();
    }

    protected void doAttach() {
       // With no display object the list stays null, so the timer never starts.
       if(dob == null) return;
        branchesList = new ArrayList<PineSway>();

        ArrayList groups = new ArrayList();
        int size = getContainer().getChildren().size();
        for (int i = 0; i <size;i++)
        {
            // Every non-null child other than "trunk_mc" must be a container, or this cast fails.
            DisplayObjectContainer dob = (DisplayObjectContainer)getContainer().getChildAt(i);
            if (dob == null) continue;
            if (PathUtils.isEqual(dob.name, "trunk_mc")) continue;
            groups.add(dob);
        }

        size = groups.size();
        for(int i = 0; i < size; i++) {
            DisplayObjectContainer group = (DisplayObjectContainer)groups.get(i);
            PineSway link = new PineSway(context, group, getVectorScale());
            branchesList.add(link);
        }

        update();

    }

    protected void doDispose() {
        this.timer.onChange.remove((LibEventListener)timerListener);
        this.timer.stop();
        this.timer = null;
    }

    protected void doDetach() {
        // The timer stops before the list is dropped, so the tick listener never sees a null list.
        timer.stop();
        if(branchesList == null) return;
        for(int i = 0; i < branchesList.size(); i++) {
            branchesList.get(i).release();
        }

        branchesList = null;
    }

    private LibEventListener timerListener = new LibEventListener<LibEvent>() {
        public void onEvent(LibEvent e) {
            for(int i = 0; i < branchesList.size(); i++) {
                branchesList.get(i).sway();
            }
        }
    };

    protected void doLandscapeContextChange(LandscapeDelta delta) {
       if(branchesList == null) return;
        PineSway branch;
        for(int i = 0; i < branchesList.size(); i++) {
            branch = branchesList.get(i);
            branch.handleContextChange(delta);
        }
        if(delta.allChanged || delta.weatherChanged) update();

    }

    protected void doPlay(boolean isPlay) {
        updateTimerState();
    }




}
