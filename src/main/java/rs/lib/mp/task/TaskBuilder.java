/*
 * Factory contract whose build method supplies a Task2 for a caller to run.
 */
package rs.lib.mp.task;

public interface TaskBuilder {
    rs.lib.mp.task.Task2 build();
}
