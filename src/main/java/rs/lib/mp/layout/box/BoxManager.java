/*
 * Batches invalidated boxes from one stage and validates them in a single deferred ValidateAction
 * run on the stage thread. scheduleBox adds a box to a pending set and schedules the shared task.
 * When the task runs, it detaches the set and repeatedly takes one box, climbs to its topmost Box
 * ancestor and validates that tree depth first, removing every visited box from the set so that
 * each box is handled once per batch.
 */
package rs.lib.mp.layout.box;

import java.util.HashSet;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.Flags;
import rs.lib.mp.Logger;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.RsRunnable;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Stage;
import rs.lib.mp.thread.ValidateAction;

public class BoxManager {
    /**
     * Created on the first scheduleBox and reused afterwards; cancelValidation cancels it and
     * clears it, so the next schedule creates a new one.
     */
    private ValidateAction validationTask;
    /**
     * Null when nothing is pending, and is always accessed on the stage thread.
     */
    private HashSet<Box> pendingBoxes;
    private final Stage stage;
    private final RsRunnable validateRunnable;

    public BoxManager(Stage stage) {
        Intrinsics.checkNotNullParameter(stage, "stage");
        this.stage = stage;
        this.validateRunnable = new RsRunnable() {
            @Override
            public void run() {
                // Validation touches display objects, so it must run on the stage's own thread.
                if (!BoxManager.this.getStage().getThreadController().isCurrentThread()) {
                    throw new RuntimeException("Bad thread");
                }
                HashSet boxes = BoxManager.getPendingBoxes(BoxManager.this);
                if (boxes == null) {
                    return;
                }
                // Detached before validating, so boxes invalidated during this run go into a new
                // set and schedule the task again, instead of changing the set being iterated.
                BoxManager.setPendingBoxes(BoxManager.this, null);
                int startCount = boxes.size();
                // Each pending box is validated from its topmost ancestor box; the loop gives up after 200 passes.
                int attemptsLeft = 200;
                while (!boxes.isEmpty()) {
                    Object next = boxes.iterator().next();
                    Intrinsics.checkNotNullExpressionValue(next, "boxes.iterator().next()");
                    Box box = (Box) next;
                    boxes.remove(box);
                    BoxManager.validateBoxFrom(BoxManager.this, boxes, BoxManager.rootBoxOf(BoxManager.this, box));
                    attemptsLeft--;
                    // Counts the passes done so far; for example, with a startCount of 5 a warning
                    // is logged on every pass from the 36th onwards.
                    int iterations = 200 - attemptsLeft;
                    if (iterations > startCount + 30) {
                        CrashReporter.Companion.logException(new IllegalStateException("RsBoxManager.validateAllControls(), too many iterations, count=" + iterations + ", startCount=" + startCount));
                    }
                    if (attemptsLeft == 0) {
                        CrashReporter.Companion.logException(new IllegalStateException("RsBoxManager.validateAllBoxes(), infinite loop, after " + 200 + " attempts, terminated"));
                        // Boxes still in the detached set are dropped, because the manager no
                        // longer refers to that set.
                        break;
                    }
                }
            }
        };
    }

    protected final Stage getStage() {
        return this.stage;
    }

    /**
     * Climbs parents while they are Boxes and returns the last one; for example, a Box inside a
     * Box inside a plain container yields the outer Box.
     */
    private final Box findRootBox(Box box) {
        DisplayObjectContainer current = box;
        Box root = box;
        while (current != null) {
            current = current.parent;
            if (!(current instanceof Box)) {
                return root;
            }
            root = (Box) current;
        }
        return root;
    }

    private final void validateBoxTree(HashSet<Box> boxes, Box box) {
        // Removed before the checks, so disposed, hidden or unstaged boxes are also taken out of
        // the batch, and their subtree is not visited from here.
        boxes.remove(box);
        float startTime = PlatformKt.getTimeMillis();
        if (box.isDisposed()) {
            return;
        }
        if (!box.isContentVisible()) {
            return;
        }
        if (box.getStage() == null) {
            return;
        }
        // validate returns early for boxes that are already valid, but their children are still
        // visited.
        box.validate();
        if (Flags.profile) {
            float elapsedTime = PlatformKt.getTimeMillis() - startTime;
            if (elapsedTime > 0.0f) {
                Logger.logInfo("box.validate(), name=" + box + " " + elapsedTime);
            }
        }
        // Children are read after validate, so children added during doLayout are included.
        int childCount = box.getChildren().size();
        if (childCount > 0) {
            int i = 0;
            while (true) {
                // This walks each child index from 0 to childCount - 1 in order.
                int index = i + 1;
                DisplayObject child = box.getChildAt(i);
                if (child instanceof Box) {
                    validateBoxTree(boxes, (Box) child);
                }
                if (index >= childCount) {
                    return;
                }
                i = index;
            }
        }
    }

    public final void cancelValidation() {
        ValidateAction task = this.validationTask;
        if (task != null) {
            task.cancel();
        }
        this.validationTask = null;
    }

    /**
     * Must be called on the stage thread; the set ignores duplicates, so a box invalidated several
     * times is validated once per batch.
     */
    public final void scheduleBox(Box box) {
        Intrinsics.checkNotNullParameter(box, "box");
        getStage().getThreadController().checkThread();
        ValidateAction task = this.validationTask;
        if (task == null) {
            task = new ValidateAction(this.validateRunnable, "RsBoxManager.validateAllBoxes()");
            this.validationTask = task;
        }
        HashSet<Box> boxes = this.pendingBoxes;
        if (boxes == null) {
            boxes = new HashSet<>();
            this.pendingBoxes = boxes;
        }
        boxes.add(box);
        task.schedule();
    }

    /**
     * These static bridges let the anonymous runnable reach the manager's private members and
     * state.
     */
    public static final Box rootBoxOf(BoxManager boxManager, Box box) {
        return boxManager.findRootBox(box);
    }

    public static final HashSet getPendingBoxes(BoxManager boxManager) {
        return boxManager.pendingBoxes;
    }

    public static final void setPendingBoxes(BoxManager boxManager, HashSet pendingBoxes) {
        boxManager.pendingBoxes = pendingBoxes;
    }

    public static final void validateBoxFrom(BoxManager boxManager, HashSet boxes, Box box) {
        boxManager.validateBoxTree(boxes, box);
    }
}
