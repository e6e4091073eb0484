/*
 * Builds a house part with two empty living rooms and a classic third room that holds the door.
 * doAddRooms creates the rooms w1 to w3 in order through the house's room factory and sets up the
 * door's sounds, entry point and swing.
 */
package app.landscape.station;

import kotlin.jvm.internal.Intrinsics;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import rs.lib.mp.display.PointF;

public final class HouseOnePart extends SimpleHousePart {
   public Door door;

   public HouseOnePart(String path, float distance) {
      super(path, distance);
      Intrinsics.checkNotNullParameter(path, "path");
   }

   /**
    * Reading the door before doAddRooms has called setDoor throws through Intrinsics.
    */
   public final Door getDoor() {
      Door current = this.door;
      if (current != null) {
         return current;
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("door");
         return null;
      }
   }

   public final void setDoor(Door value) {
      Intrinsics.checkNotNullParameter(value, "<set-?>");
      this.door = value;
   }

   protected void doAddRooms() {
      RoomFactory roomFactory = this.myHouse.getRoomFactory();
      Intrinsics.checkNotNullExpressionValue(roomFactory, "myHouse.roomFactory");
      roomFactory.livingEmpty("w1");
      roomFactory.livingEmpty("w2");
      Room room = roomFactory.livingClassic("w3");
      Intrinsics.checkNotNullExpressionValue(room, "room");
      this.setDoor(new Door(room));
      this.getDoor().openSoundName = "door_open-02";
      this.getDoor().closeSoundName = "door_close-02";
      Door door = this.getDoor();
      float scale = this.getVectorScale();
      float x = 102.0F * scale;
      scale = this.getVectorScale();
      // The entry point is (102, 1152) times the vector scale, for example (204, 2304) at scale 2.
      door.setEnterScreenPoint(new PointF(x, 1152.0F * scale));
      this.getDoor().enterRadius = 8;
      this.getDoor().getController().setMaxAngle(120.0F);
      // The door swings at most 120 degrees about pivot axis 2.
      this.getDoor().getController().setPivotAxis(2);
      room.addChild(this.getDoor());
   }
}
