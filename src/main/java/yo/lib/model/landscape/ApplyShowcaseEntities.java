/*
 * A callback that ReadTask posts through the platform factory to apply freshly read database rows
 * to the repository's showcase model. ReadShowcaseEntities fills both refs inside the read
 * transaction, and only when a showcase row exists. A null showcase ref therefore means nothing is
 * stored, and the model is left unchanged.
 */
package yo.lib.model.landscape;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import kotlinx.serialization.SerializationException;

import app.db.GroupEntity;
import app.db.ShowcaseEntity;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.Logger;

import yo.lib.model.landscape.api.showcase.model.ShowcaseModel;

final class ApplyShowcaseEntities extends Lambda implements Function0 {
    final Ref.ObjectRef<List<GroupEntity>> groupEntitiesRef;
    final LandscapeShowcaseRepository.ReadTask readTask;
    final Ref.ObjectRef<ShowcaseEntity> showcaseEntityRef;

    ApplyShowcaseEntities(Ref.ObjectRef<ShowcaseEntity> showcaseEntityRef, LandscapeShowcaseRepository.ReadTask readTask, Ref.ObjectRef<List<GroupEntity>> groupEntitiesRef) {
        super(0);
        this.showcaseEntityRef = showcaseEntityRef;
        this.readTask = readTask;
        this.groupEntitiesRef = groupEntitiesRef;
    }

    public Object invoke() {
        this.applyEntities();
        return Unit.INSTANCE;
    }

    public final void applyEntities() {
        if (this.showcaseEntityRef.element != null) {
            try {
                ShowcaseModel showcaseModel = this.readTask.getHost().getShowcaseModel();
                ShowcaseEntity value = this.showcaseEntityRef.element;
                // This repeats the outer null test to get a non-null local, so it cannot throw
                // here.
                if (value == null) {
                    throw new IllegalStateException("Required value was null.");
                }

                ShowcaseEntity showcaseEntity = value;
                List groupEntities = (List)this.groupEntitiesRef.element;
                // ReadShowcaseEntities sets this ref together with the showcase ref, so it is
                // expected to be set whenever the showcase ref is.
                if (groupEntities == null) {
                    throw new IllegalStateException("Required value was null.");
                }

                showcaseModel.read(showcaseEntity, groupEntities);
            } catch (SerializationException e) {
                CrashReporter.Companion.report((Throwable)e);
                Logger.logThrowable((Throwable)e);
                Logger.logDebug("LandscapeShowcaseRepository", "doRun: resetting current model");
                this.readTask.getHost().showcaseModel = new ShowcaseModel();
            }
        }

    }
}
