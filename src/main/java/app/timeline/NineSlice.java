/*
 * Draws a resizable frame from one skin texture cut into nine sprites. The corners keep their
 * scaled size, the edges stretch along one axis and the center stretches along both. The main
 * constructor builds the nine sprites, adds them as children, and scales both the region frame and
 * the inner frame rectangle by scale. layout then reads the current width and height and places
 * and scales every piece. The reset methods swap a corner for a copy of the center texture, and
 * the next layout positions that copy where the corner was.
 */
package app.timeline;

import kotlin.jvm.internal.DefaultConstructorMarker;

import lib.core.gl.texture.SkinTextures;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.display.SizedDisplayObject;
import rs.lib.mp.display.TextureRegion;
import rs.lib.mp.display.TextureSprite;

public final class NineSlice extends SizedDisplayObject {
    private final DisplayObjectContainer bottomCenter;
    /**
     * The corner fields other than bottomRight are not final because the reset methods replace the
     * sprites they hold, and layout always works on whatever sprite each field holds at that
     * moment.
     */
    private DisplayObjectContainer bottomLeft;
    private DisplayObjectContainer bottomRight;
    /**
     * Height of the whole region frame multiplied by scale: the texture's unstretched height in
     * display units.
     */
    private final float baseHeight;
    private final float baseWidth;
    /**
     * The inner, stretchable rectangle, already multiplied by scale. Its x and y are the left and
     * top border sizes. The right border is baseWidth minus (x + width), and the bottom border is
     * worked out the same way.
     */
    private final Rectangle frameRect;
    private final DisplayObjectContainer middleCenter;
    private final DisplayObjectContainer middleLeft;
    private final DisplayObjectContainer middleRight;
    /**
     * Multiplies every piece's scale factor in layout. The constructor first sets it to 1 and then
     * overwrites it with the argument.
     */
    private float scale;
    private final DisplayObjectContainer topCenter;
    private DisplayObjectContainer topLeft;
    private DisplayObjectContainer topRight;

    public NineSlice(SkinTextures spriteTextures, float scale, int mask, DefaultConstructorMarker marker) {
        // Bit 2 of the mask means no scale was given, so 1 is used and the passed scale is
        // ignored; for example, mask 2 with scale 3 yields scale 1.
        this(spriteTextures, (mask & 2) != 0 ? 1.0f : scale);
    }

    public NineSlice(SkinTextures spriteTextures) {
        this(spriteTextures, 1.0f);
    }

    @Override
    protected void layout() {
        // Width left for the middle column after the fixed borders. Example: baseWidth 30 and
        // frameRect x 10, width 10 give borders of 20, so a width of 100 leaves 80; stretchX is
        // then 8, rightWidth 10, and the right column starts at x 90.
        float middleWidth = getWidth() - (this.baseWidth - this.frameRect.getWidth());
        float middleHeight = getHeight() - (this.baseHeight - this.frameRect.getHeight());
        // The stretch factors divide by the inner frame's size, so a frame with zero width or
        // height gives infinite or NaN factors.
        float stretchX = middleWidth / this.frameRect.getWidth();
        float stretchY = middleHeight / this.frameRect.getHeight();
        float rightWidth = this.baseWidth - (this.frameRect.getX() + this.frameRect.getWidth());
        // Corners use only the base scale. topLeft's position is never set here, so it stays
        // wherever it already is.
        this.topLeft.setScaleX(this.scale * 1.0f);
        this.topLeft.setScaleY(this.scale * 1.0f);
        this.topCenter.setX(this.frameRect.getX());
        // frameRect is already scaled, so scale * stretchX brings a piece whose texture is w wide
        // to w * scale * middleWidth / (w * scale), which equals exactly middleWidth.
        this.topCenter.setScaleX(this.scale * stretchX);
        this.topCenter.setScaleY(this.scale * 1.0f);
        this.topRight.setX(getWidth() - rightWidth);
        this.topRight.setScaleX(this.scale * 1.0f);
        this.topRight.setScaleY(this.scale * 1.0f);
        this.middleLeft.setY(this.frameRect.getY());
        this.middleLeft.setScaleX(this.scale * 1.0f);
        this.middleLeft.setScaleY(this.scale * stretchY);
        this.middleCenter.setX(this.frameRect.getX());
        this.middleCenter.setY(this.frameRect.getY());
        this.middleCenter.setScaleX(this.scale * stretchX);
        this.middleCenter.setScaleY(this.scale * stretchY);
        this.middleRight.setX(getWidth() - rightWidth);
        this.middleRight.setY(this.frameRect.getY());
        this.middleRight.setScaleX(this.scale * 1.0f);
        this.middleRight.setScaleY(this.scale * stretchY);
        // Top of the bottom row: the height minus the bottom border. Example: baseHeight 30 with
        // frame y 10 and height 10 leaves a bottom border of 10, so a height of 60 gives bottomY
        // 50.
        float bottomY = getHeight() - (this.baseHeight - (this.frameRect.getY() + this.frameRect.getHeight()));
        this.bottomLeft.setX(0.0f);
        this.bottomLeft.setY(bottomY);
        this.bottomLeft.setScaleX(this.scale * 1.0f);
        this.bottomLeft.setScaleY(this.scale * 1.0f);
        this.bottomCenter.setY(bottomY);
        this.bottomCenter.setX(this.frameRect.getX());
        this.bottomCenter.setScaleX(this.scale * stretchX);
        this.bottomCenter.setScaleY(this.scale * 1.0f);
        this.bottomRight.setX(getWidth() - rightWidth);
        this.bottomRight.setY(bottomY);
        this.bottomRight.setScaleX(this.scale * 1.0f);
        this.bottomRight.setScaleY(this.scale * 1.0f);
    }

    public NineSlice(SkinTextures spriteTextures, float scale) {
        this.scale = 1.0f;
        this.scale = scale;
        this.topLeft = new TextureSprite(spriteTextures.topLeft(), false, 2, null);
        this.topCenter = new TextureSprite(spriteTextures.topCenter(), false, 2, null);
        this.topRight = new TextureSprite(spriteTextures.topRight(), false, 2, null);
        DisplayObjectContainer middleLeftSprite = new TextureSprite(spriteTextures.middleLeft(), false, 2, null);
        this.middleLeft = middleLeftSprite;
        TextureSprite middleCenterSprite = new TextureSprite(spriteTextures.middleCenter(), false, 2, null);
        this.middleCenter = middleCenterSprite;
        // The center sprite is the only piece given a name.
        middleCenterSprite.name = "middleCenter";
        TextureSprite middleRightSprite = new TextureSprite(spriteTextures.middleRight(), false, 2, null);
        this.middleRight = middleRightSprite;
        this.bottomLeft = new TextureSprite(spriteTextures.bottomLeft(), false, 2, null);
        this.bottomCenter = new TextureSprite(spriteTextures.bottomCenter(), false, 2, null);
        this.bottomRight = new TextureSprite(spriteTextures.bottomRight(), false, 2, null);
        TextureRegion region = spriteTextures.region();
        Rectangle frame = region.getFrame();
        // Base sizes come from the region's full frame, while the border sizes come from
        // frameRect; layout relies on both being in the same scaled units.
        this.baseWidth = frame.getWidth() * scale;
        this.baseHeight = frame.getHeight() * scale;
        // The children are added row by row, top to bottom and left to right, which fixes their
        // order within the container.
        addChild(this.topLeft);
        addChild(this.topCenter);
        addChild(this.topRight);
        addChild(middleLeftSprite);
        addChild(middleCenterSprite);
        addChild(middleRightSprite);
        addChild(this.bottomLeft);
        addChild(this.bottomCenter);
        addChild(this.bottomRight);
        Rectangle frameRect = spriteTextures.frameRect();
        // Keeps a scaled copy so layout can subtract it directly from baseWidth and baseHeight.
        this.frameRect = new Rectangle(frameRect.getX() * scale, frameRect.getY() * scale, frameRect.getWidth() * scale, frameRect.getHeight() * scale);
    }

    // Replaces the corner piece with a middle-center sprite of the same size.
    public final void resetBottomLeft() {
        // Assumes the corner is a TextureSprite. A corner without a sub-texture raises
        // IllegalStateException before anything is removed.
        TextureRegion subTexture = ((TextureSprite) this.bottomLeft).getSubTexture();
        if (subTexture == null) {
            throw new IllegalStateException("Required value was null.");
        }
        Rectangle frame = subTexture.getFrame();
        removeChild(this.bottomLeft);
        // The new sprite reuses the center's sub-texture and takes the old corner's unscaled frame
        // size; layout later multiplies that by scale.
        TextureSprite textureSprite = new TextureSprite(((TextureSprite) this.middleCenter).getSubTexture(), false, 2, null);
        textureSprite.setSize(frame.getWidth(), frame.getHeight());
        // Storing the replacement in the field lets the next layout place and scale it in the
        // corner's position.
        this.bottomLeft = textureSprite;
        addChild(textureSprite);
    }

    // Replaces the corner piece with a middle-center sprite of the same size.
    public final void resetTopLeft() {
        // Same steps as resetBottomLeft. A missing sub-texture throws before the old corner is
        // detached, so the sprite stays unchanged.
        TextureRegion subTexture = ((TextureSprite) this.topLeft).getSubTexture();
        if (subTexture == null) {
            throw new IllegalStateException("Required value was null.");
        }
        Rectangle frame = subTexture.getFrame();
        removeChild(this.topLeft);
        TextureSprite textureSprite = new TextureSprite(((TextureSprite) this.middleCenter).getSubTexture(), false, 2, null);
        textureSprite.setSize(frame.getWidth(), frame.getHeight());
        this.topLeft = textureSprite;
        addChild(textureSprite);
    }

    // Replaces the corner piece with a middle-center sprite of the same size.
    public final void resetTopRight() {
        // Same steps as resetTopLeft, applied to the top-right corner; layout then moves the copy
        // to width minus rightWidth.
        TextureRegion subTexture = ((TextureSprite) this.topRight).getSubTexture();
        if (subTexture == null) {
            throw new IllegalStateException("Required value was null.");
        }
        Rectangle frame = subTexture.getFrame();
        removeChild(this.topRight);
        TextureSprite textureSprite = new TextureSprite(((TextureSprite) this.middleCenter).getSubTexture(), false, 2, null);
        textureSprite.setSize(frame.getWidth(), frame.getHeight());
        this.topRight = textureSprite;
        addChild(textureSprite);
    }
}
