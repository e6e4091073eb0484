package rs.lib.mp;

import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import kotlinx.coroutines.e0;
import kotlinx.coroutines.z0;

import rs.lib.mp.platform.PlatformFactory;
import rs.lib.mp.platform.PlatformFactoryProvider;
import rs.lib.mp.time.MpCalendar;

public final class PlatformKt {
	private static final e0 scope = z0.a();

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

    public static final PlatformFactory getPlatformFactory() {
		return PlatformFactoryProvider.getDefault();
	}

    public static final PlatformFactory getPlatformFactoryAlt() {
		return PlatformFactoryProvider.Companion.getCurrent();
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
	
	public static final String formatDouble(double v, String str) {
		// Locale.US keeps the decimal point as '.' on every device.
		String result = String.format(Locale.US, str, v);
		return result;
	}
}
