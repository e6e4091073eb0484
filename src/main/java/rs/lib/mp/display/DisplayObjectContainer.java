/*
 * Keeps an ordered list of child display objects and keeps each child's parent link, stage root
 * and cached world state consistent as children are added, moved, removed or disposed.
 * Invalidation calls for alpha, clip rect, transform, visibility and color walk down the tree.
 * Most of them stop early at a node that is already invalid, so repeated calls stay cheap. Color
 * transforms compose from parent to child: updateColorTransform combines the parent's composite
 * with this node's own transform and then asks each child to apply the result. addChildAt,
 * removeChild and removeChildren check the calling thread through the thread controller.
 */
package rs.lib.mp.display;

import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;
import rs.lib.mp.Logger;
import rs.lib.mp.color.ColorTransforms;

public class DisplayObjectContainer extends DisplayObject {
	private boolean isReported;
	private ArrayList<DisplayObject> children;

	/**
	 * Composite color transform handed to children. Depending on the case in updateColorTransform,
	 * this can be this node's own transform, the very array of the parent's composite, or the
	 * inherited composite buffer.
	 */
	private float[] lastColorTransform;

	public DisplayObjectContainer() {
		this.children = new ArrayList<>();
		isRenderable = false;
	}

	public void addChild(DisplayObject child) {
		if (!isReported) {
			isReported = true;
		}
		// Detaching from the old parent first keeps a child in only one list. If this container is
		// already the parent, the child is removed here and re-appended below, so addChild moves
		// an existing child to the end.
		DisplayObjectContainer parent = child.parent;
		if (parent != null) parent.removeChild(child);
		// The parent is set before the invalidations and updateColorTransform, so they see the new
		// parent chain and compose with this container's values.
		child.parent = this;
		child.invalidateWorldAlpha();
		child.invalidateWorldClipRect();
		child.invalidateWorldTransform(true);
		child.invalidateWorldVisible();
		child.updateColorTransform();
		child.setStageRoot(getStage());
		this.children.add(child);
		// afterAdded runs only once the child is already in the list.
		child.afterAdded();
	}

	public void addChildAt(DisplayObject child, int index) {
		getThreadController().checkThread();
		// The valid index range is -1 to size, where -1 means append. For example, with 3 children
		// indexes -1 through 3 are accepted and 4 throws.
		if (index < -1 || index > this.children.size()) {
			throw new IndexOutOfBoundsException();
		}
		// Reordering within the same parent keeps the parent link and cached world state valid, so
		// no invalidation is needed. After the removal the list is one shorter: with 3 children,
		// index 3 becomes greater than or equal to 2 and appends.
		if (child.parent == this) {
			this.children.remove(child);
			if (index == -1 || index >= this.children.size()) {
				this.children.add(child);
			} else {
				this.children.add(index, child);
			}
			return;
		}
		DisplayObjectContainer parent = child.parent;
		if (parent != null) parent.removeChild(child);
		// Index equal to size appends, which is the same as ArrayList.add(size, child).
		if (index == -1 || index == this.children.size()) {
			this.children.add(child);
		} else {
			this.children.add(index, child);
		}

		child.parent = this;
		child.invalidateWorldAlpha();
		child.invalidateWorldClipRect();
		child.invalidateWorldTransform(true);
		child.invalidateWorldVisible();
		child.setStageRoot(getStageRoot());
		child.afterAdded();
	}

	@Override
	public void dispose() {
		// A second dispose only logs and returns.
		if (this.isDisposed()) {
			Logger.logSevere("DisplayObjectContainer() Attempt to dispose for the second time, name=" + this.name);
			return;
		}
		// The hook runs while the children are still attached.
		doBeforeChildrenDispose();
		int n = children.size();
		// The loop always takes index 0, so it assumes each child's dispose takes that child out
		// of this list. The count is captured first because the size shrinks along the way.
		for (int i = 0; i < n; i++) {
			this.children.get(0).dispose();
		}
		super.dispose();
	}

	@Override
	public void dragged() {
		int n = this.children.size();
		// Children are notified before the container itself.
		for (int i = 0; i < n; i++) {
			this.children.get(i).dragged();
		}
		super.dragged();
	}

	/**
	 * @param index index
	 * @return display object
	 */
	public final DisplayObject getChildAt(int index) {
		return this.children.get(index);
	}

	/**
	 * @param name name
	 * @return display object
	 */
	public final DisplayObject getChildByName(String name) {
		DisplayObject child = getChildByNameOrNull(name);
		if (child != null) return child;
		// Throws when no child has the name; use getChildByNameOrNull for an optional lookup.
		throw new IllegalStateException("Required value was null.");
	}

	public final DisplayObject getChildByNameOrNull(String name) {
		int index = getChildIndexByName(name);
		if (index != -1) {
			return this.children.get(index);
		}
		return null;
	}

	/**
	 * @param name name
	 * @return -1 if not found
	 */
	public final int getChildIndexByName(String name) {
		int n = this.children.size();
		// A linear scan in which the first match wins when names repeat. The comparison is
		// null-safe, so a null name matches the first child with a null name.
		for (int i = 0; i < n; i++) {
			if (Intrinsics.areEqual(this.children.get(i).name, name)) {
				return i;
			}
		}
		return -1;
	}

	public final ArrayList<DisplayObject> getChildren() {
		// Returns the live list. Changing it directly skips the parent and stage-root bookkeeping
		// done by addChild and removeChild.
		return this.children;
	}

	/**
	 * @return composite color transform
	 */
	@Override
	public float[] getCompositeColorTransform() {
		// The composite is recomputed lazily, only when it has been marked invalid.
		if (isColorTransformInvalid) {
			updateColorTransform();
		}
		return lastColorTransform;
	}

	@Override
	public Stage getStageRoot() {
		return super.getStageRoot();
	}

	/**
	 * Call the same function on child
	 * {@link DisplayObject#invalidateColorTransform} recursively.
	 * Mark composite color transform is invalid.
	 */
	@Override
	public void invalidateColorTransform() {
		// Unlike the other invalidations, this has no early return, so the whole subtree is walked
		// on every call.
		int i = children.size();
		for (int index = 0; index < i; ++index) {
			this.children.get(index).invalidateColorTransform();
		}
		isColorTransformInvalid = true;
	}

	/**
	 * Call {@link DisplayObject#invalidateWorldAlpha()} if necessary and the same call
	 * on children
	 */
	@Override
	public void invalidateWorldAlpha() {
		// An already-invalid node is taken to have an invalid subtree, so propagation stops there.
		if (isWorldAlphaInvalid) {
			return;
		}
		super.invalidateWorldAlpha();

		int l = this.children.size();
		for (int j = 0; j < l; ++j) {
			this.children.get(j).invalidateWorldAlpha();
		}
	}

	@Override
	public void invalidateWorldClipRect() {
		if (isWorldClipRectInvalid) return;
		super.invalidateWorldClipRect();
		int i = children.size();
		for (int index = 0; index < i; index++) {
			this.children.get(index).invalidateWorldClipRect();
		}
	}

	/**
	 * Call {@link DisplayObject#invalidateWorldTransform(boolean)} and the same call on children
	 *
	 * @param isDragged when true, invalidates even if the transform is already invalid
	 */

	@Override
	public void invalidateWorldTransform(boolean isDragged) {
		// Passing isDragged forces the walk through the subtree even when this node is already
		// invalid.
		if (!isDragged && isWorldTransformInvalid) {
			return;
		}
		super.invalidateWorldTransform(isDragged);

		int l = this.children.size();
		for (int j = 0; j < l; ++j) {
			this.children.get(j).invalidateWorldTransform(isDragged);
		}
	}

	/**
	 * Call {@link DisplayObject#invalidateWorldVisible()} if necessary and the same call
	 * on children
	 */
	@Override
	public void invalidateWorldVisible() {
		if (isWorldVisibleInvalid) {
			return;
		}
		super.invalidateWorldVisible();

		int l = this.children.size();
		for (int j = 0; j < l; ++j) {
			this.children.get(j).invalidateWorldVisible();
		}
	}

	public void removeChild(DisplayObject child) {
		// A RuntimeException is thrown for an object that is not a child. The parent and stage
		// root are cleared before removal from the list, and afterRemoved runs last.
		getThreadController().checkThread();
		int idx = this.children.indexOf(child);
		if (idx == -1) {
			throw new RuntimeException("child not found, child=" + child + ", this=" + this);
		}
		child.parent = null;
		if (child.getStageRoot() != null) {
			child.setStageRoot(null);
		}
		this.children.remove(idx);
		child.afterRemoved();
	}

	public final void removeChildren() {
		getThreadController().checkThread();

		int n = this.children.size();
		if (n > 0) {
			// Always removes index 0, with each call shrinking the list by one. For example, 3
			// children mean three removals of get(0), leaving the list empty.
			for (int i = 0; i < n; ++i) {
				removeChild(this.children.get(0));
			}
		}
	}

	/**
	 * Replaces the list without updating the parent or stage root of any object in it.
	 */
	public final void setChildren(ArrayList<DisplayObject> children) {
		this.children = children;
	}

	@Override
	protected void setCompositeColorTransform(float[] colorTransform) {
		super.setCompositeColorTransform(colorTransform);
		// Also records the array as the composite that children read.
		lastColorTransform = colorTransform;
	}

	@Override
	public void setStageRoot(Stage Stage) {
		super.setStageRoot(Stage);
		int n = this.children.size();
		// If a child disposes during setStageRoot and leaves the list, both i and n step back so
		// the child shifted into slot i is not skipped. For children A, B, C with B disposed at
		// i=1, i drops to 0 and then increments to 1, which is now C.
		for (int i = 0; i < n; i++) {
			DisplayObject child = this.children.get(i);
			child.setStageRoot(Stage);
			if (child.isDisposed()) {
				i--;
				n--;
			}
		}
		// The hook runs only when the container is attached to a stage, not on detach.
		if (Stage != null) {
			doAfterChildrenAdded();
		}
	}

	@Override
	public void updateColorTransform() {
		DisplayObjectContainer parent = this.parent;
		float[] compositeColorTransform = parent == null ? null : parent.getCompositeColorTransform();
		// There are three cases. With no parent composite, the own transform is used, possibly
		// null. With no own transform, the parent's array is shared. With both, they are
		// multiplied into this node's composite buffer, which is created on first need. The flag
		// is then cleared and every child re-applies.
		if (compositeColorTransform == null) {
			lastColorTransform = getColorTransform();
		} else if (getColorTransform() == null) {
			lastColorTransform = compositeColorTransform;
		} else {
			if (super.getCompositeColorTransform() == null)
				setCompositeColorTransform(ColorTransforms.create());

			ColorTransforms.multiply(getColorTransform(), compositeColorTransform, super.getCompositeColorTransform());
			lastColorTransform = super.getCompositeColorTransform();
		}
		isColorTransformInvalid = false;
		int i = this.children.size();
		for (int index = 0; index < i; ++index) {
			this.children.get(index).applyColorTransform();
		}
	}

	@Override
	public void updateTransform() {
		// The container updates first, then its children in list order.
		super.updateTransform();
		int numChildren = getChildren().size();
		for (int i = 0; i < numChildren; i++) {
			this.children.get(i).updateTransform();
		}
	}

	protected void doAfterChildrenAdded() {
	}

	protected void doBeforeChildrenDispose() {
	}

}
