/*
 * Implements the app's RemoteConfig interface on top of Firebase Remote Config. The Firebase
 * instance is created on first use through RemoteConfigFactory, so whichever method runs first
 * triggers Firebase initialization. init sets the fetch settings, the task factories return
 * RemoteConfigFetchTask and RemoteConfigDefaultsTask, and the getters read the currently active
 * values.
 */
package yo.host.remoteconfig;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

import lib.android.RemoteConfig;
import rs.lib.mp.task.Task2;

public final class RemoteConfigProvider implements RemoteConfig {
    private final Lazy lazyConfig = LazyKt.lazy(RemoteConfigFactory.instance);

    private final FirebaseRemoteConfig getConfig() {
        return (FirebaseRemoteConfig)this.lazyConfig.getValue();
    }

    @Override
    public void init(boolean loadFromCacheOnStart) {
        // A minimum fetch interval of 0 means fetches that give no interval of their own are not
        // throttled; setConfigSettingsAsync is not awaited.
        FirebaseRemoteConfigSettings settings = (new FirebaseRemoteConfigSettings.Builder()).setMinimumFetchIntervalInSeconds(0L).build();
        Intrinsics.checkNotNullExpressionValue(settings, "Builder()\n            .setMinimumFetchIntervalInSeconds(0)\n            .build()");
        this.getConfig().setConfigSettingsAsync(settings);
    }

    @Override
    public Task2 createDownloadTask(long cacheExpiration) {
        return new RemoteConfigFetchTask(cacheExpiration);
    }

    @Override
    public boolean getBoolean(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this.getConfig().getBoolean(key);
    }

    @Override
    public long getLong(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this.getConfig().getLong(key);
    }

    @Override
    public void activate() {
        // Fetched values become visible to the getters only after activate.
        this.getConfig().activate();
    }

    @Override
    public String getString(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        String getString = this.getConfig().getString(key);
        Intrinsics.checkNotNullExpressionValue(getString, "native.getString(key)");
        return getString;
    }

    @Override
    public Task2 createSetDefaultsTask(Context context, int xmlResourceId) {
        Intrinsics.checkNotNullParameter(context, "context");
        return new RemoteConfigDefaultsTask(xmlResourceId);
    }
}
