/*
 * A width and height contract. SizeHelper.applySize implements setSize by calling the two setters
 * in order, width then height.
 */
package rs.lib.mp.display;

public interface Sized {
	float getHeight();

	float getWidth();


	void setHeight(float height);

	void setWidth(float width);

	void setSize(float width, float height);

	final class SizeHelper {
		public static void applySize(Sized sized, float width, float height) {
			sized.setWidth(width);
			sized.setHeight(height);
		}
	}
}
