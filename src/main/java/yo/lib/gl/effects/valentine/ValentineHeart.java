/*
 * attach stores the symbol, subscribes to the context's change events and tints the symbol at
 * once. From then on, only full or light changes retint it. updateLight fills one reused array
 * through drawSky for this heart's distance and applies it to the container. detach unsubscribes
 * before clearing the container.
 */
package yo.lib.gl.effects.valentine;

import app.landscape.region.context.LandscapeContext;
import app.landscape.region.context.LandscapeDelta;
import rs.lib.mp.color.ColorTransformUtil;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.LibEventListener;

/**
 * A valentine heart shown on a landscape part: the symbol passed to attach() becomes its
 * container, lit like the sky at the given distance while attached.
 */
public final class ValentineHeart {
    public DisplayObjectContainer container;
    private final LandscapeContext context;
    private final float distance;
    /**
     * Reused on every update, so no new array is made per light change.
     */
    private final float[] colorTransform = ColorTransformUtil.create();

    private final LibEventListener<DeltaEvent> onContextChange = new LibEventListener<DeltaEvent>() {
        @Override
        public void onEvent(DeltaEvent e) {
            LandscapeDelta delta = (LandscapeDelta) e.delta;
            if (delta.allChanged || delta.lightChanged) {
                updateLight();
            }
        }
    };

    public ValentineHeart(LandscapeContext context, float distance) {
        this.context = context;
        this.distance = distance;
    }

    /**
     * Must come before any light change reaches this object, since updateLight dereferences the
     * container.
     */
    public final void attach(DisplayObjectContainer symbol) {
        this.container = symbol;
        this.context.changeEvents.add(this.onContextChange);
        updateLight();
    }

    public final void detach() {
        // Removing the listener first keeps a later change event from reaching updateLight after
        // the container is cleared to null.
        this.context.changeEvents.remove(this.onContextChange);
        this.container = null;
    }

    private void updateLight() {
        this.context.drawSky(this.colorTransform, this.distance);
        this.container.setColorTransform(this.colorTransform);
    }
}
