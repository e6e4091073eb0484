/*
 * Builds a house part with an empty living room w1 and a classic living room w2 that holds the
 * door. doAddRooms creates both rooms through the house's room factory, then sets the door's
 * sounds, entry point and swing.
 */
package app.landscape.station;

import kotlin.jvm.internal.Intrinsics;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import rs.lib.mp.display.PointF;

public final class HouseTwoPart extends SimpleHousePart {
   public Door door;

   public HouseTwoPart(String path, float distance) {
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
      Room room = roomFactory.livingClassic("w2");
      Intrinsics.checkNotNullExpressionValue(room, "room");
      this.setDoor(new Door(room));
      this.getDoor().openSoundName = "door_open-01";
      this.getDoor().closeSoundName = "door_close-01";
      Door door = this.getDoor();
      float scale = this.getVectorScale();
      float x = 236.0F * scale;
      scale = this.getVectorScale();
      // The entry point is (236, 1156) times the vector scale, for example (472, 2312) at scale 2.
      door.setEnterScreenPoint(new PointF(x, 1156.0F * scale));
      this.getDoor().enterRadius = 8;
      // The door swings up to 180 degrees about pivot axis 1.
      this.getDoor().getController().setMaxAngle(180.0F);
      this.getDoor().getController().setPivotAxis(1);
      room.addChild(this.getDoor());
   }
}
