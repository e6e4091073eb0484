/*
 * Tints a landscape part's sprite so its corners blend with the sky at two depths: the back
 * distance for one edge and the front distance for the other. update finds the sprite either as
 * the part's display object itself or as its child named "content". It has the context draw the
 * sky into a shared scratch vector and copies that vector into the vertex pair chosen by
 * orientation. It runs on attach, and again whenever the landscape context reports a change to
 * everything, light or day.
 */
package yo.lib.gl.stage.landscape.parts;

import app.landscape.region.context.LandscapeDelta;
import app.landscape.LandscapePart;

import rs.lib.mp.Logger;
import lib.android.util.PathUtils;

import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Stage;
import rs.lib.mp.display.TextureSprite;

public class AirCoveredPart extends LandscapePart {
    private float myFrontDistance = 0;
    private float myBackDistance = 0;
    public int orientation = 1;
    public boolean snowInWinter = false;

    public AirCoveredPart(String name, float frontDistance, float backDistance) {
        super(name);

        // The part's own distance is the back distance, while the front distance is kept only for
        // tinting.
        this.setDistance(backDistance);
        this.myFrontDistance = frontDistance;
        this.myBackDistance = backDistance;
    }

    private void update() {
        TextureSprite sprite;

        if (!(this.dob instanceof TextureSprite)) {
            sprite = (TextureSprite)((DisplayObjectContainer)this.dob).getChildByNameOrNull("content");

        } else {
            if (!(this.dob instanceof TextureSprite)) {
                Logger.error("unexpected dob type");
            }

            sprite = (TextureSprite)this.dob;
        }

        if (sprite == null) {
            Logger.error("dob instanceof not Image, dob=" + this.dob);
            if (this.dob != null) {
                Logger.error("dob name=" + this.dob.name);
            }

        } else {
            String season = this.getContext().getLocationInfo().getSeasonId();
            // The "snow" sky version is used only when snowInWinter is set and the season id is
            // "winter"; otherwise "ground" is used.
            String version = this.snowInWinter && PathUtils.areEqual(season, "winter") ? "snow" : "ground";
            // One scratch vector serves both draws, so the back-distance vertices must be set
            // before the vector is redrawn for the front distance.
            float[] ct = Stage.Companion.getInstance().getV();
            this.context.drawSky(ct, this.myBackDistance, version);
            // With orientation 1, the back color goes on vertices 0 and 1 and the front color on 2
            // and 3; any other value puts back on 0 and 3 and front on 1 and 2.
            if (PathUtils.areEqual(this.orientation, 1)) {
                sprite.setVertexColorTransform(0, ct);
                sprite.setVertexColorTransform(1, ct);
            } else {
                sprite.setVertexColorTransform(0, ct);
                sprite.setVertexColorTransform(3, ct);
            }

            this.context.drawSky(ct, this.myFrontDistance, version);
            if (this.orientation == 1) {
                sprite.setVertexColorTransform(2, ct);
                sprite.setVertexColorTransform(3, ct);
            } else {
                sprite.setVertexColorTransform(1, ct);
                sprite.setVertexColorTransform(2, ct);
            }

        }
    }

    @Override
    protected void doAttach() {
        if (this.dob == null) {
            return;
        }

        this.update();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.allChanged || delta.lightChanged || delta.dayChanged) {
            this.update();
        }
    }

    @Override
    protected void doDetach() {
    }
}
