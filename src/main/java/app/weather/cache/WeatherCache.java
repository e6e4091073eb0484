package app.weather.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import app.weather.WeatherManager;
import app.weather.WeatherRequest;
import rs.lib.mp.Logger;
import rs.lib.mp.json.JsonUtils;

/**
 * Weather records in memory by location, request, provider and station (a station's weather is kept
 * apart from the location's), with a json file for each record in the weather cache folder
 * (cache://weather/...). A null provider id stands for the provider the manager resolves for the
 * request.
 */
public final class WeatherCache {
    public static final Companion Companion = new Companion();

    private final HashMap<String, WeatherRecord> records = new HashMap<>();

    private static String key(String locationId, String requestId, String providerId, String stationId) {
        return Companion.getPath(locationId, requestId, providerId, stationId);
    }

    /**
     * The cached record for the request, or null; with copy set a clone is returned.
     */
    public final WeatherRecord find(WeatherRequest request, boolean copy) {
        WeatherRecord record = this.records.get(key(request.getLocationId(), request.getRequestId(), request.getProviderId(), request.stationId));
        if (record == null) {
            return null;
        }
        return copy ? (WeatherRecord) record.clone() : record;
    }

    public final WeatherRecord getRecord(WeatherRequest request, boolean copy) {
        return find(request, copy);
    }

    public final void put(WeatherRecord record) {
        this.records.put(key(record.getLocationId(), record.getRequestId(), record.getProviderId(), record.stationId), record);
    }

    public final void remove(WeatherRecord record) {
        this.records.remove(key(record.getLocationId(), record.getRequestId(), record.getProviderId(), record.stationId));
    }

    public final void clear() {
        this.records.clear();
    }

    /**
     * Puts the record and writes its json file; a write failure is logged and the memory copy kept.
     */
    public final void save(WeatherRecord record) {
        put(record);
        File file = new File(Companion.getCacheFolder(), key(record.getLocationId(), record.getRequestId(), record.getProviderId(), record.stationId));
        file.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(JsonUtils.toJsonString(record.toJson()));
        } catch (IOException e) {
            Logger.logSevere("WeatherCache.save(), " + file + ", " + e);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * File name of a record, e.g. "2643743_current_foreca.json", or "2643743_current_metar_EGLL.json"
         * for a station's; characters other than letters, digits, '.', '-' and '_' become '_'.
         */
        public final String getPath(String locationId, String requestId, String providerId, String stationId) {
            String provider = providerId != null ? providerId : WeatherManager.resolveProviderId(requestId);
            String name = locationId + "_" + requestId + "_" + provider + (stationId != null ? "_" + stationId : "");
            return name.replaceAll("[^A-Za-z0-9._-]", "_") + ".json";
        }

        public final String getCacheFolder() {
            return WeatherManager.Companion.getCacheFolder();
        }
    }
}
