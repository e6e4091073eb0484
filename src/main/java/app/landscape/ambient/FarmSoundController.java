/*
 * Plays random farm sounds in daylight through the inherited sound pool and timer queue. update()
 * turns the sun elevation into a sound rate, and when the rate changes it drops the pending timer
 * and, for a valid rate, starts a chain. Each scheduled timer picks a sound (rooster about 90% of
 * the time, otherwise goat), plays it with random pan and distance, then schedules the next one.
 * The chain and update share roosterTimer and soundRate.
 */
package app.landscape.ambient;

import app.text.MemoryFormatter;

import rs.lib.mp.strings.MathUtil;
import rs.lib.mp.strings.RandomUtil;
import rs.lib.mp.time.TimerEvent;

import yo.lib.sound.MultiSoundController;
import yo.lib.sound.UniversalSoundContext;

public class FarmSoundController extends MultiSoundController {
    /**
     * NaN stands for no sound, the state before the first update and whenever the sun is not above
     * the horizon.
     */
    private float soundRate = Float.NaN;
    private TimerEvent roosterTimer;

    public FarmSoundController(UniversalSoundContext context) {
        super(context);
    }


    private void scheduleSound() {
        // Delay in ms is uniform over [0, 2000 × soundRate), so a rate of 100 gives up to 200 s,
        // averaging 100 s.
        long delay = (long) (1000 * soundRate * Math.random() * 2);

        final String weirdSoundName;

        float r = (float) Math.random();
        if (r < 0.9) {
            int id = RandomUtil.randomInt(1, 3);
            weirdSoundName = "yolib/rooster-" + MemoryFormatter.INSTANCE.format(id);
        } else if (r < 1) {
            weirdSoundName = "yolib/goat";
        } else {
            weirdSoundName = "yolib/";
        }

        roosterTimer = new TimerEvent(delay) {
            @Override
            public void run(boolean timeIsChanged) {
                roosterTimer = null;
                // When the clock jumps the timer plays nothing and does not reschedule, so sounds
                // resume only after update() starts a new chain.
                if (timeIsChanged) return;
                float pan = RandomUtil.randomFloat(-1, 1);
                // Distance ranges over [0.2, 0.6), from (0.05 + [0, 0.1)) × 4.
                float distance = (float) (Math.random() * 0.1 + 0.05) * 4;
                myPool.play(weirdSoundName, distance, pan, 0);
                scheduleSound();
            }
        };
        mySoundContext.timerQueue.add(roosterTimer);
    }

    public void update() {
        float newSoundRate = Float.NaN;
        if (!Double.isNaN(mySoundContext.sunElevation) && mySoundContext.sunElevation > 0) {
            // Maps elevation 0..8 onto 10..1; at elevation 8, t = 1 and the rate is 100, while at
            // elevation 4, t = 5.5 and the rate is 550, so low sun spaces sounds further apart.
            float t = MathUtil.mapRange((float) mySoundContext.sunElevation, 0, 8, 10, 1);
            newSoundRate = (float) (10 * 10 * t);
        }

        if (soundRate != newSoundRate) {
            soundRate = newSoundRate;
            if (roosterTimer != null) {
                mySoundContext.timerQueue.remove(roosterTimer);
            }
            if (!Float.isNaN(soundRate)) {
                scheduleSound();
            }
        }
    }
}
