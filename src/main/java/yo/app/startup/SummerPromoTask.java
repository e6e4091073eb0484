/*
 * Promo script. prepare fixes the clock, opens the station landscape with the summer season and
 * loads bundled current and forecast weather. begin, reached once the landscape is ready, taps the
 * trains part and starts the step counter. onTimerEvent then waits 4 s, fast-forwards the moment
 * past 20:18, fast-forwards faster to a later afternoon, waits 5 s and finishes; doFinish clears
 * two global flags.
 */
package yo.app.startup;

import app.landscape.station.TownLandscape;
import app.calendar.HolidayVisibility;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.Logger;
import rs.lib.mp.thread.ThreadController;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.Moment;

import yo.app.model.MomentModelHolder;
import yo.host.Host;
import yo.lib.debug.DebugWeatherUtil;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.parts.SnowmanPart;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.moment.MomentModel;

/**
 * Opens the station landscape in summer, loads the promo weather
 * and fast-forwards the moment time step by step.
 */
public class SummerPromoTask extends StartupTask {
	/**
	 * 0 until begin, 1 initial pause, 2 and 3 time fast-forward, 4 closing pause; at step 0 a tick
	 * does nothing beyond the base class.
	 */
	private int step = 0;
	private long stepStartTime;

	public SummerPromoTask(TaskRunner taskRunner) {
		super(taskRunner);
	}

    @Override
    protected void onTimerEvent(LibEvent e) {
        super.onTimerEvent(e);
        MomentModelHolder mm = this.taskRunner.getApp().getModel();
        MomentModel momentModel = mm.getMomentModel();
        Moment moment = momentModel.moment;

        if (this.step == 1) {
        	if (System.currentTimeMillis() - this.stepStartTime < 4000) return;
        	this.step = 2;
        	this.stepStartTime = System.currentTimeMillis();
        } else if (this.step == 2) {
        	// advance the moment in proportion to the tick time
	        long dt = (long)(this.timer.getTickDelta() * 1200000L / 1000f / Logger.scale);
			// With scale 1 the factor is 1200, so a tick delta of 16 adds 19200 to local time; a
			// larger Logger.scale slows the advance.
			long newTime = moment.getLocalTime() + dt;
			moment.setLocalTime(newTime);
			moment.apply();
			momentModel.invalidate();
			momentModel.start();
	        // Both parts must hold: 20:19 passes, but 21:05 does not, since its minutes are not
	        // above 18.
	        if (Clock.getHours(newTime) >= 20 && Clock.getMinutes(newTime) > 18) {
	        	this.step = 3;
	        	this.stepStartTime = System.currentTimeMillis();
	        }
        } else if (this.step == 3) {
        	// Factor 14400 here, twelve times step 2: a tick delta of 16 adds 230400 at scale 1.
        	long dt = (long)(this.timer.getTickDelta() * 14400000L / 1000f / Logger.scale);
	        long newTime = moment.getLocalTime() + dt;
	        moment.setLocalTime(newTime);
	        moment.apply();
	        momentModel.invalidate();
	        momentModel.start();
	        // Ends when the day of month is 11 or more, the hour is 15 or more and the minutes are
	        // above zero, as at 15:01 on day 11.
	        if (Clock.getDate(newTime) >= 11 && Clock.getHours(newTime) >= 15 && Clock.getMinutes(newTime) > 0) {
		        this.step = 4;
		        this.stepStartTime = System.currentTimeMillis();
	        }
        } else if (this.step == 4) {
        	if (System.currentTimeMillis() - this.stepStartTime < 5000) return;
            finish();
        }
    }

	@Override
	protected void prepare() {
		step = 0;

		MomentModelHolder mm = this.taskRunner.getApp().getModel();
		Location2 location = mm.getLocation();
		MomentModel momentModel = mm.getMomentModel();
		float timeZone = momentModel.moment.getTimeZone();
		long localTime = Clock.createTime(2014, 9, 9, 5, 12, 0);
		float zoneOffset = location.getInfo().getTimeOffset();
		// Shifts the fixed clock time by the location's offset in hours: an offset of 2 subtracts
		// 7200000.
		localTime -= zoneOffset * 3600000;
		Clock.setCurrentTime(localTime);
		// The hour is 20 minus the moment's time zone, so a zone of 3 gives hour 17.
		localTime = Clock.createTime(2014, 9, 10, (int)(20f - timeZone), 4, 0);
		localTime -= (int)timeZone;
		momentModel.moment.setGmt(localTime);
		this.openLandscape("com.yowindow.station", "summer");
		JsonObject json = this.taskRunner.loadForecastJson("currentForPromo");
		json = DebugWeatherUtil.adjustCurrentDomStartTime(json, localTime);
		location.components.current.readJson(json);
		json = this.taskRunner.loadForecastJson("forecastForPromo");
		json = DebugWeatherUtil.adjustForecastDomStartTime(json, timeZone);
		location.components.forecast.readJson(json);
		ThreadController.getInstance().mainQueue.post(new Function0<Unit>() {
			@Override
			public Unit invoke() {
				location.getInfo().setName(SummerPromoTask.this.taskRunner.listener.localizedName(9));
				LocationInfoCollection c = Host.getInstance().getModel().getLocationInfoCollection();
				c.invalidate();
				c.apply();
				return null;
			}
		});
	}

	@Override
	protected void begin() {
		step = 1;
		this.stepStartTime = System.currentTimeMillis();
		Landscape landscape = this.taskRunner.getApp().getView().screen.getLandscape();
		// The cast assumes the station landscape opened in prepare; any other landscape type
		// throws ClassCastException.
		TownLandscape homeLandscape = (TownLandscape) landscape;
		homeLandscape.getTrainsPart().onCockTap();
	}

	@Override
	protected void doFinish() {
		HolidayVisibility.forceVisible = false;
		SnowmanPart.DEBUG = false;
	}
}
