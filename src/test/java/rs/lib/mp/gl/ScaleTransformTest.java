package rs.lib.mp.gl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The projector that places actors: scaleBackward turns a screen Y back into the world Y that
 * transform draws there.
 */
public class ScaleTransformTest {
    @Test
    public void scaleBackwardUndoesTransformWithOffset() {
        ScaleTransform p = new ScaleTransform();
        p.setBase(2);
        p.setMax(100);
        p.setOffset(10);

        float screenY = p.transform(20, 4);
        assertEquals(20f, p.scaleBackward(screenY, 4), 0.001f);
    }
}
