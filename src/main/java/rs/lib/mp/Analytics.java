/*
 * Static facade that forwards analytics events and user properties to a single installable
 * AnalyticsService. Every static entry point goes through Companion, and Companion reads the
 * shared static service field. When no service has been installed, events and properties are
 * silently dropped. setService, setAnalyticsService and setServiceFor all write that same field.
 */
package rs.lib.mp;

import java.util.Map;

public final class Analytics {
	private static AnalyticsService service;
	/**
	 * Both names refer to the same Companion instance.
	 */
	public static final Companion Companion = new Companion();
	public static final Companion companion = Companion;

	public static final AnalyticsService getService() {
		return service;
	}

	public static final void setService(AnalyticsService value) {
		service = value;
	}

	public static final void setAnalyticsService(AnalyticsService analyticsService) {
		Companion.setService(analyticsService);
	}

	public static final void logEvent(String name, Map<String, String> params) {
		Companion.logEvent(name, params);
	}

	public static final void setServiceFor(AnalyticsService analyticsService) {
		Companion.setService(analyticsService);
	}

	public static final void logEvent(String name) {
		Companion.logEvent(name, null);
	}

	public static final void trackEvent(String name, Map<String, String> params) {
		Companion.logEvent(name, params);
	}

	public static final void setUserProperty(String key, String value) {
		Companion.setUserProperty(key, value);
	}

    public static final class Companion {

		public final void setService(AnalyticsService analyticsService) {
			Analytics.setService(analyticsService);
		}

		/**
		 * The service is looked up on each call, so installing or replacing it takes effect for
		 * all later events.
		 */
		public final void logEvent(String name, Map<String, String> params) {
			if (Analytics.getService() != null) {
				AnalyticsService service = Analytics.getService();
				service.logEvent(name, params);
			}
		}

		/**
		 * Default-argument bridge: bit 2 of mask means the caller omitted params, which then
		 * become null; marker is ignored.
		 */
		public static void logEvent$default(Companion companion, String name, Map params, int mask, Object marker) {
			if ((mask & 2) != 0) {
				params = null;
			}

			companion.logEvent(name, params);
		}

		/**
		 * Like logEvent, this does nothing until a service is installed.
		 */
		public final void setUserProperty(String key, String value) {
			if (Analytics.getService() != null) {
				AnalyticsService service = Analytics.getService();
				service.setUserProperty(key, value);
			}
		}

		private Companion() {
		}
	}

}
