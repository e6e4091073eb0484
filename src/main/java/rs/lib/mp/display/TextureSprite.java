/*
 * Draws one TextureRegion as a four-corner quad, keeping per-corner positions and colour data in
 * flat arrays. vertices holds x,y for each corner, and lights and covers hold four floats per
 * corner. Reported width and height come from the region's frame times the sprite's scale, while
 * the size setters write corner positions into vertices without touching the scale.
 * setSubTextureOrNull can adopt the texture's hack scale as the sprite scale. updateColorTransform
 * merges the parent's composite colour transform with the sprite's own and spreads the result over
 * all four corners, and doAdded refuses a region whose texture its manager does not list.
 */
package rs.lib.mp.display;

import java.util.ArrayList;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import rs.lib.mp.color.ColorTransformUtil;

/**
 * Texture sprite wraps TextureRegion.
 */
public class TextureSprite extends DisplayObjectContainer implements Sized {

    public static final Companion Companion = new Companion(null);

    private final boolean ignoreTextureScaleHack;

    private TextureRegion subTextureOrNull;

    private float[] vertices;

    /**
     * Four corners times four floats, all 1.0 until a colour or colour transform is written.
     */
    private float[] lights = new float[]{1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f,};

    /**
     * Same layout as lights, starting at 0.0; setVertexColor zeroes a corner's four entries again.
     */
    private float[] covers = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,};

    /**
     * The value 1 means no own choice; getFiltering then falls back to the texture's filter.
     */
    private int filtering = 1;

    public int blendMode = 0;

    public final float[] debugGetCovers() {
        return this.covers;
    }

    public final float[] debugGetLights() {
        return this.lights;
    }

    private boolean keepAspectRatio;

    @Override
    public boolean wantHitTest() {
        return true;
    }

    public TextureSprite(TextureRegion subTextureOrNull) {
        this(subTextureOrNull, false, 2, null);
    }

    // Default-argument form: bit 2 of the mask means ignoreTextureScaleHack was omitted
    public TextureSprite(TextureRegion subTextureOrNull, boolean ignoreTextureScaleHack, int defaultsMask, DefaultConstructorMarker marker) {
        this(subTextureOrNull, (defaultsMask & 2) != 0 ? false : ignoreTextureScaleHack);
    }

    public TextureSprite(TextureRegion subTextureOrNull, boolean ignoreTextureScaleHack) {
        this.ignoreTextureScaleHack = ignoreTextureScaleHack;
        this.subTextureOrNull = subTextureOrNull;
        isRenderable = true;
    }

    @Override
    protected void doAdded() {
        TextureRegion subTexture = this.subTextureOrNull;
        if (subTexture != null) {
            Texture texture = subTexture.getTexture();
            // An unregistered texture aborts the add with a RuntimeException. Its message gives
            // the texture's name, disposed flag and hash, plus every texture the manager holds,
            // one per line.
            if (!texture.getTextureManager().contains(texture)) {
                ArrayList<Texture> textures = texture.getTextureManager().getTextures();
                int n = textures.size();
                String namesLog = "";
                for (int i = 0; i < n; i++) {
                    Texture registered = textures.get(i);
                    namesLog = namesLog + "texture, name=" + registered.getName() + ", hash=" + registered.hashCode() + "\n";
                }
                String msg = "texture is not registered, texture.name=" + texture.getName() + ", disposed=" + texture.isDisposed() + ", baseTexture=" + texture.hashCode();
                msg = msg + "\ntextures...\n" + namesLog;
                throw new RuntimeException(msg);
            }
        }
        super.doAdded();
    }

    public final float[] getCovers() {
        return this.covers;
    }

    /**
     * Returns the own setting unless it is 1. In that case it returns the texture's filter, or 1
     * when there is no region, e.g. filtering 1 with a texture filter of 0 returns 0.
     */
    public final int getFiltering() {
        int filtering = this.filtering;
        if (filtering != 1) return filtering;

        TextureRegion subTexture = this.subTextureOrNull;
        if (subTexture == null) return 1;

        return subTexture.getTexture().getFilter();
    }

    @Override
    public float getHeight() {
        TextureRegion subTexture = this.subTextureOrNull;
        Rectangle frame = subTexture == null ? null : subTexture.getFrame();
        if (frame == null) return 0.0f;

        // Negative scales still give a positive size: a frame height of 50 at scaleY -2 gives 100.
        // Vertex positions are not consulted.
        return Math.abs(getScaleY() * frame.getHeight());
    }

    public final boolean getIgnoreTextureScaleHack() {
        return this.ignoreTextureScaleHack;
    }

    public final boolean getKeepAspectRatio() {
        return this.keepAspectRatio;
    }

    public final float[] getLights() {
        return this.lights;
    }

    public final TextureRegion getSubTexture() {
        TextureRegion subTexture = this.subTextureOrNull;
        // Non-null accessor that throws IllegalStateException when no region is set, unlike
        // getSubTextureOrNull.
        if (subTexture == null) throw new IllegalStateException("Required value was null.");
        return subTexture;
    }

    public final TextureRegion getSubTextureOrNull() {
        return this.subTextureOrNull;
    }

    public final float[] getVertices() {
        return this.vertices;
    }

    @Override
    public float getWidth() {
        TextureRegion subTexture = this.subTextureOrNull;
        Rectangle frame = subTexture == null ? null : subTexture.getFrame();
        if (frame == null) return 0.0f;

        return Math.abs(getScaleX() * frame.getWidth());
    }

    @Override
    public boolean hitTest(float localX, float localY) {
        // An explicit hit rectangle takes precedence over the frame bounds.
        if (getHitRect() != null) return super.hitTest(localX, localY);

        float right = getWidth();
        float bottom = getHeight();
        TextureRegion subTexture = this.subTextureOrNull;
        // The unscaled frame size replaces the scaled getWidth/getHeight values when a region
        // exists. Without a region those return 0, so no point hits.
        if (subTexture != null) {
            Rectangle frame = subTexture.getFrame();
            right = frame.getWidth();
            bottom = frame.getHeight();
        }
        float left = 0.0f;
        float top = 0.0f;
        // Edges are excluded: with a 100x50 frame, (50,10) hits but (0,10) and (100,10) do not.
        return localX > left && localX < left + right && localY > top && localY < top + bottom;
    }

    public final void setCovers(float[] value) {
        this.covers = value;
    }

    public final void setFiltering(int filtering) {
        this.filtering = filtering;
    }

    /**
     * Rewrites all four corners using the current reported width and the new height; the scale,
     * and so getHeight, stays unchanged.
     */
    @Override
    public void setHeight(float value) {
        float width = getWidth();
        setVertexPosition(0, 0.0f, 0.0f);
        setVertexPosition(1, width, 0.0f);
        setVertexPosition(2, width, value);
        setVertexPosition(3, 0.0f, value);
    }

    public final void setKeepAspectRatio(boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
    }

    public final void setLights(float[] value) {
        this.lights = value;
    }

    @Override
    public void setSize(float width, float height) {
        // Corner 0 goes at (0,0), 1 at (width,0), 2 at (width,height) and 3 at (0,height), two
        // floats each in vertices.
        setVertexPosition(0, 0.0f, 0.0f);
        setVertexPosition(1, width, 0.0f);
        setVertexPosition(2, width, height);
        setVertexPosition(3, 0.0f, height);
    }

    public final void setSubTexture(TextureRegion value) {
        setSubTextureOrNull(value);
    }

    public final void setSubTextureOrNull(TextureRegion value) {
        // Setting the same region again does nothing, so the scale is not re-applied.
        if (Intrinsics.areEqual(this.subTextureOrNull, value)) return;

        if (value != null) {
            // When the hack is not ignored and the texture's hack scale is not 1, that value
            // becomes both scale axes, e.g. 2 doubles getWidth and getHeight. A hack scale of 1
            // leaves any earlier scale in place.
            float scale = this.ignoreTextureScaleHack ? 1.0F : value.getTexture().getHackScale();
            if (scale != 1.0F) {
                setScaleX(scale);
                setScaleY(scale);
            }
        }
        this.subTextureOrNull = value;
    }

    public void setVertexColor(int index, int color) {
        // Each corner owns four consecutive floats, so index 2 writes lights[8..11] and
        // covers[8..11]. Colour 0x336699 gives 0.2, 0.4, 0.6 and a fixed 1.0; bits 24-31 are
        // ignored.
        int offset = index * 4;
        float red = (color >>> 16 & 0xFF) / 255.0f;
        float green = (color >> 8 & 0xFF) / 255.0f;
        float blue = (color & 0xFF) / 255.0f;
        this.lights[offset + 0] = red;
        this.lights[offset + 1] = green;
        this.lights[offset + 2] = blue;
        this.lights[offset + 3] = 1.0f;
        this.covers[offset + 0] = 0.0f;
        this.covers[offset + 1] = 0.0f;
        this.covers[offset + 2] = 0.0f;
        this.covers[offset + 3] = 0.0f;
    }

    public final void setVertexColorTransform(int index, float[] colorTransform) {
        // The first four transform values go to lights and the next four to covers at offset
        // index*4, so the array needs at least 8 entries.
        int offset = index * 4;
        this.lights[offset + 0] = colorTransform[0];
        this.lights[offset + 1] = colorTransform[1];
        this.lights[offset + 2] = colorTransform[2];
        this.lights[offset + 3] = colorTransform[3];
        this.covers[offset + 0] = colorTransform[4];
        this.covers[offset + 1] = colorTransform[5];
        this.covers[offset + 2] = colorTransform[6];
        this.covers[offset + 3] = colorTransform[7];
    }

    public final void setVertexPosition(int index, float x, float y) {
        float[] vertices = this.vertices;
        // The 8-float array (x,y for corners 0 to 3) is created on the first write and starts all
        // zero.
        if (vertices == null) {
            float[] newVertices = new float[8];
            newVertices[0] = 0.0f;
            newVertices[1] = 0.0f;
            newVertices[2] = 0.0f;
            newVertices[3] = 0.0f;
            newVertices[4] = 0.0f;
            newVertices[5] = 0.0f;
            newVertices[6] = 0.0f;
            newVertices[7] = 0.0f;
            vertices = newVertices;
            this.vertices = vertices;
        }
        // Corner index 3 writes vertices[6] and vertices[7]; with the default 8-float array,
        // indexes above 3 fall outside it.
        int offset = index * 2;
        vertices[offset + 0] = x;
        vertices[offset + 1] = y;
    }

    public final void setVertices(float[] value) {
        this.vertices = value;
    }

    @Override
    public void setWidth(float value) {
        // With keepAspectRatio set, the height scales by the same ratio as the width; otherwise
        // the height keeps its current value.
        float width = getWidth();
        // E.g. width 100, height 50 and value 200 with keepAspectRatio give scale 2 and height
        // 100. A current width of zero forces scale 1. Corner 0 is left as it is.
        float scale = this.keepAspectRatio && width != 0.0f ? value / width : 1.0f;

        float height = getHeight() * scale;
        setVertexPosition(1, value, 0.0f);
        setVertexPosition(2, value, height);
        setVertexPosition(3, 0.0f, height);
    }

    @Override
    public void updateColorTransform() {
        // Marked valid first, so the composite getter below does not update again.
        isColorTransformInvalid = false;
        // Three cases: with no parent composite, the own transform is used and the stored
        // composite is cleared. With no own transform, the parent's is used and the stored
        // composite is cleared. With both, they are concatenated into the stored composite array,
        // which is created once and reused.
        DisplayObjectContainer parent = this.parent;
        float[] compositeColorTransform = parent == null ? null : parent.getCompositeColorTransform();
        if (compositeColorTransform == null) {
            compositeColorTransform = this.getColorTransform();
            this.setCompositeColorTransform(null);
        } else if (this.getColorTransform() == null) {
            this.setCompositeColorTransform(null);
        } else {
            if (this.getCompositeColorTransform() == null) {
                this.setCompositeColorTransform(ColorTransformUtil.create());
            }
            compositeColorTransform = ColorTransformUtil.concat(this.getColorTransform(), compositeColorTransform, this.getCompositeColorTransform());
        }

        isColorTransformInvalid = false;
        float[] transform = compositeColorTransform;
        // With no transform at all, the corners keep their previous lights and covers.
        if (transform == null) return;
        this.setVertexColorTransform(0, transform);
        this.setVertexColorTransform(1, transform);
        this.setVertexColorTransform(2, transform);
        this.setVertexColorTransform(3, transform);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
