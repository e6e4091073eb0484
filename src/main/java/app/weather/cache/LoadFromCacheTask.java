/*
 * Supplies the weather record for one request, first from the in-memory WeatherCache and otherwise
 * from a JSON file in the weather cache directory. The constructor looks the record up so doNeed
 * can skip the task, and doStart looks again before reading the file. After a file read,
 * RecordFactory builds the record type for the request id, the record parses the JSON, and the
 * result is put into the cache before the task finishes.
 */
package app.weather.cache;

import kotlinx.serialization.json.JsonObject;

import app.weather.WeatherManager;
import app.weather.WeatherRequest;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.json.JsonFile;
import rs.lib.mp.task.Task2;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

public final class LoadFromCacheTask extends Task2 {
	public static final RecordFactory factory = new RecordFactory();

	private final WeatherRequest request;
	private WeatherRecord record;

	public LoadFromCacheTask(WeatherRequest request) {
		super();
		setThreadController(PlatformKt.getThreadController());
		setName("WeatherLoadFromCacheTask, request=" + request.getRequestId());
		setLabel("Updating weather");
		this.request = request;
		this.record = WeatherManager.getCache().find(request, false);
	}

	public final WeatherRequest getRequest() {
		return this.request;
	}

	public final WeatherRecord getRecord() {
		return this.record;
	}

	@Override
	protected boolean doNeed() {
		return this.record == null;
	}

	/**
	 * A cancelled task skips done, but a parsed record has already been stored in the cache and in
	 * the record field.
	 */
	private final void finishIfNotCancelled() {
		if (this.isCancelled()) return;
		done();
	}

	@Override
	protected void doStart() {
		final WeatherCache cache = WeatherManager.getCache();
		// Checked again because the cache can gain the record between construction and start.
		this.record = cache.find(this.request, false);
		if (this.record != null) {
			done();
			return;
		}

		String path = "cache://weather/" + WeatherCache.Companion.getPath(this.request.getLocationId(), this.request.getRequestId(), this.request.getProviderId(), this.request.stationId);
		final JsonFile file = new JsonFile(path);
		// Missing files are ignored. Whenever the loaded JSON is null, the task finishes with
		// record still null.
		file.setIgnoreMissing(true);
		file.onFinishSignal.add(new LibEventListener<LibEvent>() {
			@Override
			public void onEvent(LibEvent e) {
				JsonObject json = file.getJson();
				if (json == null) {
					LoadFromCacheTask.this.finishIfNotCancelled();
					return;
				}
				final WeatherRecord record = LoadFromCacheTask.factory.createRecord(LoadFromCacheTask.this.getRequest());
				record.readJson(json);
				cache.put(record);
				LoadFromCacheTask.this.record = record;
				LoadFromCacheTask.this.finishIfNotCancelled();
			}
		});
		file.start();
	}

	public static final class RecordFactory {
		private RecordFactory() {
		}

		public WeatherRecord createRecord(WeatherRequest request) {
			String locationId = request.getLocationId();
			String requestId = request.getRequestId();
			String providerId = request.getProviderId();
			String id = request.getRequestId();
			// Matches on the hash first, then confirms with equals. nowcasting and forecast both
			// yield a ForecastWeatherRecord, current yields a CurrentWeatherRecord, and any other
			// id, including a hash collision, throws IllegalArgumentException.
			switch (id.hashCode()) {
				case -1409255251:
					if (!id.equals("nowcasting")) {
						break;
					}

					return new ForecastWeatherRecord(locationId, requestId, providerId);
				case 466733563:
					if (!id.equals("forecast")) {
						break;
					}

					return new ForecastWeatherRecord(locationId, requestId, providerId);
				case 1126940025:
					if (id.equals("current")) {
						return new CurrentWeatherRecord(locationId, requestId, providerId);
					}
			}

			throw new IllegalArgumentException("Unknown request id " + request.getRequestId());
		}
	}
}
