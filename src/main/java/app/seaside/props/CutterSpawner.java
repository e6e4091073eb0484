/*
 * Keeps cutters moving across the sea part. On attach it places two cutters mid-path when the wind
 * speed is a non-negative number, then schedules the spawn timer. Each timer tick launches a
 * random cutter from an edge and reschedules it 5 to 30 seconds later, but only while playing with
 * positive wind. A special event matching w also launches one, and finished cutters come back
 * through disposeCutter.
 */
package app.seaside.props;

import app.landscape.LandscapePart;
import lib.android.util.PathUtils;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.strings.RandomUtil;
import rs.lib.mp.time.Timer;

public class CutterSpawner extends LandscapePart {
    private Timer spawnTimer;
    private LibEventListener<LibEvent> spawnListener = (e) -> onSpawnTimer(e);

    public CutterSpawner() {
        spawnTimer = new Timer(1000, 1);
    }

    private CutterPart spawnRandom() {
        return spawnAt(-1);
    }

    private CutterPart spawnAt(int type) {
        if (type == -1) {
            type = randomType();
        }
        CutterPart cutter = new CutterPart(type);
        add(cutter);
        // A cutter whose asset could not be built has no dob after add, so it is removed and null
        // is returned; callers must check for null.
        if (cutter.dob == null) {
            remove(cutter);
            return null;
        }
        return cutter;
    }

    private int randomType() {
        float r = (float)Math.random();
        // Gives about 20% type 2, 10% type 1 and 70% type 0; for example, r = 0.25 gives type 1.
        if (r < 0.2) {
            return 2;
        }
        if (r < 0.3) {
            return 1;
        }
        return 0;
    }

    private void onSpawnTimer(LibEvent e) {
        if (!isAttached) throw new RuntimeException("not attached");
        CutterPart cutter = spawnRandom();
        
        if(cutter != null) {
            cutter.launch();
        }

        updateNextSpawn();
    }

    private void populate() {
        float speed = context.getLocationRenderer().wind.speed.getValue();
        if (Float.isNaN(speed)) return;
        if (speed < 0) return;
        int count = 2;
        for (int i = 0; i < count; i++) {
            CutterPart cutter = spawnAt(-1);
            if(cutter != null) {
                cutter.spawn(true);
            }
        }
    }

    private void updateNextSpawn() {
        // The timer is stopped first, so a paused or windless state leaves no spawn pending.
        spawnTimer.stop();
        float speed = context.getLocationRenderer().wind.speed.getValue();
        // NaN wind fails this comparison, so it also stops spawning.
        boolean active = isPlay() && speed > 0;
        if (!active) return;

        float delaySec = RandomUtil.randomBetween(5, 30);
        long delayMs = (long)(delaySec * 1000);
        spawnTimer.setDelay(delayMs);
        spawnTimer.reset();
        if (isPlay()) {
            spawnTimer.start();
        }
    }

    public SeaLandscapePart getParts() {
        return (SeaLandscapePart)parent;
    }

    @Override
    protected void doAttach() {
        populate();
        updateNextSpawn();
        spawnTimer.tickEvent.addListener(spawnListener);
    }

    @Override
    protected void doDetach() {
        removeAll();
        spawnTimer.tickEvent.removeListener(spawnListener);
        spawnTimer.stop();
        
    }

    @Override
    protected void doPlay(boolean play) {
        // Pausing also reschedules: updateNextSpawn stops the timer, and on resume it picks a
        // fresh delay instead of continuing the old one.
        spawnTimer.setPlay(play);
        updateNextSpawn();
    }

    @Override
    protected boolean doSpecialEvent(String event) {
        if (PathUtils.matches(event, "w")) {
            CutterPart cutter = spawnRandom();
            if(cutter != null) {
                cutter.launch();
            }
            return true;
        }
        return false;
    }

    /**
     * Called back by cutter
     */
    void disposeCutter(CutterPart cutter) {
        cutter.dispose();
    }
}
