/*
 * The transaction body run by ReadTask. It selects all showcase rows, and if there are any, it
 * takes the first as the stored showcase and loads every group row. When the table is empty, both
 * refs stay null, which ApplyShowcaseEntities treats as nothing to apply. Results are returned
 * only through the shared refs, because the transaction body returns Unit.
 */
package yo.lib.model.landscape;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import com.squareup.sqldelight.TransactionWithoutReturn;

import app.db.DatabaseHolder;
import app.db.GroupDao;
import app.db.GroupEntity;
import app.db.ShowcaseDao;
import app.db.ShowcaseEntity;

final class ReadShowcaseEntities extends Lambda implements Function1 {
    final Ref.ObjectRef<List<GroupEntity>> groupEntitiesRef;
    final Ref.ObjectRef<ShowcaseEntity> showcaseEntityRef;

    ReadShowcaseEntities(Ref.ObjectRef<ShowcaseEntity> showcaseEntityRef, Ref.ObjectRef<List<GroupEntity>> groupEntitiesRef) {
        super(1);
        this.showcaseEntityRef = showcaseEntityRef;
        this.groupEntitiesRef = groupEntitiesRef;
    }

    public Object invoke(Object transaction) {
        this.invoke((TransactionWithoutReturn)transaction);
        return Unit.INSTANCE;
    }

    public final void invoke(TransactionWithoutReturn transaction) {
        Intrinsics.checkNotNullParameter(transaction, "transaction");
        ShowcaseDao showcaseDao = DatabaseHolder.INSTANCE.getDatabase().getShowcaseDao();
        List<ShowcaseEntity> showcaseEntities = showcaseDao.selectAllShowcases().executeAsList();
        if (!showcaseEntities.isEmpty()) {
            // Only the first row is used; WriteShowcaseEntities deletes all rows before inserting
            // one, so normally only one exists.
            this.showcaseEntityRef.element = showcaseEntities.get(0);
            GroupDao groupDao = DatabaseHolder.INSTANCE.getDatabase().getGroupDao();
            // Loads all groups without filtering by showcase id, relying on writes that clear the
            // group table together with the showcase table.
            this.groupEntitiesRef.element = groupDao.selectAllGroups().executeAsList();
        }

    }
}
