/*
 * A sky layer that spawns plane sprites and keeps them moving. Planes are shown only when the sky
 * model is not in full day. While playing, a one-minute timer calls tickSpawn, which may spawn a
 * plane when planes are shown and the width is known. Becoming visible, or a sky change that turns
 * planes on, defers the first population to the next doLayout through isPopulatePending. The plane
 * list changes only through planeAdded and planeRemoved.
 */
package yo.lib.gl.stage.sky.planes;

import java.util.ArrayList;

import app.landscape.region.context.LandscapeDelta;
import sky.layer.SkyChildLayer;
import sky.layer.SkyLayer;
import landscape.sky.classic.SkyDebugState;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.FloatRange;
import rs.lib.mp.Logger;
import rs.lib.mp.display.TextureSprite;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.strings.RandomUtil;
import rs.lib.mp.time.Timer;

import yo.lib.gl.stage.sky.ClassicSky;

public final class PlaneBox extends SkyChildLayer {
    /**
     * The period is 60000 ms, giving one spawn chance per minute.
     */
    private Timer spawnTimer = new Timer(60000L);
    private ArrayList<Plane> planes = new ArrayList<Plane>();
    private PlaneEesGenerator eesGenerator;
    private boolean arePlanesVisible;
    private boolean isPopulatePending;
    private final LibEventListener<LibEvent> tickSpawn;

    public PlaneBox(SkyLayer sky) {
        super(sky);
        this.eesGenerator = new PlaneEesGenerator(this);
        // Replaces the generator's fixed default angle with a random 2 to 5 degrees per segment.
        this.eesGenerator.setAngle((Object)(new FloatRange(2.0F, 5.0F)));
        this.tickSpawn = (LibEventListener<LibEvent>)(new LibEventListener<LibEvent>() {
            public void onEvent(LibEvent e) {
                float p;
                // Without a stage the tick is reported and no plane spawns.
                if (PlaneBox.this.getStage() == null) {
                    CrashReporter.Companion.report((Throwable)(new IllegalStateException("getStage() is null")));
                } else {
                    p = PlaneBox.this.getPlaneTickGenerationProbability();
                    if (PlaneBox.this.arePlanesVisible && Math.random() < (double)p && !Float.isNaN(PlaneBox.this.getWidth())) {
                        PlaneBox.this.spawnPlane();
                    }

                }
            }
        });
    }

    private final float getPlaneTickGenerationProbability() {
        // With zero or one plane every tick spawns; with two or more, about one tick in four does.
        return this.planes.size() > 1 ? 0.25F : 1.0F;
    }

    private final void populatePlanes() {
        byte spawned = 0;
        // About 20% of the time no plane is placed; otherwise two with 30% odds and one with 70%,
        // so overall 56% one, 24% two.
        if (Math.random() >= 0.20000000298023224D) {
            byte count;
            if (Math.random() < 0.30000001192092896D) {
                count = 2;
            } else {
                count = 1;
            }

            if (count > 0) {
                do {
                    ++spawned;
                    // Each initial plane gets a random phase in [0, 1).
                    this.spawnPlane().setPhase((float)Math.random());
                } while(spawned < count);
            }

        }
    }

    private final void removeAll() {
        // each disposed plane removes itself from the list through planeRemoved()
        while(this.planes.size() != 0) {
            Plane plane = this.planes.get(0);
            plane.dispose();
        }

    }

    private final Plane spawnPlane() {
        Plane plane = new Plane(this);
        plane.setEntryExitSegment(this.eesGenerator.generateSegment());
        TextureSprite trace = plane.getTrace();
        double minLength = 100.0;
        double lengthRandom = Math.random();
        double lengthRange = 400.0;
        // The trace length is 100 to 500, and its height is kept.
        trace.setSize((float)(minLength + lengthRandom * lengthRange), trace.getHeight());
        // The scale falls between 1.4 × 0.4 = 0.56 and 1.4 × 0.8 = 1.12.
        plane.setPlaneScale(1.4F * RandomUtil.randomFloat(0.4F, 0.8F));
        double minSpeed = 10.0;
        double speedRandom = Math.random();
        double speedRange = 15.0;
        // The speed falls between 10 and 25.
        plane.setSpeed((float)(minSpeed + speedRandom * speedRange));
        plane.setPlay(true);
        this.addChild(plane.getSprite());
        return plane;
    }

    private final boolean toShowPlanes() {
        // True whenever the sky model is not in full day.
        return this.getSkyModel().isFullDay() ^ true;
    }

    private final void updateLight() {
        int i = 0;

        for(int last = this.planes.size() - 1; i <= last; ++i) {
            Plane plane = this.planes.get(i);
            plane.updateLight();
        }

    }

    public final void debugSpawnPlane() {
        // Spawns without the probability, visibility or width checks of tickSpawn.
        this.spawnPlane();
    }

    @Override
    protected void doContentPlay(boolean play) {
        int i = 0;

        for(int last = this.planes.size() - 1; i <= last; ++i) {
            Plane plane = this.planes.get(i);
            plane.setPlay(play);
        }

        // The spawn listener is attached only while playing, so a paused box never spawns.
        if (play) {
            this.spawnTimer.start();
            this.spawnTimer.tickEvent.add((LibEventListener)this.tickSpawn);
        } else {
            this.spawnTimer.stop();
            this.spawnTimer.tickEvent.remove((LibEventListener)this.tickSpawn);
        }

    }

    @Override
    protected void doContentVisible(boolean visible) {
        if (visible) {
            // Visibility is recomputed, old planes are cleared and repopulation waits for layout,
            // where the width is known.
            this.isPopulatePending = this.arePlanesVisible = this.toShowPlanes();
            this.removeAll();
            this.invalidate();
        }
    }

    @Override
    protected void doDispose() {
        this.removeAll();
        this.spawnTimer.stop();
        super.doDispose();
    }

    @Override
    protected void doLayout() {
        if (this.isPopulatePending) {
            // The flag is cleared before populating, so one request populates once.
            this.isPopulatePending = false;
            if (this.arePlanesVisible) {
                this.populatePlanes();
            }
        }

    }

    @Override
    protected void doSkyChange(DeltaEvent e) {
        // The event state is read as SkyDebugState to reach its context delta.
        SkyDebugState state = (SkyDebugState)e.state;
        boolean toShow = this.toShowPlanes();
        if (this.arePlanesVisible != toShow) {
            this.arePlanesVisible = toShow;
            // Turning planes off removes them at once, while turning them on defers population to
            // layout.
            if (!toShow) {
                this.removeAll();
            } else {
                this.isPopulatePending = true;
                this.invalidate();
            }
        }

        if (toShow) {
            LandscapeDelta delta = state.contextDelta;
            if (delta == null) {
                return;
            }

            // Plane light is refreshed only when the delta marks all, air or light as changed.
            if (delta.allChanged || delta.airChanged || delta.lightChanged) {
                this.updateLight();
            }
        }

    }

    public final ClassicSky getClassicSky() {
        return (ClassicSky)this.sky;
    }

    public final int getNextPlaneIndex() {
        // The next index equals the current plane count.
        return this.planes.size();
    }

    public final void planeAdded(Plane plane) {
        this.planes.add(plane);
    }

    public final void planeRemoved(Plane plane) {
        int i = this.planes.indexOf(plane);
        // A plane not in the list is logged and the list is left unchanged.
        if (i == -1) {
            Logger.logSevere("planeRemoved(), plane not found");
        } else {
            this.planes.remove(i);
        }

    }
}
