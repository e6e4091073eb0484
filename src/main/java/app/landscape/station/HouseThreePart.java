/*
 * Builds a house part whose rooms w1 to w3 come from the room factory, with a door on w3, and adds
 * two tappable static objects, cock and scissors. A tap on either goes through its listener field
 * to a static handler and then to a private action that calls the trains part of the enclosing
 * TownLandscape. The door can only be read after doAddRooms has called setDoor.
 */
package app.landscape.station;

import kotlin.jvm.internal.Intrinsics;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import rs.lib.mp.display.AbstractEvent;
import rs.lib.mp.display.PointF;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.event.LibEventListener;

public final class HouseThreePart extends SimpleHousePart {
   public Door door;
   /**
    * The listeners are held as fields so the same instances are registered on the tap signals in
    * doInit.
    */
   private final LibEventListener<AbstractEvent> cockTapListener = new LibEventListener<AbstractEvent>() {
      @Override
      public void onEvent(AbstractEvent event) {
         handleCockTap(HouseThreePart.this);
      }
   };
   private final LibEventListener<AbstractEvent> scissorsTapListener = new LibEventListener<AbstractEvent>() {
      @Override
      public void onEvent(AbstractEvent event) {
         handleScissorsTap(HouseThreePart.this);
      }
   };

   public HouseThreePart(String path, float distance) {
      super(path, distance);
      Intrinsics.checkNotNullParameter(path, "path");
   }

   public static final void handleCockTap(HouseThreePart part) {
      part.startCockAction();
   }

   public static final void handleScissorsTap(HouseThreePart part) {
      part.startScissorsAction();
   }

   /**
    * The landscape is cast to TownLandscape, so this part must belong to one; the scissors action
    * relies on the same cast.
    */
   private final void startCockAction() {
      ((TownLandscape)this.getLandscape()).getTrainsPart().onCockTap();
   }

   private final void startScissorsAction() {
      ((TownLandscape)this.getLandscape()).getTrainsPart().onScissorsTap();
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

   protected void doAddRooms() {
      RoomFactory roomFactory = this.myHouse.getRoomFactory();
      Intrinsics.checkNotNullExpressionValue(roomFactory, "myHouse.roomFactory");
      roomFactory.livingEmpty("w1");
      roomFactory.livingClassic("w2");
      // The door hangs on w3, which is an empty living room.
      Room room = roomFactory.livingEmpty("w3");
      Intrinsics.checkNotNullExpressionValue(room, "room");
      this.setDoor(new Door(room));
      this.getDoor().openSoundName = "door_open-03";
      this.getDoor().closeSoundName = "door_close-03";
      Door door = this.getDoor();
      float scale = this.getVectorScale();
      float x = 383.0F * scale;
      scale = this.getVectorScale();
      // The entry point is (383, 1154) times the vector scale, for example (766, 2308) at scale 2.
      door.setEnterScreenPoint(new PointF(x, 1154.0F * scale));
      this.getDoor().enterRadius = 8;
      // The door opens at most 90 degrees about pivot axis 1.
      this.getDoor().getController().setMaxAngle(90.0F);
      this.getDoor().getController().setPivotAxis(1);
      room.addChild(this.getDoor());
   }

   protected void doInit() {
      // The inherited init runs before the two objects are added, and both objects share this
      // house's distance.
      super.doInit();
      StaticObjectPart cock = new StaticObjectPart("cock", this.getDistance());
      cock.interactive = true;
      float scale = this.getVectorScale();
      // At vector scale 2 the size is 200, giving a hit rectangle from (-100, -100) that is 200
      // wide and 200 high; scissors reuses the same size.
      float size = 100.0f * scale;
      // square hit area centered on the object
      cock.setHitRect(new Rectangle(-size / 2.0F, -size / 2.0F, size, size));
      cock.getOnTap().add(this.cockTapListener);
      this.add(cock);
      StaticObjectPart scissors = new StaticObjectPart("scissors", this.getDistance());
      scissors.interactive = true;
      scissors.setHitRect(new Rectangle(-size / 2.0F, -size / 2.0F, size, size));
      scissors.getOnTap().add(this.scissorsTapListener);
      this.add(scissors);
   }

   public final void setDoor(Door value) {
      Intrinsics.checkNotNullParameter(value, "<set-?>");
      this.door = value;
   }
}
