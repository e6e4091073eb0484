/*
 * Shows the pressure reading with a trend arrow, or an error text. It hides itself when weather is
 * unavailable or when the error is one the weather UI skips. findArrowAngle maps the trend to one
 * of three tilts by its size and mirrors the tilt by its sign. update stores the arrow color and
 * alpha in fields, and updateColor, also run on scheme change, applies them together with the
 * host's text color and alpha. The view is built on the first attach and reused afterwards.
 */
package yo.lib.gl.ui.inspector.classic;

import rs.lib.mp.Logger;
import app.core.render.text.TextLabel;
import app.core.ui.widget.UiContainer;
import app.core.ui.widget.layout.ContainerLayout;
import app.core.textures.CoreView;
import app.weather.PrecipitationAmounts;
import app.weather.Weather;
import app.weather.forecast.Pressure;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Stage;
import rs.lib.mp.display.TextureSprite;
import rs.lib.mp.locale.ErrorStrings;

import yo.lib.gl.stage.AndroidYoStage;
import yo.lib.gl.ui.ArrowControl;
import yo.lib.gl.ui.weather.WeatherUi;

public class PressureLine extends TabletInspectorLine {
    private static float ANGLE_RISING = 25;
    private static float ANGLE_RISING_RAPIDLY = 70;
    /**
     * Thresholds are compared with the absolute trend using strict tests, so a trend of exactly
     * 0.6666667 still gets the smaller tilt.
     */
    private static float RISING = 0.23333333f;
    private static float RISING_RAPIDLY = 0.6666667f;
    private UiContainer myContainer;
    private TextLabel myTxt;
    private ArrowControl myArrow;
    private int myArrowColor = 0xffffff;
    private float myArrowAlpha = 1;

    /**
     * Worked cases: a trend of 0.5 gives 25, which is negated because the trend is positive, so
     * -115. A trend of -1 gives 70, so -20. A trend of 0.1 gives 0, so -90. The result is in
     * degrees, and a NaN trend returns NaN after a warning.
     */
    public static float findArrowAngle(float trend) {
        float a;
        if (Float.isNaN(trend)) {
            Logger.warn("PressureArrow, trend is Float.NaN, trend=" + trend);
            return Float.NaN;
        }
        float absTrend = Math.abs(trend);
        if (absTrend > ((float) RISING_RAPIDLY)) {
            a = ANGLE_RISING_RAPIDLY;
        } else if (absTrend > ((float) RISING)) {
            a = ANGLE_RISING;
        } else {
            a = 0;
        }
        if (trend > 0) {
            a = -a;
        }
        return a - 90;
    }


    private int findArrowColor(float trend) {
        // -1 means no override, and update checks for it. Only trends beyond RISING_RAPIDLY in
        // either direction get the fixed color.
        return Math.abs(trend) > RISING_RAPIDLY ? 0xfc5052 : -1;
    }

    private void updateColor() {
        this.myTxt.setColor(this.myHost.getTextColor());
        this.myTxt.setAlpha(this.myHost.getTextAlpha());
        int arrowColor = this.myArrowColor;
        this.myArrow.getImage().setColor(arrowColor);
        // The stored arrow alpha is multiplied by the host text alpha: a rapid trend at text alpha
        // 0.8 draws the arrow at 0.56.
        myArrow.getImage().setAlpha(myArrowAlpha * this.myHost.getTextAlpha());
    }

    @Override
    public void doAttach() {
        if (this.myContainer != null) {
            return;
        }
        float scale = Stage.Companion.getInstance().getUiManager().scale;
        ContainerLayout layout = new ContainerLayout();
        layout.setSpacing(7.5f * scale);

        this.myContainer = new UiContainer(layout);

        TextLabel txt = new TextLabel(this.myHost.fontStyle);
        this.myTxt = txt;
        txt.alignment = 0;
        txt.setWidth(200f * scale);
        this.myContainer.addChild(myTxt);

        TextureSprite image = CoreView.getThreadInstance().uiAtlas.getTexture("arrow1");
        image.setFiltering(2);
        myArrow = new ArrowControl(image);
        // This direction holds until update sees a trend that is not NaN.
        myArrow.setDirection((float)(Math.PI / 6));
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
        WeatherUi weatherUi = AndroidYoStage.getThreadInstance().getWeatherUi();
        Weather weather = this.myHost.getMomentModel().weather;
        Pressure pressure = weather.pressure;
        String label = ErrorStrings.get("Pressure");
        boolean visible = weather.available;

        // These are reset from the host on each update, so an override from an earlier rapid trend
        // does not carry over.
        this.myArrowColor = this.myHost.getTextColor();
        this.myArrowAlpha = this.myHost.getTextAlpha();

        boolean arrowVisible = false;
        String text = "";
        String error = null;
        if (visible) {
            error = pressure.error;
            if (error != null) {
                // A skipped error hides the whole line. Any other error shows formatted error text
                // with no arrow.
                if (weatherUi.skip(error)) {
                    visible = false;
                } else {
                    text = weatherUi.formatErrorText(label, error);
                }
                arrowVisible = false;
            } else {
                arrowVisible = true;
            }
        }

        this.myContainer.setVisible(visible);
        // While hidden, the text and the arrow keep their last state.
        if (!visible) {
            return;
        }

        if (error == null) {
            text = label + " " + PrecipitationAmounts.formatPressure(weather);
            // A rapid trend lowers this to 0.7 just below; any other trend draws the arrow at full
            // stored alpha.
            myArrowAlpha = 1;
            float trend = pressure.trend;
            if (!Float.isNaN(trend)) {
                int arrowColor = findArrowColor(trend);
                if (arrowColor != -1) {
                    myArrowColor = arrowColor;
                    myArrowAlpha = 0.7f;
                }
                float angle = findArrowAngle(trend);
                this.myArrow.setDirection((float) Math.toRadians(angle));
            } else {
                // A NaN trend keeps the pressure text but hides the arrow, and its last direction
                // stays unchanged.
                arrowVisible = false;
            }
        }

        this.myTxt.setText(text);
        this.myContainer.invalidate();
        this.myArrow.setVisible(visible && arrowVisible);

        this.updateColor();
    }

    @Override
    public void doDetach() {
    }
}
