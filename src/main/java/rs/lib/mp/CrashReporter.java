/*
 * Static crash-reporting facade. It forwards logs, exceptions and typed custom keys to an
 * installable CrashlyticsService and keeps its own string copy of every key. Each key setter first
 * writes the stringified value into customKeys, then forwards the typed value if a service is
 * present, so the local map fills even with no service. logException sends the throwable to the
 * service, then writes every stored key plus the message and stack trace through Logger.logSevere.
 * The many aliases all funnel into Companion's log, logException and set*Key methods.
 */
package rs.lib.mp;

import java.util.HashMap;
import java.util.Map;

public final class CrashReporter {
	/**
	 * Null until installed; every forward checks for null, so calls made before installation are
	 * dropped, apart from the local key copy.
	 */
	private static CrashlyticsService crashlytics;
	/**
	 * Last value per key, as a string; a repeated key overwrites the earlier value. The getter
	 * returns this live map, not a copy.
	 */
	private static final HashMap<String, String> customKeys;
	public static final Companion Companion = new Companion();

	public static final HashMap<String, String> getCustomKeys() {
		return customKeys;
	}
	public static final CrashlyticsService getCrashlytics() {
		return crashlytics;
	}

	public static final void setCrashlytics(CrashlyticsService value) {
		crashlytics = value;
	}

	public static final void setCrashlyticsService(CrashlyticsService crashlytics) {
		Companion.setCrashlytics(crashlytics);
	}

	public static final void log(String s) {
		Companion.log(s);
	}

	public static final void logException(Throwable e) {
		Companion.logException(e);
	}

	public static final void setBoolKey(String key, boolean value) {
		Companion.setBoolKey(key, value);
	}

	public static final void setIntKey(String key, int value) {
		Companion.setIntKey(key, value);
	}

	public static final void setLongKey(String key, long value) {
		Companion.setLongKey(key, value);
	}

	public static final void setStringKey(String key, String value) {
		Companion.setStringKey(key, value);
	}

	/**
	 * All state is static, so this instance carries none.
	 */
	public static final CrashReporter INSTANCE = new CrashReporter();

	/**
	 * Takes a Crashlytics and stores it in the same field as setCrashlyticsService.
	 */
	public static final void setCrashlyticsFor(Crashlytics crashlytics) {
		Companion.setCrashlytics(crashlytics);
	}

	public static final void setFloatKey(String key, float value) {
		Companion.setFloatKey(key, value);
	}

	public static final void report(Throwable e) {
		Companion.logException(e);
	}

	public static final void reportException(Throwable e) {
		Companion.logException(e);
	}

	public static final void logInt(String key, int value) {
		Companion.setIntKey(key, value);
	}

	public static final void setInt(String key, int value) {
		Companion.setIntKey(key, value);
	}

	public static final void setString(String key, String value) {
		Companion.setStringKey(key, value);
	}

	/**
	 * String.valueOf turns a null value into the text "null"; setValue, putValue and setExtra
	 * behave the same way.
	 */
	public static final void setKey(String key, Object value) {
		Companion.setStringKey(key, String.valueOf(value));
	}

	public static final void setValue(String key, Object value) {
		Companion.setStringKey(key, String.valueOf(value));
	}

	public static final void putValue(String key, Object value) {
		Companion.setStringKey(key, String.valueOf(value));
	}

	public static final void setExtra(String key, Object value) {
		Companion.setStringKey(key, String.valueOf(value));
	}

    public static final class Companion {

		public final void setCrashlytics(CrashlyticsService crashlytics) {
			CrashReporter.setCrashlytics(crashlytics);
		}

		public final void log(String s) {
			CrashlyticsService crashlytics = CrashReporter.getCrashlytics();
			if (crashlytics != null) {
				crashlytics.log(s);
			}
		}

		/**
		 * Forwards to the service first, then dumps the key snapshot and the stack to the log.
		 */
		public final void logException(Throwable e) {
            CrashlyticsService crashlytics;
			{
				crashlytics = CrashReporter.getCrashlytics();
				if (crashlytics != null) {
					crashlytics.logException(e);
				}
			}

			for (Map.Entry<String, String> entry : CrashReporter.getCustomKeys().entrySet()){
				// logSevere also passes each line back to log, so with a service installed these
				// lines reach it as log messages too.
				Logger.logSevere(entry.getKey() + "=" + entry.getValue()) ;
			}

			// A null message prints as "null"; the full trace comes from Kotlin's
			// stackTraceToString.
			Logger.logSevere("[MpCrashlytics.Exception] " + e.getMessage() + "\n" + kotlin.ExceptionsKt.stackTraceToString(e));
		}

		/**
		 * For example, setBoolKey("x", true) stores "true" locally but passes the boolean true to
		 * the service.
		 */
		public final void setBoolKey(String key, boolean value) {
			HashMap<String, String> customKeys = CrashReporter.getCustomKeys();
			String text = String.valueOf(value);
			customKeys.put(key, text);
			CrashlyticsService crashlytics = CrashReporter.getCrashlytics();
			if (crashlytics != null) {
				crashlytics.setBoolKey(key, value);
			}
		}

		public final void setFloatKey(String key, float value) {
			HashMap<String, String> customKeys = CrashReporter.getCustomKeys();
			String v = String.valueOf(value);
			customKeys.put(key, v);
			CrashlyticsService crashlytics = CrashReporter.getCrashlytics();
			if (crashlytics != null) {
				crashlytics.setFloatKey(key, value);
			}
		}

		public final void setIntKey(String key, int value) {
			HashMap<String, String> customKeys = CrashReporter.getCustomKeys();
			String text = String.valueOf(value);
			customKeys.put(key, text);
			CrashlyticsService crashlytics = CrashReporter.getCrashlytics();
			if (crashlytics != null) {
				crashlytics.setIntKey(key, value);
			}
		}

		public final void setLongKey(String key, long value) {
			HashMap<String, String> customKeys = CrashReporter.getCustomKeys();
			String v = String.valueOf(value);
			customKeys.put(key, v);
			CrashlyticsService crashlytics = CrashReporter.getCrashlytics();
			if (crashlytics != null) {
				crashlytics.setLongKey(key, value);
			}
		}

		public final void setStringKey(String key, String v) {
			HashMap<String, String> customKeys = CrashReporter.getCustomKeys();
			customKeys.put(key, v);
			CrashlyticsService crashlytics = CrashReporter.getCrashlytics();
			if (crashlytics != null) {
				crashlytics.setStringKey(key, v);
			}
		}

		/**
		 * Sends "key=value" as a log line and does not touch customKeys.
		 */
		public final void log(String key, Object value) {
			log(key + "=" + value);
		}

		public final void recordException(Throwable e) {
			logException(e);
		}

		public final void report(Throwable e) {
			logException(e);
		}

		public final void reportError(Throwable e) {
			logException(e);
		}

		public final void reportException(Throwable e) {
			logException(e);
		}

		public final void logInt(String key, int value) {
			setIntKey(key, value);
		}

		public final void put(String key, Object value) {
			setStringKey(key, String.valueOf(value));
		}

		public final void setBoolean(String key, boolean value) {
			setBoolKey(key, value);
		}

		public final void setKey(String key, String value) {
			setStringKey(key, value);
		}

		public final void setString(String key, String value) {
			setStringKey(key, value);
		}

		private Companion() {
		}
	}

	static {
		// Created in the static initializer, so the map exists before any setter can run.
		customKeys = new HashMap<>();

	}

}
