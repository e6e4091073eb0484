/*
 * Mutable holder for an HSL colour, filled by HslUtil.rgbToHsl and read by HslUtil.hslToRgb.
 */
package rs.lib.mp.color;

/**
 * Hue (0..360), saturation and lightness (0..1).
 */
public final class HslColor {
	/**
	 * The setters check no ranges; hslToRgb wraps the hue into 0..360 and clamps saturation and
	 * lightness to 0..1.
	 */
	private float hue;
	private float saturation;
	private float lightness;

	public HslColor() {
	}

	public HslColor(float hue, float saturation, float lightness) {
		this.hue = hue;
		this.saturation = saturation;
		this.lightness = lightness;
	}

	public float getHue() {
		return hue;
	}

	public void setHue(float hue) {
		this.hue = hue;
	}

	public float getSaturation() {
		return saturation;
	}

	public void setSaturation(float saturation) {
		this.saturation = saturation;
	}

	public float getLightness() {
		return lightness;
	}

	public void setLightness(float lightness) {
		this.lightness = lightness;
	}

	public String toString() {
		return "h=" + hue + ", s=" + saturation + ", l=" + lightness;
	}
}
