/*
 * Places one egg actor from the egg model into the front land ground clip when the part attaches,
 * and disposes it on detach.
 */
package app.landscape.seaside;

import n.e.j.b.c.egg.Egg;
import n.e.j.b.c.egg.EggModel;
import app.landscape.LandscapePart;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.DisplayObjectUtil;
import yo.lib.gl.effects.eggHunt.EggActor;

public class EggHuntPart extends LandscapePart {
    private EggActor egg;

    @Override
    protected void doAttach() {
        EggModel eggModel = context.colorMapper;

        float vs = getVectorScale();

        // The egg is parented inside the front land ground clip, so that path must exist in the
        // container when this part attaches.
        DisplayObjectContainer parentClip = (DisplayObjectContainer)DisplayObjectUtil.INSTANCE.findChildByPath(getContainer(), "frontLand_mc/ground_mc");


        Egg egg = eggModel.getEgg(2);
        EggActor eggActor = new EggActor(egg, getView());
        eggActor.setLandscapeVectorCoordinates(parentClip, 503.7f, 891.35f);
        eggActor.setScale(0.65f * vs);
        eggActor.setRotation(0);
        eggActor.setDistance(200);


        // Index 0 puts the egg beneath the clip's existing children.
        parentClip.addChildAt(eggActor, 0);
        this.egg = eggActor;

    }

    @Override
    protected void doDetach() {
        if (this.egg != null) {
            this.egg.dispose();
            this.egg = null;
        }
    }
}
