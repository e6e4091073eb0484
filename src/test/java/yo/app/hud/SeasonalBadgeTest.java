/*
 * Pins both the app clock and the stub server's clock to noon GMT on a December day, builds the
 * main screen and inspects the promo panel returned as the landscape screen's event box. One test
 * starts on the 20th and expects a countdown badge reading 4. The other starts on the 16th with no
 * badge, moves both clocks to the 18th and reapplies the live moment on the app's thread, then
 * expects a badge reading 6.
 */
package yo.app.hud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import appserver.AppServerRule;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.time.Clock;
import rslib.android.sprite.text.TextSprite;
import yo.app.badge.HolidayCountdownBadge;
import yo.app.badge.PromoPanel;
import yo.host.ui.weather.MainScreen;

/**
 * The seasonal badge: four days before Christmas the HUD's promo panel shows the holiday badge
 * with the days left.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SeasonalBadgeTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @After
    public void tearDown() {
        // This runs after every test, pass or fail, so the December time from setDay is not left
        // in place for later tests.
        Clock.setTime(0);
    }

    @Test
    public void christmasCountdownShowsOnTheHud() throws Exception {
        setDay(20);
        MainScreen main = new MainScreen(server.stub);
        PromoPanel panel = HudTouch.screen(main).getEventBox();
        HudTouch.frames(main, 5);

        assertTrue("on the HUD", panel.parent != null && panel.isVisible());
        HolidayCountdownBadge badge = badge(panel);
        assertTrue("the badge shows", badge != null && badge.isVisible());
        assertEquals("[4]", texts(badge).toString());
    }

    /**
     * The countdown's first day comes while the app runs: the badge joins the panel.
     */
    @Test
    public void countdownJoinsThePanelOnItsFirstDay() throws Exception {
        setDay(16);
        MainScreen main = new MainScreen(server.stub);
        PromoPanel panel = HudTouch.screen(main).getEventBox();
        HudTouch.frames(main, 5);
        assertTrue("eight days before: no badge", badge(panel) == null);

        setDay(18);
        // The live moment's minute tick, as it comes after midnight.
        main.fragment.getApp().getThreadController().post(() -> {
            main.fragment.getApp().getModel().getMomentModel().moment.apply();
            // The posted block is a Kotlin function type, so the Java lambda has to return Unit.
            return kotlin.Unit.INSTANCE;
        });
        // These frames let the posted apply run and the panel add and lay out the badge before it
        // is searched.
        HudTouch.frames(main, 10);

        HolidayCountdownBadge badge = badge(panel);
        assertTrue("the badge shows", badge != null && badge.isVisible());
        assertEquals("[6]", texts(badge).toString());
    }

    /** The app's and the weather server's clock at noon GMT on a December day of this year. */
    private void setDay(int december) {
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // The year comes from the calendar itself, so the test uses the year it runs in.
        day.set(day.get(Calendar.YEAR), Calendar.DECEMBER, december, 12, 0, 0);
        Clock.setTime(day.getTimeInMillis());
        // The stub gets the same instant, so the app and the server agree on the day.
        server.stub.setFixedTime(day.getTimeInMillis());
    }

    /**
     * Only direct children of the panel are checked; a badge nested deeper is not found and null
     * is returned.
     */
    private static HolidayCountdownBadge badge(PromoPanel panel) {
        for (DisplayObject child : panel.getChildren()) {
            if (child instanceof HolidayCountdownBadge) return (HolidayCountdownBadge) child;
        }
        return null;
    }

    /**
     * Unlike HudTouch.texts, this collects TextSprite text and still descends into invisible
     * containers; only each sprite's own visibility filters it out.
     */
    private static List<String> texts(DisplayObject dob) {
        List<String> found = new ArrayList<>();
        if (dob instanceof TextSprite && dob.isVisible()) found.add(((TextSprite) dob).getText());
        if (dob instanceof DisplayObjectContainer) {
            for (DisplayObject child : ((DisplayObjectContainer) dob).getChildren()) found.addAll(texts(child));
        }
        return found;
    }
}
