/*
 * Does one HTTP GET in doRun and keeps the result in fields that are read after the task ends. It
 * sets both timeouts and, when reload is set, turns off caching. It checks the status code before
 * it reads the body. A body is only read and decoded for a 2xx answer; every failure ends in
 * errorFinish, and text stays null.
 */
package rs.lib.mp.download;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import rs.lib.mp.RsError;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.task.ThreadTask;

/**
 * Downloads the text at a URL (HTTP GET) on a worker thread. A non-2xx answer or a network failure
 * ends the task with an error; with reload set the request asks caches not to answer.
 */
public class TextDownloadTask extends ThreadTask {
    /**
     * 30000 ms, so 30 seconds, for the connect timeout and for the read timeout alike.
     */
    private static final int TIMEOUT_MS = 30000;
    private final String url;
    private boolean reload;
    private String debugName;
    private Exception callerConstructionStack;
    /**
     * Volatile because doRun writes these fields, and other threads read them through the getters.
     */
    private volatile String text;
    private volatile int responseCode;

    public TextDownloadTask(String url) {
        this.url = url;
        setName("TextDownloadTask, url=" + url);
    }

    public final String getUrl() {
        return url;
    }

    public final boolean getReload() {
        return reload;
    }

    public final void setReload(boolean reload) {
        this.reload = reload;
    }

    public final String getDebugName() {
        return debugName;
    }

    public final void setDebugName(String debugName) {
        this.debugName = debugName;
    }

    public final Exception getCallerConstructionStack() {
        return callerConstructionStack;
    }

    public final void setCallerConstructionStack(Exception stack) {
        this.callerConstructionStack = stack;
    }

    public final String getText() {
        return text;
    }

    public final int getResponseCode() {
        return responseCode;
    }

    @Override
    public void doRun() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (reload) {
                connection.setUseCaches(false);
                connection.setRequestProperty("Cache-Control", "no-cache");
            }
            // Kept even on failure, so getResponseCode still reports it. A 404, for example,
            // finishes with the detail "HTTP 404, url=..." and leaves text null.
            responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                errorFinish(new RsError("loadError", ErrorStrings.translate("Update error"), "HTTP " + responseCode + ", url=" + url));
                return;
            }
            // Reads 8192-byte chunks until read returns -1 and decodes all bytes once at the end.
            // A UTF-8 character split between two chunks is then still decoded whole.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                text = new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // Also catches timeouts and malformed URLs, because both are IOExceptions.
            errorFinish(new RsError("networkError", ErrorStrings.translate("Network error"), e + ", url=" + url));
        } finally {
            // In finally, so the connection is released on every path, including the early return
            // for a non-2xx code.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
