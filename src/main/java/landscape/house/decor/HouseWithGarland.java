/*
 * Builds a house part at distance 310, decorated with chimney smoke, a static and an animated
 * garland, and a clock. doAddRooms builds the rooms from the house's room factory, keyed by symbol
 * names w1 to w16. Windows are attached to particular rooms, and both doors belong to the room
 * named w14 and are kept in public fields.
 */
package landscape.house.decor;

import rs.lib.mp.display.PointF;

import yo.lib.gl.stage.landscape.parts.HouseSmokePart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.town.clock.ClockPart;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class HouseWithGarland extends SimpleHousePart {
    public Door frontDoor;
    public Door backDoor;

    public HouseWithGarland(String name) {
        super(name, 310.0f);
        // Smoke is placed at (228, 6) and reuses the house distance, so it stays in the same depth
        // layer.
        HouseSmokePart.add(this, 228.0f, 6.0f, getDistance());
        GarlandPart garlandPart = new GarlandPart("garlandStatic");
        garlandPart.setDistance(310.0f);
        // Style 2 is the non-animated garland. The "garland" part below uses style 4 with half the
        // frame fraction.
        garlandPart.setStyle(2);
        add(garlandPart);
        GarlandPart animatedGarland = new GarlandPart("garland");
        animatedGarland.setDistance(310.0f);
        animatedGarland.setStyle(4);
        animatedGarland.frameFraction = 0.5f;
        add(animatedGarland);
        add(new ClockPart("clock", 310.0f));
    }

    @Override
    protected void doAddRooms() {
        RoomFactory roomFactory = this.myHouse.getRoomFactory();
        Room atticClassic = roomFactory.atticClassic("w1");
        // This window is added directly to the w1 attic instead of through windowClassic.
        SimpleWindow simpleWindow = new SimpleWindow(atticClassic, "w2");
        atticClassic.addChild(simpleWindow);
        // The w3 attic and w4 living room are created without extra windows.
        roomFactory.atticClassic("w3");
        roomFactory.livingClassic("w4");
        Room livingClassic = roomFactory.livingClassic("w5");
        roomFactory.windowClassic(livingClassic, "w6");
        Room livingClassic2 = roomFactory.livingClassic("w7");
        roomFactory.windowClassic(livingClassic2, "w8");
        roomFactory.windowClassic(livingClassic2, "w9");
        roomFactory.windowClassic(roomFactory.livingClassic("w10"), "w11");
        roomFactory.windowClassic(roomFactory.livingClassic("w12"), "w13");
        Room livingClassic3 = roomFactory.livingClassic("w14");
        Door door = new Door(livingClassic3, "door1");
        this.frontDoor = door;
        door.openSoundName = "door_open-02";
        door.closeSoundName = "door_close-01";
        // The entry point scales with the drawing's vector scale. At 0.5, the front door's point
        // becomes (276, 515).
        door.enterScreenPoint = new PointF(552.0f * getVectorScale(), 1030.0f * getVectorScale());
        // The front door's entry radius is twice the back door's 4.
        this.frontDoor.enterRadius = 8;
        this.frontDoor.getController().setPivotAxis(2);
        livingClassic3.addChild(this.frontDoor);
        Door backDoor = new Door(livingClassic3, "door2");
        this.backDoor = backDoor;
        backDoor.openSoundName = "door_open-02";
        backDoor.closeSoundName = "door_close-01";
        backDoor.enterScreenPoint = new PointF(594.0f * getVectorScale(), 1030.0f * getVectorScale());
        this.backDoor.enterRadius = 4;
        // Only the back door limits its swing to 120°; the front door keeps the controller's
        // default.
        this.backDoor.getController().setMaxAngle(120.0f);
        this.backDoor.getController().setPivotAxis(2);
        livingClassic3.addChild(this.backDoor);
        Room livingClassic4 = roomFactory.livingClassic("w15");
        roomFactory.windowClassic(livingClassic4, "w16");
    }
}
