/*
 * Builds the terminal's one room and its three doors when the house adds its rooms. The doors are
 * kept in an array that the getTerminal methods read by index. Each door's enter point comes from
 * fixed vector coordinates times the part's vector scale.
 */
package app.landscape.station;

import rs.lib.mp.display.PointF;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

/**
 * The station terminal: a hall ("w1") with three doors "door1".."door3" onto the street, where
 * passengers come and go.
 */
public final class HouseWithDoorsPart extends SimpleHousePart {
   /** Enter points of the three doors, vector units. */
   private static final float[] DOOR_X = new float[]{480.0F, 560.0F, 640.0F};
   private static final float DOOR_Y = 1150.0F;
   /**
    * Every entry is null until doAddRooms has run, so the getters return null before that.
    */
   private final Door[] doors = new Door[3];

   public HouseWithDoorsPart(String path, float distance) {
      super(path, distance);
   }

   public final Door getTerminal1() {
      return this.doors[0];
   }

   public final Door getTerminal2() {
      return this.doors[1];
   }

   public final Door getTerminal3() {
      return this.doors[2];
   }

   @Override
   protected void doAddRooms() {
      RoomFactory roomFactory = this.myHouse.getRoomFactory();
      Room room = roomFactory.livingClassic("w1");
      float scale = this.getVectorScale();
      for (int i = 0; i < this.doors.length; i++) {
         // Index 0 becomes "door1", so the door names count from one while the array counts from
         // zero.
         Door door = new Door(room, "door" + (i + 1));
         door.openSoundName = "door_open-02";
         door.closeSoundName = "door_close-02";
         // At scale 2, the second door's point is (1120, 2300).
         door.setEnterScreenPoint(new PointF(DOOR_X[i] * scale, DOOR_Y * scale));
         door.enterRadius = 8;
         door.getController().setMaxAngle(120.0F);
         // Only the third door gets pivot axis 2; the first two get axis 1.
         door.getController().setPivotAxis(i == 2 ? 2 : 1);
         room.addChild(door);
         this.doors[i] = door;
      }
   }
}
