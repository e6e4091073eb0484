/*
 * Builds a town block from static parts at distance 170: a barrel, seven numbered houses, a
 * terminal with doors and a tower. They are added in the order barrel, house1 to house3, terminal,
 * house4 to house6, tower, house7, and each house is made visible right after it is added. Getters
 * expose houses one to five and the terminal; the street life and street passed to the constructor
 * are stored with the block.
 */
package app.landscape.station;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLife;
import app.landscape.LandscapePart;

public final class TownBlockPart extends LandscapePart {
   /**
    * Companion has no members; its constructor taking the marker only calls the private one.
    */
   public static final Companion Companion = new Companion((DefaultConstructorMarker)null);
   private StreetLife streetLife;
   private Street street;
   private HouseOnePart houseOne;
   private HouseTwoPart houseTwo;
   private HouseThreePart houseThree;
   private HouseWithDoorsPart terminal;
   private HouseFourPart houseFour;
   private HouseFivePart houseFive;
   private HouseSixPart houseSix;
   private EmptyHousePart tower;
   private HouseSevenPart houseSeven;

   public TownBlockPart(StreetLife streetLife, Street street) {
      super(null, null, 3, null);
      // A null streetLife or street is rejected through Intrinsics before any part is built.
      Intrinsics.checkNotNullParameter(streetLife, "streetLife");
      Intrinsics.checkNotNullParameter(street, "street");
      this.streetLife = streetLife;
      this.street = street;
      // The barrel is the only part not kept in a field.
      this.add(new StaticObjectPart("barrel", 170.0F));
      this.houseOne = new HouseOnePart("house1", 170.0F);
      this.add(this.houseOne);
      this.houseOne.setVisible(true);

      this.houseTwo = new HouseTwoPart("house2", 170.0F);
      this.add(this.houseTwo);
      this.houseTwo.setVisible(true);

      this.houseThree = new HouseThreePart("house3", 170.0F);
      this.add(this.houseThree);
      this.houseThree.setVisible(true);

      this.terminal = new HouseWithDoorsPart("terminal", 170.0F);
      this.add(this.terminal);
      this.terminal.setVisible(true);

      this.houseFour = new HouseFourPart("house4", 170.0F);
      this.add(this.houseFour);
      this.houseFour.setVisible(true);

      this.houseFive = new HouseFivePart("house5", 170.0F);
      this.add(this.houseFive);
      this.houseFive.setVisible(true);

      this.houseSix = new HouseSixPart("house6", 170.0F);
      this.add(this.houseSix);
      this.houseSix.setVisible(true);

      this.tower = new EmptyHousePart("tower", 170.0F);
      this.add(this.tower);
      this.tower.setVisible(true);

      this.houseSeven = new HouseSevenPart("house7", 170.0F);
      this.add(this.houseSeven);
      this.houseSeven.setVisible(true);

   }

   public final HouseOnePart getHouseOne() {
      return this.houseOne;
   }

   public final HouseTwoPart getHouseTwo() {
      return this.houseTwo;
   }

   public final HouseThreePart getHouseThree() {
      return this.houseThree;
   }

   public final HouseFourPart getHouseFour() {
      return this.houseFour;
   }

   public final HouseFivePart getHouseFive() {
      return this.houseFive;
   }

   public final HouseWithDoorsPart getTerminal() {
      return this.terminal;
   }

   /**
    * doAttach and doStart only delegate to the inherited versions.
    */
   protected void doAttach() {
      super.doAttach();
   }

   protected void doStart() {
      super.doStart();
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
