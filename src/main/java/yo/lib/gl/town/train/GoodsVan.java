package yo.lib.gl.town.train;

import app.landscape.LandscapeView;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.SpriteTree;
import rs.lib.mp.strings.RandomUtil;

/**
 * A goods van. Its type picks the body shown (the child of that name: "container", "tank",
 * "openContainer", "wood", "ntv"...), painted its colour; an open container also shows its load
 * ("empty", "coal", "sand"). Vans of one group share a template, so they look alike.
 */
public class GoodsVan extends Van {
	public static final String[] TYPES = new String[] { "container", "tank", "openContainer", "wood", "box" };
	private static final int[] COLORS = new int[] { 0x8c3a2a, 0x3a5a8c, 0x4a6a3a, 0x7a7a7a, 0xb08030, 0x5a3a6a };

	/**
	 * Shared looks of a group of vans.
	 */
	public static class Template {
		public String type;
		public int primaryColor = -1;
		public String textureName;
		public String design;

		public void setTextureName(String value) {
			this.textureName = value;
		}

		public void setDesign(String value) {
			this.design = value;
		}

		/**
		 * Fills in what is not set: a type and a colour.
		 */
		public void randomise() {
			if (this.type == null) {
				this.type = RandomUtil.pick(TYPES);
			}
			if (this.primaryColor == -1) {
				this.primaryColor = RandomUtil.pick(COLORS);
			}
		}
	}

	public final SpriteTree spriteTree;
	public Template template;
	public String type;
	public String openContainerLoad;
	public int color = -1;

	public GoodsVan(Train train, SpriteTree spriteTree, LandscapeView landscapeView, DisplayObjectContainer dob) {
		super(train, landscapeView, dob);
		this.spriteTree = spriteTree;
	}

	/**
	 * Takes type and colour from the template (or rolls them), then shows the matching body.
	 */
	@Override
	public void randomise() {
		Template t = this.template;
		if (t != null) {
			this.type = t.type;
			this.color = t.primaryColor;
		}
		if (this.type == null) {
			this.type = RandomUtil.pick(TYPES);
		}
		if (this.color == -1) {
			this.color = RandomUtil.pick(COLORS);
		}
		for (DisplayObject child : this.dob.getChildren()) {
			if (child.name == null || "wheels".equals(child.name)) {
				continue;
			}
			child.setVisible(child.name.equals(this.type));
		}
		DisplayObject body = this.dob.getChildByNameOrNull(this.type);
		if (body == null) {
			return;
		}
		body.setColorLight(this.color);
		if (t != null && t.design != null && body instanceof DisplayObjectContainer) {
			DisplayObject design = ((DisplayObjectContainer) body).getChildByNameOrNull(t.design);
			if (design != null) {
				design.setVisible(true);
			}
		}
		if ("openContainer".equals(this.type) && body instanceof DisplayObjectContainer) {
			for (DisplayObject load : ((DisplayObjectContainer) body).getChildren()) {
				if ("empty".equals(load.name) || "coal".equals(load.name) || "sand".equals(load.name)) {
					load.setVisible(load.name.equals(this.openContainerLoad));
				}
			}
		}
	}
}
