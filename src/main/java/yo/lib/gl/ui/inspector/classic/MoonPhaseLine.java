/*
 * Shows the moon phase as a percentage next to an arrow whose direction depends on whether the
 * phase is below one half. The container, label and arrow are built on the first attach and reused
 * on later attaches. update rewrites the text, turns the arrow and reapplies the host's text color
 * and alpha; onSchemeChange only reapplies the color.
 */
package yo.lib.gl.ui.inspector.classic;

import app.core.render.text.TextLabel;
import app.core.ui.widget.UiContainer;
import app.core.ui.widget.layout.ContainerLayout;
import app.core.textures.CoreView;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.TextureSprite;
import rs.lib.mp.locale.ErrorStrings;

import yo.lib.gl.ui.ArrowControl;

public class MoonPhaseLine extends TabletInspectorLine {
    /**
     * Angles in degrees: the first is for phases below 0.5, the second for 0.5 and up. They are
     * public and non-final, so a change affects every instance at its next update.
     */
    public static float ANGLE_GROWING = -155;
    public static float ANGLE_SHRINKING = -25;
    private UiContainer myContainer;
    private TextLabel myTxt;
    private ArrowControl myArrow;


    private void updateColor() {
        myContainer.setColorLight(this.myHost.getTextColor());
        myContainer.setAlpha(this.myHost.getTextAlpha());
    }

    @Override
    public void doAttach() {
        if (this.myContainer != null) {
            return;
        }

        ContainerLayout layout = new ContainerLayout();
        layout.setGravity(2);

        this.myContainer = new UiContainer(layout);
        this.myContainer.name = "moonPhase";

        TextLabel txt = new TextLabel(this.myHost.fontStyle);
        this.myTxt = txt;
        txt.alignment = 0;
        this.myContainer.addChild(txt);

        TextureSprite image = CoreView.getThreadInstance().uiAtlas.getTexture("arrow1");
        image.setFiltering(2);
        myArrow = new ArrowControl(image);
        this.myContainer.addChild(myArrow);
    }

    @Override
    public DisplayObject getView() {
        return this.myContainer;
    }

    @Override
    public void onSchemeChange() {
        this.updateColor();
    }

    @Override
    public void update() {
        String label = ErrorStrings.get("Moon Phase");
        // The phase fraction is scaled and rounded to a whole percent: 0.3 gives "30%", and 0.125
        // gives 12.5, rounded to "13%".
        String value = Math.round(this.myHost.getMomentModel().astro.getSunMoonState().moonPhase * 100.0) + "%";
        String text = label + " " + value;

        this.myTxt.setText(text);

        double angle = this.myHost.getMomentModel().astro.getSunMoonState().moonPhase < 0.5 ? ANGLE_GROWING : ANGLE_SHRINKING;
        // Degrees become radians here: a phase of 0.3 picks -155 degrees, about -2.705 radians.
        myArrow.setDirection((float)(angle * Math.PI / 180));

        this.myContainer.invalidate();

        this.updateColor();
    }

    @Override
    public void doDetach() {
    }
}
