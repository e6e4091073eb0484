// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not served here).
// It keeps the three layers of the real SDK: defaults (from an XML resource, in memory), fetched
// values (in memory) and activated values (kept in SharedPreferences across launches). There is
// no Firebase backend: a fetch copies the values a test put with setServerValuesForTest (none
// by default), so with no test values the getters give the defaults.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Remote config of the default Firebase app. Getters read the activated value first, then the
 * default, then the type's empty value ("", 0, false).
 */
public class FirebaseRemoteConfig {
    private static final String PREFS_NAME = "firebase_remote_config_activated";
    private static final Pattern TRUE_REGEX = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static FirebaseRemoteConfig instance;

    private final Context context;
    private final SharedPreferences activated;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> serverValues = new HashMap<>();
    private Map<String, String> fetched;
    private long lastFetchTimeMs;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
        this.activated = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @throws IllegalStateException when FirebaseApp.initializeApp was not called
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /**
     * Replaces the defaults with the entries of a defaults XML resource
     * (&lt;defaultsMap&gt;&lt;entry&gt;&lt;key/&gt;&lt;value/&gt;&lt;/entry&gt;...). A resource that
     * can't be read fails the task and leaves the defaults as they were.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> parsed;
        try {
            parsed = parseDefaults(this.context.getResources().getXml(resourceId));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        synchronized (this) {
            this.defaults.clear();
            this.defaults.putAll(parsed);
        }
        return Tasks.forResult(null);
    }

    private static Map<String, String> parseDefaults(XmlResourceParser parser) throws Exception {
        Map<String, String> result = new HashMap<>();
        try {
            String tag = null;
            String key = null;
            String value = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName())) {
                        if (key != null && value != null) {
                            result.put(key, value);
                        }
                        key = null;
                        value = null;
                    }
                    tag = null;
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                }
                event = parser.next();
            }
        } finally {
            parser.close();
        }
        return result;
    }

    /**
     * Fetches unless the last fetch is younger than minimumFetchIntervalInSeconds, in which case
     * the earlier fetch stands. Fetched values take effect only after activate().
     */
    public synchronized Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        long now = System.currentTimeMillis();
        if (this.lastFetchTimeMs != 0 && now - this.lastFetchTimeMs < minimumFetchIntervalInSeconds * 1000L) {
            return Tasks.forResult(null);
        }
        this.fetched = new HashMap<>(this.serverValues);
        this.lastFetchTimeMs = now;
        return Tasks.forResult(null);
    }

    /**
     * Makes the last fetch active; true when there was a fetch not yet activated.
     */
    public synchronized Task<Boolean> activate() {
        if (this.fetched == null) {
            return Tasks.forResult(false);
        }
        SharedPreferences.Editor editor = this.activated.edit().clear();
        for (Map.Entry<String, String> entry : this.fetched.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
        this.fetched = null;
        return Tasks.forResult(true);
    }

    /**
     * The values the next fetch receives; there is no backend, so only a test puts them.
     */
    public synchronized void setServerValuesForTest(Map<String, String> values) {
        this.serverValues.clear();
        this.serverValues.putAll(values);
    }

    private synchronized String getValue(String key) {
        String value = this.activated.getString(key, null);
        if (value == null) {
            value = this.defaults.get(key);
        }
        return value;
    }

    public String getString(String key) {
        String value = getValue(key);
        return value != null ? value : "";
    }

    /**
     * "1", "true", "t", "yes", "y", "on" (any case) are true; anything else is false.
     */
    public boolean getBoolean(String key) {
        String value = getValue(key);
        return value != null && TRUE_REGEX.matcher(value).matches();
    }

    /**
     * A value that is not a whole number gives 0.
     */
    public long getLong(String key) {
        String value = getValue(key);
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
