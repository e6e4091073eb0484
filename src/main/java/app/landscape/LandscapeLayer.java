/*
 * A top-level landscape part that owns a display container attached to the given landscape. It
 * starts, stops and disposes the child parts it holds as a group.
 */
package app.landscape;

import app.client.render.core.landscape.scene.Landscape2;
import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.display.DisplayObjectContainer;

public final class LandscapeLayer extends LandscapePart {
    public LandscapeLayer(Landscape2 landscape) {
        super(null, null, 3, null);
        Intrinsics.checkNotNullParameter(landscape, "landscape");
        setLandscape(landscape);
        // The new container is added to the landscape before it becomes this part's display
        // object, so child parts render inside the landscape.
        DisplayObjectContainer container = new DisplayObjectContainer();
        landscape.addChild(container);
        this.dob = container;
    }

    @Override
    public void attach() {
        this.isStarted = true;
        this.isAttached = true;
        attachChildren();
    }

    @Override
    public void detach() {
        this.isStarted = false;
        this.isAttached = false;
        detachChildren();
    }

    @Override
    public void dispose() {
        // The loop ends only if each child's dispose removes it from children; it always disposes
        // the current first entry.
        while (this.children.size() != 0) {
            Object child = this.children.get(0);
            Intrinsics.checkNotNullExpressionValue(child, "children[0]");
            ((LandscapePart) child).dispose();
        }
        // Afterwards the part holds a fresh empty list instead of the drained one.
        this.children = new ArrayList<>();
    }
}
