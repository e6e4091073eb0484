/*
 * Stretchable three-part sprite made of a start cap, a body and an end cap, laid out along a
 * horizontal or vertical axis. The caps keep their scaled length and only the body stretches to
 * fill the rest. The constructor places the parts at the source frame's natural size and sets the
 * size to that frame times scale. layout then recomputes positions and scales from the current
 * width and height. Across the axis, all three parts share one factor, so the bar's thickness
 * follows the frame's cross size.
 */
package app.timeline;

import app.load.spritetree.SpriteTextures;
import lib.android.util.PathUtils;
import kotlin.jvm.internal.Intrinsics;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.display.SizedDisplayObject;
import rs.lib.mp.display.TextureSprite;

public final class SkinnedFrame extends SizedDisplayObject {
    private final SpriteTextures textures;
    private float scale;
    /**
     * Body length in unscaled texture units: the frame's length along the axis minus both cap
     * lengths.
     */
    private float bodyLength;
    private final DisplayObjectContainer startCap;
    private final DisplayObjectContainer endCap;
    private final DisplayObjectContainer body;

    public SkinnedFrame(SpriteTextures textures, float scale) {
        super();
        Intrinsics.checkNotNullParameter(textures, "textures");
        this.scale = 1.0F;
        this.textures = textures;
        this.scale = scale;
        this.startCap = new TextureSprite(this.textures.getStartTexture(), false, 2, null);
        this.endCap = new TextureSprite(this.textures.getEndTexture(), false, 2, null);
        this.body = new TextureSprite(this.textures.getBodyTexture(), false, 2, null);
        this.addChild(startCap);
        this.addChild(this.endCap);
        this.addChild(this.body);
        float titleThickness;
        float arrowThickness;
        // Cap lengths are measured in texture units along the axis.
        titleThickness = this.textures.getStartCap();
        arrowThickness = this.textures.getEndCap();
        Rectangle bounds = this.textures.getFrame().getFrame();
        // Any orientation other than horizontal or vertical leaves the parts at the origin and
        // bodyLength at 0.
        if (PathUtils.matches(this.textures.getOrientation(), SpriteTextures.HORIZONTAL)) {
            this.bodyLength = bounds.getWidth() - titleThickness - arrowThickness;
            this.endCap.setX(titleThickness + this.bodyLength);
            this.body.setX(titleThickness);
        } else if (PathUtils.matches(this.textures.getOrientation(), SpriteTextures.VERTICAL)) {
            this.bodyLength = bounds.getHeight() - titleThickness - arrowThickness;
            this.endCap.setY(titleThickness + this.bodyLength);
            this.body.setY(titleThickness);
        }

        this.setSize(bounds.getWidth() * scale, bounds.getHeight() * scale);
    }

    @Override
    protected void layout() {
        float t;
        Rectangle bounds = this.textures.getFrame().getFrame();
        float arrowThickness;
        float barThickness;
        if (PathUtils.matches(this.textures.getOrientation(), SpriteTextures.HORIZONTAL)) {
            t = this.textures.getStartCap() * this.scale;
            arrowThickness = this.textures.getEndCap() * this.scale;
            // Ratio of the current height to the scaled natural height. For example, natural
            // height 20 at scale 2 with height 60 gives 1.5, so the parts are drawn at scale 3
            // vertically.
            barThickness = this.getHeight() / (bounds.getHeight() * this.scale);
            this.startCap.setScaleX(this.scale * 1.0f);
            this.startCap.setScaleY(this.scale * barThickness);
            this.body.setX(t);
            // The body scale fills the length left between the caps. For example, width 300 with
            // caps 20 and 10 at scale 2, and bodyLength 100, gives (300-40-20)/(100*2)*2 = 2.4.
            this.body.setScaleX((this.getWidth() - t - arrowThickness) / (this.bodyLength * this.scale) * this.scale);
            this.body.setScaleY(this.scale * barThickness);
            // The end cap is pinned to the far edge, so it keeps its scaled length whatever the
            // width.
            this.endCap.setX(this.getWidth() - arrowThickness);
            this.endCap.setScaleX(this.scale * 1.0f);
            this.endCap.setScaleY(this.scale * barThickness);
        } else if (PathUtils.matches(this.textures.getOrientation(), SpriteTextures.VERTICAL)) {
            t = this.textures.getStartCap() * this.scale;
            arrowThickness = this.textures.getEndCap() * this.scale;
            barThickness = this.getWidth() / (bounds.getWidth() * this.scale);
            this.startCap.setScaleX(this.scale * barThickness);
            this.startCap.setScaleY(this.getScaleY() * this.scale);
            this.body.setY(t);
            this.body.setScaleX(this.scale * barThickness);
            this.body.setScaleY((this.getHeight() - t - arrowThickness) / (this.bodyLength * this.scale) * this.scale);
            this.endCap.setY(this.getHeight() - arrowThickness);
            this.endCap.setScaleX(this.scale * barThickness);
            this.endCap.setScaleY(this.scale * 1.0f);
        }

    }

    /**
     * Kotlin default-argument constructor: when mask bit 2 is set, the scale was omitted and 1 is
     * used.
     */
    public SkinnedFrame(SpriteTextures textures, float scale, int defaultMask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this(textures, (defaultMask & 2) != 0 ? 1.0F : scale);
    }
}
