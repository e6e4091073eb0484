/*
 * Records when a stored file should expire, writing the expiration to the app database on a
 * background thread. markFileUsage adds an age to the current clock time and passes the result to
 * setFileExpirationGmt. setFileExpirationGmt formats that moment as a GMT string and starts an
 * InsertTask, whose doRun hands the path and string to the file DAO. Callers never wait, because
 * the insert runs after the call has returned.
 */
package yo.lib.model.appdata;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.db.DatabaseHolder;
import rs.lib.mp.task.ThreadTask;
import rs.lib.mp.time.Clock;

public final class AppdataRepository {
    public static final AppdataRepository.Companion Companion = new AppdataRepository.Companion((DefaultConstructorMarker)null);
    // one week
    public static long LANDSCAPE_EXPIRATION_AGE_MS = 604800000L;
    // one week
    public static long TEXTURE_EXPIRATION_AGE_MS = 604800000L;

    /**
     * Example: with ageMs = TEXTURE_EXPIRATION_AGE_MS at clock time T, the stored expiration is T
     * + 604800000 ms, seven days later.
     */
    public final void markFileUsage(String filePath, long ageMs) {
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        this.setFileExpirationGmt(filePath, Clock.currentTimeMillis() + ageMs);
    }

    public final void setFileExpirationGmt(String filePath, long timeMs) {
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        String gmtString = Clock.formatGmt(timeMs);
        // If formatting fails, this throws on the caller's thread before any task starts, so
        // nothing is written.
        if (gmtString == null) {
            throw new IllegalStateException("gmtString is null");
        } else {
            (new AppdataRepository.InsertTask(filePath, gmtString)).start();
        }
    }

    private static final class InsertTask extends ThreadTask {
        private final String expirationGmt;
        private final String filePath;

        @Override
        public void doRun() {
            // Runs on the task's worker thread, so the database write stays off the caller's
            // thread.
            DatabaseHolder.INSTANCE.getDatabase().getAppdataFileDao().insertFile(this.filePath, this.expirationGmt);
        }

        public InsertTask(String filePath, String expirationGmt) {
            super();
            Intrinsics.checkNotNullParameter(filePath, "filePath");
            Intrinsics.checkNotNullParameter(expirationGmt, "expirationGmt");
            this.filePath = filePath;
            this.expirationGmt = expirationGmt;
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
