package rs.lib.mp.display;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The clip the renderers scissor with: a rectangle of area 0 means no clipping, so a subtree whose
 * clip lies outside its parents' one must get a clip that shows nothing of the stage.
 */
public class WorldClipRectTest {
    @Test
    public void clipOutsideTheParentsClipShowsNothing() {
        DisplayObjectContainer parent = new DisplayObjectContainer();
        parent.setClipRect(new Rectangle(0, 0, 100, 100));
        DisplayObjectContainer child = new DisplayObjectContainer();
        child.setClipRect(new Rectangle(200, 0, 50, 50));
        DisplayObject leaf = new DisplayObject();
        parent.addChild(child);
        child.addChild(leaf);

        Rectangle clip = leaf.getWorldClipRect();
        assertTrue(clip.area() > 0);
        assertTrue(clip.getRight() <= 0 || clip.bottom() <= 0);
    }
}
