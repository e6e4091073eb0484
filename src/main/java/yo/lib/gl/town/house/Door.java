package yo.lib.gl.town.house;

import app.landscape.region.context.LandscapeContext;

import rs.lib.mp.display.PointF;
import rs.lib.mp.sound.SoundScript;

import yo.lib.gl.stage.landscape.LandscapeActor;

/**
 * A house door that swings open and shut through its SlidingDoor controller. People come out of
 * and go into the house at enterScreenPoint, within enterRadius of it.
 */
public class Door extends RoomChild {
    public static final String DEFAULT_NAME = "door";
    private static final float SOUND_VOLUME = 0.1f;

    public String openSoundName;
    public String closeSoundName;
    public PointF enterScreenPoint = new PointF();
    public float enterRadius;
    private final SlidingDoor controller = new SlidingDoor();

    public Door(Room room) {
        this(room, DEFAULT_NAME);
    }

    public Door(Room room, String name) {
        super(room, name);
    }

    public final SlidingDoor getController() {
        return controller;
    }

    public final void setEnterScreenPoint(PointF point) {
        enterScreenPoint = point;
    }

    public final boolean isOpen() {
        return controller.isOpen();
    }

    public final void open() {
        if (controller.isOpen()) return;
        controller.open();
        playSound(openSoundName);
    }

    public final void close() {
        if (!controller.isOpen()) return;
        controller.close();
        playSound(closeSoundName);
    }

    /**
     * Puts the man on the door's enter point and opens the door for him.
     */
    public final void spawnMan(LandscapeActor man) {
        man.setScreenX(enterScreenPoint.x);
        man.setScreenY(enterScreenPoint.y);
        open();
    }

    @Override
    void setPlay(boolean value) {
        controller.setPlay(value);
    }

    @Override
    protected void doAttach() {
        if (dob != null) controller.setDob(dob);
    }

    @Override
    protected void doDispose() {
        controller.dispose();
    }

    private void playSound(String soundName) {
        if (soundName == null) return;
        LandscapeContext context = room.getHouse().getPart().getContext();
        SoundScript sound = context.getSoundScript();
        if (sound == null) return;
        float width = room.getHouse().getPart().getView().getWidth();
        // Pan from -1 at the left edge of the view to 1 at the right edge.
        float pan = Math.max(-1f, Math.min(1f, enterScreenPoint.x / width * 2 - 1));
        sound.startSound("yolib/" + soundName, SOUND_VOLUME, pan, 0);
    }
}
