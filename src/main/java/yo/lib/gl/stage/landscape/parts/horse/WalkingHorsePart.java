/*
 * Drives one horse through a state machine on ticks of the context ticker, which it receives only
 * while attached and playing. walkIn, browse and exit set a target x, a track and the walking
 * flag, and tick checks progress on each frame. Walking moves toward targetX, and browsing counts
 * down a random stay. Exiting ends with host.onExit once the horse is past the screen edge. This
 * part never changes the horse's x itself: it only sets direction and walking and reads getWorldX,
 * and it applies the sky light, tinted by color, to the horse's tracks.
 */
package yo.lib.gl.stage.landscape.parts.horse;

import app.landscape.LandscapePart;
import app.landscape.region.context.LandscapeDelta;

import rs.lib.mp.color.ColorTransformUtil;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.MovieClip;
import rs.lib.mp.display.MovieClipPlayer;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.strings.RandomUtil;

import yo.lib.gl.animals.horse.Horse;

/**
 * One animal of a WalkingHorsesPart living on its walking area: it walks in from an entrance edge
 * (walkIn) or appears in place (randomisePositionDirection), then browses - grazes or stands for
 * a while, walks to another spot of the area - and after some browsing walks out through an
 * entrance edge, where the host disposes it.
 */
public class WalkingHorsePart extends LandscapePart {
    public static boolean DEBUG_WALK_IN = false;

    /**
     * tick ignores IDLE. It is the state before walkIn or browse and after the exit has been
     * reported to the host.
     */
    private static final int IDLE = 0;
    private static final int WALK_IN = 1;
    private static final int BROWSE = 2;
    private static final int WALK = 3;
    private static final int EXIT = 4;

    /**
     * Walking speed at distance scale 1, vector units per ms.
     */
    private static final float WALK_SPEED = 0.03f;
    /**
     * browse picks one of these at random, and selectTrack ignores a name the horse has no track
     * for.
     */
    private static final String[] BROWSE_TRACKS = {"graze_left", "start_walk_head_down_left"};
    /**
     * startWalking uses the first of these names that the horse's track stack has.
     */
    private static final String[] WALK_TRACKS = {"walk_left", "start_walk_left"};

    private final WalkingHorsesPart host;
    private final HorseWalkingArea area;
    private final Horse horse;
    private String horseName;
    private int color = 0xffffff;
    private float distanceScale = 1f;
    private int state = IDLE;
    private float targetX;
    private long browseLeftMs;
    private int browsesLeft;
    /**
     * One buffer, overwritten by drawSky on every updateLight.
     */
    private final float[] ct = ColorTransformUtil.INSTANCE.create();

    private final LibEventListener<LibEvent> onTick = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent e) {
            tick(getContext().ticker.deltaMs);
        }
    };

    public WalkingHorsePart(WalkingHorsesPart host, HorseWalkingArea area, int role, MovieClip[] mcSet, String name) {
        super(name);
        this.host = host;
        this.area = area;
        this.name = name;
        horse = new Horse(host.getView(), role, mcSet);
        // The speed scales with the view, e.g. 0.03 * vectorScale 2 = 0.06 units per ms.
        horse.walkSpeed = WALK_SPEED * host.getVectorScale();
        // Three to six stops before the animal leaves.
        browsesLeft = RandomUtil.randomInt(3, 6);
    }

    public final Horse getHorse() {
        return horse;
    }

    public final HorseWalkingArea getArea() {
        return area;
    }

    public final String getHorseName() {
        return horseName;
    }

    public final void setHorseName(String value) {
        horseName = value;
    }

    public final void setColor(int value) {
        color = value;
        updateLight();
    }

    public final void setDistanceScale(float value) {
        distanceScale = value;
        horse.setScale(value);
    }

    /**
     * Starts beyond the screen edge of an entrance of the area and walks in to a spot of it.
     */
    public final void walkIn() {
        float vectorScale = getVectorScale();
        // If only the left entrance is open the horse comes from the left, and if both are open a
        // coin toss decides. Otherwise it comes from the right, which includes an area with
        // neither entrance.
        boolean fromLeft = area.leftEntrance && (!area.rightEntrance || Math.random() < 0.5);
        float margin = 100 * vectorScale;
        if (fromLeft) {
            // Direction 2 faces toward larger x, as startWalking also assumes.
            horse.setDirection(2);
            horse.setWorldX(-margin);
        } else {
            horse.setDirection(1);
            horse.setWorldX(getView().getWidth() + margin);
        }
        targetX = randomAreaX();
        state = WALK_IN;
        // startWalking sets the direction again from targetX against the start x.
        startWalking();
    }

    /**
     * Puts the animal on a random spot of its area, facing a random way.
     */
    public final void randomisePositionDirection() {
        // The state is left unchanged, so from IDLE nothing happens on ticks until browse or
        // walkIn is called.
        horse.setWorldX(randomAreaX());
        horse.setDirection(Math.random() < 0.5 ? 1 : 2);
    }

    /**
     * Stands or grazes where it is for 5 to 20 seconds.
     */
    public final void browse() {
        state = BROWSE;
        horse.setWalking(false);
        selectTrack(BROWSE_TRACKS[RandomUtil.randomInt(0, BROWSE_TRACKS.length - 1)]);
        browseLeftMs = (long) RandomUtil.randomFloat(5000f, 20000f);
    }

    @Override
    protected DisplayObject doCreateDob() {
        // The Horse is itself this part's display object.
        return horse;
    }

    @Override
    protected void doAttach() {
        updateLight();
        validateTicking();
    }

    @Override
    protected void doDetach() {
        setTicking(false);
    }

    @Override
    protected void doPlay(boolean value) {
        validateTicking();
    }

    @Override
    protected void doDispose() {
        // The part unsubscribes first so that no tick reaches the disposed horse.
        setTicking(false);
        horse.dispose();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.allChanged || delta.lightChanged) {
            updateLight();
        }
    }

    /**
     * Tracks the ticker subscription so that add and remove are never repeated.
     */
    private boolean isTicking;

    private void validateTicking() {
        setTicking(isAttached && isPlay());
    }

    private void setTicking(boolean value) {
        if (isTicking == value) return;
        isTicking = value;
        if (value) {
            getContext().ticker.onTick.add(onTick);
        } else {
            getContext().ticker.onTick.remove(onTick);
        }
    }

    private void tick(long dt) {
        switch (state) {
            case WALK_IN:
            case WALK:
                // A horse that passes the target within one tick still counts as arrived.
                if (reachedTarget()) {
                    browse();
                }
                break;
            case BROWSE:
                browseLeftMs -= dt;
                // The remainder may go negative: 30 ms left with dt 50 gives -20, and the stop
                // ends.
                if (browseLeftMs > 0) break;
                browsesLeft--;
                // In an area with no entrance the horse never leaves, and browsesLeft keeps
                // dropping below zero.
                if (browsesLeft <= 0 && (area.leftEntrance || area.rightEntrance)) {
                    exit();
                } else {
                    targetX = randomAreaX();
                    state = WALK;
                    startWalking();
                }
                break;
            case EXIT:
                float x = horse.getWorldX();
                float margin = 100 * getVectorScale();
                // The host is told at 100 * scale past the edge, although the exit target lies 200
                // * scale past it. With width 800 and scale 1, onExit fires once x > 900 while the
                // target is 1000.
                if (x < -margin || x > getView().getWidth() + margin) {
                    // Set before notifying so that later ticks cannot report the exit twice.
                    state = IDLE;
                    host.onExit(this);
                }
                break;
            default:
                break;
        }
    }

    private void exit() {
        boolean toLeft = area.leftEntrance && (!area.rightEntrance || Math.random() < 0.5);
        float margin = 200 * getVectorScale();
        targetX = toLeft ? -margin : getView().getWidth() + margin;
        state = EXIT;
        startWalking();
    }

    private void startWalking() {
        // When the target equals the current x, direction 2 is chosen.
        horse.setDirection(targetX < horse.getWorldX() ? 1 : 2);
        for (String name : WALK_TRACKS) {
            if (horse.getTrackStack().getTrack(name) != null) {
                selectTrack(name);
                break;
            }
        }
        horse.setWalking(true);
    }

    private boolean reachedTarget() {
        float x = horse.getWorldX();
        // Direction 1 heads toward smaller x, so arrival means reaching or passing the target from
        // the right.
        return horse.getDirection() == 1 ? x <= targetX : x >= targetX;
    }

    private void selectTrack(String name) {
        MovieClipPlayer track = horse.getTrackStack().selectTrackByName(name);
        if (track == null) return;
        // The track loops instead of stopping after one pass.
        track.setPlayOnce(false);
        track.setPlaying(true);
    }

    private float randomAreaX() {
        return RandomUtil.randomFloat(area.leftBorder, area.rightBorder) * getVectorScale();
    }

    private void updateLight() {
        // Needs the context; doAttach applies the light once attached.
        if (!isAttached) return;
        getContext().drawSky(ct, getDistance());
        // The color tints the sky light of the horse's distance.
        ColorTransformUtil.INSTANCE.multiplyByColor(ct, color);
        horse.getTrackStack().setColorTransform(ct);
    }
}
