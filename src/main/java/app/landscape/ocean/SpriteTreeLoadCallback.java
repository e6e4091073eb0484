/*
 * Finish callback for the ocean sprite-tree load task. It hands the loaded tree to OceanLife only
 * when the task was neither cancelled nor failed. Otherwise the tree stays unset, and
 * OceanLife.doDispose then skips disposal.
 */
package app.landscape.ocean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.display.SpriteTree;
import rs.lib.mp.display.SpriteTreeDiskLoadTask;
import rs.lib.mp.task.TaskEvent;

final class SpriteTreeLoadCallback extends Lambda implements Function1 {
    final SpriteTreeDiskLoadTask loader;
    final OceanLife oceanLife;

    SpriteTreeLoadCallback(SpriteTreeDiskLoadTask spriteTreeDiskLoadTask, OceanLife oceanLife) {
        super(1);
        this.loader = spriteTreeDiskLoadTask;
        this.oceanLife = oceanLife;
    }

    @Override
    public Object invoke(Object o) {
        // Generic Function1 entry point that casts to TaskEvent and returns Unit for Kotlin
        // callers.
        invoke((TaskEvent) o);
        return Unit.INSTANCE;
    }

    public final void invoke(TaskEvent taskEvent) {
        if (!this.loader.isCancelled() && this.loader.getError() == null) {
            OceanLife oceanLife = this.oceanLife;
            SpriteTree spriteTree = this.loader.getSpriteTree();
            if (spriteTree != null) {
                oceanLife.setSpriteTree(spriteTree);
            } else {
                // A load that reports success but yields no tree is treated as a broken state
                // rather than ignored.
                throw new IllegalStateException("Required value was null.");
            }
        }
    }
}
