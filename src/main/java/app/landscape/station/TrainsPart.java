package app.landscape.station;

import app.landscape.LandscapePart;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import yo.lib.gl.town.street.MenController;
import yo.lib.gl.town.train.PassengerTrain;
import yo.lib.gl.town.train.Train;

/**
 * The railway in front of the station street. Every minute or so a train comes: goods trains
 * roll through, passenger trains stop at the platform with their middle at the scene's centre;
 * the waiting people get on, the arriving ones get off and walk away, and the train leaves after
 * a while. Tapping the cock calls a goods train, tapping the scissors a passenger train, when
 * the track is free.
 */
public final class TrainsPart extends LandscapePart {
   /** Depth of the rails: nearer the viewer than the street. */
   private static final float RAIL_Z = 770.0F;
   /** Running speed, vector units per ms. */
   private static final float SPEED = 0.15F;
   private static final long MIN_DELAY_MS = 40000L;
   private static final long MAX_DELAY_MS = 90000L;
   private static final long STOP_MS = 20000L;
   private static final int RUNNING = 1;
   private static final int BRAKING = 2;
   private static final int STANDING = 3;

   private final StreetScene streetScene;
   private TrainFactory factory;
   private Train train;
   private int state = 0;
   private float stopX;
   private long timer = MIN_DELAY_MS / 2L;
   private boolean isTicking = false;

   private final LibEventListener<LibEvent> onTick = new LibEventListener<LibEvent>() {
      @Override
      public void onEvent(LibEvent e) {
         tick(getContext().timeline.deltaMs);
      }
   };

   public TrainsPart(StreetScene streetScene) {
      super((String) null);
      this.streetScene = streetScene;
   }

   public final Train getTrain() {
      return this.train;
   }

   @Override
   protected void doStart() {
      super.doStart();
      if (this.streetScene.actorsSpriteTree == null || this.streetScene.armatureFactoryCollection == null) {
         // no trains without their art
         return;
      }
      MenController men = this.streetScene.getMenController();
      this.factory = new TrainFactory(this.getView(), this.streetScene.actorsSpriteTree, this.streetScene.armatureFactoryCollection, men.getFactory(), men.densityController);
   }

   @Override
   protected void doAfterAttach() {
      super.doAfterAttach();
      if (!this.isTicking) {
         this.isTicking = true;
         this.getContext().timeline.onTick.add(this.onTick);
      }
   }

   @Override
   protected void doDetach() {
      if (this.isTicking) {
         this.isTicking = false;
         this.getContext().timeline.onTick.remove(this.onTick);
      }
      super.doDetach();
   }

   public final void onCockTap() {
      if (this.train == null && this.factory != null) {
         startTrain(this.factory.createRandomTrain());
      }
   }

   public final void onScissorsTap() {
      if (this.train == null && this.factory != null) {
         startTrain(this.factory.createPassengerTrain());
      }
   }

   /**
    * Puts the train just off the scene on a random side, heading across.
    */
   public final void startTrain(Train train) {
      this.train = train;
      float width = this.getView().getWidth();
      boolean toRight = Math.random() < 0.5;
      float speed = SPEED * this.getVectorScale();
      // The art faces left (locomotive at x 0); heading right mirrors it to the left of its x.
      train.setMcDirection(1);
      train.setDirection(toRight ? 2 : 1);
      train.setWorldZ(RAIL_Z);
      train.setWorldX(toRight ? 0.0F : width);
      train.setWorldY(0.0F);
      train.setSpeed2(toRight ? speed : -speed);
      train.setNight(this.getContext().sky.isNight());
      this.streetScene.addActor(train);
      this.state = RUNNING;
      if (train instanceof PassengerTrain) {
         float half = train.getLength() / 2.0F;
         this.stopX = toRight ? width / 2.0F + half : width / 2.0F - half;
      }
   }

   private void tick(long ms) {
      if (!this.isPlay()) {
         return;
      }
      Train train = this.train;
      if (train == null) {
         this.timer -= ms;
         if (this.timer <= 0L && this.factory != null) {
            this.timer = MIN_DELAY_MS + (long) (Math.random() * (double) (MAX_DELAY_MS - MIN_DELAY_MS));
            startTrain(Math.random() < 0.5 ? this.factory.createPassengerTrain() : this.factory.createRandomTrain());
         }
         return;
      }
      if (this.state == RUNNING && train instanceof PassengerTrain) {
         float remaining = Math.abs(this.stopX - train.getWorldX());
         float speed = Math.abs(train.getSpeed2());
         // brakes so as to stand at stopX: v² = 2 a d
         if (remaining <= speed * speed / (2.0F * train.acceleration)) {
            this.state = BRAKING;
            train.targetSpeed = 0.0F;
         }
      }
      if (this.state == BRAKING && !train.isMoving()) {
         this.state = STANDING;
         this.timer = STOP_MS;
         this.streetScene.disposeSeatedMen();
         this.streetScene.spawnPassengers((PassengerTrain) train);
      }
      if (this.state == STANDING) {
         this.timer -= ms;
         if (this.timer <= 0L) {
            this.state = RUNNING;
            float speed = SPEED * this.getVectorScale();
            train.targetSpeed = train.getDirection() == 2 ? speed : -speed;
            this.stopX = Float.NaN;
         }
         return;
      }
      float width = this.getView().getWidth();
      float x = train.getWorldX();
      boolean gone = train.getDirection() == 2 ? x - train.getLength() > width : x + train.getLength() < 0.0F;
      if (gone) {
         train.dispose();
         this.train = null;
         this.state = 0;
         this.timer = MIN_DELAY_MS + (long) (Math.random() * (double) (MAX_DELAY_MS - MIN_DELAY_MS));
      }
   }

   @Override
   protected void doDispose() {
      if (this.train != null) {
         this.train.dispose();
         this.train = null;
      }
      super.doDispose();
   }
}
