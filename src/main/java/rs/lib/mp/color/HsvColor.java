/*
 * Mutable holder for an HSV colour, filled by HsvUtil.rgbToHsv and read by HsvUtil.hsvToRgb.
 * brightness() and setBrightness read and write the same field as value.
 */
package rs.lib.mp.color;

/**
 * Hue (0..360), saturation and value, also called brightness (0..1).
 */
public final class HsvColor {
	/**
	 * The setters check no ranges; hsvToRgb wraps the hue and clamps saturation and value to 0..1.
	 */
	private float hue;
	private float saturation;
	private float value;

	public HsvColor() {
	}

	public HsvColor(float hue, float saturation, float value) {
		this.hue = hue;
		this.saturation = saturation;
		this.value = value;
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

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public float brightness() {
		return value;
	}

	public void setBrightness(float brightness) {
		this.value = brightness;
	}

	public String toString() {
		return "h=" + hue + ", s=" + saturation + ", v=" + value;
	}
}
