package rs.lib.mp;

import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;

import rs.lib.mp.platform.PlatformFactory;
import rs.lib.mp.platform.PlatformFactoryProvider;
import rs.lib.mp.thread.ThreadController;
import rs.lib.mp.time.MpCalendar;

public final class PlatformKt {
	private static final CoroutineDispatcher scope = Dispatchers.getDefault();

	public static final boolean isSupported() {
		return true;
	}
	
	/**
	 Create Calendar for UTC timezone
	 */

	public static final MpCalendar createUtcCalendar() {
		// Uses the GMT zone and the English locale, so results do not depend on the device
		// settings.
		return new MpCalendar(new GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.ENGLISH));
	}

	/**
	 Create Calendar for local time zone
	 */

	public static final MpCalendar createLocalCalendar() {
		// Uses the device's default time zone but a fixed English locale.
		return new MpCalendar(new GregorianCalendar(Locale.ENGLISH));
	}

    /**
	 The controller of the calling thread (its stage clock), or null when the thread has none
	 */
    public static final ThreadController getPlatformFactory() {
		return ThreadController.current();
	}

    public static final PlatformFactory getPlatformFactoryAlt() {
		return PlatformFactoryProvider.Companion.getCurrent();
	}

    /**
	 The controller of the calling thread, or null when the thread has none
	 */
    public static final ThreadController getCurrentThreadController() {
		return ThreadController.current();
	}

    public static final ThreadController getMainThreadController() {
		return ThreadController.getMain();
	}

    /**
	 The controller of the calling thread, falling back to the main one
	 */
    public static final ThreadController getThreadController() {
		ThreadController controller = ThreadController.current();
		return controller == null ? ThreadController.getMain() : controller;
	}

    public static final long currentTimeMillis() {
		return getTimeMillis();
	}

    public static final long getThreadId() {
		return Thread.currentThread().getId();
	}

	/**
	 Number of milliseconds elapsed since the epoch (January 1, 1970, midnight)
	 */

	public static final long getTimeMillis() {
		return  System.currentTimeMillis();
	}
	
	public static final String formatDouble(double v, String format) {
		// Locale.US keeps the decimal point as '.' on every device.
		return String.format(Locale.US, format, v);
	}
}
