/*
 * Holds the in-memory showcase model and moves it to and from the database through background
 * tasks. readShowcaseDatabase starts a ReadTask, which reads rows in a transaction, posts
 * ApplyShowcaseEntities to fill the model and raises onReadShowcaseFinished. writeAsync snapshots
 * the model into entities in WriteTask's constructor and then replaces all stored rows in one
 * transaction. writeGroupAsync inserts a single group row. requestLoadShowcaseTask starts a
 * LoadShowcaseTask and reports its end through onShowcaseLoadFinished. The task fields allow at
 * most one read and one load per instance at a time.
 */
package yo.lib.model.landscape;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import app.db.DatabaseHolder;
import app.db.GroupEntity;
import app.db.ShowcaseEntity;
import lib.android.util.PathUtils;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.Logger;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.file.BackgroundTask;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.strings.ThreadAssert;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.ThreadTask;

import yo.lib.model.landscape.api.showcase.model.GroupModel;
import yo.lib.model.landscape.api.showcase.model.ShowcaseModel;

public final class LandscapeShowcaseRepository {
    public static final LandscapeShowcaseRepository.Companion Companion = new LandscapeShowcaseRepository.Companion((DefaultConstructorMarker)null);
    private static final String LOG_TAG = "LandscapeShowcaseRepository";
    /**
     * Non-null exactly while a load is in flight; isShowcaseLoading and requestLoadShowcaseTask
     * read it.
     */
    private LoadShowcaseTask loadShowcaseTask;
    private final Task2.OnFinishCallback onLoadTaskFinished = (Task2.OnFinishCallback)(new Task2.OnFinishCallback() {
        public void onFinish(TaskEvent event) {
            Intrinsics.checkNotNullParameter(event, "event");
            Logger.logInfo("LandscapeShowcaseRepository::LoadShowcaseTask: finished");
            // The field is cleared before dispatch, so a listener that calls
            // requestLoadShowcaseTask starts a new load instead of hitting the running-task check.
            LandscapeShowcaseRepository.this.loadShowcaseTask = null;
            LandscapeShowcaseRepository.this.onShowcaseLoadFinished.dispatch(event.getTask());
        }
    });
    public final EventFlow<Task2> onReadShowcaseFinished = new EventFlow(false, 1, (DefaultConstructorMarker)null);
    public final EventFlow<Task2> onShowcaseLoadFinished = new EventFlow(false, 1, (DefaultConstructorMarker)null);
    private ReadTask readShowcaseTask;
    private LandscapeShowcaseRepository.ReadTask readTask;
    /**
     * Package-private so ApplyShowcaseEntities can swap in a fresh model after a read failure.
     */
    ShowcaseModel showcaseModel = new ShowcaseModel();

    public final ShowcaseModel getShowcaseModel() {
        return this.showcaseModel;
    }

    public final boolean isShowcaseLoading() {
        // The task field is only touched on the asserted thread, so it is read here without
        // locking.
        ThreadAssert.assertThread();
        return this.loadShowcaseTask != null;
    }

    public final void readShowcaseDatabase() {
        ThreadAssert.assertThread();
        // A second call while a read is pending only logs; the caller still receives
        // onReadShowcaseFinished from the task already running.
        if (this.readShowcaseTask != null) {
            Logger.logDebug("LandscapeShowcaseRepository", "readShowcaseDatabase: already running ...");
        } else {
            ReadTask task = new ReadTask(this);
            this.readShowcaseTask = task;
            task.onFinishSignal.add((Function1)(new Function1() {
                public Object invoke(Object event) {
                    this.invoke((LibEvent)event);
                    return Unit.INSTANCE;
                }

                public final void invoke(LibEvent it) {
                    Logger.logDebug("LandscapeShowcaseRepository::ReadTask", "finished");
                    // Cleared before dispatch so a listener can start another read at once.
                    LandscapeShowcaseRepository.this.readShowcaseTask = null;
                    LandscapeShowcaseRepository.this.onReadShowcaseFinished.dispatch(task);
                }
            }));
            task.start();
        }
    }

    public final void requestLoadShowcaseTask() {
        this.requestLoadShowcaseTask(false);
    }

    /**
     * An empty group list fails the check (IllegalStateException): a showcase without groups is
     * never stored.
     */
    public final void writeAsync() {
        ThreadAssert.assertThread();
        PathUtils.check(!this.showcaseModel.getGroups().isEmpty(), "Showcase with NO groups is going to be saved");
        if (this.showcaseModel.getGroups().isEmpty()) {
            CrashReporter.Companion.report((Throwable)(new IllegalStateException("Showcase with NO groups is going to be saved")));
        }

        // The constructor runs here on the caller's thread and copies the model into entities now,
        // so changes made to the model afterwards do not affect this write.
        new LandscapeShowcaseRepository.WriteTask().start();
    }

    public final void writeGroupAsync(final GroupModel group) {
        Intrinsics.checkNotNullParameter(group, "group");
        ThreadAssert.assertThread();
        // Unlike WriteTask, the group JSON and the showcase id are read inside doRun on the
        // background thread, not at call time.
        new BackgroundTask<Object>() {
            protected void doRun() {
                Logger.logDebug("LandscapeShowcaseRepository", "writeGroupAsync: doRun");
                String localModelJson = JsonUtils.stringify(group.getLocalModel().toJson());
                // Uses the repository's current model id; if the model was replaced in the
                // meantime, the new model's id is stored.
                DatabaseHolder.INSTANCE.getDatabase().getGroupDao().insertGroup(group.getGroupId(), LandscapeShowcaseRepository.this.getShowcaseModel().getId(), "", localModelJson);
            }
        }.start();
    }

    public final void requestLoadShowcaseTask(boolean forceVersionCheck) {
        ThreadAssert.assertThread();
        Logger.logDebug("LandscapeShowcaseRepository", "requestShowcaseTask(): forceVersionCheck=" + forceVersionCheck);
        // A repeated request while a load is in flight returns without starting another task.
        if (this.loadShowcaseTask != null) {
            // A non-null field whose task has stopped means the finish callback never cleared it,
            // so this throws.
            if (!this.loadShowcaseTask.isRunning()) {
                throw new IllegalStateException("RequestShowcaseTask is not running unexpectedly");
            }
        } else {
            LoadShowcaseTask task = new LoadShowcaseTask(this);
            this.loadShowcaseTask = task;
            // The callback is attached before start so the finish event cannot be missed.
            task.onFinishCallback = this.onLoadTaskFinished;
            task.start();
        }
    }

    static final class ReadTask extends ThreadTask {
        private final LandscapeShowcaseRepository host;

        public ReadTask(LandscapeShowcaseRepository host) {
            super();
            Intrinsics.checkNotNullParameter(host, "host");
            this.host = host;
        }

        public void doRun() {
            Logger.logDebug("LandscapeShowcaseRepository::ReadTask", "doRun");
            // Both refs are written inside the transaction on this worker thread and later read by
            // the posted ApplyShowcaseEntities.
            Ref.ObjectRef<ShowcaseEntity> showcaseEntityRef = new Ref.ObjectRef();
            Ref.ObjectRef groupEntitiesRef = new Ref.ObjectRef();
            DatabaseHolder.INSTANCE.getDatabase().transaction(false, (Function1)(new ReadShowcaseEntities(showcaseEntityRef, groupEntitiesRef)));
            // Posted only after the transaction call returns, so the refs already hold whatever
            // the read found.
            PlatformKt.getPlatformFactoryAlt().post((Function0)(new ApplyShowcaseEntities(showcaseEntityRef, this, groupEntitiesRef)));
        }

        public final LandscapeShowcaseRepository getHost() {
            return this.host;
        }
    }

    public final class WriteTask extends BackgroundTask<Object> {
        final List<GroupEntity> groupEntities;
        final ShowcaseEntity showcaseEntity;

        /**
         * Snapshots every model field and group on the constructing thread, leaving doRun only
         * database work.
         */
        public WriteTask() {
            super();
            Intrinsics.checkNotNullParameter(LandscapeShowcaseRepository.this, "this$0");
            long id = LandscapeShowcaseRepository.this.getShowcaseModel().getId();
            String timestamp = rs.lib.mp.time.Clock.formatGmt(LandscapeShowcaseRepository.this.getShowcaseModel().getTimestamp());
            // A timestamp that cannot be formatted throws from the constructor, so writeAsync
            // fails before any task starts.
            if (timestamp == null) {
                String message = "Required value was null.";
                throw new IllegalStateException(message);
            } else {
                long groupCount = LandscapeShowcaseRepository.this.getShowcaseModel().getGroupCount();
                long versionCheckTimestamp = LandscapeShowcaseRepository.this.getShowcaseModel().getVersionCheckTimestamp();
                String serverJsonString = LandscapeShowcaseRepository.this.getShowcaseModel().getServerJsonString();
                this.showcaseEntity = new ShowcaseEntity(id, timestamp, groupCount, 0L, versionCheckTimestamp, serverJsonString);
                List entities = (List)(new ArrayList());

                for(GroupModel group : LandscapeShowcaseRepository.this.getShowcaseModel().getGroups()) {
                    String localModelJson = JsonUtils.stringify(group.getLocalModel().toJson());
                    long groupId = group.getGroupId();
                    // Every group row gets the same showcase id as the showcase entity built
                    // above.
                    long showcaseId = LandscapeShowcaseRepository.this.getShowcaseModel().getId();
                    entities.add(new GroupEntity(0L, groupId, showcaseId, "", localModelJson));
                }

                this.groupEntities = entities;
            }
        }

        protected void doRun() {
            // Runs the deletes and inserts in one transaction, so a failure part way through
            // leaves the previous rows in place.
            DatabaseHolder.INSTANCE.getDatabase().transaction(false, (Function1)(new WriteShowcaseEntities(this)));
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
