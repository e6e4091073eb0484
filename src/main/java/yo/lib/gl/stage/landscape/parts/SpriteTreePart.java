/*
 * Serves as the base for a landscape part whose display content is built from a sprite tree loaded
 * from disk at filePath. updateContent compares the subclass's doNeedContent answer with the last
 * requested state. A new need either starts the single disk load or, if the tree is already
 * loaded, builds the content at once; a lost need removes the content. The load's finish callback
 * adds content only if the part is still attached and still needs it. The load task is kept for
 * the part's lifetime and disposed in doDispose, so a later need reuses its tree instead of
 * loading again.
 */
package yo.lib.gl.stage.landscape.parts;

import app.landscape.LandscapePart;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.RendererObject;
import rs.lib.mp.display.SpriteTree;
import rs.lib.mp.display.SpriteTreeDiskLoadTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

public abstract class SpriteTreePart extends LandscapePart {
    public float scale;
    protected DisplayObjectContainer content;
    /**
     * Null until content is first needed; afterwards it is reused, and once it succeeds its helper
     * holds the loaded sprite tree.
     */
    private RendererObject _preloadTask;
    private final String filePath;
    /**
     * The last doNeedContent answer that updateContent acted on; doDetach resets it so the next
     * attach asks for content again.
     */
    private boolean isContentRequested;

    public SpriteTreePart(String filePath, String followTag, String id) {
        super(followTag, id);
        this.filePath = filePath;
        this.scale = 1.0F;
        // Created once here and handed to the task in preload, so the checks read the part's state
        // at the moment the load ends, not when it started.
        this.onPreloadFinish = new Task2.OnFinishCallback() {

            @Override
            public void onFinish(TaskEvent event) {
                // A load that failed, or finished after cancel, after detach or after the need for
                // content went away must not add anything.
                if (_preloadTask.isCancelled()) {
                    return;
                }
                if (_preloadTask.getError() != null) {
                    return;
                }
                if (!isAttached) {
                    return;
                }
                if (!doNeedContent()) {
                    return;
                }
                addContent();
            }
        };
    }

    private final Task2.OnFinishCallback onPreloadFinish;

    /**
     * Requires that no content exists yet, that the subclass still needs it and that
     * doCreateContent returns non-null; any failed requirement throws IllegalArgumentException.
     * doAfterAddContent runs only after the content is on the part's container.
     */
    private void addContent() {
        if (this.content != null) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        SpriteTree spriteTree = this._preloadTask.helper;
        if (!this.doNeedContent()) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        DisplayObjectContainer content = this.doCreateContent(spriteTree);
        this.content = content;
        if (content == null) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        this.getContainer().addChild(content);
        this.doAfterAddContent();
    }

    /**
     * Starts at most one disk load per part; once a task exists, further calls do nothing, whether
     * that task is running, failed or done.
     */
    private void preload() {
        if (this._preloadTask != null) {
            return;
        }

        RendererObject task = new SpriteTreeDiskLoadTask(this.getRenderer(), this.filePath, 4);
        this._preloadTask = task;
        // The callback is set before start, so it is in place for any finish that start triggers.
        task.onFinishCallback = this.onPreloadFinish;
        task.start();
    }

    /**
     * Does nothing when there is no content. The hook runs while the content is still on its
     * parent; content without a parent throws IllegalStateException.
     */
    private void removeContent() {
        DisplayObject content = this.content;
        if (content == null) {
            return;
        }

        this.doBeforeRemoveContent();
        DisplayObjectContainer parent = content.parent;
        if (parent == null) {
            throw new IllegalStateException("Required value was null.");
        }

        parent.removeChild(content);
        this.content = null;
    }

    /**
     * No task yet: start the load, and the finish callback adds content later. Task running: wait
     * for the same callback. Task failed: stay without content. Task done: build the content now
     * from its tree.
     */
    private void requestContent() {
        RendererObject task = this._preloadTask;

        if (task == null) {
            this.preload();
            return;
        }

        if (task.isRunning()) {
            return;
        }

        if (task.getError() != null) {
            return;
        }

        this.addContent();
    }

    protected abstract boolean doNeedContent();

    protected abstract DisplayObjectContainer doCreateContent(SpriteTree spriteTree);

    protected void doAfterAddContent() {
    }

    protected void doBeforeRemoveContent() {
    }

    @Override
    protected void doAttach() {
        this.updateContent();
    }

    @Override
    protected void doDetach() {
        // Resetting the flag together with removing content makes updateContent on the next attach
        // see a change and request content again.
        if (this.isContentRequested) {
            this.isContentRequested = false;
            this.removeContent();
        }
    }

    @Override
    protected void doDispose() {
        // A load still in flight is cancelled, and the finish callback then ignores it through its
        // isCancelled check; the task is disposed either way.
        Task2 task = this._preloadTask;
        if (task == null) {
            return;
        }

        if (task.isRunning()) {
            this._preloadTask.cancel();
        }

        this._preloadTask.dispose();
    }

    /**
     * Valid only after preload has created the task; before that _preloadTask is null and this
     * throws NullPointerException.
     */
    protected final SpriteTree getSpriteTree() {
        return this._preloadTask.helper;
    }

    /**
     * Acts only when the answer changes, so repeated calls with the same answer do nothing.
     * Example: need becomes true, so content is requested; true again returns at once; false
     * removes the content.
     */
    protected final void updateContent() {
        boolean doNeedContent = this.doNeedContent();
        if (this.isContentRequested == doNeedContent) {
            return;
        }

        this.isContentRequested = doNeedContent;
        if (!doNeedContent) {
            this.removeContent();
            return;
        }

        this.requestContent();
    }
}
