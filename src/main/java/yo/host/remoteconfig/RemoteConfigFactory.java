/*
 * Supplies the FirebaseRemoteConfig instance for a Kotlin lazy value, and initializes the Firebase
 * app with the application context before getting the instance.
 */
package yo.host.remoteconfig;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import lib.android.AndroidApp;

final class RemoteConfigFactory extends Lambda<FirebaseRemoteConfig> implements Function0<FirebaseRemoteConfig> {
    public static final RemoteConfigFactory instance =  new RemoteConfigFactory();

    @Override
    public final FirebaseRemoteConfig invoke() {
        FirebaseApp.initializeApp(AndroidApp.Companion.getInstance().getContext());
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        Intrinsics.checkNotNullExpressionValue(config, "getInstance()");
        return config;
    }

    RemoteConfigFactory() {
        // 0 is the arity of this no-argument function.
        super(0);
    }
}
