package yo.lib.gl.town.house;

import java.util.ArrayList;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.time.Ticker;

/**
 * The rooms of a SimpleHousePart and their lights. The part tells it the hour (setRealHour) and
 * the light (updateLight); each room light then decides if it is on, and the windows and doors of
 * the room are tinted accordingly.
 */
public class House {
    public String name;
    public float distance = Float.NaN;
    private final SimpleHousePart part;
    private final ArrayList<Room> rooms = new ArrayList<>();
    private RoomFactory roomFactory;
    private DisplayObjectContainer container;
    private DisplayObject snowMc;
    /**
     * Light factor of the landscape: 1 in full day, 0 at night.
     */
    private float luminance = 1f;
    private float[] dayCt;
    private float[] lightCt;

    public House(SimpleHousePart part) {
        this.part = part;
    }

    public final SimpleHousePart getPart() {
        return part;
    }

    public final RoomFactory getRoomFactory() {
        if (roomFactory == null) roomFactory = new RoomFactory(this);
        return roomFactory;
    }

    public final ArrayList<Room> getRooms() {
        return rooms;
    }

    public final DisplayObjectContainer getContainer() {
        return container;
    }

    public final DisplayObject getSnowMc() {
        return snowMc;
    }

    public final float getLuminance() {
        return luminance;
    }

    public final Ticker getTicker() {
        return part.getContext().ticker;
    }

    final void addRoom(Room room) {
        rooms.add(room);
    }

    public final void attach(DisplayObjectContainer container) {
        this.container = container;
        snowMc = container.getChildByNameOrNull("snow");
        for (Room room : rooms) {
            for (RoomChild child : room.getChildren()) {
                child.attach(container);
            }
        }
    }

    public final void detach() {
        for (Room room : rooms) {
            for (RoomChild child : room.getChildren()) {
                child.detach();
            }
        }
        container = null;
        snowMc = null;
    }

    public final void dispose() {
        for (Room room : rooms) {
            room.dispose();
        }
        rooms.clear();
    }

    public final void setPlay(boolean value) {
        for (Room room : rooms) {
            for (RoomChild child : room.getChildren()) {
                child.setPlay(value);
            }
        }
    }

    public final void setRealHour(float hour) {
        for (Room room : rooms) {
            room.light.time = hour;
            room.light.update();
        }
    }

    /**
     * Takes the day and light transforms at the house distance and the light factor, then lets
     * every room light decide again and tints its windows.
     */
    public final void updateLight(float[] dayCt, float[] lightCt, float luminance) {
        this.dayCt = dayCt;
        this.lightCt = lightCt;
        this.luminance = luminance;
        for (Room room : rooms) {
            room.light.update();
            reflectRoomLight(room);
        }
    }

    final void reflectRoomLight(Room room) {
        if (container == null || dayCt == null) return;
        for (RoomChild child : room.getChildren()) {
            child.updateLight(dayCt, lightCt);
        }
    }
}
