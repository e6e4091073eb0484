package rs.lib.mp.device;

import android.app.KeyguardManager;
import android.content.Context;

import rs.lib.mp.AppContext;

/**
 * Whether the device screen is locked (the keyguard is shown).
 */
public final class ScreenLock {
    private ScreenLock() {
    }

    public static boolean isLocked() {
        KeyguardManager keyguard = (KeyguardManager) AppContext.Companion.getContext().getSystemService(Context.KEYGUARD_SERVICE);
        return keyguard != null && keyguard.isKeyguardLocked();
    }
}
