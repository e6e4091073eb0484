/*
 * Thread task that subclasses extend to expose a typed result from getResult.
 */
package rs.lib.mp.task;

public abstract class ResultTask<Result> extends rs.lib.mp.task.ThreadTask {
    public abstract Result getResult();
}
