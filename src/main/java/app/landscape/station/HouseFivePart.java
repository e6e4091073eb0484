/*
 * Builds a house part with four rooms and one interactive door, and adds a smoke part unless
 * Flags.flagC is set. doAddRooms creates rooms w1 to w4 in order through the house's room factory,
 * hangs the door on w2 and places its entry point from vector coordinates.
 */
package app.landscape.station;

import kotlin.jvm.internal.Intrinsics;
import yo.lib.gl.stage.landscape.parts.HouseSmokePart;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import rs.lib.mp.Flags;
import rs.lib.mp.display.PointF;

public final class HouseFivePart extends SimpleHousePart {
   public Door door;

   public HouseFivePart(String path, float distance) {
      super(path, distance);
      Intrinsics.checkNotNullParameter(path, "path");
      // The smoke part is added only when Flags.flagC is false, with 100 and 5 and this house's
      // distance.
      if (!Flags.flagC) {
         HouseSmokePart.Companion.add(this, 100.0F, 5.0F, distance);
      }

   }

   /**
    * Reading the door before setDoor has stored one throws through Intrinsics; setDoor is first
    * called in doAddRooms.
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
      roomFactory.livingClassic("w1");
      Room room = roomFactory.livingClassic("w2");
      Intrinsics.checkNotNullExpressionValue(room, "room");
      this.setDoor(new Door(room));
      this.getDoor().openSoundName = "door_open-01";
      this.getDoor().closeSoundName = "door_close-01";
      Door door = this.getDoor();
      float scale = this.getVectorScale();
      float x = 965.0F * scale;
      scale = this.getVectorScale();
      // The entry point is the vector point (965, 1132) times the vector scale, so at scale 2 it
      // is (1930, 2264).
      door.setEnterScreenPoint(new PointF(x, 1132.0F * scale));
      this.getDoor().enterRadius = 8;
      this.getDoor().getController().setMaxAngle(120.0F);
      this.getDoor().getController().setPivotAxis(2);
      // The door opens at most 120 degrees about pivot axis 2 and is added as a child of room w2.
      room.addChild(this.getDoor());
      roomFactory.livingClassic("w3");
      roomFactory.livingEmpty("w4");
   }
}
