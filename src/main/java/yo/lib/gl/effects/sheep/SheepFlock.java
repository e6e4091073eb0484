package yo.lib.gl.effects.sheep;

import java.util.ArrayList;

import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.gl.ScaleTransform;
import rs.lib.mp.strings.RandomUtil;

import yo.lib.gl.stage.landscape.Landscape;

/**
 * A flock of sheep grazing on an area: populate scatters the sheep over the area outline, the
 * nearer (lower) ones drawn in front.
 */
public class SheepFlock {
    /**
     * Makes the sheep actors of the flock.
     */
    public interface ActorFactory {
        Sheep create();
    }

    public ActorFactory actorFactory;
    public ScaleTransform projector;
    public float vectorScale = 1f;
    private final Landscape landscape;
    private final DisplayObjectContainer container;
    private final SheepArea area;
    private final ArrayList<Sheep> sheep = new ArrayList<>();

    public SheepFlock(Landscape landscape, DisplayObjectContainer container, SheepArea area) {
        this.landscape = landscape;
        this.container = container;
        this.area = area;
    }

    public final Landscape getLandscape() {
        return landscape;
    }

    public final ArrayList<Sheep> getSheep() {
        return sheep;
    }

    /**
     * True when the point (pixels) lies inside the area outline (vector units).
     */
    public final boolean contains(float x, float y) {
        return area.outline.containsPoint(x / vectorScale, y / vectorScale);
    }

    public final void populate(int count) {
        Rectangle bounds = area.outline.getBounds();
        for (int i = 0; i < count; i++) {
            float x;
            float y;
            int attempts = 0;
            // Random points of the bounding box until one falls inside the outline.
            do {
                x = RandomUtil.randomFloat(bounds.getX(), bounds.getX() + bounds.getWidth());
                y = RandomUtil.randomFloat(bounds.getY(), bounds.getY() + bounds.getHeight());
                attempts++;
            } while (!area.outline.containsPoint(x, y) && attempts < 100);
            Sheep one = actorFactory.create();
            one.setWorldX(x * vectorScale);
            one.setWorldY(y * vectorScale);
            one.setDirection(Math.random() < 0.5 ? 1 : 2);
            addSorted(one);
        }
    }

    public final void dispose() {
        for (Sheep one : sheep) {
            one.dispose();
        }
        sheep.clear();
    }

    private void addSorted(Sheep one) {
        int index = 0;
        for (int n = sheep.size(); index < n; index++) {
            if (sheep.get(index).getWorldY() > one.getWorldY()) break;
        }
        sheep.add(index, one);
        // The flock's sheep follow the other children of the container, in depth order.
        int containerIndex = container.getChildren().size() - (sheep.size() - 1) + index;
        container.addChildAt(one, containerIndex);
    }
}
