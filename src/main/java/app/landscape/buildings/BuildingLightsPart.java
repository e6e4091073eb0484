/*
 * Draws the lit windows of distant buildings from PositionTable.positions, a flat array read as x,
 * y, width, height quadruples. Attach creates a BuildingLights sized for the windows, adds one
 * window per position after the first 21, completes the sheet and then applies moment, location
 * and light. Detach removes and disposes it. Light updates tint the container for distance 1500
 * and pass the matching light transform to the windows.
 */
package app.landscape.buildings;

import app.landscape.LandscapePart;
import app.landscape.region.context.LandscapeDelta;

import rs.lib.mp.color.ColorTransforms;

import yo.lib.gl.effects.building.lights.BlFactory;
import yo.lib.gl.effects.building.lights.BuildingLights;
import yo.lib.gl.effects.building.lights.BuildingWindowSheet;

public class BuildingLightsPart extends LandscapePart {
    private BuildingLights lights;
    private BuildingWindowSheet windowSheet;
    private float scale;

    public BuildingLightsPart(String id) {
        super(id);
    }

    @Override
    protected void doAttach() {
        // Four numbers per building, so 100 entries give 25 buildings and 4 houses; this must
        // equal the number of windows added below.
        int buildingCount = PositionTable.positions.length / 4;

        // the first 21 positions get no windows
        int houseCount = buildingCount - 21;

        BuildingLights lights = new BuildingLights(houseCount);
        this.lights = lights;
        windowSheet = lights.windowSheet;
        getContainer().addChild(lights);
        addWindows();
        // Completed only after every window is added.
        windowSheet.complete();
        lights.setPlay(isPlay());
        update();
    }

    @Override
    protected void doDetach() {
        getContainer().removeChild(lights);
        lights.dispose();
        lights = null;
    }

    private void addWindows() {
        scale = getVectorScale();
        double[] positions = PositionTable.positions;
        int positionCount = positions.length / 4;
        int offset = 0;
        for (int i = 0; i < positionCount; i++) {
            offset = i * 4;

            // the first 21 positions get no windows
            if (i < 21) continue;

            double localX = positions[offset];
            double localY = positions[offset + 1];
            double localWidth = positions[offset + 2];
            double localHeight = positions[offset + 3];
            int color = BlFactory.randomiseDistantWindowColor();
            // Coordinates are scaled by the vector scale, and sizes are rounded up so small
            // windows keep at least one pixel: scale 1.5 and width 3 give 4.5, drawn as 5.
            windowSheet.addWindow(color, (float)(scale * localX), (float)(scale * localY), (float)Math.ceil((float)(scale * localWidth)), (float)Math.ceil((float)(scale * localHeight)));
            // Counts one room per added window.
            windowSheet.currentRoomCount++;
        }
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.allChanged) {
            update();
            return;
        }

        if (delta.lightChanged) {
            updateLight();
        }
    }

    private void update() {
        lights.setMoment(getContext().moment);
        lights.setLocationInfo(getContext().getLocation().getInfo());
        updateLight();
    }

    private void updateLight() {
        boolean isWinter = getContext().getLocationInfo().getSeasonId().equals("winter");
        String groundType = isWinter ? "snow" : "ground";
        // The buildings and their lights both use distance 1500, so the windows fade with the same
        // air as the walls.
        setDistanceColorTransform(getContainer(), 1500, groundType);
        float[] ct = colorTransform;
        getContext().fillColorTransform(ct, 1500, "light");
        lights.updateAirColorTransform(ct);
    }

    @Override
    protected void doPlay(boolean value) {
        lights.setPlay(value);
    }

    private float[] colorTransform = ColorTransforms.newTransform();
}
