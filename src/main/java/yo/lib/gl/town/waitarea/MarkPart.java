package yo.lib.gl.town.waitarea;

import app.landscape.LandscapePart;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Quad;

/**
 * Debug marker: a thin red bar, vectorWidth vector units wide, showing where a wait area lies.
 */
public class MarkPart extends LandscapePart {
	private float vectorWidth = 10f;

	public MarkPart(String path) {
		super(path);
	}

	public void setVectorWidth(float value) {
		this.vectorWidth = value;
	}

	@Override
	protected DisplayObject doCreateDob() {
		Quad quad = new Quad();
		quad.setColor(0xff0000);
		float scale = getVectorScale();
		quad.setWidth(this.vectorWidth * scale);
		quad.setHeight(2f * scale);
		return quad;
	}
}
