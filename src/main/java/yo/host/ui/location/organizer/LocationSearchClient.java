package yo.host.ui.location.organizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yo.lib.model.server.LocationServer;

/**
 * Asks the app server's location_search script for the locations matching a text. The answer is
 * {"results": [location node, ...]}; each node gives at least "id" and "name". Blocking: call it
 * off the main thread.
 */
public final class LocationSearchClient {
    private static final OkHttpClient client = new OkHttpClient();

    private LocationSearchClient() {
    }

    public static HttpUrl buildUrl(String query) {
        String base = LocationServer.getServerUrl();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        HttpUrl.Builder builder = HttpUrl.get(base + "/api/location_search").newBuilder();
        builder.addQueryParameter("q", query);
        String clientId = LocationServer.getClientId();
        if (clientId != null) {
            builder.addQueryParameter("cid", clientId);
        }
        return builder.build();
    }

    /**
     * @throws IOException when the server can't be reached or does not answer 2xx
     */
    public static List<Result> search(String query) throws IOException {
        Request request = new Request.Builder().url(buildUrl(query)).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("location_search failed, code=" + response.code());
            }
            return parse(response.body().string());
        }
    }

    public static List<Result> parse(String json) throws IOException {
        List<Result> list = new ArrayList<>();
        try {
            JSONArray results = new JSONObject(json).optJSONArray("results");
            if (results == null) {
                return list;
            }
            for (int i = 0; i < results.length(); i++) {
                JSONObject node = results.getJSONObject(i);
                list.add(new Result(node.getString("id"), node.optString("name", ""), node.optString("path", "")));
            }
        } catch (JSONException e) {
            throw new IOException("location_search: bad answer", e);
        }
        return list;
    }

    /**
     * One found location: its server id (e.g. "gn:2643743"), name and server path.
     */
    public static final class Result {
        public final String id;
        public final String name;
        public final String path;

        public Result(String id, String name, String path) {
            this.id = id;
            this.name = name;
            this.path = path;
        }

        @Override
        public String toString() {
            return this.id + " " + this.name;
        }
    }
}
