package yo.lib.gl.town.house.window;

import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomChild;

/**
 * A window that glows while its room light is on.
 */
public class SimpleWindow extends RoomChild {
    public SimpleWindow(Room room, String name) {
        super(room, name);
    }
}
