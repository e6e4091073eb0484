package yo.lib.model.server;

import android.content.Context;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import yo.host.prefs.ServerUrlPrefs;

/**
 * The location and weather server: its base URL (the app's server URL setting, or the built-in
 * server) and the client id sent with requests, read through the supplier given to init.
 */
public final class LocationServer {
    public static final String DEFAULT_SERVER_URL = "http://android1.appserver.example";

    private static Function0<String> clientIdSupplier;

    private LocationServer() {
    }

    public static void init(Context context, Function0<String> clientIdSupplier) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(clientIdSupplier, "clientIdSupplier");
        LocationServer.clientIdSupplier = clientIdSupplier;
    }

    public static String getServerUrl() {
        String url = ServerUrlPrefs.getServerUrl();
        return url != null ? url : DEFAULT_SERVER_URL;
    }

    /** Null before init or before a client id was issued. */
    public static String getClientId() {
        Function0<String> supplier = clientIdSupplier;
        return supplier == null ? null : supplier.invoke();
    }
}
