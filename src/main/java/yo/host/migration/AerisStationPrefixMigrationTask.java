package yo.host.migration;

import lib.android.AndroidLog;

import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

import yo.host.prefs.HostPrefs;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.Station;

/**
 * One-shot migration of the stations chosen for locations: ids kept with the station network
 * prefix ("PWS_", "MID_") are rewritten to the plain id the server uses now.
 */
public class AerisStationPrefixMigrationTask extends Task2 {
    @Override
    protected void doStart() {
        for (LocationInfo info : LocationInfoCollection.getInfos().values()) {
            Station station = info.getStation();
            if (station == null || station.getId() == null) {
                continue;
            }
            String id = station.getId();
            String normalized = Station.Companion.normalizeId(id);
            if (normalized.equals(id)) {
                continue;
            }
            AndroidLog.info("Migration, station " + id + " replaced with " + normalized + ", location " + info.getId());
            Station copy = station.copy();
            copy.setId(normalized);
            info.setStation(copy);
            info.apply();
        }
        finish();
    }

    @Override
    protected void doFinish(TaskEvent e) {
        HostPrefs.putBoolean("fix_aeris_station_prefixes_migrated_2", true);
    }
}
