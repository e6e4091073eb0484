/*
 * Mutable float interval with center, uniform random pick, value equality and a string form.
 * setRange collapses a NaN end onto start, so setRange(2, NaN) gives 2..2 with center 2.
 */
package rs.lib.mp;

public final class FloatRange {
	private float start;
	private float end;
	
	public float getCenter() {
		// For example, 2..6 gives 2 + 4 / 2 = 4.
		return this.start + (this.end - this.start) / 2.0f;
	}
	
	public float getEnd() {
		return this.end;
	}
	
	public float getStart() {
		return this.start;
	}
	
	public float getRandomValue() {
		// Note: shared random object
		float start = this.start;

		// nextFloat is in [0, 1), so the result lies in [start, end) when start < end, and is
		// start when they are equal.
		return start + kotlin.random.Random.Default.nextFloat() * (this.end - this.start);
	}

	public final void setRange(float start, float end) {
		this.start = start;
		if (Float.isNaN(end)) {
			this.end = start;
		} else {
			this.end = end;
		}
	}
	
	public String toString() {
		return "start=" + this.start + ", end=" + this.end;
	}
	
	public FloatRange(float start, float end) {
		super();
		this.setRange(start, end);
	}
	
	public boolean equals(Object other) {
		boolean result;
		if (other != null && other instanceof FloatRange) {
			if (this.start == ((FloatRange)other).start && this.end == ((FloatRange)other).end) {
				result = true;
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}
	
	public int hashCode() {
		return Float.floatToIntBits(this.start) * 31 + Float.floatToIntBits(this.end);
	}
}
