package yo.lib.gl.stage.landscape.parts.balloon;

import java.util.ArrayList;

import actor.ActorNode;
import app.core.textures.CoreView;
import app.landscape.LandscapePart;
import app.landscape.LandscapeView;
import app.landscape.region.context.LandscapeDelta;

import rs.lib.mp.FloatRange;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.strings.RandomUtil;

import yo.lib.gl.stage.landscape.LandscapeActor;

/**
 * Hot-air balloons of the "fiesta" special event. The part's own container is placed under the
 * anchor layer; on "fiesta" a flock of balloons lifts off from the ground level at screen x picked
 * by fiestaSpawnScreenXRandomizer, each at a random depth in zRange, rises and is disposed once
 * above the top of the view. Farther balloons are smaller and rise slower.
 */
public class BalloonsPart extends LandscapePart {
    private static final String SYMBOL_NAME = "BalloonMc";
    private static final int FIESTA_MIN_COUNT = 5;
    private static final int FIESTA_MAX_COUNT = 10;
    private static final float IDENTITY_Z = 500f;
    /**
     * Rise speed at IDENTITY_Z, vector units per ms.
     */
    private static final float IDENTITY_SPEED = 0.02f;

    public FloatRange zRange = new FloatRange(300f, 1500f);
    public FiestaSpawnScreenXRandomizer fiestaSpawnScreenXRandomizer = new FiestaSpawnScreenXRandomizer(this);
    private float groundLevel = Float.NaN;
    private final ArrayList<Balloon> balloons = new ArrayList<>();

    public BalloonsPart(String path, String anchor) {
        super(path, anchor);
    }

    /**
     * Picks the screen x where a fiesta balloon lifts off; by default anywhere across the view.
     */
    public static class FiestaSpawnScreenXRandomizer {
        protected final BalloonsPart part;

        public FiestaSpawnScreenXRandomizer(BalloonsPart part) {
            this.part = part;
        }

        public float randomize() {
            return RandomUtil.randomFloat(0f, part.getView().getWidth());
        }
    }

    private final LibEventListener<ActorNode> onBalloonDisposed = new LibEventListener<ActorNode>() {
        @Override
        public void onEvent(ActorNode e) {
            Balloon balloon = (Balloon) e.actor;
            balloon.onDisposed.remove(this);
            balloons.remove(balloon);
        }
    };

    public final float getGroundLevel() {
        return groundLevel;
    }

    public final void setGroundLevel(float value) {
        groundLevel = value;
    }

    @Override
    protected DisplayObject doCreateDob() {
        return new DisplayObjectContainer();
    }

    @Override
    protected void doDetach() {
        // Disposing removes each balloon from the list through onBalloonDisposed.
        while (!balloons.isEmpty()) {
            balloons.get(balloons.size() - 1).dispose();
        }
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.allChanged || delta.lightChanged) {
            for (Balloon balloon : balloons) {
                balloon.updateLight();
            }
        }
    }

    @Override
    protected boolean doSpecialEvent(String name) {
        if ("fiesta".equals(name)) {
            startFiesta();
            return true;
        }
        if ("spawnBalloon".equals(name)) {
            spawn(fiestaSpawnScreenXRandomizer.randomize());
            return true;
        }
        return false;
    }

    public final void startFiesta() {
        int count = RandomUtil.randomInt(FIESTA_MIN_COUNT, FIESTA_MAX_COUNT);
        for (int i = 0; i < count; i++) {
            spawn(fiestaSpawnScreenXRandomizer.randomize());
        }
    }

    /**
     * Starts one balloon on the ground at screenX; balloons already in the list keep drawing
     * order by depth, the farther ones behind.
     */
    public final Balloon spawn(float screenX) {
        DisplayObjectContainer container = getContainer();
        DisplayObject symbol = CoreView.getInstance().getCoreTexturesRepo().getSpriteTreeTask().getSpriteTree().buildDobForKey(SYMBOL_NAME);
        if (symbol == null) {
            throw new IllegalStateException("Balloon symbol missing, name=" + SYMBOL_NAME);
        }
        float vectorScale = getVectorScale();
        float z = RandomUtil.randomFloat(zRange);
        Balloon balloon = new Balloon(getView(), symbol);
        balloon.z = z;
        float depthScale = IDENTITY_Z / z;
        balloon.setScale(depthScale * vectorScale);
        balloon.speed = IDENTITY_SPEED * depthScale * vectorScale;
        balloon.setWorldX(screenX);
        float ground = Float.isNaN(groundLevel) ? getView().getHeight() : groundLevel;
        balloon.setWorldY(ground);
        int index = 0;
        for (int n = container.getChildren().size(); index < n; index++) {
            DisplayObject child = container.getChildAt(index);
            if (child instanceof Balloon && ((Balloon) child).z < z) break;
        }
        container.addChildAt(balloon, index);
        balloons.add(balloon);
        balloon.onDisposed.add(onBalloonDisposed);
        balloon.updateLight();
        return balloon;
    }

    /**
     * One rising balloon; it sways a little sideways and disposes itself above the view.
     */
    public static class Balloon extends LandscapeActor {
        public float z;
        public float speed;
        private float swayPhase = (float) (Math.random() * Math.PI * 2);

        public Balloon(LandscapeView landscapeView, DisplayObject symbol) {
            super(landscapeView, symbol);
        }

        @Override
        public void tick(long dt) {
            super.tick(dt);
            // The ticker is set when the balloon enters the stage; a paused actor stays in place.
            if (isDisposed() || !isPlay()) return;
            swayPhase += dt * 0.0005f;
            setWorldY(getWorldY() - speed * dt);
            setWorldX(getWorldX() + (float) Math.sin(swayPhase) * speed * dt * 0.3f);
            if (getWorldY() + getHeight() < 0) {
                dispose();
            }
        }

        final void updateLight() {
            float[] ct = content.requestColorTransform();
            getContext().drawSky(ct, z);
            content.applyColorTransform();
        }
    }
}
