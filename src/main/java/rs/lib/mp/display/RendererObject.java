/*
 * A task bound to the renderer it was built with, holding an optional SpriteTree helper that is
 * disposed and cleared before the parent task's own disposal.
 */
package rs.lib.mp.display;

import rs.lib.mp.task.ParentTask;

public class RendererObject extends ParentTask {
	protected Renderer renderer;
	public SpriteTree helper;

	@Override
	protected void doDispose() {
		SpriteTree helper = this.helper;
		if (helper != null) helper.dispose();
		this.helper = null;
		super.doDispose();
	}

	public RendererObject(Renderer renderer) {
		this.renderer = renderer;
	}
}
