/*
 * Spawns motor vessels one at a time on a random timer and owns the sound pool that those vessels
 * use for horns. While playing, each timer tick creates a MotorVesselPart in slot 3, starts it
 * from the channel edge and arms the next tick. Finished vessels come back through disposeVessel,
 * and detaching removes all children and stops the timer.
 */
package app.seaside.props;

import app.landscape.LandscapePart;

import base.core.media.pool.SoundPool;
import lib.android.util.PathUtils;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.strings.RandomUtil;
import rs.lib.mp.time.Timer;

public class MotorVesselSpawner extends LandscapePart {

    private SoundPool soundPlayer;
    private Timer spawnTimer;
    /**
     * A failed build yields null, and the next spawn is armed either way.
     */
    private LibEventListener<LibEvent> spawnListener = (LibEvent e) -> {
        MotorVesselPart vessel = createVessel();
        if (vessel != null) vessel.reset();
        updateNextSpawn();
    };

    public MotorVesselSpawner() {
        spawnTimer = new Timer(1000, 1);
    }

    /**
     * Always uses slot 3, the last vesselConfigs entry. A null dob after add marks a failed build,
     * so the part is removed and null returned.
     */
    private MotorVesselPart createVessel() {
        MotorVesselPart vessel = new MotorVesselPart(3);
        this.add(vessel);
        if (vessel.dob == null) {
            this.remove(vessel);
            vessel = null;
        }

        return vessel;
    }

    private void updateNextSpawn() {
        boolean validate = isPlay();
        // Stopping first makes a pause cancel any pending spawn.
        spawnTimer.stop();
        if (!validate) return;
        // Waits 0 to 600 s when no vessel exists and 60 to 600 s when any does; e.g. a draw of 90
        // gives 90000 ms.
        long time = (long) (RandomUtil.range(this.children.size() > 0 ? 1 * 60: 0, 10* 60) * 1000);// sec in 1/1000 unit as timer expects it
        spawnTimer.setDelay(time);
        spawnTimer.reset();
        spawnTimer.start();
    }

    public SeaLandscapePart getSea(){
        return (SeaLandscapePart) parent;
    }

    public SoundPool getSoundPlayer() {
        return soundPlayer;
    }

    @Override
    protected void doAttach() {
        updateNextSpawn();
        spawnTimer.onTick.add(spawnListener);
    }

    @Override
    protected void doDetach() {
        removeAll();
        spawnTimer.onTick.remove(spawnListener);
        spawnTimer.stop();
    }

    @Override
    protected void doDispose() {
        if (soundPlayer != null) soundPlayer.dispose();
    }

    @Override
    protected void doInit() {
        // Without a sound manager soundPlayer stays null, and getSoundPlayer returns null;
        // MotorVesselPart checks for that before every horn.
        if (getSoundManager() != null) soundPlayer = new SoundPool(getSoundManager());
    }

    @Override
    protected void doPlay(boolean play) {
        updateNextSpawn();
        if (soundPlayer != null) soundPlayer.setPlay(play);
    }

    @Override
    protected boolean doSpecialEvent(String name) {
        // This named event spawns a vessel at once and leaves the spawn timer as it is.
        if (PathUtils.equal(name, "e")) {
            MotorVesselPart vessel = createVessel();
            if (vessel != null) vessel.reset();
            return true;
        }
        return false;
    }

    void disposeVessel(MotorVesselPart part) {
        part.dispose();
    }
}
