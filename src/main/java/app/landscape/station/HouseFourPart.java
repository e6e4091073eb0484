/*
 * Builds a house part with three classic living rooms and a door on the third, and adds a smoke
 * part unless Flags.flagC is set. doAddRooms creates the rooms in order through the house's room
 * factory and places the door's entry point from vector coordinates.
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

public final class HouseFourPart extends SimpleHousePart {
   public Door door;

   public HouseFourPart(String path, float distance) {
      super(path, distance);
      Intrinsics.checkNotNullParameter(path, "path");
      if (!Flags.flagC) {
         // Smoke is added only when Flags.flagC is false, here with 30 and 5 and this house's
         // distance.
         HouseSmokePart.Companion.add(this, 30.0F, 5.0F, distance);
      }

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
      roomFactory.livingClassic("w1");
      roomFactory.livingClassic("w2");
      Room room = roomFactory.livingClassic("w3");
      Intrinsics.checkNotNullExpressionValue(room, "room");
      this.setDoor(new Door(room));
      this.getDoor().openSoundName = "door_open-02";
      this.getDoor().closeSoundName = "door_close-02";
      Door door = this.getDoor();
      float scale = this.getVectorScale();
      float x = 820.0F * scale;
      scale = this.getVectorScale();
      // The entry point is (820, 1154) times the vector scale, for example (1640, 2308) at scale
      // 2.
      door.setEnterScreenPoint(new PointF(x, 1154.0F * scale));
      this.getDoor().enterRadius = 8;
      this.getDoor().getController().setMaxAngle(120.0F);
      // The door opens at most 120 degrees about pivot axis 1.
      this.getDoor().getController().setPivotAxis(1);
      room.addChild(this.getDoor());
   }
}
