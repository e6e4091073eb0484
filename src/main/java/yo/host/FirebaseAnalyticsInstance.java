/*
 * Kotlin function object that returns the FirebaseAnalytics instance for the application context.
 * FirebaseAnalyticsTracker hands its singleton to LazyKt.lazy, so this lookup runs only on first
 * use.
 */
package yo.host;

import com.google.firebase.analytics.FirebaseAnalytics;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import lib.android.AndroidApp;

final class FirebaseAnalyticsInstance extends Lambda<FirebaseAnalytics> implements Function0<FirebaseAnalytics> {
    public static final FirebaseAnalyticsInstance INSTANCE = new FirebaseAnalyticsInstance();

    @Override
    public final FirebaseAnalytics invoke() {
        FirebaseAnalytics instance = FirebaseAnalytics.getInstance(AndroidApp.Companion.geti().getContext());
        return instance;
    }

    FirebaseAnalyticsInstance() {
        // An arity of 0 matches Function0, because invoke takes no arguments.
        super(0);
    }
}
