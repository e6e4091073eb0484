/*
 * A room of a house. Constructing it creates its RoomLight, listens for that light's switch events
 * and registers the room with its house. Each switch makes the house re-tint the room's windows
 * and doors. Disposing it stops the listening and disposes the children.
 */
package yo.lib.gl.town.house;

import java.util.ArrayList;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

/**
 * A room of a house: its light and the windows and doors that show it. Type 1 is a living room
 * (random wake and sleep hours), type 2 a shop (wakeTime and sleepTime hours).
 */
public class Room {
    public static final int LIVING = 1;
    public static final int SHOP = 2;

    public final int type;
    public final RoomLight light;
    public float wakeTime = Float.NaN;
    public float sleepTime = Float.NaN;
    private final House house;
    private final ArrayList<RoomChild> children = new ArrayList<>();
    private boolean isDisposed;

    /**
     * Kept in a field so that dispose can remove this same listener from onSwitch.
     */
    private final LibEventListener<LibEvent> onLightSwitch = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent e) {
            house.reflectRoomLight(Room.this);
        }
    };

    public Room(House house, int type) {
        this.house = house;
        this.type = type;
        this.light = new RoomLight(this);
        light.onSwitch.add(onLightSwitch);
        house.addRoom(this);
    }

    public final House getHouse() {
        return house;
    }

    public final boolean isDisposed() {
        return isDisposed;
    }

    public final ArrayList<RoomChild> getChildren() {
        return children;
    }

    public final void addChild(RoomChild child) {
        // A duplicate add is ignored, so a child is never attached twice.
        if (children.contains(child)) return;
        children.add(child);
        // A child added after the house has attached is attached at once; earlier ones wait for
        // House.attach.
        if (house.getContainer() != null) {
            child.attach(house.getContainer());
        }
    }

    void dispose() {
        light.onSwitch.remove(onLightSwitch);
        for (RoomChild child : children) {
            child.dispose();
        }
        children.clear();
        isDisposed = true;
    }
}
