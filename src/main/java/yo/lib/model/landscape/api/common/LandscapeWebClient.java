package yo.lib.model.landscape.api.common;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rs.lib.mp.Logger;
import rs.lib.mp.http.Http;
import yo.host.prefs.ServerUrlPrefs;
import yo.lib.mp.gl.landscape.model.ServerLandscapeInfo;

/**
 * Blocking client of the landscape server's counters for one landscape (by its short id):
 * GET <server>/api/landscape_info?id=ID gives {"likesCount": n, "downloadsCount": n}, and
 * GET <server>/api/landscape_like?id=ID&value=1|0 records a like (1) or takes it back (0) and
 * answers the new counts the same way. Call from a worker thread. Any failure gives null.
 */
public final class LandscapeWebClient {
    private static final String DEFAULT_SERVER_URL = "http://landscape.example";

    public final ServerLandscapeInfo getInfo(String shortId) {
        return request(createUrlBuilder("landscape_info").addQueryParameter("id", shortId));
    }

    public final ServerLandscapeInfo like(String shortId) {
        return request(createUrlBuilder("landscape_like").addQueryParameter("id", shortId).addQueryParameter("value", "1"));
    }

    public final ServerLandscapeInfo dislike(String shortId) {
        return request(createUrlBuilder("landscape_like").addQueryParameter("id", shortId).addQueryParameter("value", "0"));
    }

    /** The app's server URL setting when set, otherwise the landscape server. */
    private static HttpUrl.Builder createUrlBuilder(String request) {
        String base = ServerUrlPrefs.getServerUrl();
        if (base == null) {
            base = DEFAULT_SERVER_URL;
        }
        return HttpUrl.get(base).newBuilder().addPathSegment("api").addPathSegment(request);
    }

    private static ServerLandscapeInfo request(HttpUrl.Builder url) {
        OkHttpClient client = Http.client;
        if (client == null) {
            client = new OkHttpClient();
        }
        Request request = new Request.Builder().url(url.build()).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Logger.logDebug("LandscapeWebClient", "request failed: " + response.code() + " " + request.url());
                return null;
            }
            return ServerLandscapeInfo.fromJsonStringOrNull(response.body().string());
        } catch (IOException e) {
            Logger.logDebug("LandscapeWebClient", "request failed: " + e.getMessage());
            return null;
        }
    }
}
