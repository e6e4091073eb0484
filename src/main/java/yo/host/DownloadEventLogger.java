/*
 * Keeps an hour-long history of network requests seen by the RequestMonitor. When debug options
 * are on and at least four entries remain, it formats them into text. startLogging must be called
 * to attach the listener, and history is changed only from that listener.
 */
package yo.host;

import java.util.ArrayList;
import java.util.Date;

import lib.android.debug.options.DebugOptions;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.network.RequestMonitor;

import yo.host.remoteconfig.RemoteConfigController;

public class DownloadEventLogger {
    private LibEventListener eventListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent event) {
            RequestMonitor.RequestEvent e = (RequestMonitor.RequestEvent) event;
            boolean isLoaded = Host.getInstance().isLoadFinished();
            String message = e.getUrl();
            // Requests whose URL carries the background marker are ignored entirely, and pruning
            // does not run for them.
            if (message != null && message.contains("&background&")) {
                return;
            }
            RemoteConfigController c = Host.getInstance().getRemoteConfig();
            Date d = new Date();
            // An entry is recorded only once the host has finished loading and the remote config
            // does not forbid aggressive background downloads; pruning still runs otherwise.
            if (isLoaded && !c.isAggressiveBackgroundDownloadForbidden()) {
                LogEntry item = new LogEntry(d, message);
                // The tag is optional and is added to the text only when it is non-null.
                item.tag = e.getTag();
                history.add(item);
            }
            int n = history.size();
            // Drops entries older than an hour
            for (int i = 0; i < n; i++) {
                if (history.get(i).time.getTime() + 3600000 < d.getTime()) {
                    history.remove(0);
                    i--;
                    n--;
                }
            }
            if (history.size() >= 4 && DebugOptions.enabled) {
                n = history.size();
                String text = "";
                for (int i = 0; i < n; i++) {
                    LogEntry entry = history.get(i);
                    // The fields are not zero-padded, so 9:05:03 prints as 9:5:3.
                    String timeText = entry.time.getHours() + ":" + entry.time.getMinutes() + ":" + entry.time.getSeconds();
                    text += entry.message + ", time=" + timeText;
                    if (entry.tag != null) {
                        text += ", tag=" + entry.tag;
                    }
                    text += "\n";
                }
            }
        }
    };

    private ArrayList<LogEntry> history = new ArrayList<LogEntry>();

    public void startLogging() {
        RequestMonitor.getInstance().addListener(eventListener);
    }

    private static class LogEntry {
        public String message;
        public String tag;
        public Date time;

        public LogEntry(Date d, String text) {
            this.time = d;
            this.message = text;
        }
    }
}
