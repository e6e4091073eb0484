/*
 * Runs ParentTask with Child tasks that stay running until the test calls done, errorFinish or
 * cancel on them, then checks the parent's state. Children added without SUCCESSIVE start together
 * with the parent. When retry is allowed, the parent sends a TaskEvent to its onErrorSignal
 * listeners. Calling that event's retry callback starts the failed or cancelled children again. A
 * parent set as watcher starts nothing itself and follows the tasks other code has started.
 */
package rs.lib.mp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.mp.RsError;

/**
 * How a parent task runs its children: successive children wait, a child error fails the parent
 * unless the child was added with canFail, and a cancelled child cancels the parent; a watcher
 * only watches tasks others start.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentTaskTest {
    /** A child that runs until the test finishes, fails or cancels it. */
    private static class Child extends Task2 {
        /**
         * Empty, so a child ends only through the test's calls.
         */
        @Override
        protected void doStart() {
        }
    }

    @Test
    public void successiveChildWaitsForTheRunningOnes() {
        ParentTask parent = new ParentTask();
        Child a = new Child();
        Child b = new Child();
        parent.add(a);
        // SUCCESSIVE makes b wait until a, added before it, has finished.
        parent.add(b, false, ParentTask.SUCCESSIVE);

        parent.start();
        assertTrue(a.isRunning());
        assertFalse(b.isStarted());

        // The done on a starts b, and the parent keeps running until its last child ends.
        a.done();
        assertTrue(b.isRunning());
        assertTrue(parent.isRunning());

        b.done();
        assertTrue(parent.isSuccess());
    }

    @Test
    public void childErrorFailsTheParentUnlessAddedWithCanFail() {
        RsError error = new RsError("error", "child failed");

        ParentTask tolerant = new ParentTask();
        Child mayFail = new Child();
        Child other = new Child();
        // With canFail true, this child's error stays out of the parent, which succeeds with no
        // error once other is done.
        tolerant.add(mayFail, true);
        tolerant.add(other);
        tolerant.start();
        mayFail.errorFinish(error);
        assertTrue(tolerant.isRunning());
        other.done();
        assertTrue(tolerant.isSuccess());
        assertNull(tolerant.getError());

        ParentTask strict = new ParentTask();
        Child failing = new Child();
        Child sibling = new Child();
        strict.add(failing);
        strict.add(sibling);
        strict.start();
        // Without canFail, the error finishes the parent with that same error object and cancels
        // the sibling that is still running.
        failing.errorFinish(error);
        assertTrue(strict.isFinished());
        assertSame(error, strict.getError());
        assertTrue(sibling.isCancelled());
    }

    @Test
    public void cancelledChildCancelsTheParent() {
        ParentTask parent = new ParentTask();
        Child a = new Child();
        Child b = new Child();
        parent.add(a);
        parent.add(b);
        parent.start();

        // Cancelling one child cancels the parent, and b is cancelled along with it.
        a.cancel();

        assertTrue(parent.isFinished());
        assertTrue(parent.isCancelled());
        assertTrue(b.isCancelled());
    }

    @Test
    public void childFailingAtOnceLeavesTheParentWaitingForTheRetry() {
        RsError error = new RsError("error", "manifest not found");
        Child child = new Child() {
            @Override
            protected void doStart() {
                // The child is added in the parent's doInit and fails inside its own doStart, so
                // the error arrives during parent.start().
                errorFinish(error);
            }
        };
        ParentTask parent = new ParentTask() {
            @Override
            protected void doInit() {
                add(child);
            }
        };
        // With retry allowed, a child's error does not finish the parent: it keeps running, holds
        // the error and sends the event to onErrorSignal.
        parent.setUserCanRetryAfterError(true);
        TaskEvent[] offered = new TaskEvent[1];
        parent.onErrorSignal.add(e -> offered[0] = (TaskEvent) e);

        parent.start();
        assertTrue(parent.isRunning());
        assertSame(error, parent.getError());
        assertNotNull(offered[0]);

        // The retry starts the failed child again, and the parent succeeds once that child is
        // done.
        offered[0].getRetryCallback().onRetry(true, false);
        assertTrue(child.isRunning());
        child.done();
        assertTrue(parent.isSuccess());
    }

    @Test
    public void retryRunsTheSiblingsTheFailureCancelledOrKeptWaiting() {
        RsError error = new RsError("error", "download failed");
        ParentTask parent = new ParentTask();
        Child failing = new Child();
        Child sibling = new Child();
        Child next = new Child();
        parent.add(failing);
        parent.add(sibling);
        parent.add(next, false, ParentTask.SUCCESSIVE);
        parent.setUserCanRetryAfterError(true);
        TaskEvent[] offered = new TaskEvent[1];
        parent.onErrorSignal.add(e -> offered[0] = (TaskEvent) e);
        parent.start();
        // The error cancels sibling, while next, being successive, has not started yet.
        failing.errorFinish(error);
        assertTrue(sibling.isCancelled());

        // The retry starts sibling again along with failing. next waits until both are done.
        offered[0].getRetryCallback().onRetry(true, false);
        assertTrue(sibling.isRunning());
        failing.done();
        sibling.done();
        assertTrue(next.isRunning());
        next.done();
        assertTrue(parent.isSuccess());
    }

    @Test
    public void watcherRunsWhileTheTasksItWatchesRunAndPassesUpTheirErrors() {
        ParentTask watcher = new ParentTask();
        // As a watcher, the parent starts none of its children. It starts running when it gets a
        // running task, and a child leaves it however that child ended.
        watcher.setWatcher(true);
        Child a = new Child();
        Child b = new Child();
        // The tasks' owners start them; the watcher starts with the first it is given.
        a.start();
        watcher.add(a);
        watcher.add(b);
        assertTrue(watcher.isRunning());
        assertFalse(b.isStarted());
        b.start();
        // A task leaves the watcher however it ended, and the last one finishes it.
        a.cancel();
        assertTrue(watcher.isRunning());
        assertFalse(b.isCancelled());
        // Only b is left after the cancel on a. That cancel neither cancels the watcher nor b.
        assertEquals(1, watcher.getChildren().size());
        b.done();
        assertTrue(watcher.isSuccess());
        assertTrue(watcher.getChildren().isEmpty());

        // It runs again with the next task; that task's error waits for a retry through it.
        RsError error = new RsError("error", "download failed");
        Child c = new Child();
        // The retry flag here is set on the child, not on the watcher, yet the error still reaches
        // the watcher's onErrorSignal and the watcher keeps running.
        c.setUserCanRetryAfterError(true);
        TaskEvent[] offered = new TaskEvent[1];
        watcher.onErrorSignal.add(e -> offered[0] = (TaskEvent) e);
        c.start();
        watcher.add(c);
        c.errorFinish(error);
        assertTrue(watcher.isRunning());
        assertSame(error, watcher.getError());
        offered[0].getRetryCallback().onRetry(true, false);
        c.done();
        assertTrue(watcher.isSuccess());
    }

    @Test
    public void doneOnAFailedTaskKeepsItsError() {
        RsError error = new RsError("error", "load failed");
        Child task = new Child();
        task.start();
        task.errorFinish(error);
        // Calling done after errorFinish keeps the error and does not turn the task into a
        // success.
        task.done();
        assertSame(error, task.getError());
        assertFalse(task.isSuccess());
    }
}
