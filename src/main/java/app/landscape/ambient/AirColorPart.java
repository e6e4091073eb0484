/*
 * Keeps the part's sprite tinted like distant air: on attach, and whenever the landscape context
 * reports a full or light change, it applies a color transform for a fixed distance of 500 using
 * the current ground type from SurfaceKind. The only state is the display object; start, detach
 * and dispose do no work.
 */
package app.landscape.ambient;

import app.landscape.LandscapePart;
import app.landscape.region.context.LandscapeDelta;

import rs.lib.mp.display.TextureSprite;

public class AirColorPart extends LandscapePart {
    public AirColorPart(String id) {
        super(id);
    }

    @Override
    protected void doStart() {
    }


    @Override
    protected void doAttach() {
        update();
    }

    @Override
    protected void doDetach() {
    }

    @Override
    protected void doDispose() {
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        // A full change goes through update(), which also covers light, so it returns before the
        // light-only check.
        if (delta.allChanged) {
            update();
            return;
        }

        if (delta.lightChanged) {
            updateLight();
        }
    }


    private void update() {

        updateLight();
    }

    private void updateLight() {
        // The distance is fixed, so only the ground type can make the transform differ between
        // calls.
        float distance = 500;
        String groundType = SurfaceKind.groundType(getContext());
        setDistanceColorTransform((TextureSprite) dob, distance, groundType);
    }

    @Override
    protected void doPlay(boolean value) {
        stopSounds();
        stopTimer();
    }


    private void stopTimer() {
    }

    private void stopSounds() {
    }
}
