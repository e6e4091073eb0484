/*
 * Singleton that builds the Android SoundScript for a SoundManager, a new one on each call.
 */
package rs.lib.mp.sound;

import lib.android.impl.sound.AndroidSoundScript;

public final class SoundFactory {
    public static final SoundFactory instance = new SoundFactory();

    private SoundFactory() {
    }

    public final SoundScript createScript(SoundManager manager) {
        return new AndroidSoundScript(manager);
    }
}
