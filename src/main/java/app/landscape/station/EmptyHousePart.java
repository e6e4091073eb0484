package app.landscape.station;

import yo.lib.gl.town.house.SimpleHousePart;

/**
 * A building drawn like a house that nobody lives in (the station tower): no rooms, so no window
 * ever lights up.
 */
public final class EmptyHousePart extends SimpleHousePart {
   public EmptyHousePart(String path, float distance) {
      super(path, distance);
   }

   @Override
   protected void doAddRooms() {
   }
}
