/*
 * Plays town clock chimes while the moment is live and playback is on. A timer polls the moment,
 * and each advance of exactly one minute that lands on the hour, half hour or quarter hour plays
 * the matching sound through a SoundPool. Hour chimes go to a ChimesScript, and starting a new one
 * cancels the previous one. Moment changes and setPlay both re-check whether the polling timer
 * should run.
 */
package yo.lib.sound.town;

import app.landscape.region.context.LandscapeContext;

import base.core.media.pool.SoundPool;

import rs.lib.mp.sound.SoundManager;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.Timer;
import rs.lib.mp.time.Moment;
import rs.lib.mp.time.Ticker;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

public class TownClockSoundController {
	private Timer myLiveTimer;
	public float volumeFactor;
	private SoundPool myPool;
	private Moment myMoment;
	private Ticker myTicker;
	private long myLastMinuteCount;
	private boolean myIsPlay;
	private ChimesScript myChimesScript;

	public TownClockSoundController(SoundManager soundManager, LandscapeContext landscapeContext) {
		super();
		this.onMomentChange = new LibEventListener<LibEvent>() {
			@Override
			public void onEvent(LibEvent event) {
				TownClockSoundController.this.validateLiveMode();
			}
		};
		this.liveTick = new LibEventListener<LibEvent>() {
			@Override
			public void onEvent(LibEvent event) {
				TownClockSoundController.this.reflectLiveTime();
			}
		};
		this.volumeFactor = 1.0f;
		// -1 means no minute has been seen yet, so the first poll only records the time and does
		// not chime.
		this.myLastMinuteCount = -1;
		this.myIsPlay = false;

		this.myMoment = landscapeContext.moment;
		this.myTicker = landscapeContext.timeline;
		this.myMoment.changeSignal.add(this.onMomentChange);
		this.myLiveTimer = new Timer(1000);
		this.myPool = new SoundPool(soundManager);
		this.validateLiveMode();
	}

	private void playHalfHour() {
		startSound("chimes_half_hour");
	}

	private void playQuaterHour() {
		startSound("chimes_quarter_hour");
	}

	private void reflectLiveTime () {
		long minuteCount = Clock.toMinutes(this.myMoment.getTime());
		if (this.myLastMinuteCount != minuteCount) {
			// Chime only when the clock advanced by exactly one minute
			if (this.myLastMinuteCount != -1) {
				// Any other difference, such as a jump forward or backward, only updates the
				// stored count, so missed chimes are never replayed.
				if (minuteCount - this.myLastMinuteCount == 1) {
					int minute = (int) (minuteCount % 60);
					// Example: minuteCount 1260 gives minute 0 and hour 21, so playHour(21)
					// strikes 9 times.
					int hour = (int) (minuteCount/60.0f % 24);
					if (minute % 60 == 0) {
						this.playHour(hour);
					} else if (minute == 30) {
						this.playHalfHour();
					} else if (minute == 15 || minute == 45) {
						this.playQuaterHour();
					}
				}
			}
			this.myLastMinuteCount = minuteCount;
		}
		
	}

	private void validateLiveMode() {
		boolean live = this.myMoment.isLive() && this.myIsPlay;
		// Returning when the timer already matches keeps liveTick from being added twice or
		// removed when absent.
		if (this.myLiveTimer.isRunning() == live) {
			return;
		}
		this.myLiveTimer.setRunning(live);
		if (live) {
			this.myLiveTimer.event.add(this.liveTick);
			// Reading the time at once makes the current minute the baseline for the next poll.
			this.reflectLiveTime();
		} else {
			this.myLiveTimer.event.remove(this.liveTick);
		}
	}
	
	public void dispose() {
		if (this.myChimesScript != null) {
			this.myChimesScript.cancel();
			this.myChimesScript = null;
		}
		this.myPool.dispose();
		this.myPool = null;
		if (this.myLiveTimer.isRunning()) {
			this.myLiveTimer.event.remove(this.liveTick);
		}
		this.myLiveTimer = null;
		this.myMoment.changeSignal.remove(this.onMomentChange);
		this.myMoment = null;
	}
	
	public Ticker getTicker () {
		return this.myTicker;
	}
	
	public void playCuckoo () {
		startSound("cuckoo_chime_1", 1.0f);
	}
	
	public void playHour (int hour) {
		if (this.myChimesScript != null) {
			this.myChimesScript.cancel();
		}
		ChimesScript chimes = new ChimesScript(this);
		this.myChimesScript = chimes;
		// Converts to a 12-hour strike count: hours 0 and 12 give 12, hour 15 gives 3. Hours 12
		// and 20 also get the melody first.
		int strikeCount = hour % 12;
		if (strikeCount == 0) {
			strikeCount = 12;
		}
		chimes.strikeCount = strikeCount;
		chimes.melodyName = null;
		if (hour == 12 || hour == 20) {
			chimes.melodyName = "chimes_melody";
			chimes.melodyMs = 2000.0f;
		}
		chimes.start();
		// Passes the controller's current play state to the new script once it has started.
		this.myChimesScript.setPlay(this.myIsPlay);
	}
	
	public void setPlay (boolean isPlay) {
		// A call with the same value returns early, so the timer, pool and script are changed only
		// on a real switch.
		if (this.myIsPlay == isPlay) {
			return;
		}
		this.myIsPlay = isPlay;
		this.validateLiveMode();
		this.myPool.setPlay(isPlay);
		if (this.myChimesScript != null) {
			this.myChimesScript.setPlay(this.myIsPlay);
		}
	}
	
	public void startSound (String name) {
		this.startSound(name, 1.0f);
	}
	
	public void startSound (String name, float baseVolume) {
		// Sounds play at half the base volume scaled by volumeFactor: base 1 and factor 1 give
		// 0.5.
		float volume = baseVolume * 0.5f*this.volumeFactor;
		this.myPool.play("yolib/" + name, volume, 0.f, 0);
	}
	private LibEventListener onMomentChange;
	private LibEventListener liveTick;
}
