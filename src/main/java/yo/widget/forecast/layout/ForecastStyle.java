package yo.widget.forecast.layout;

/**
 * Visual style of a forecast strip inside a small widget.
 */
public class ForecastStyle {
}
