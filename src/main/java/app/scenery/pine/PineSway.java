package app.scenery.pine;

import java.util.ArrayList;

import app.landscape.region.context.LandscapeContext;
import app.landscape.region.context.LandscapeDelta;
import rs.lib.mp.Logger;
import lib.android.util.PathUtils;
import rs.lib.mp.color.ColorTransformUtil;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Stage;
import rs.lib.mp.strings.MathUtil;

/**
 * Animates one pine branch group. The trunk and each branch rotate by the sine of their own phase
 * times an amplitude. Phases advance each sway call in proportion to the absolute wind speed. The
 * constructor treats "block_mc" (or the whole group if it is absent) as the trunk, and every other
 * non-null child except "p_mc" as a branch, each starting at a random phase. setWindAngle turns
 * wind speed into amplitudes and speeds, and applyColors tints body parts from the sky at distance
 * 400 and snow parts from the snow layer in winter. PineTree owns these objects, calls sway from
 * its timer and forwards context changes.
 */
public class PineSway {
    private float windAngle = 0;
    private LandscapeContext landscapeContext;
    private ArrayList<TreeBranch> branches;
    private TreeBranch trunk;
    private float trunkAmplitude = 0;
    private float branchAmplitude = 0;
    private float trunkSpeed = 1;
    private float branchSpeed = 1;
    private float scale = 1;
    /**
     * Despite its name, this holds the snow-layer transform in winter and a fresh identity
     * transform otherwise.
     */
    private float[] identityMatrix = ColorTransformUtil.create();

    public PineSway(LandscapeContext landscapeContext, DisplayObjectContainer mc, float scale) {
        this.landscapeContext = landscapeContext;
        this.scale = scale;
        branches = new ArrayList();
        ArrayList list = new ArrayList();
        DisplayObject trunkPartMc = mc.getChildByNameOrNull("block_mc");
        int size = mc.getChildren().size();
        for(int i = 0; i < size; i++) {
            DisplayObject child = mc.getChildAt(i);
            if (child == trunkPartMc) continue;
            if (child == null) continue; // It is possible for children to be null !
            if (PathUtils.isEqual(child.name, "p_mc")) continue;
            list.add(child);
        }
        size = list.size();
        for(int i = 0; i < size; i++) {
            DisplayObject child = (DisplayObject)list.get(i);

            TreeBranch branch = new TreeBranch(child);
            // Random starting phases between 0 and 2π keep branches from swinging in unison.
            branch.angle = (float)(Math.random() * Math.PI * 2);
            branches.add(branch);
        }

        // if trunkPartMc is missing here, the whole group is used as the trunk
        DisplayObjectContainer trunkMcOrGroup = trunkPartMc != null ? (DisplayObjectContainer)trunkPartMc : mc;

        // trunk uses the same animation method as a regular branch
        TreeBranch b = new TreeBranch(trunkMcOrGroup);
        b.angle = (float)(Math.random() * Math.PI * 2);
        trunk = b;
        refresh();
    }

    private void refresh() {
        setWindAngle(this.landscapeContext.getWindSpeed());
        applyColors();
    }

    private void applyColors() {
        // The sky tint is drawn into the stage's shared buffer rather than a buffer owned here.
        float[] temp = Stage.Companion.getInstance().getV();
        landscapeContext.drawSky(temp, 400.0F);
        if (PathUtils.isEqual(this.landscapeContext.getLocationInfo().getSeasonId(), "winter")) {
            landscapeContext.drawSkyLayer(identityMatrix, 400.0F, "snow");
        } else {
            identityMatrix = ColorTransformUtil.create();
        }

        trunk.applyColorTransform(temp, identityMatrix);
        int size = branches.size();
        for (int i = 0; i < size; i++) {
            TreeBranch branch = branches.get(i);
            branch.applyColorTransform(temp, identityMatrix);
        }
    }

    public void release () {
        branches = null;
    }


    public void handleContextChange(LandscapeDelta delta) {
        if(delta.allChanged || delta.weatherChanged) {
            refresh();
        } else if(delta.lightChanged) {
            applyColors();
        }
    }


    public void setWindAngle(float angle) {
      // With the initial windAngle of 0, a zero wind returns here and leaves amplitudes at 0 and
      // speeds at 1.
      if(this.windAngle == angle) return;
        this.windAngle = angle;

        float truncAngle = Math.abs(this.windAngle);
        // Wind below 5 in magnitude gives no trunk sway. For example, -3 gives |3| < 5, so the
        // amplitude is 0.
        double a = !(truncAngle < 5.0F)?MathUtil.interpolate(truncAngle, 5.0F, 10.0F, 0.0F, 2.0F):0.0F;
        // The amplitude is converted from degrees to radians and multiplied by the part's vector
        // scale.
        a = a * Math.PI / 180.0D * (double)this.scale;
        this.trunkAmplitude = (float)a;
        // Branch amplitude does not depend on wind and is always 5 degrees times scale, about
        // 0.0873 rad at scale 1.
        a = 5.0F * Math.PI / 180.0D * (double)this.scale;
        this.branchAmplitude = (float)a;
        this.trunkSpeed = MathUtil.interpolate(truncAngle, 5.0F, 10.0F, 0.5F, 0.75F) * this.scale;
        this.branchSpeed = MathUtil.interpolate(truncAngle, 5.0F, 10.0F, 1.0F, 1.5F) * this.scale;

    }

    /**
     * Advances the trunk and branch phases and applies the resulting rotations.
     */
    public void sway() {
        // Dividing by the timer's timeScale keeps the per-tick phase step in proportion to the
        // longer tick interval.
        float windAngleA = Math.abs(this.windAngle) / Logger.timeScale;
        //calculate next trunk angle
        TreeBranch t = this.trunk;
        double a = (t.angle + this.trunkSpeed * windAngleA * Math.PI / 180.0D);
        t.angle = (float)a;
        double b = Math.sin(t.angle);
        a = b * (double)this.trunkAmplitude;

        this.trunk.setAngle((float)a);

        // All branches share one phase step per tick. Only their random starting phases differ.
        float r = (float)((double)(windAngleA * branchSpeed) * Math.PI / 180.0);



        int listlength = branches.size();
        for(int i = 0; i < listlength; i++) {
            TreeBranch branch = branches.get(i);
            b = (branch.angle += r);
            branch.setAngle((float)(Math.sin(b) * (double)branchAmplitude));
        }

    }

}
