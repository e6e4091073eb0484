/*
 * Shows the sunrise and sunset times side by side, each as an icon with fixed-width text. Both
 * labels are built inside one container on the first attach and then reused. update formats both
 * times from the moment's day and reapplies the host color, which onSchemeChange also does.
 */
package yo.lib.gl.ui.inspector.classic;

import java.util.Locale;

import app.core.render.text.TextLabel;
import app.core.ui.widget.IconLabel;
import app.core.ui.widget.UiContainer;
import app.core.ui.widget.layout.ContainerLayout;
import app.core.textures.CoreView;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Stage;
import rs.lib.mp.display.TextureSprite;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.time.TimeFormatter;

public class SunRiseSetLine extends TabletInspectorLine {
    private UiContainer myContainer;
    private IconLabel mySunriseLabel;
    private IconLabel mySunsetLabel;

    private void updateColor() {
        int color = this.myHost.getTextColor();
        float alpha = this.myHost.getTextAlpha();
        mySunriseLabel.setColorLight( color);
        mySunriseLabel.setAlpha(alpha);
        this.mySunsetLabel.setColorLight(color);
        this.mySunsetLabel.setAlpha(alpha);
    }

    @Override
    public void doAttach() {
        if (this.myContainer != null) {
            return;
        }
        float scale =  Stage.Companion.getInstance().getUiManager().scale;
        // Sizes follow the UI scale: at scale 2 the labels sit 20 apart, are padded by 8 and have
        // text 150 wide.
        float spacing = 10 * scale;

        ContainerLayout layout = new ContainerLayout();
        layout.setSpacing(spacing);
        this.myContainer = new UiContainer(layout);

        float padding = 4 * scale;

        // The font style is read from the host only on the first attach, so a later attach keeps
        // it.
        TextLabel sunriseText = new TextLabel(this.myHost.fontStyle);
        sunriseText.alignment = 0;
        sunriseText.setWidth(75 * scale);
        TextureSprite sunriseImage = CoreView.getThreadInstance().uiAtlas.getTexture("sunrise");
        IconLabel sunriseLabel = new IconLabel(sunriseImage, sunriseText);
        this.mySunriseLabel = sunriseLabel;
        this.myContainer.addChild(sunriseLabel);
        sunriseLabel.setPadding(padding);
        ((ContainerLayout) sunriseLabel.getLayout()).setGravity(2);

        TextLabel sunsetText = new TextLabel(this.myHost.fontStyle);
        sunsetText.alignment = 0;
        sunsetText.setWidth(75 * scale);
        TextureSprite sunsetImage = CoreView.getThreadInstance().uiAtlas.getTexture("sunset");
        IconLabel sunsetLabel = new IconLabel(sunsetImage, sunsetText);
        this.mySunsetLabel = sunsetLabel;
        this.myContainer.addChild(sunsetLabel);
        sunsetLabel.setPadding(padding);
        ((ContainerLayout) sunsetLabel.getLayout()).setGravity(2);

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

        long time = this.myHost.getMomentModel().day.getSunRiseSet().getSunrise();
        String value;
        // A time of 0 counts as no sunrise and is shown as the "Absent" string, lowercased in the
        // default locale.
        if (time != 0) {
            TimeFormatter formatter = TimeFormatter.getInstance();
            value = formatter.formatTime(time, false, true);
        } else {
            value = ErrorStrings.get("Absent").toLowerCase(Locale.getDefault());
        }
        this.mySunriseLabel.setText(value);

        // Sunset follows the same rule and reuses value.
        time = this.myHost.getMomentModel().day.getSunRiseSet().getSunset();
        if (time != 0) {
            TimeFormatter formatter = TimeFormatter.getInstance();
            value = formatter.formatTime(time, false, true);
        } else {
            value = ErrorStrings.get("Absent").toLowerCase(Locale.getDefault());
        }
        this.mySunsetLabel.setText(value);

        // Invalidating after both texts change makes the container lay them out again.
        this.myContainer.invalidate();

        this.updateColor();
    }

    @Override
    public void doDetach() {
    }
}
