package yo.host.ui.landscape.category2;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.Logger;

import yo.host.settings.DebugConfig;
import yo.valdero.core.PhotoLandscapeHelper;

/**
 * Moves .yla landscape files out of the legacy landscape folder on external storage into the author landscapes storage.
 */
public final class LandscapeMigrator {
    private static final String YLA_EXTENSION = "yla";

    public static final Companion Companion = new Companion(null);

    private String landscapeDirName;
    private Map<String, String> migrationMap;
    private String weatherDirName;

    public LandscapeMigrator() {
        this.migrationMap = new HashMap<>();
        this.weatherDirName = "YoWindowWeather";
        this.landscapeDirName = "YoWindow";
        // With debug enabled, files are read from YoWindowWeather and the target folder becomes
        // YoWindow.
        if (DebugConfig.Companion.isEnabled()) {
            this.weatherDirName = landscapeDirName;
            this.landscapeDirName = "YoWindowWeather";
        }
    }

    /**
     * Matches names ending in "yla", case-sensitively: "beach.yla" matches, "beach.YLA" does not.
     */
    private static final boolean isYlaFile(File file, String str) {
        Intrinsics.checkNotNullParameter(str, "name");
        return StringsKt.endsWith(str, YLA_EXTENSION, false);
    }

    /**
     * Example: for "YoWindow" this returns the external storage root, then /YoWindow/landscape.
     */
    private final String getLandscapeDir(String externalDirName) {
        return Environment.getExternalStorageDirectory().toString() + File.separator + externalDirName + File.separator + "landscape";
    }

    private static final boolean isYlaFileFilter(File file, String str) {
        Intrinsics.checkNotNullParameter(str, "name");
        return StringsKt.endsWith(str, YLA_EXTENSION, false);
    }

    /**
     * Returns the map itself. It is empty after an early return from migrate and is replaced at
     * the end of a full run.
     */
    public final Map<String, String> getMigrationMap() {
        return this.migrationMap;
    }

    public final boolean hasLegacyLandscapes() {
        File landscapesDir = new File(getLandscapeDir(this.landscapeDirName));
        if (!landscapesDir.exists()) return false;
        String[] legacyLandscapesFileList = landscapesDir.list(LandscapeMigrator::isYlaFile);
        return (legacyLandscapesFileList != null) && legacyLandscapesFileList.length > 0;
    }

    /**
     * Returns true when there is nothing to move. It returns false when listing fails or any
     * rename fails.
     */
    public final boolean migrate(Context context) {
        Logger.logDebug("LandscapeMigrationHelper", "migrate");
        // Cleared first so that early returns never leave a previous run's entries behind.
        migrationMap.clear();
        File sourceDir = new File(getLandscapeDir(landscapeDirName));
        if (!sourceDir.exists()) {
            Logger.logDebug("LandscapeMigrationHelper", "migrate: source dir does NOT exists");
            return true;
        }

        File[] sourceList = sourceDir.listFiles(LandscapeMigrator::isYlaFileFilter);
        if (sourceList == null) {
            Logger.logDebug("LandscapeMigrationHelper", "migrate: problem listing files");
            return false;
        }

        Logger.logDebug("LandscapeMigrationHelper", Intrinsics.stringPlus("migrate: source files count ", sourceList.length));
        if (sourceList.length == 0) return true;

        Logger.logDebug("LandscapeMigrationHelper", "migrate: from " + this.landscapeDirName + " to " + this.weatherDirName);
        // Creates the other legacy folder even though destinations come from PhotoLandscapeHelper,
        // not from this path.
        new File(getLandscapeDir(this.weatherDirName)).mkdirs();
        PhotoLandscapeHelper sampler = new PhotoLandscapeHelper(context);
        Map<String, String> map = new HashMap<>();
        boolean fileMoveSuccess = true;
        for (File sourceFile : sourceList) {
            // Example: "beach.yla" gives the id "beach". Every ".yla" in the name is removed, not
            // only the ending.
            String landscapeId = sourceFile.getName().replace("." + YLA_EXTENSION, "");
            File destinationFile = sampler.getAvailableLandscapeFile(landscapeId, 1);
            File parentFile = destinationFile.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            boolean ok = sourceFile.renameTo(destinationFile);
            Logger.logDebug("LandscapeMigrationHelper", "migrate: moving " + sourceFile.getAbsolutePath() + " to " + destinationFile.getAbsolutePath() + " success=" + ok);
            if (!ok) {
                fileMoveSuccess = false;
            }
            // If the source still exists next to the destination after the move, it is deleted. A
            // failed delete is reported but does not change the returned result.
            if (destinationFile.exists() && sourceFile.exists() && !sourceFile.delete()) {
                CrashReporter.Companion.report(new IllegalStateException("Problem removing file: " + sourceFile.getAbsolutePath()));
            }
            Logger.logDebug("LandscapeMigrationHelper", Intrinsics.stringPlus("migrate: moving file ok=", ok));

            if (ok) {
                map.put(Intrinsics.stringPlus("file://", sourceFile.getAbsolutePath()), Intrinsics.stringPlus("file://", destinationFile.getAbsolutePath()));
            }
        }

        Logger.logDebug("LandscapeMigrationHelper", "migrate: finished");
        this.migrationMap = map;
        return fileMoveSuccess;
    }

    /**
     * Holds no members; the marker constructor only forwards to the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
