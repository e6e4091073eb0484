/*
 * The transaction body run by WriteTask.doRun, which replaces everything stored with the snapshot
 * that WriteTask built. It deletes all showcase and group rows, then inserts the snapshot's
 * showcase row and one row for each of its groups. Because this runs as a transaction, an
 * exception during the inserts rolls back the deletes as well.
 */
package yo.lib.model.landscape;

import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.squareup.sqldelight.TransactionWithoutReturn;

import app.db.DatabaseHolder;
import app.db.GroupDao;
import app.db.GroupEntity;
import app.db.ShowcaseDao;
import app.db.ShowcaseEntity;

final class WriteShowcaseEntities extends Lambda implements Function1 {
    final LandscapeShowcaseRepository.WriteTask writeTask;

    WriteShowcaseEntities(LandscapeShowcaseRepository.WriteTask writeTask) {
        super(1);
        this.writeTask = writeTask;
    }

    public Object invoke(Object transaction) {
        this.invoke((TransactionWithoutReturn)transaction);
        return Unit.INSTANCE;
    }

    public final void invoke(TransactionWithoutReturn transaction) {
        Intrinsics.checkNotNullParameter(transaction, "transaction");
        ShowcaseDao showcaseDao = DatabaseHolder.INSTANCE.getDatabase().getShowcaseDao();
        GroupDao groupDao = DatabaseHolder.INSTANCE.getDatabase().getGroupDao();
        // Clearing both tables first leaves exactly one showcase row, which ReadShowcaseEntities
        // depends on when it takes the first row.
        showcaseDao.deleteAllShowcases();
        groupDao.deleteAllGroups();
        ShowcaseEntity showcaseEntity = this.writeTask.showcaseEntity;
        LandscapeShowcaseRepository.WriteTask it = this.writeTask;
        showcaseDao.insertShowcase(showcaseEntity.getId(), showcaseEntity.getTimestamp(), showcaseEntity.getGroupCount(), 0L, showcaseEntity.getVersionCheckTimestamp(), showcaseEntity.getServerJson());
        Iterator iterator = it.groupEntities.iterator();

        while(iterator.hasNext()) {
            GroupEntity groupEntity = (GroupEntity)iterator.next();
            // Each group's own row id from the snapshot is not passed; only its group id, showcase
            // id and JSON reach the insert.
            groupDao.insertGroup(groupEntity.getGroupId(), groupEntity.getShowcaseId(), "", groupEntity.getLocalModelJson());
        }

    }
}
