package app.gl.landscapes.builtin.americana.secondline;

import app.landscape.LandscapePart;
import app.landscape.region.context.LandscapeDelta;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

/**
 * The second line of houses of the americana town ("secondLine"): the houses are tinted for the
 * part's parallax distance; sub-parts added to it (the ground) light their own display objects.
 */
public class SecondLinePart extends LandscapePart {

    public SecondLinePart(String path) {
        super(path);
    }

    @Override
    protected void doAttach() {
        update();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.allChanged || delta.lightChanged) {
            update();
        }
    }

    private void update() {
        DisplayObjectContainer container = getContainer();
        float distance = getParallaxDistance();
        for (DisplayObject child : container.getChildren()) {
            if (isOwnedByChildPart(child)) {
                continue;
            }
            setDistanceColorTransform(child, distance);
        }
    }

    private boolean isOwnedByChildPart(DisplayObject ob) {
        for (LandscapePart part : children) {
            if (part.dob == ob) {
                return true;
            }
        }
        return false;
    }
}
