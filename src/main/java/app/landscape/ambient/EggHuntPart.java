/*
 * Places two Easter-egg actors on the landscape ground while the part is attached. On attach it
 * takes eggs 0 and 1 from the context's egg model, wraps each in an EggActor, sets fixed vector
 * coordinates, scale, rotation and distance, and adds them under the ground_mc container. Detach
 * disposes both actors and clears the fields.
 */
package app.landscape.ambient;

import app.landscape.LandscapePart;
import n.e.j.b.c.egg.Egg;
import n.e.j.b.c.egg.EggModel;

import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.effects.eggHunt.EggActor;

public class EggHuntPart extends LandscapePart {
    private EggActor egg;
    private EggActor egg2;
    public EggHuntPart() {
        setParallaxDistance(1000);
    }

    @Override
    protected void doAttach() {
        // The container must have a child named ground_mc that is a DisplayObjectContainer; every
        // later addChild and coordinate call depends on it.
        DisplayObjectContainer ground = (DisplayObjectContainer) getContainer().getChildByNameOrNull("ground_mc");
        EggModel eggModel = getContext().eggModel;
        float vectorScale = getVectorScale();
        // This local egg shadows the field, so the field is written through this.egg below.
        Egg egg = eggModel.getEgg(0);
        EggActor eggActor = new EggActor(egg, getView());
        eggActor.setLandscapeVectorCoordinates(ground, 478.4f, 903.65f);
        // The 0.65 factor is multiplied by the vector scale, so at vector scale 2 the egg is drawn
        // at 1.3.
        eggActor.setScale(0.65f * vectorScale);
        eggActor.setRotation((float)Math.PI/2);
        eggActor.setDistance(40);
        ground.addChild(eggActor);
        this.egg = eggActor;
        egg = eggModel.getEgg(1);
        eggActor = new EggActor(egg, getView());
        eggActor.setLandscapeVectorCoordinates(ground, 580, 860);
        eggActor.setScale(0.65f * vectorScale);
        eggActor.setRotation(0);
        eggActor.setDistance(1000);
        ground.addChild(eggActor);
        this.egg2 = eggActor;
    }

    @Override
    protected void doDetach() {
        // Each field is nulled after disposal so a second detach finds nothing to dispose.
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
