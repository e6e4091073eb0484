/*
 * Draws a cloud sheet as four stacked quads that sample one bitmap through two scrolling
 * CloudLayer offsets and are tinted by a vertical cover gradient. setSize, setEnabled and doInit
 * call invalidate. doValidate, while enabled and visible, rebuilds the interleaved vertex and
 * index arrays into direct buffers and sets ready. doRender then advances both layers' UVs and
 * issues one indexed draw with the shader loaded in doInit. Color setters feed the uData and
 * uBackground uniforms at draw time.
 */
package app.sky.cloud;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.SetsKt;

import rs.lib.mp.Flags;
import rs.lib.mp.color.AlphaColor;
import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.color.gradient.GradientPoint;
import rs.lib.mp.color.gradient.GradientUtils;
import rs.lib.mp.display.PointF;
import rs.lib.mp.display.Texture;
import rs.lib.mp.shader.ShaderProgram;

public final class CloudSheet extends CloudSheet2 {
    public static final Companion Companion = new Companion(null);
    /**
     * Stays false until the first buffer build; until then doRender draws nothing.
     */
    private boolean ready;
    private FloatBuffer vertexBuffer;
    private ShortBuffer indexBuffer;
    /**
     * Time of the last drawn frame, reused while paused so the clouds hold still.
     */
    private long lastTime;
    private int width;
    private int height;
    private final Texture texture;
    /**
     * 16 vertices of 11 floats: 4 rows with 4 corners each.
     */
    private final float[] vertices;
    /**
     * 4 quads with 6 indices each, two triangles per row.
     */
    private final short[] indices;
    private final float[] backgroundColor;
    /**
     * doRender sends this minus backgroundColor, with only the alpha difference scaled by alpha.
     */
    private final float[] dataColor;
    private float alpha;
    private boolean enabled;
    /**
     * Scratch color that receives each gradient sample before writeColor copies it out.
     */
    private final AlphaColor tempColor;
    private final CloudLayer[] layers;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public CloudSheet(Texture texture) {
        super();
        this.texture = texture;
        this.vertices = new float[176];
        this.indices = new short[24];
        this.backgroundColor = new float[]{0.5F, 0.5F, 0.5F, 0.0F};
        this.dataColor = new float[]{0.8F, 0.8F, 0.8F, 0.0F};
        this.alpha = 1.0F;
        this.enabled = true;
        this.tempColor = new AlphaColor();
        this.layers = new CloudLayer[]{new CloudLayer(), new CloudLayer()};
        int textureWidth = texture.getWidth();
        int textureHeight = texture.getHeight();
        // Each layer's first setTextureSize only stores the size. The setLayerOffset calls below
        // then run updateOffset with a size already present.
        this.layers[0].setTextureSize(textureWidth, textureHeight);
        this.layers[1].setTextureSize(textureWidth, textureHeight);
        // The second layer gets larger speeds with the opposite sign, so the two layers drift
        // apart.
        this.setLayerOffset(0, 7.5F, 0.8870979F);
        this.setLayerOffset(1, -45.0F, -1.7741958F);
    }

    // Writes the color premultiplied by its alpha as four floats.
    private final void writeColor(AlphaColor color, float[] target, int offset) {
        if (color == null) {
            target[offset + 0] = 0.0F;
            target[offset + 1] = 0.0F;
            target[offset + 2] = 0.0F;
            target[offset + 3] = 1.0F;
            return;
        }
        int rgb = color.color;
        float opacity = color.alpha;
        // Example: color 0xFF8000 with alpha 0.5 writes (1.0*0.5, 128*0.5/255 ≈ 0.251, 0, 0.5). A
        // null color writes opaque black.
        target[offset + 0] = (rgb >> 16 & 0xff) * opacity / 255.0F;
        target[offset + 1] = (rgb >> 8 & 0xff) * opacity / 255.0F;
        target[offset + 2] = (rgb & 0xff) * opacity / 255.0F;
        target[offset + 3] = opacity;
    }

    /**
     * Rewrites only the four color floats (7 to 10) of each vertex and leaves positions and UVs
     * untouched. Each row's top pair gets the previous sample and its bottom pair the gradient at
     * floor(row * 255 / 4), which is 63, 127, 191 and 255.
     */
    private final void updateColors() {
        GradientUtils.interpolate(getCoverGradient(), 0.0F, this.tempColor);
        int row = 0;
        int offset = 0;
        do {
            row++;
            writeColor(this.tempColor, this.vertices, offset + 7);
            offset += 11;
            writeColor(this.tempColor, this.vertices, offset + 7);
            int thirdOffset = offset + 11;
            float position = (float) Math.floor(row * 255.0F / 4);
            GradientUtils.interpolate(getCoverGradient(), position, this.tempColor);
            writeColor(this.tempColor, this.vertices, thirdOffset + 7);
            int fourthOffset = thirdOffset + 11;
            writeColor(this.tempColor, this.vertices, fourthOffset + 7);
            offset = fourthOffset + 11;
        } while (row < 4);
    }

    @Override
    protected void doDispose() {
        // Disabling first makes a later validation skip the buffer rebuild.
        this.setEnabled(false);
        super.doDispose();
    }

    @Override
    public void doInit() {
        // Loads the cover variant of the shader, then invalidates so the first vertex build
        // happens.
        this.shader = getRenderer().getShaderManager().loadShader(this.getRenderer(), "shaders/double_bitmap_cloud_sheet.glsl", SetsKt.setOf("COVER"));
        this.invalidate();
    }

    @Override
    public void doRender(float[] matrix) {
        if (this.ready) {
            if (this.texture.isLoaded()) {
                this.texture.bind(0);
                // Time is divided by Flags.scale, as in CloudLayer's rebase.
                long currentTime = (long) ((double) System.currentTimeMillis() / Flags.scale);
                if (!this.isPlay()) {
                    currentTime = this.lastTime;
                }

                this.lastTime = currentTime;
                this.layers[0].updateUv(currentTime);
                this.layers[1].updateUv(currentTime);
                ShaderProgram program = this.shader;
                if (program == null) {
                    throw new IllegalStateException("Required value was null.");
                } else {
                    program.use();
                    program.setMatrix4("uMVMatrix", matrix, 1);
                    float[] uvLayer = this.layers[0].getUvOffset();
                    // Only the first two entries of each layer's offset change; the whole
                    // four-float vector is copied into a new array every frame.
                    program.setVector4("uLayer0", new float[]{uvLayer[0], uvLayer[1], uvLayer[2], uvLayer[3]}, 1);
                    uvLayer = this.layers[1].getUvOffset();
                    program.setVector4("uLayer1", new float[]{uvLayer[0], uvLayer[1], uvLayer[2], uvLayer[3]}, 1);
                    float dataRed = this.dataColor[0];
                    float dataGreen = this.dataColor[1];
                    float dataBlue = this.dataColor[2];
                    // With the defaults each RGB channel is 0.8 - 0.5 = 0.3, and the alpha term is
                    // (0 - 0) * alpha = 0.
                    program.setVector4("uData", new float[]{dataRed - this.backgroundColor[0], dataGreen - this.backgroundColor[1], dataBlue - this.backgroundColor[2], (this.dataColor[3] - this.backgroundColor[3]) * this.alpha}, 1);
                    float[] background = this.backgroundColor;
                    program.setVector4("uBackground", background, 1);
                    GLES20.glEnable(3042);
                    GLES20.glBlendFunc(770, 771);
                    GLES20.glEnableVertexAttribArray(0);
                    GLES20.glEnableVertexAttribArray(1);
                    GLES20.glEnableVertexAttribArray(2);
                    FloatBuffer vertexBuffer = this.vertexBuffer;
                    if (vertexBuffer == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("vertexBuffer");
                        throw null;
                    }
                    // Stride is 11 floats * 4 bytes = 44. The attributes start at floats 0, 3, 5
                    // and 7 with sizes 3, 2, 2 and 4, which matches the vertex layout. Each
                    // position call moves the shared buffer's start.
                    GLES20.glVertexAttribPointer(0, 3, 5126, false, 11 * 4, ((Buffer) vertexBuffer).position(0));
                    vertexBuffer = this.vertexBuffer;
                    if (vertexBuffer == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("vertexBuffer");
                        throw null;
                    }
                    GLES20.glVertexAttribPointer(1, 2, 5126, false, 11 * 4, ((Buffer) vertexBuffer).position(3));
                    vertexBuffer = this.vertexBuffer;
                    if (vertexBuffer == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("vertexBuffer");
                        throw null;
                    }
                    GLES20.glVertexAttribPointer(2, 2, 5126, false, 11 * 4, ((Buffer) vertexBuffer).position(5));
                    GLES20.glEnableVertexAttribArray(3);
                    vertexBuffer = this.vertexBuffer;
                    if (vertexBuffer == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("vertexBuffer");
                        throw null;
                    }
                    GLES20.glVertexAttribPointer(3, 4, 5126, false, 11 * 4, ((Buffer) vertexBuffer).position(7));
                    ShortBuffer indexBuffer = this.indexBuffer;
                    if (indexBuffer == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("indexBuffer");
                        throw null;
                    }
                    // Draws all 24 indices from the buffer, which was rewound to 0 when it was
                    // built.
                    int capacity = indexBuffer.capacity();
                    indexBuffer = this.indexBuffer;
                    if (indexBuffer == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("indexBuffer");
                        throw null;
                    }
                    GLES20.glDrawElements(4, capacity, 5123, indexBuffer);
                    GLES20.glDisableVertexAttribArray(0);
                    GLES20.glDisableVertexAttribArray(1);
                    GLES20.glDisableVertexAttribArray(2);
                    GLES20.glDisableVertexAttribArray(3);
                }
            }
        }
    }

    @Override
    protected void doValidate() {
        // Vertices are rebuilt on every validation while enabled and visible; otherwise the
        // previous buffers stay in use. updateColors runs only when the validated flag was clear.
        if (this.enabled) {
            if (this.isVisible()) {
                this.totalUpdateVertices();
                if (!this.isValidated()) {
                    this.setValidated(true);
                    this.updateColors();
                }
            }
        }
    }

    @Override
    public void setLayerAlpha(int color, float value) {
        // Stores the color and value as the background RGBA through ColorUtils.toRgba.
        ColorUtils.INSTANCE.toRgba(this.backgroundColor, color, value);
    }

    @Override
    public void setGradientAlpha(int color, float value) {
        // The data color is stored fully opaque; value is kept apart and scales only the alpha
        // term of uData.
        ColorUtils.INSTANCE.toRgba(this.dataColor, color, 1.0F);
        this.alpha = value;
    }

    @Override
    public void setLayerOffset(int i, float x, float y) {
        // i must be 0 or 1; it picks the layer whose scroll speed is set.
        this.layers[i].setSpeed(x, y);
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }

        this.enabled = enabled;
        this.invalidate();
    }

    @Override
    public void setSize(int width, int height) {
        if (this.width == width && this.height == height) {
            return;
        }
        this.width = width;
        this.height = height;
        // Both layers get the size, so their periods and orientation follow the sheet.
        this.layers[0].setSize(width, height);
        this.layers[1].setSize(width, height);
        this.invalidate();
    }

    // Builds 4 horizontal strips; each vertex is 11 floats: position (3), uv (2), second uv (2), color (4).
    private final void totalUpdateVertices() {
        // Example for a tall area 400x800 with a 256x256 texture: uStep = 400/256 = 1.5625 across
        // the whole width, and vStep = 800/256/4 = 0.78125 per row. Wide areas swap these, so u
        // advances by row instead.
        float width = this.width;
        float height = this.height;
        float rowCount = 4;
        float rowHeight = height / rowCount;
        float uStep = width / this.texture.getWidth();
        float vStep = height / this.texture.getHeight() / rowCount;
        if (width >= height) {
            uStep = height / this.texture.getWidth() / rowCount;
            vStep = width / this.texture.getHeight();
        }

        float[] vertices = this.vertices;
        PointF ul = new PointF(0.0F, 0.0F);
        PointF ur = new PointF(0.0F, 0.0F);
        PointF bl = new PointF(0.0F, 0.0F);
        PointF br = new PointF(0.0F, 0.0F);
        GradientUtils.interpolate(getCoverGradient(), 0.0F, this.tempColor);
        float v = 0.0F;
        float u = 0.0F;
        int row = 0;
        int offset = 0;
        float y = 0.0F;
        while (true) {
            int nextRow = row + 1;
            // Tall: v moves down one step per row. Wide: u moves one step per row, and v runs from
            // 0 to vStep across, which rotates the texture.
            if (width < height) {
                ul.x = u;
                ul.y = v;
                float right = ur.x = u + uStep;
                ur.y = v;
                v += vStep;
                bl.x = right;
                bl.y = v;
                br.x = u;
                br.y = v;
            } else {
                ul.x = u;
                ul.y = vStep;
                ur.x = u;
                ur.y = v;
                u += uStep;
                bl.x = u;
                bl.y = v;
                br.x = u;
                br.y = vStep;
            }

            // The second UV pair is written into the mirrored row: row 0 goes to offset 3 * 44 =
            // 132 and row 3 to 0. The corners also shift, so the second layer samples flipped.
            int altOffset = (4 - row - 1) * 44;
            vertices[offset + 0] = 0.0F;
            double top = y;
            // y is floored to whole pixels, and z is always 1.
            vertices[offset + 1] = (float) Math.floor(top);
            vertices[offset + 2] = 1.0F;
            vertices[offset + 3] = ul.x;
            vertices[offset + 4] = ul.y;
            vertices[altOffset + 5] = bl.x;
            vertices[altOffset + 6] = bl.y;
            writeColor(this.tempColor, vertices, offset + 7);
            offset += 11;
            int secondAltOffset = altOffset + 11;
            float rightX = 0.0F + width;
            vertices[offset + 0] = rightX;
            vertices[offset + 1] = (float) Math.floor(top);
            vertices[offset + 2] = 1.0F;
            vertices[offset + 3] = ur.x;
            vertices[offset + 4] = ur.y;
            vertices[secondAltOffset + 5] = br.x;
            vertices[secondAltOffset + 6] = br.y;
            writeColor(this.tempColor, vertices, offset + 7);
            int thirdOffset = offset + 11;
            int thirdAltOffset = secondAltOffset + 11;
            y += rowHeight;
            // The bottom edge samples the gradient at floor(nextRow * 255 / 4), so each row's top
            // color equals the previous row's bottom color.
            float position = (float) Math.floor(nextRow * 255.0F / rowCount);
            GradientUtils.interpolate(getCoverGradient(), position, this.tempColor);
            vertices[thirdOffset + 0] = rightX;
            double bottom = y;
            vertices[thirdOffset + 1] = (float) Math.floor(bottom);
            vertices[thirdOffset + 2] = 1.0F;
            vertices[thirdOffset + 3] = bl.x;
            vertices[thirdOffset + 4] = bl.y;
            vertices[thirdAltOffset + 5] = ul.x;
            vertices[thirdAltOffset + 6] = ul.y;
            writeColor(this.tempColor, vertices, thirdOffset + 7);
            int fourthOffset = thirdOffset + 11;
            int fourthAltOffset = thirdAltOffset + 11;
            vertices[fourthOffset + 0] = 0.0F;
            vertices[fourthOffset + 1] = (float) Math.floor(bottom);
            vertices[fourthOffset + 2] = 1.0F;
            vertices[fourthOffset + 3] = br.x;
            vertices[fourthOffset + 4] = br.y;
            vertices[fourthAltOffset + 5] = ur.x;
            vertices[fourthAltOffset + 6] = ur.y;
            writeColor(this.tempColor, vertices, fourthOffset + 7);
            offset = fourthOffset + 11;
            // After the fourth row, each quad's corners 0,1,2 and 2,3,0 form two triangles over
            // its top-left, top-right, bottom-right and bottom-left vertices.
            if (nextRow >= 4) {
                short[] shorts = this.indices;
                int quad = 0;
                int indexOffset = 0;
                int vertexIndex = 0;
                do {
                    quad++;
                    short first = (short) (vertexIndex + 0);
                    shorts[indexOffset + 0] = first;
                    shorts[indexOffset + 1] = (short) (vertexIndex + 1);
                    short third = (short) (vertexIndex + 2);
                    shorts[indexOffset + 2] = third;
                    shorts[indexOffset + 3] = third;
                    shorts[indexOffset + 4] = (short) (vertexIndex + 3);
                    shorts[indexOffset + 5] = first;
                    indexOffset += 6;
                    vertexIndex += 4;
                } while (quad < 4);

                ByteOrder order = ByteOrder.nativeOrder();
                // New direct buffers in native order are allocated on each rebuild, at 2 bytes per
                // short and 4 per float. Each is rewound after the put so GL reads from the start.
                ShortBuffer newIndexBuffer = ByteBuffer.allocateDirect(shorts.length * 2).order(order).asShortBuffer();
                this.indexBuffer = newIndexBuffer;
                newIndexBuffer.put(shorts);
                ((Buffer) this.indexBuffer).position(0);
                FloatBuffer newVertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(order).asFloatBuffer();
                this.vertexBuffer = newVertexBuffer;
                newVertexBuffer.put(vertices);
                ((Buffer) this.vertexBuffer).position(0);
                this.ready = true;
                return;
            }
            row = nextRow;
        }
    }

    @Override
    public ArrayList<GradientPoint> createCoverGradient() {
        // Two stops on the 0 to 255 scale the sampling uses: transparent white at 128 and opaque
        // white at 255, with alpha capped at 1.
        AlphaColor transparentWhite = new AlphaColor(16777215, 0.0F);
        AlphaColor opaqueWhite = new AlphaColor(16777215, 1.0F);
        ArrayList<GradientPoint> stops = new ArrayList<>();
        stops.add(new GradientPoint(transparentWhite.color, 128.0F, transparentWhite.alpha));
        stops.add(new GradientPoint(opaqueWhite.color, 255.0F, Math.min(1.0F, opaqueWhite.alpha)));
        return stops;
    }
}
