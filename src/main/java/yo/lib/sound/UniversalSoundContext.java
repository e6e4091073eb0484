/*
 * Holds the per-landscape sound state that controllers read (sun, season, weather), plus a timer
 * queue and the loops, players and pools that controllers register. readLandscapeContext()
 * refreshes the public fields from the landscape context and must run before controllers update
 * from them. setPlay() and dispose() fan out to the timer queue and every registered sound, so
 * sounds added here are paused, resumed and released together.
 */
package yo.lib.sound;

import java.util.ArrayList;

import base.core.media.pool.SoundPool;

import app.landscape.region.context.LandscapeContext;
import app.sound.MediaPlayerSound;
import app.sound.PooledSound;
import app.weather.Weather;
import app.weather.forecast.PrecipitationData;

import rs.lib.mp.sound.SoundManager;
import rs.lib.mp.solar.SolarUtil;
import rs.lib.mp.time.TimerQueue;

import yo.lib.mp.model.location.moment.MomentModel;

/**
 * Universal sound context for single landscape background.
 */
public class UniversalSoundContext {
	/**
	 * Sun elevation in degrees. Double.NaN if no elevation available.
	 */
	public double sunElevation;
	
	/**
	 * Local season id - "winter", "naked", etc.
	 */
	public String seasonId;
	
	/**
	 * True if sun is rising.
	 */
	public boolean isSunRising;
	
	/**
	 * Landscape context the sound state is read from.
	 */
	public LandscapeContext landscapeContext;
	
	/**
	 * Sound manager.
	 */
	public SoundManager soundManager;
	
	/**
	 * Shared by controllers for delayed sounds. The owner sets it after construction, and setPlay
	 * and dispose both skip it while it is null.
	 */
	public TimerQueue timerQueue;
	
	/**
	 * Each list is created on its first add and stays null until then.
	 */
	private ArrayList<SoundPool> myPools;
	private ArrayList<PooledSound> myLoops;
	private ArrayList<MediaPlayerSound> myPlayers;

	/**
	 * World time in milliseconds, GMT.
	 */
	public float msGmt;

	public Weather weather;
	/**
	 * Rain-snow intensity level, null when there is no rain or snow.
	 */
	public String rainIntensity;
	/**
	 * Air temperature.
	 */
	public float tem;
	/**
	 * Wind speed.
	 */
	public float windSpeed;
	
	public UniversalSoundContext(SoundManager soundManager, LandscapeContext landscapeContext) {
		this.soundManager = soundManager;
		this.landscapeContext = landscapeContext;
	}

	public void add (PooledSound loop) {
		if (myLoops == null) {
			myLoops = new ArrayList<>();
		}
		myLoops.add(loop);
	}
	
	public void add (SoundPool pool) {
		if (myPools == null) {
			myPools = new ArrayList<SoundPool>();
		}
		myPools.add(pool);
	}
	
	public void add (MediaPlayerSound player) {
		if (myPlayers == null) {
			myPlayers = new ArrayList<MediaPlayerSound>();
		}
		myPlayers.add(player);
	}
	
	/**
	 * Releases the timer queue first, then loops, players and pools. Nulling the queue and
	 * clearing each list means a repeated call does nothing.
	 */
	public void dispose () {
		if (timerQueue != null) {
			timerQueue.dispose();
			timerQueue = null;
		}

		if (myLoops != null) {
			int n = myLoops.size();
			for (int i = 0; i < n; i++) {
				myLoops.get(i).dispose();
			}
			myLoops.clear();
		}

		if (myPlayers != null) {
			int n = myPlayers.size();
			for (int i = 0; i < n; i++) {
				myPlayers.get(i).dispose();
			}
			myPlayers.clear();
		}

		if (myPools != null) {
			int n = myPools.size();
			for (int i = 0; i < n; i++) {
				myPools.get(i).dispose();
			}
			myPools.clear();
		}

	}
	
	public boolean isWinterOrNaked () {
		// Putting the constant first makes a null seasonId give false.
		return "winter".equals(seasonId) || "naked".equals(seasonId);
	}
	
	public void readLandscapeContext () {
		MomentModel momentModel = landscapeContext.momentModel;
		sunElevation = momentModel.astro.getSunMoonState().sun.elevation;
		seasonId = momentModel.day.getSeasonId();
		isSunRising = SolarUtil.isRising(momentModel.astro.getSunMoonState().sun);
		msGmt = landscapeContext.moment.getMsGmt();
		// The returned Weather must be non-null, because temperature, wind and precipitation are
		// read from it directly.
		Weather weather = landscapeContext.getLocationRenderer();
		this.weather = weather;
		tem = weather.temperature.getValue();
		windSpeed = weather.wind.speed.getValue();
		// Reset on every read so that an earlier rain or snow intensity does not persist once
		// precipitation stops.
		rainIntensity = null;
		PrecipitationData precipitation = weather.sky.precipitation;
		if (precipitation.hasRain() || precipitation.hasSnow()) {
			rainIntensity = precipitation.intensity;
		}
	}

	/**
	 * Needs at least one earlier add(SoundPool); otherwise myPools is still null and this throws
	 * NullPointerException.
	 */
	public void remove(SoundPool pool) {
		myPools.remove(pool);
	}

	/**
	 * Loops and players are enabled or disabled, while the timer queue and the pools get setPlay.
	 */
	public void setPlay(boolean isEnabled) {
		if (timerQueue != null) {
			timerQueue.setPlay(isEnabled);
		}

		if (myLoops != null) {
			int n = myLoops.size();
			for (int i = 0; i < n; i++) {
				myLoops.get(i).setEnabled(isEnabled);
			}
		}

		if (myPlayers != null) {
			int n = myPlayers.size();
			for (int i = 0; i < n; i++) {
				myPlayers.get(i).setEnabled(isEnabled);
			}
		}

		if (myPools != null) {
			int n = myPools.size();
			for (int i = 0; i < n; i++) {
				myPools.get(i).setPlay(isEnabled);
			}
		}
	}
}
