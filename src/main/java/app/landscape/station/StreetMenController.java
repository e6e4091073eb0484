package app.landscape.station;

import yo.lib.gl.town.street.MenController;

/**
 * People of the station street: a smaller crowd than a town street, as most come with the trains.
 */
public final class StreetMenController extends MenController {
   public StreetMenController(StreetScene streetScene) {
      super(streetScene);
      this.maxMenCount = 6;
      this.spawnIntervalMs = 7000;
   }
}
