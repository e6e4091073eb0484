package app.landscape.station;

import app.landscape.LandscapePart;
import app.landscape.LandscapeView;
import rs.lib.mp.gl.ScaleTransform;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.sound.station.StationSoundController;

/**
 * The Station landscape: mountains far away, a line of town houses with the station terminal,
 * the street in front where people walk, wait for trains and sit on benches, and the railway
 * where goods and passenger trains pass and stop.
 */
public class TownLandscape extends Landscape {
   /** Ground screen y (vector units) of the street's near and far edge. */
   private static final float STREET_NEAR_Y = 1170.0F;
   private static final float STREET_FAR_Y = 1140.0F;
   /** Street depth band, see {@link StreetScene}. */
   private static final float STREET_Z1 = 780.0F;
   private static final float STREET_Z2 = 790.0F;
   /** Pseudo-z per unit of part distance: houses at 170 sort behind the street and benches. */
   private static final float PIXELS_PER_METER = 5.3F;

   private DynamicWindModel windModel;
   private TownBlockPart houseLine;
   private StreetScene streetScene;
   private TrainsPart trainsPart;
   private StationSoundController soundController;

   public TownLandscape() {
   }

   public final DynamicWindModel getWindModel() {
      return this.windModel;
   }

   public final TownBlockPart getHouseLine() {
      return this.houseLine;
   }

   public final StreetScene getStreetScene() {
      return this.streetScene;
   }

   public final TrainsPart getTrainsPart() {
      return this.trainsPart;
   }

   @Override
   protected void doInit() {
      LandscapeView view = new LandscapeView(this);
      view.setVectorScale(1.0666667F);
      view.setParallaxDistanceToLand(220.0F);
      this.setView(view);
      view.setProjector(createProjector(view.getVectorScale()));

      SpriteTreeSeasonBook book = new SpriteTreeSeasonBook("seasonBook");
      book.setServerResidenceForNativeLandscape(this, 0);
      view.landPart.add(book);

      // Made before the parts that read it through the landscape (the lanterns).
      this.windModel = new DynamicWindModel();
      this.windModel.setContext(this.getContext());
      this.windModel.setPlay(this.isPlay());

      // Far to near, which is also the drawing order.
      book.add(new MountainsPart());
      LandscapePart label = new LocationLabelPart("locationLabel", 400.0F);
      book.add(label);
      this.streetScene = new StreetScene("streetLife");
      this.streetScene.setParallaxDistance(170.0F);
      book.add(this.streetScene);
      this.trainsPart = new TrainsPart(this.streetScene);
      this.streetScene.add(this.trainsPart);
      this.houseLine = new TownBlockPart(this.streetScene, (yo.lib.gl.town.street.Street) this.streetScene.getStreetRoads()[0]);
      this.streetScene.add(this.houseLine);
      this.streetScene.add(new PumpkinPart());
      if (this.getContext().colorMapper.getActive()) {
         book.add(new EggHuntPart());
      }
      // As the other landscapes: sound only when the context has a sound manager.
      if (this.getContext().soundManager != null) {
         this.soundController = new StationSoundController(this.getContext(), this.windModel);
         this.soundController.setPlay(this.isPlay());
         this.soundController.start();
      }
   }

   /**
    * Street depth z maps to ground screen y: STREET_Z1 to STREET_NEAR_Y, STREET_Z2 to
    * STREET_FAR_Y (farther is higher); x is not scaled, and actors keep their size on the street.
    */
   static ScaleTransform createProjector(float vectorScale) {
      float nearY = STREET_NEAR_Y * vectorScale;
      float farY = STREET_FAR_Y * vectorScale;
      // y(z) = max * (1 - base / z), solved for the two edges
      float ratio = nearY / farY;
      float base = (ratio - 1.0F) / (ratio / STREET_Z2 - 1.0F / STREET_Z1);
      float max = nearY / (1.0F - base / STREET_Z1);
      ScaleTransform projector = new ScaleTransform();
      projector.setBase(base);
      projector.setMax(max);
      projector.setCurrent((STREET_Z1 + STREET_Z2) / 2.0F);
      projector.setScaleEnabled(false);
      projector.scale = PIXELS_PER_METER;
      return projector;
   }

   @Override
   protected void doPlayChange(boolean play) {
      this.windModel.setPlay(play);
      if (this.soundController != null) {
         this.soundController.setPlay(play);
      }
   }

   @Override
   protected void doDispose() {
      if (this.soundController != null) {
         this.soundController.dispose();
         this.soundController = null;
      }
      // The wind model is made in doInit, so dispose runs only after init.
      this.windModel.dispose();
      this.windModel = null;
      this.houseLine = null;
      this.streetScene = null;
      this.trainsPart = null;
      super.doDispose();
   }
}
