/*
 * Runs one landscape migration at a time with LandscapeMoveTask and publishes its progress to the
 * UI. setViewState must be called before startMigration. startMigration shows progress and starts
 * the task; when the task's finish signal fires, it hides progress, stores the moved-file map and
 * dispatches migrationSignal. cancelMigration detaches the finish listeners so that step never
 * runs, and clears the running task.
 */
package yo.host.ui.landscape.storage;

import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Logger;
import rs.lib.mp.task.Task2;
import rs.lib.mp.thread.ThreadUtil;

import yo.host.migration.LandscapeMoveTask;
import yo.host.ui.landscape.menu.action.LandscapeUiState;

public final class LandscapeMigrationController {
    /**
     * Non-null only while a migration is in flight; startMigration refuses to start while it is
     * set.
     */
    private LandscapeMoveTask migrationTask;
    /**
     * Dispatched with null once migratedFiles has been updated after a finished migration.
     */
    public final rs.lib.mp.event.EventFlow<Object> migrationSignal = new rs.lib.mp.event.EventFlow<>(false, 1, (DefaultConstructorMarker) null);
    private MutableLiveData<LandscapeUiState> viewState;
    /**
     * Moved files keyed by string, as returned by the finished task; empty until the first
     * migration completes.
     */
    private Map<String, ? extends LandscapeMoveTask.MovedFile> migratedFiles = new HashMap<>();

    /**
     * Only removes listeners from the finish signal and drops the reference; the task itself is
     * not stopped here, so its results are simply never collected.
     */
    public final void cancelMigration() {
        Task2 task = this.migrationTask;
        if (task != null) {
            if (task != null) {
                rs.lib.mp.event.EventFlow<rs.lib.mp.event.LibEvent> onFinishSignal = task.onFinishSignal;
                if (onFinishSignal != null) {
                    onFinishSignal.removeAll();
                }
            }
            this.migrationTask = null;
        }
    }

    public final Map<String, LandscapeMoveTask.MovedFile> getMigratedFiles() {
        return (Map<String, LandscapeMoveTask.MovedFile>) this.migratedFiles;
    }

    public final void startMigration() {
        final LandscapeMoveTask task;
        Logger.log("LandscapeMigrationController", "migrateToStorage");
        // A second start while one is running throws instead of being ignored.
        if (!(this.migrationTask == null)) {
            throw new IllegalStateException("myTask is NOT null");
        }
        ThreadUtil.checkThread();
        // viewState comes from setViewState; if it was never set, an uninitialized-property
        // exception is thrown below before any task is created.
        MutableLiveData<LandscapeUiState> progressViewState = this.viewState;
        if (progressViewState != null) {
            progressViewState.setValue(LandscapeUiState.SHOW_PROGRESS);
            task = new LandscapeMoveTask();
            task.onFinishSignal.add(new rs.lib.mp.event.LibEventListener<rs.lib.mp.event.LibEvent>() {
                @Override
                public void onEvent(rs.lib.mp.event.LibEvent event) {
                    // The listener reads viewState again at finish time, so a later setViewState
                    // call changes which state receives HIDE_PROGRESS.
                    MutableLiveData<LandscapeUiState> viewState = LandscapeMigrationController.this.viewState;
                    if (viewState != null) {
                        viewState.setValue(LandscapeUiState.HIDE_PROGRESS);
                        LandscapeMigrationController landscapeMigrationController = LandscapeMigrationController.this;
                        Map<String, LandscapeMoveTask.MovedFile> movedFiles = task.getMovedFiles();
                        Intrinsics.checkNotNullExpressionValue(movedFiles, "task.migratedFiles");
                        landscapeMigrationController.setMigratedFiles(movedFiles);
                        // Clearing the task before dispatching lets a migrationSignal listener
                        // start another migration without hitting the not-null check.
                        LandscapeMigrationController.this.migrationTask = null;
                        LandscapeMigrationController.this.migrationSignal.dispatch(null);
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("myProgressViewState");
                    throw null;
                }
            });
            this.migrationTask = task;
            task.start();
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("myProgressViewState");
        throw null;
    }

    public final void setMigratedFiles(Map<String, ? extends LandscapeMoveTask.MovedFile> map) {
        Intrinsics.checkNotNullParameter(map, "<set-?>");
        this.migratedFiles = map;
    }

    /**
     * Must be called before startMigration, which needs this state to show and hide progress.
     */
    public final void setViewState(MutableLiveData<LandscapeUiState> viewState) {
        Intrinsics.checkNotNullParameter(viewState, "viewState");
        this.viewState = viewState;
    }
}
