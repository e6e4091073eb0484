/*
 * Builds a house part with an empty living room w1 and a classic living room w2, and no door.
 */
package app.landscape.station;

import kotlin.jvm.internal.Intrinsics;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public final class HouseSixPart extends SimpleHousePart {
   public HouseSixPart(String path, float distance) {
      super(path, distance);
      Intrinsics.checkNotNullParameter(path, "path");
   }

   protected void doAddRooms() {
      // The room factory comes from the inherited house; Intrinsics throws if it is null.
      RoomFactory roomFactory = this.myHouse.getRoomFactory();
      Intrinsics.checkNotNullExpressionValue(roomFactory, "myHouse.roomFactory");
      roomFactory.livingEmpty("w1");
      roomFactory.livingClassic("w2");
   }
}
