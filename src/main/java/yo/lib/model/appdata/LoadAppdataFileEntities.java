/*
 * A background task that copies every appdata file row from the database into an in-memory list.
 * Callers should read getEntities only after the task finishes, because the list is filled on the
 * worker thread.
 */
package yo.lib.model.appdata;

import java.util.ArrayList;
import java.util.List;

import app.db.DatabaseHolder;
import app.db.AppdataFileEntity;
import rs.lib.mp.file.BackgroundTask;

public final class LoadAppdataFileEntities extends BackgroundTask<Object> {
    /**
     * Stays empty if the table has no rows.
     */
    private final List<AppdataFileEntity> entities = (List)(new ArrayList());

    protected void doRun() {
        Iterable<AppdataFileEntity> fileEntities = DatabaseHolder.INSTANCE.getDatabase().getAppdataFileDao().selectAllFiles().executeAsList();

        for(AppdataFileEntity it : fileEntities) {
            this.getEntities().add(it);
        }

    }

    public final List<AppdataFileEntity> getEntities() {
        return this.entities;
    }
}
