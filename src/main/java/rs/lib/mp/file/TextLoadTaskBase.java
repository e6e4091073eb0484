/*
 * Task2 subclass that keeps the loaded text for callers to read once the task finishes. It also
 * holds the useCache flag, which TextDiskLoadTask checks to treat a missing cache file as a normal
 * finish. Only subclasses can set the text.
 */
package rs.lib.mp.file;

import rs.lib.mp.task.Task2;

/**
 * Base class for tasks that load text.
 */
public abstract class TextLoadTaskBase extends Task2 {
	private String text;

	private boolean useCache;

	public final String getText() {
			return this.text;
	}

	public final boolean isUseCache() {
			return this.useCache;
	}

	public final void setUseCache(boolean useCache) {
			this.useCache = useCache;
	}

	protected final void setText(String text) {
		this.text = text;
	}
}
