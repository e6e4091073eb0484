package rs.lib.mp.color.gradient;

/**
 * A stop of a colour gradient: an RGB colour and its alpha at a ratio (offset) from 0 to 255.
 */
public final class GradientPoint {
	private int color;
	private float ratio;
	private float alpha;

	public GradientPoint(int color, float ratio) {
		this(color, ratio, 1.0f);
	}

	public GradientPoint(int color, float ratio, float alpha) {
		this.color = color;
		this.ratio = ratio;
		this.alpha = alpha;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public float getRatio() {
		return ratio;
	}

	public void setRatio(float ratio) {
		this.ratio = ratio;
	}

	public void setOffset(float offset) {
		this.ratio = offset;
	}

	public float getAlpha() {
		return alpha;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	public String toString() {
		return "color=0x" + Integer.toHexString(color) + ", ratio=" + ratio + ", alpha=" + alpha;
	}
}
