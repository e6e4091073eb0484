/*
 * Central logging hub. logDebug writes to the Android debug log, the crash-reporter breadcrumbs,
 * the optional in-memory LogBuffer and the log signal. logSevere and warn write to the Android
 * error and warning logs plus the crash reporter, but not to the buffer or signal. Nearly every
 * other method is an alias funnelling into logDebug, logSevere, logThrowable or warn, with
 * printf-style variants passed through format first. analyticsAssert, report and logEvent
 * additionally push to Analytics or CrashReporter.
 */
package rs.lib.mp;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public final class Logger {

	/**
	 * Debug and run-time switches read by the app through this class; booleans start false,
	 * scales at 1.
	 */
	public static boolean allowContentLandscapes;
	public static boolean debug;
	public static boolean trace;
	public static boolean appLocked;
	public static boolean debugEnabled;
	public static boolean debugMode;
	public static boolean isDebugEnabled;
	public static boolean isEnabled;
	public static boolean isTest;
	public static boolean preserveEglContext;
	public static boolean skipSuperPause;
	public static boolean testMode;
	public static boolean timestamps;
	public static boolean useScopedStorage;
	public static float timeScale = 1.0f;
	public static float timeFactor = 1.0f;
	public static float timeDivisor = 1.0f;
	public static float scale = 1.0f;
	public static float frameTime = 1.0f;
	public static float density = 1.0f;
	public static float dpiScale = 1.0f;
	/**
	 * Forced stage size for screenshots; -1 means not forced.
	 */
	public static int forcedWidth = -1;
	public static int forcedHeight = -1;
	public static int installVersionCode = -1;
	/**
	 * Count of photo texture loads in flight.
	 */
	public static long pendingTasks;

	/**
	 * Logs severe, then sends an "assert" analytics event with action and, when non-null, label;
	 * it is dropped if no analytics service is installed.
	 */
	public static void analyticsAssert(String action, String label) {
		logSevere("analyticsAssert(), action=" + action);
		Map<String, String> map = new HashMap<>();
		map.put("action", action);
		if (label != null) {
			map.put("label", label);
		}
		Analytics.Companion.logEvent("assert", map);
	}
	 
	/**
	 * Default-argument bridge: bit 2 of mask drops the label.
	 */
	public static void analyticsAssert2(String action, String label, int mask, Object marker) {
		if ((mask & 2) != 0) {
			label = null;
		}

		analyticsAssert(action, label);
	}
	
	public static void analyticsAssert2(String action, String label) {
		analyticsAssert(action, label);
	}

	/**
	 * Logs only while Flags.flagC is set.
	 */
	public static  void logIfEnabled(String tag, String text) {
		if (Flags.flagC) {
			logDebug(tag, text);
		}

	} 
	 
	/**
	 * Goes only to the Android error log; unlike logSevere, it adds nothing to the crash reporter.
	 */
	public static void logError(String tag, String text) {
		android.util.Log.e(tag, text);
	}

	public static String getCallerStackTrace()
	{
		// The new Exception records the current stack, so the text starts with this method's own
		// frame, then its caller.
		return stackTraceOf(new Exception());
	}

	public static String stackTraceOf(Throwable e) {
		return stackTraceOf(e, false);
	}

	/**
	 * With reportCause, each cause's trace is appended after ", cause...", recursing until
	 * getCause returns null.
	 */
	public static String stackTraceOf(Throwable e, boolean reportCause) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		String result = sw.toString();

		if (reportCause) {
			Throwable cause = e.getCause();
			if (cause != null) {
				result = result + ", cause...\n" + stackTraceOf(cause, reportCause);
			}
		}
		return result;
	}

	public static void logSevere(String text) {
		// The tag is always "YoPrint" and the text is prefixed with " [SEVERE] "; the same text
		// also becomes a crash-reporter log line.
		android.util.Log.e("YoPrint", " [SEVERE] " + text) ;
		CrashReporter.Companion.log(text);
	}

	public static void logInfo(String text) {
		logDebug("YoPrint", text);
	}

	public static void logThrowable(Throwable e) {
		logSevere(stackTraceOf(e)) ;
	}

	/**
	 * Steps in order: Android log, crash breadcrumb as "tag::message", buffer, then listeners.
	 */
	public static void logDebug(String tag, String message) {
		String line = tag + "::" + message;

		android.util.Log.d(tag, message) ;
		CrashReporter.Companion.log(line);

		if (LogBuffer.enabled) {
			// Once the buffer passes 1,000,000 characters it is emptied before appending, so it
			// holds at most about one cycle of text.
			if (LogBuffer.buffer.length() > 1000000) {
				LogBuffer.buffer = "";
			}

			// Only the message is stored, not the tag. Logging "a" then "b" leaves " a\n b\n".
			LogBuffer.buffer = LogBuffer.buffer + " " + message + "\n";
		}
		// Listeners receive the "tag::message" form.
		if (logSignal.hasListeners()) {
			logSignal.dispatch(line);
		}
	}



	/**
	 * Same literal that logSevere and logInfo use.
	 */
	private static final String DEFAULT_TAG = "YoPrint";

	/**
	 * Lines logged through this class, kept for the "log" screens; dispatched after each line.
	 */
	private static final rs.lib.mp.event.EventFlow<String> logSignal = new rs.lib.mp.event.EventFlow<>(false, 1, null);

	public static rs.lib.mp.event.EventFlow<String> getLogSignal() {
		return logSignal;
	}

	/**
	 * Empty unless LogBuffer.enabled was set before the lines were logged; getLogText returns the
	 * same text.
	 */
	public static String getLog() {
		return LogBuffer.buffer;
	}

	public static String getLogText() {
		return LogBuffer.buffer;
	}

	/**
	 * Formats with Locale.US; a format that does not match its arguments falls back to the raw
	 * text.
	 */
	private static String format(String format, Object... args) {
		// With no arguments the text is returned untouched, so a literal '%' is never interpreted.
		if (args == null || args.length == 0) {
			return format;
		}
		try {
			return String.format(java.util.Locale.US, format, args);
		} catch (java.util.IllegalFormatException e) {
			// For example, format("%d items", "x") throws a conversion error and yields "%d items
			// [x]".
			return format + " " + java.util.Arrays.toString(args);
		}
	}

	public static void log(String text) {
		logInfo(text);
	}

	public static void log(String tag, String text) {
		logDebug(tag, text);
	}

	public static void log(String tag, String format, Object... args) {
		logDebug(tag, format(format, args));
	}

	public static void debug(String text) {
		logInfo(text);
	}

	public static void debug(String tag, String text) {
		logDebug(tag, text);
	}

	public static void debug(String tag, String format, Object... args) {
		logDebug(tag, format(format, args));
	}

	public static void debugFormat(String tag, String format, Object... args) {
		logDebug(tag, format(format, args));
	}

	public static void d(String text) {
		logInfo(text);
	}

	public static void d(String tag, String text) {
		logDebug(tag, text);
	}

	public static void i(String tag, String text) {
		logDebug(tag, text);
	}

	public static void info(String text) {
		logInfo(text);
	}

	public static void info(String tag, String text) {
		logDebug(tag, text);
	}

	public static void info(String tag, String format, Object... args) {
		logDebug(tag, format(format, args));
	}

	public static void infof(String tag, String format, Object... args) {
		logDebug(tag, format(format, args));
	}

	public static void infoFormat(String tag, String format, Object... args) {
		logDebug(tag, format(format, args));
	}

	public static void logFormat(String tag, String format, Object... args) {
		logDebug(tag, format(format, args));
	}

	public static void logFormatted(String tag, String format, Object... args) {
		logDebug(tag, format(format, args));
	}

	public static void logTagged(String tag, String text) {
		logDebug(tag, text);
	}

	public static void logTagged(String tag, String format, Object... args) {
		logDebug(tag, format(format, args));
	}

	public static void logTaggedFormat(String tag, String format, Object... args) {
		logDebug(tag, format(format, args));
	}

	public static void logWithTag(String tag, String text) {
		logDebug(tag, text);
	}

	public static void logWithTagDebug(String tag, String text) {
		logDebug(tag, text);
	}

	/**
	 * Routed as severe, not debug, despite the name.
	 */
	public static void logWithTitle(String title, String text) {
		logSevere(title + ": " + text);
	}

	public static void trace(String text) {
		logInfo(text);
	}

	/**
	 * Warnings reach the Android log and crash breadcrumbs but neither LogBuffer nor the log
	 * signal.
	 */
	public static void warn(String text) {
		android.util.Log.w(DEFAULT_TAG, text);
		CrashReporter.Companion.log(text);
	}

	public static void warn(String tag, String text) {
		android.util.Log.w(tag, text);
		// The breadcrumb uses the same "tag::text" shape as logDebug.
		CrashReporter.Companion.log(tag + "::" + text);
	}

	public static void warning(String text) {
		warn(text);
	}

	public static void warning(String tag, String text) {
		warn(tag, text);
	}

	public static void w(String text) {
		warn(text);
	}

	public static void logWarning(String text) {
		warn(text);
	}

	public static void error(String text) {
		logSevere(text);
	}

	public static void error(Throwable e) {
		logThrowable(e);
	}

	public static void error(String text, Object details) {
		logSevere(text + ", " + details);
	}

	public static void logError(String text) {
		logSevere(text);
	}

	public static void logError(Throwable e) {
		logThrowable(e);
	}

	/**
	 * The stack trace is appended after a newline and sent as one severe line.
	 */
	public static void logError(String text, Throwable e) {
		logSevere(text + "\n" + stackTraceOf(e));
	}

	public static void severe(String text) {
		logSevere(text);
	}

	public static void severe(String text, String details) {
		logSevere(text + ", " + details);
	}

	public static void logUnexpected(String text) {
		logSevere(text);
	}

	public static void logProblem(String text, String details) {
		logSevere(text + ", " + details);
	}

	public static void logException(Throwable e) {
		logThrowable(e);
	}

	public static void exception(Throwable e) {
		logThrowable(e);
	}

	/**
	 * Logs the problem and sends it to the crash reporter as a non-fatal exception.
	 */
	public static void report(String text, String details) {
		// The exception is created here, so its trace points at this method.
		// CrashReporter.logException also dumps every custom key and the trace to the severe log.
		CrashReporter.Companion.logException(new IllegalStateException(text + ", " + details));
	}

	public static void reportError(String text, String details) {
		report(text, details);
	}

	/**
	 * Logs the event and sends it to analytics with the details as its "details" parameter.
	 */
	public static void logEvent(String name, String details) {
		// The event is logged as "name: details" before it is sent; a null details is stored as a
		// null map value.
		logInfo(name + ": " + details);
		Map<String, String> map = new HashMap<>();
		map.put("details", details);
		Analytics.Companion.logEvent(name, map);
	}

}
