/*
 * Singleton that turns inference milestones into log lines and analytics events. Step durations go
 * to the info log. Errors, user events and total time are each sent as a named analytics event
 * carrying one string parameter.
 */
package app.obrorio.inference;

import java.util.HashMap;

import kotlin.text.StringsKt;

import okhttp3.Response;

import rs.lib.mp.Analytics;
import rs.lib.mp.Logger;

public final class ServerInferenceLogger {
	public static final ServerInferenceLogger instance = new ServerInferenceLogger();

	private ServerInferenceLogger() {
	}

	public final void logInferenceStep(String step, long ms) {
		Logger.logInfo("server_sky_inference: " + step + " " + ms + " ms");
	}

	/**
	 * Reads the X-Task-Processing-Time response header, and logs nothing if it is missing or not a
	 * whole number. The parsed value is passed on unchanged, so a header of "3" logs
	 * "server_sky_inference: inference 3 ms".
	 */
	public final void logProcessingTime(Response response) {
		String header = response.header("X-Task-Processing-Time");
		Long seconds = header == null ? null : StringsKt.toLongOrNull(header);
		if (seconds == null) {
			return;
		}
		logInferenceStep("inference", seconds.longValue());
	}

	public final void logInferenceError(String cause) {
		HashMap<String, String> params = new HashMap<>();
		params.put("cause", cause);
		Analytics.Companion.logEvent("server_sky_inference_error", params);
	}

	/**
	 * A user step of the inference (e.g. "userPressedBack"), sent as the "event" parameter.
	 */
	public final void logEvent(String event) {
		HashMap<String, String> params = new HashMap<>();
		params.put("event", event);
		Analytics.Companion.logEvent("server_sky_inference_event", params);
	}

	public final void logTotalTime(long t100) {
		HashMap<String, String> params = new HashMap<>();
		// The time is sent as its decimal text, so 1500 becomes "1500".
		params.put("time_msec", String.valueOf(t100));
		Analytics.Companion.logEvent("server_sky_inference_time", params);
	}
}
