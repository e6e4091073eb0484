/*
 * Plays one hour chime as a timed sequence driven by the host's ticker. An optional melody plays
 * first, then strikeCount strikes of the hour sound, each strikeDelay apart. After the strikes,
 * finish is called and doFinish removes the tick listener. The host sets melodyName, melodyMs and
 * strikeCount before start.
 */
package yo.lib.sound.town;

import rs.lib.mp.script.Script;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

public class ChimesScript extends Script {
	private static final String STRIKE_SOUND_NAME = "chimes_1_hour";
	/**
	 * The gap between strikes, and also the wait between the melody timer running out and the
	 * first strike. It is in the same unit as the ticker delta the timers subtract.
	 */
	private static final float DEFAULT_STRIKE_DELAY = 3000.0f;
	private int myStrikeIndex;
	private TownClockSoundController myHost;
	private float myStrikeTimer;
	private float myMelodyTimer;
	public String melodyName;
	public float melodyMs;
	public float strikeDelay;
	public int strikeCount;

	@Override
	protected void doFinish() {
		// Removing the tick listener when the script finishes stops any further timer updates.
		myHost.getTicker().tickEvent.remove(this.tickerTick);
	}

	public ChimesScript(TownClockSoundController host) {
		this.myStrikeIndex = 0;
		this.strikeCount = 1;
		this.melodyName = null;
		this.melodyMs = 0.0f;
		this.myMelodyTimer = 0.0f;
		this.strikeDelay = DEFAULT_STRIKE_DELAY;
		this.myStrikeTimer = 0.0f;
		this.tickerTick = new LibEventListener<LibEvent>() {
			@Override
			public void onEvent(LibEvent event) {
				float dt = ChimesScript.this.myHost.getTicker().delta;
				// The melody plays first, then the hour strikes follow
				if (ChimesScript.this.myMelodyTimer != 0.0f) {
					ChimesScript.this.myMelodyTimer -= dt;
					if (ChimesScript.this.myMelodyTimer > 0) return;
					// The end of the melody only arms the strike timer. Because of the else-if,
					// the first strike comes a full strikeDelay later, for example 2000 + 3000 ms
					// after start with a 2000 ms melody.
					ChimesScript.this.myMelodyTimer = 0.0f;
					ChimesScript.this.myStrikeTimer = ChimesScript.this.strikeDelay;
				}
				else if (ChimesScript.this.myStrikeTimer != 0.0f) {
					ChimesScript.this.myStrikeTimer -= dt;
					if (ChimesScript.this.myStrikeTimer > 0) return;
					// Example with strikeCount 3 and no melody: doStart plays strike 1. Each
					// elapsed delay then raises the index to 2 and 3 and plays again. The next
					// expiry sees 4 > 3 and finishes, one delay after the last strike.
					ChimesScript.this.myStrikeIndex++;
					ChimesScript.this.myStrikeTimer = ChimesScript.this.strikeDelay;
					if (ChimesScript.this.myStrikeIndex > ChimesScript.this.strikeCount) {
						ChimesScript.this.myStrikeTimer = 0.0f;
						ChimesScript.this.finish();
						return;
					}
					ChimesScript.this.myHost.startSound(STRIKE_SOUND_NAME);
				}
			}
		};
		this.myHost = host;
	}
	
	@Override
	protected void doStart() {
		if (this.melodyName != null) {
			this.myMelodyTimer = this.melodyMs;
			this.myHost.startSound(this.melodyName);
		} else {
			this.myStrikeTimer = this.strikeDelay;
			// Counts the strike played right here, so the tick handler plays only the remaining
			// strikeCount - 1.
			this.myStrikeIndex++;
			this.myHost.startSound(STRIKE_SOUND_NAME);
		}
		this.myHost.getTicker().tickEvent.add(this.tickerTick);
	}
	private LibEventListener tickerTick;
}
