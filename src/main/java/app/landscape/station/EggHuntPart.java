/*
 * Places two egg actors, taken from the context's egg model at indexes 13 and 14, into the
 * landscape container on attach and disposes them on detach. Both actors sit at distance 169 and
 * are sized from the vector scale.
 */
package app.landscape.station;

import yo.lib.gl.effects.eggHunt.EggActor;
import app.landscape.LandscapePart;
import n.e.j.b.c.egg.Egg;
import n.e.j.b.c.egg.EggModel;
import rs.lib.mp.display.DisplayObjectContainer;

public final class EggHuntPart extends LandscapePart {
   /**
    * Both actor fields are kept so doDetach can dispose them; each is null before attach and again
    * after detach.
    */
   private EggActor egg;
   private EggActor egg2;
   public EggHuntPart() {
      super(null, null, 3, null);
   }

   protected void doAttach() {
      EggModel eggModel = this.getContext().colorMapper;
      float vectorScale = this.getVectorScale();
      DisplayObjectContainer container = this.getContainer();
      Egg egg = eggModel.getEgg(13);
      EggActor actor = new EggActor(egg, this.getView());
      actor.setLandscapeVectorCoordinates(container, 843.9F, 1133.7F);
      // With vector scale 2 this gives 1.3; the second actor uses 0.55 and so gets 1.1.
      actor.setScale(vectorScale * 0.65F);
      actor.setDistance(169.0F);
      // Pseudo-Z is the distance times the projector scale, so with a projector scale of 2 it is
      // 338; the second actor repeats this.
      actor.setPseudoZ(actor.getDistance() * this.getView().getProjector().scale);
      container.addChild(actor);
      this.egg = actor;
      egg = eggModel.getEgg(14);
      actor = new EggActor(egg, this.getView());
      actor.setLandscapeVectorCoordinates(container, 550.4F, 1094.55F);
      actor.setScale(vectorScale * 0.55F);
      actor.setDistance(169.0F);
      actor.setPseudoZ(actor.getDistance() * this.getView().getProjector().scale);
      container.addChild(actor);
      this.egg2 = actor;
   }

   /**
    * The egg actors added on attach are disposed, which takes them out of the container.
    */
   protected void doDetach() {
      if (this.egg != null) {
         this.egg.dispose();
         this.egg = null;
      }
      if (this.egg2 != null) {
         this.egg2.dispose();
         this.egg2 = null;
      }
   }
}
