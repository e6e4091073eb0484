package yo.lib.gl.town.house;

import yo.lib.gl.town.house.window.SimpleWindow;

/**
 * Makes the rooms of a house, each named after its first window. A classic living room is lived
 * in all evening; an empty one is only visited now and then, so its light comes and goes; an
 * attic is visited more rarely still.
 */
public class RoomFactory {
    private static final float EMPTY_VISITED_CHANCE = 0.3f;
    private static final long EMPTY_VISITED_MAX_PERIOD_MS = 20 * 60 * 1000L;
    private static final float ATTIC_VISITED_CHANCE = 0.15f;
    private static final long ATTIC_VISITED_MAX_PERIOD_MS = 30 * 60 * 1000L;

    private final House house;

    public RoomFactory(House house) {
        this.house = house;
    }

    public Room livingClassic(String windowName) {
        Room room = new Room(house, Room.LIVING);
        windowClassic(room, windowName);
        return room;
    }

    public Room livingEmpty(String windowName) {
        Room room = livingClassic(windowName);
        room.light.setVisitedStyle(EMPTY_VISITED_CHANCE, EMPTY_VISITED_MAX_PERIOD_MS);
        return room;
    }

    public Room atticClassic(String windowName) {
        Room room = livingClassic(windowName);
        room.light.setVisitedStyle(ATTIC_VISITED_CHANCE, ATTIC_VISITED_MAX_PERIOD_MS);
        return room;
    }

    /**
     * Adds one more window to the room.
     */
    public SimpleWindow windowClassic(Room room, String windowName) {
        SimpleWindow window = new SimpleWindow(room, windowName);
        room.addChild(window);
        return window;
    }
}
