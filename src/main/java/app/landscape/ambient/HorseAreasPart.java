/*
 * A walking-horses part with distanceScale 1.5. On each start it sets two walking strips at y 865:
 * one from 0 to 320 entered from the left, and one from 468 to 960 entered from the right, leaving
 * 320 to 468 with no area.
 */
package app.landscape.ambient;

import java.util.ArrayList;

import yo.lib.gl.stage.landscape.parts.horse.HorseWalkingArea;
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsesPart;

public class HorseAreasPart extends WalkingHorsesPart {

    public HorseAreasPart(String name) {
        super(name);

        distanceScale = 1.5f;
    }

    @Override
    protected void doStart() {
        super.doStart();
        // A fresh list is built on each start, so restarting replaces the areas rather than adding
        // to them.
        ArrayList<HorseWalkingArea> areas = new ArrayList<>();

        HorseWalkingArea area = new HorseWalkingArea();
        area.leftEntrance = true;
        area.rightEntrance = false;
        area.leftBorder = 0;
        area.rightBorder = 320;
        area.y = 865;
        areas.add(area);

        area = new HorseWalkingArea();
        area.leftEntrance = false;
        area.rightEntrance = true;
        area.leftBorder = 468;
        area.rightBorder = 960;
        area.y = 865;
        areas.add(area);

        this.areas = areas;
    }
}
