// Stand-in for Firebase Installations (com.google.firebase:firebase-installations): makes the
// installation id (FID) on the device as the real SDK does before registering it, without the
// registration call. The id lives for the process; callers persist what they need.
package com.google.firebase.installations;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

/**
 * Installation id source; one instance a process.
 */
public class FirebaseInstallations {
    private static final FirebaseInstallations instance = new FirebaseInstallations();
    private String fid;

    private FirebaseInstallations() {
    }

    public static FirebaseInstallations getInstance() {
        return instance;
    }

    /**
     * The same id for every call in this process.
     */
    public synchronized Task<String> getId() {
        if (this.fid == null) {
            this.fid = createRandomFid();
        }
        return Tasks.forResult(this.fid);
    }

    /**
     * 17 random bytes whose first four bits are 0111, as 22 URL-safe base64 characters.
     */
    private static String createRandomFid() {
        byte[] bytes = new byte[17];
        new SecureRandom().nextBytes(bytes);
        bytes[0] = (byte) (0x70 | (bytes[0] & 0x0F));
        String encoded = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return encoded.substring(0, 22);
    }
}
