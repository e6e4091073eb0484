/*
 * Builds a house part with 310 passed to both the house and its clock part. It fills the rooms
 * keyed w1 to w5 with two classic attics and three empty living rooms.
 */
package app.town.house.rooms;

import yo.lib.gl.town.clock.ClockPart;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class HouseRoomsPart extends SimpleHousePart {
    public HouseRoomsPart(String name) {
        super(name, 310);
        add(new ClockPart("clock", 310));
    }

    @Override
    protected void doAddRooms() {
        RoomFactory f = myHouse.getRoomFactory();
        f.atticClassic("w1");
        f.atticClassic("w2");
        f.livingEmpty("w3");
        f.livingEmpty("w4");
        f.livingEmpty("w5");
    }
}
