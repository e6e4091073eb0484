package rs.lib.mp;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public final class Logger {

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
	 * A bit of 2 in the mask means label was omitted, and it becomes null.
	 */
	public static void analyticsAssert2(String action, String label, int mask, Object marker) {
		if ((mask & 2) != 0) {
			label = (String)null;
		}

		analyticsAssert(action, label);
	}
	
	public static  void logIfEnabled(String tag, String text) {
		// Debug output here is governed by Flags.flagC.
		if (Flags.flagC) {
			logDebug(tag, text);
		}

	} 
	 
	public static void logError(String tag, String text) {
		android.util.Log.e(tag, text);
	}

	public static String getCallerStackTrace()
	{
		return stackTraceOf(new Exception());
	}

	public static String stackTraceOf(Throwable e) {
		return stackTraceOf(e, false);
	}

	public static String stackTraceOf(Throwable e, boolean reportCause) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		String result = sw.toString();

		if (reportCause) {
			Throwable cause = e.getCause();
			if (cause != null) {
				// Recurses down the whole cause chain, appending each cause's stack in turn.
				result = result + ", cause...\n" + stackTraceOf(cause, reportCause);
			}
		}
		return result;
	}

	public static void logSevere(String text) {
		android.util.Log.e("YoPrint", " [SEVERE] " + text) ;
		// Also sent to the crash reporter log whenever a service is set.
		CrashReporter.Companion.log(text);
	}

	public static void logInfo(String text) {
		logDebug("YoPrint", text);
	}

	public static void logThrowable(Throwable e) {
		logSevere(stackTraceOf(e)) ;
	}

	public static void logDebug(String tag, String message) {
		String tmp = tag + "::" + message;

		android.util.Log.d(tag, message) ;
		CrashReporter.Companion.log(tmp);

		if (LogBuffer.enabled) {
			// The buffer is dropped entirely rather than trimmed, so the older lines are lost.
			if (LogBuffer.buffer.length() > 1000000) {
				LogBuffer.buffer = "";
			}

			LogBuffer.buffer = LogBuffer.buffer + " " + message + "\n";
		}
	}


}
