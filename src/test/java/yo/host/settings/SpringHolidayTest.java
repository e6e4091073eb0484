package yo.host.settings;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.mp.time.Clock;
import yo.host.Host;
import yo.host.TestYoWindowApplication;
import yo.lib.mp.model.location.SeasonCalendar;

/**
 * On the spring holiday of the year's calendar (its west date for an ordinary place) the trial days
 * of the built-in landscapes are not counted: the selected location's data counts as outdated.
 */
@RunWith(RobolectricTestRunner.class)
public class SpringHolidayTest {
    @After
    public void tearDown() {
        Clock.setTime(0);
    }

    @Test
    public void holidayOfTheYearIsKnown() throws Exception {
        TestYoWindowApplication.loadHost();
        long holiday = SeasonCalendar.INSTANCE.getSeasonTime(2026, true);
        Clock.setTime(holiday);
        assertTrue(Host.getInstance().getModel().getUnlimitedAccessManager().isLocationDataOutdated());
    }
}
