/*
 * Turns a beam angle, a length and near and far spreads into the four corner positions of a
 * textured quad. Every setter stores its value and calls update, which projects the beam with
 * getVertexPositions and writes the corners into the sprite. vectorScale is a plain field, so a
 * new value takes effect only at the next setter call.
 */
package yo.lib.gl.effects.beaconLight;

import rs.lib.mp.Logger;

import rs.lib.mp.display.TextureSprite;

public class BeaconRay {
    public float vectorScale = 1.0f;
    private float myRayLength = 400.0f;
    private float myRayFarHeight = 70.0f;
    private float myRayNearHeight = 5.0f;
    private float myAngle = 0.0f;
    private TextureSprite myImage;

    public BeaconRay(TextureSprite lightImage) {
        this.myImage = lightImage;
    }

    public void setAngle(float value) {
        this.myAngle = value;
        update();
    }

    public static float[] getVertexPositions(float angle, float rayLength, float rayFirstWidth, float rayFarWidth) {
        float vp = 0.0f;
        // Angle 0 maps to -90 degrees, which points the far end straight along depth at
        // -rayLength. Angle 90 maps to -180, which points it along -x.
        double radians = (double) ((float) ((((double) ((-angle) - 90.0f)) * Math.PI) / 180.0d));
        double cos = Math.cos(radians);
        float xFar = (float) (cos * (double) rayLength);
        double sin = Math.sin(radians);
        double zFar = sin * (double) rayLength;
        float xLeftNear = vp - (rayFirstWidth / 2.0f);
        float xRightNear = vp + (rayFirstWidth / 2.0f);
        float xLeftFar = vp - (rayFarWidth / 2.0f);
        float xRightFar = vp + (rayFarWidth / 2.0f);
        // The far end sits at depth sin*rayLength + 800 and the near end at 500. At angle 0 (far
        // depth 400) a far spread of 70 projects to ±43.75. At angle 90 (depth 800) xFar projects
        // to -250 and the spread to ±21.875.
        float zFar2 = (float) (zFar + 100.0d + 200.0d) + 500.0f;
        float zNear = 500.0f;
        // perspective projection onto a screen plane at distance 500
        return new float[]{xFar * 500.0f / zFar2, xRightNear * 500.0f / zNear, xLeftNear * 500.0f / zNear, xLeftFar * 500.0f / zFar2, xRightFar * 500.0f / zFar2};
    }

    public void setRayLength(float value) {
        this.myRayLength = value;
        update();
    }

    public void setRayFarHeight(float value) {
        this.myRayFarHeight = value;
        update();
    }

    public void setRayNearHeight(float value) {
        this.myRayNearHeight = value;
        update();
    }

    protected void update() {
        if (this.myImage == null) {
            Logger.log("BeaconRay, myImage missing");
            return;
        }
        float[] posData = getVertexPositions(this.myAngle, this.myRayLength, this.myRayNearHeight, this.myRayFarHeight);
        // The quad is hidden when the projected beam is 2 units or shorter, as at angle 0, where
        // xFar is about 0.
        this.myImage.setVisible(Math.abs(posData[0]) > 2.0f);
        // Vertices 0 and 3 stay at x = 0 while 1 and 2 move to the far x; the y values use the
        // near left/right spread at x = 0 and the far spread at the far x, offset by 24, all
        // scaled by vectorScale.
        this.myImage.setVertexPosition(0, 0.0f * this.vectorScale + 0.0f, (posData[2] + 24.0f) * this.vectorScale);
        this.myImage.setVertexPosition(1, (posData[0] + 0.0f) * this.vectorScale, (posData[3] + 24.0f) * this.vectorScale);
        this.myImage.setVertexPosition(2, (posData[0] + 0.0f) * this.vectorScale, (posData[4] + 24.0f) * this.vectorScale);
        this.myImage.setVertexPosition(3, 0.0f * this.vectorScale + 0.0f, (posData[1] + 24.0f) * this.vectorScale);
    }
}
