package dragonBones;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.SpriteTree;
import rs.lib.mp.fb.FbChildIndex;
import rs.lib.mp.fb.FbDob;

/**
 * Stand-in for the DragonBones runtime (not served): one bone of an armature. Its display is a
 * container built from a sprite tree symbol; the symbol's named children (skin, coat, hat...) are
 * added on demand, tinted by a light (multiplier) or painted a colour. A colour of -1 keeps the
 * art's own colours.
 */
public class Bone {
	public final String name;
	public final DisplayObjectContainer display;
	public Bone parent;
	private final SpriteTree tree;

	public Bone(String name, DisplayObjectContainer display, SpriteTree tree) {
		this.name = name;
		this.display = display;
		this.tree = tree;
	}

	public String getName() {
		return this.name;
	}

	public DisplayObjectContainer getDisplay() {
		return this.display;
	}

	public boolean getVisible() {
		return this.display.isVisible();
	}

	public boolean isVisible() {
		return this.display.isVisible();
	}

	public void setVisible(boolean value) {
		this.display.setVisible(value);
	}

	/**
	 * The symbol child of the bone display with this name, or null.
	 */
	public FbDob getFbChildByName(String name) {
		Object index = this.display.data;
		if (!(index instanceof FbChildIndex)) {
			return null;
		}
		return ((FbChildIndex) index).getChild(name);
	}

	/**
	 * Builds the named child (with its subtree) into the container, or into the bone display when
	 * the container is null; null when the symbol has no such child.
	 */
	public DisplayObject addDobOrNull(DisplayObjectContainer container, String name) {
		if (name == null) {
			return null;
		}
		DisplayObjectContainer parent = container != null ? container : this.display;
		if (!(parent.data instanceof FbChildIndex)) {
			return null;
		}
		return this.tree.buildChildTree(parent, name);
	}

	public DisplayObject addDobOrNull(String name) {
		return addDobOrNull(null, name);
	}

	public DisplayObject addDob(DisplayObjectContainer container, String name) {
		DisplayObject dob = addDobOrNull(container, name);
		if (dob == null) {
			throw new IllegalStateException("Bone \"" + this.name + "\" has no child \"" + name + "\"");
		}
		return dob;
	}

	public DisplayObject addDob(String name) {
		return addDob(null, name);
	}

	/**
	 * Builds the named child without its subtree, so layers can be added into it one by one.
	 */
	public DisplayObject addShallowDob(String name) {
		if (!(this.display.data instanceof FbChildIndex)) {
			return null;
		}
		return this.tree.buildChildShallow(this.display, name);
	}

	public DisplayObject addWithLight(DisplayObjectContainer container, String name, int color) {
		DisplayObject dob = addDobOrNull(container, name);
		if (dob != null && color != -1) {
			dob.setColorLight(color);
		}
		return dob;
	}

	public DisplayObject addWithLight(String name, int color) {
		return addWithLight(null, name, color);
	}

	public DisplayObject addWithColor(DisplayObjectContainer container, String name, int color) {
		DisplayObject dob = addDobOrNull(container, name);
		if (dob != null && color != -1) {
			dob.setColorLight(color);
		}
		return dob;
	}

	public DisplayObject addWithColor(String name, int color) {
		return addWithColor(null, name, color);
	}
}
