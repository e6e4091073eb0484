/*
 * A TextureSprite that starts out white at 1x1 and takes its width and height from the bounding
 * box of its four vertices. Per-vertex color is stored as four floats per vertex across two
 * arrays: lights are zeroed and covers receive red, green, blue and alpha in 0..1.
 * updateColorTransform merges the parent's composite transform with this quad's own and writes the
 * result into all four vertices.
 */
package rs.lib.mp.display;

import rs.lib.mp.color.ColorTransformUtil;

public class Quad extends TextureSprite {
    public Quad() {
        super(null, false, 2, null);

        setColor(0xffffff);
        setSize(1, 1);
    }

    @Override
    public float getHeight() {
        // The vertices hold x,y pairs for four corners, so the odd indices are the y values.
        // Example: y values 0, 0, 10, 10 give a height of 10. Throws if the vertices are not set.
        float[] vertices = getVertices();
        if (vertices == null) throw new IllegalStateException("Required value was null.");
        float i = MathUtils.INSTANCE.min4(vertices[1], vertices[3], vertices[5], vertices[7]);
        float j = MathUtils.INSTANCE.max4(vertices[1], vertices[3], vertices[5], vertices[7]);
        return j - i;
    }

    @Override
    public float getWidth() {
        float[] vertices = getVertices();
        if (vertices == null) throw new IllegalStateException("Required value was null.");
        float i = MathUtils.INSTANCE.min4(vertices[0], vertices[2], vertices[4], vertices[6]);
        float j = MathUtils.INSTANCE.max4(vertices[0], vertices[2], vertices[4], vertices[6]);
        return j - i;
    }

    @Override
    public void setHeight(float height) {
        // Keeps the current width and changes only the height; setWidth does the reverse.
        setSize(getWidth(), height);
    }

    /**
     * Vertex 0..3 starts at offset vertex*4. Covers get ct[4], ct[5] and ct[6] in the red, green
     * and blue slots and ct[3] in the alpha slot, the same slots setVertexColor fills.
     */
    public final void setQuadVertexTransform(int vertex, float[] ct) {
        int step = vertex * 4;
        getLights()[step] = 0.0f;
        getLights()[1 + step] = 0.0f;
        getLights()[2 + step] = 0.0f;
        getLights()[3 + step] = 0.0f;
        getCovers()[step] = ct[4];
        getCovers()[1 + step] = ct[5];
        getCovers()[2 + step] = ct[6];
        getCovers()[3 + step] = ct[3];
    }

    @Override
    public void setVertexColor(int vertex, int color) {
        // The two-argument form always uses full alpha 1.
        setVertexColor(vertex, color, 1.0f);
    }

    public final void setVertexColor24(int vertex, int color) {
        // Clears the own color transform, then takes alpha from the top byte. Example: 0x80FF0000
        // gives 1, 0, 0 and an alpha of 128/255, about 0.502; a color with no top byte gets an
        // alpha of 0.
        setColorTransform(null);
        int base = vertex * 4;
        getLights()[base] = 0.0f;
        getLights()[1 + base] = 0.0f;
        getLights()[2 + base] = 0.0f;
        getLights()[3 + base] = 0.0f;
        getCovers()[base] = ((color >>> 16) & 0xff) / 255.0f;
        getCovers()[1 + base] = ((color >> 8) & 0xff) / 255.0f;
        getCovers()[2 + base] = (color & 0xff) / 255.0f;
        getCovers()[3 + base] = ((color >>> 24) & 0xff) / 255.0f;
    }

    @Override
    public void setWidth(float width) {
        setSize(width, getHeight());
    }

    @Override
    public void updateColorTransform() {
        // Marked valid first, so the composite getter below does not update again.
        isColorTransformInvalid = false;
        float[] ct;
        DisplayObjectContainer parent = this.parent;
        // Without a parent there is no inherited transform, so only the quad's own transform can
        // apply.
        if (parent == null) {
            ct = null;
        } else {
            ct = parent.getCompositeColorTransform();
        }
        // With no parent composite, the own transform is used as is and the composite is cleared.
        // With a parent composite but no own transform, the parent's array is applied directly.
        // With both, they are combined into a composite buffer that is allocated once and then
        // reused.
        if (ct == null) {
            ct = getColorTransform();
            setCompositeColorTransform(null);
        } else if (getColorTransform() == null) {
            setCompositeColorTransform(null);
        } else {
            if (getCompositeColorTransform() == null) {
                setCompositeColorTransform(ColorTransformUtil.createCompositeColorTransform());
            }
            ct = ColorTransformUtil.combineColorTransforms(getColorTransform(), ct, getCompositeColorTransform());
        }
        this.isColorTransformInvalid = false;
        // When no transform applies at all, the vertex arrays keep whatever was last written into
        // them.
        if (ct == null) {
            return;
        }
        // The same transform goes to all four corners.
        setQuadVertexTransform(0, ct);
        setQuadVertexTransform(1, ct);
        setQuadVertexTransform(2, ct);
        setQuadVertexTransform(3, ct);
    }

    /**
     * RGB is taken from the low 24 bits and alpha from the argument; the top byte is ignored.
     * Example: 0x336699 with alpha 0.5 gives 0.2, 0.4, 0.6, 0.5.
     */
    public final void setVertexColor(int n, int color, float alpha) {
        // After this, a later updateColorTransform still overwrites these covers if the parent has
        // a composite transform.
        setColorTransform(null);
        int base = n * 4;
        getLights()[base] = 0.0f;
        getLights()[1 + base] = 0.0f;
        getLights()[2 + base] = 0.0f;
        getLights()[3 + base] = 0.0f;
        getCovers()[base] = ((color >>> 16) & 0xff) / 255.0f;
        getCovers()[1 + base] = ((color >> 8) & 0xff) / 255.0f;
        getCovers()[2 + base] = (color & 0xff) / 255.0f;
        getCovers()[3 + base] = alpha;
    }
}
