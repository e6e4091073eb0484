/*
 * Flags choosing which optional setting rows the configuration screen shows.
 */
package yo.widget;

public final class WidgetVisibilityFlags {
	public boolean showFontSection;
	public boolean showLocationToggle;
	public boolean showControlsToggle;
}
