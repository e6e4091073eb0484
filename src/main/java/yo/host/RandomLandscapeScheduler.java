/*
 * Rotates a current landscape to a downloaded next one on a daily period, which start shortens in
 * debug builds. A WorkManager job fetches the next landscape, and onLandscapeDownloaded records
 * it. Once prepareCurrent has marked the current one seen, scheduleNextSwitch either arms the
 * timer for switchLocalTime or switches at once if that time has passed. advanceToNext moves
 * current into history, promotes next, sets a new switch time and queues the next download. State
 * round-trips through saveState/loadState as JSON, and the setters call host.invalidate() only
 * after loadState has set loaded.
 */
package yo.host;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import app.landscape.region.LandscapeUrls;
import lib.android.AndroidApp;
import lib.android.json.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.Flags;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.Timer;

import yo.host.settings.DebugConfig;
import yo.host.settings.PurchaseConfig;

public final class RandomLandscapeScheduler {
    public final EventFlow<LibEvent> onChange;
    private RandomLandscapeHost host;
    private final Timer timer;
    private long periodMs;
    /**
     * Caps history at 7 ids; advanceToNext drops the oldest entry beyond that.
     */
    private final int maxHistory;
    private long counter;
    private String currentId;
    /**
     * Whether the current landscape has been shown. Switching and arming the timer both require
     * it.
     */
    private boolean seen;
    private final ArrayList<String> history;
    private String nextId;
    /**
     * Absolute Clock time at which the next download should run. The timer listener sets it before
     * switching, and calcDelay turns it into a WorkManager delay.
     */
    private long nextRunTime;
    private final LibEventListener<LibEvent> timerListener;
    /**
     * Local time at which the current landscape should be replaced. Moving it to a different day
     * resets todayDownloadCount.
     */
    private long switchLocalTime;
    /**
     * Until loadState sets this, the setters change values without invalidating the host.
     */
    private boolean loaded;
    private long todayDownloadCount;

    public RandomLandscapeScheduler(RandomLandscapeHost host) {
        this.host = host;
        this.maxHistory = 7;
        this.onChange = new EventFlow<LibEvent>(false, 1, null);
        this.timer = new Timer(86400000, 1);
        this.periodMs = 86400000;
        this.history = new ArrayList<>(7);
        this.currentId = LandscapeUrls.getLandscapeWebUrl("2469");
        this.timerListener = new LibEventListener<LibEvent>() {
            @Override
            public void onEvent(LibEvent ev) {
                // The timer fires at switchLocalTime. Without a downloaded next landscape there is
                // nothing to switch to.
                if (getNextId() == null) return;

                double maxDelay;
                if (Flags.isDebug) {
                    maxDelay = getPeriodMs() / 12;
                } else {
                    maxDelay = 7200000.0; // 2 hours
                }
                // In release builds the download delay is uniform in 0 to 7,200,000 ms. In debug
                // it is periodMs/12: with periodMs 60,000 that gives 5,000 ms, and with the daily
                // period it gives 7,200,000 ms.
                double delay = maxDelay * Math.random();
                // Set before advanceToNext so that its scheduleWork(calcDelay()) uses this
                // randomized delay.
                setNextRunTime(Clock.getTimeMs() + (long) delay);
                advanceToNext();
            }
        };
    }

    private final long getPeriodMs() {
        return this.periodMs;
    }

    /**
     * Returns the milliseconds left until nextRunTime, or 0 if it is undefined or already past.
     * For example, 3,000 ms ahead returns 3000. A gap over a day is reported and replaced with
     * periodMs.
     */
    private final long calcDelay() {
        if (Clock.isUndefined(this.nextRunTime)) {
            return 0;
        }
        long dt = Clock.getTimeMs();
        long delay = this.nextRunTime - dt;
        if (delay < 0) {
            return 0;
        }
        if (delay > 86400000) {
            CrashReporter.Companion reporter = CrashReporter.Companion;
            reporter.setLongKey("delayMs", delay);
            reporter.logException(new IllegalStateException("delay exceeds a day, replaced with regular delay"));
            return periodMs;
        }
        return delay;
    }

    private final long calcNextPeriod() {
        long now = Clock.getLocalTimeMs();
        // Rounds the local time up to the next multiple of periodMs, always strictly ahead. With
        // periodMs 60,000, now 125,000 gives 185,000/60,000 = 3, i.e. 180,000. Now exactly 120,000
        // also gives 180,000, a full period later.
        return (now + periodMs) / periodMs * periodMs;
    }

    private final void scheduleTimer(long delayMs) {
        if (!this.seen) {
            throw new IllegalStateException("current is not seen yet");
        }
        // The delay is replaced on every arming, so the constructor's value only matters until the
        // first call.
        this.timer.setDelay(delayMs);
        this.timer.reset();
        this.timer.start();
    }

    private final void setSeen(boolean value) {
        if (this.seen == value) {
            return;
        }
        this.seen = value;
        if (!this.loaded) return;

        host.invalidate();
    }

    private final void setSwitchLocalTime(long value) {
        if (this.switchLocalTime == value) {
            return;
        }
        // Compares the day of the old switch time with the new one before storing it. A move into
        // another day starts the download count from zero.
        if (Clock.toDayIndex(this.switchLocalTime) != Clock.toDayIndex(value)) {
            setTodayDownloadCount(0);
        }
        this.switchLocalTime = value;
        if (!this.loaded) return;

        host.invalidate();
    }

    private final void setTodayDownloadCount(long value) {
        if (this.todayDownloadCount == value) {
            return;
        }
        this.todayDownloadCount = value;
        if (!this.loaded) return;

        host.invalidate();
    }

    /**
     * Decides how to switch. It does nothing if current is unseen or no next exists. It switches
     * immediately if the switch time is undefined or already reached. Otherwise it arms the timer
     * for the remaining time, capped at one day.
     */
    private final void scheduleNextSwitch() {
        if (!this.seen) {
            // next landscape schedule if current was not seen is discarded
            return;
        }

        if (nextId == null) {
            return;
        }

        if (Clock.isUndefined(switchLocalTime)) {
            advanceToNext();
            return;
        }

        long now = Clock.getLocalTimeMs();
        long delta = switchLocalTime - now;
        if (delta <= 0) {
            advanceToNext();
            return;
        }

        if (delta > 86400000) {
            // it should not be more than 24 hours
            CrashReporter.INSTANCE.logException(new IllegalStateException("delta is longer than 24 hours, rescheduled"));
            delta = 86400000;
        }

        scheduleTimer(delta);
    }

    /**
     * Replaces the "history" array with one {"id": ...} object per entry, oldest first. Checked
     * JSON exceptions are rethrown unchecked through sneakyThrow.
     */
    private final void writeHistory(JSONObject parent) {
        try {
            JsonUtil.removeKey(parent, "history");
            JSONArray array = new JSONArray();
            parent.put("history", array);
            for (String id: history) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", id);
                array.put(jsonObject);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final void saveState(JSONObject parent) {
        // current is stored only when it differs from the default web URL, which the constructor
        // sets again anyway.
        if (!Objects.equals(currentId, LandscapeUrls.getLandscapeWebUrl("2469"))) {
            JSONObject currentNode = JsonUtil.ensureObject(parent, "current", true);
            if (currentNode == null) throw new IllegalStateException("node is null");

            JsonUtil.setString(currentNode, "id", currentId);
            JsonUtil.setBoolean(currentNode, "seen" , seen);
        } else {
            // do not keep empty nodes
            JsonUtil.removeKey(parent, "current");
        }

        if (nextId != null) {
            JSONObject nextNode = JsonUtil.ensureObject(parent, "next", true);
            if (nextNode == null) throw new IllegalStateException("node is null");

            JsonUtil.setString(nextNode, "id", nextId);
        } else {
            // do not keep empty nodes
            JsonUtil.removeKey(parent, "next");
        }
        JsonUtil.setLong(parent, "counter", counter);
        // The switch time is saved as formatted local time, and loadState parses it back with
        // Clock.parseLocalTime.
        JsonUtil.setString(parent, "switchLocalTime", Clock.formatLocalTime(switchLocalTime));
        JsonUtil.setLong(parent, "todayLandscapeDownloadCount", todayDownloadCount);
        writeHistory(parent);
    }

    private final void setNextRunTime(long value) {
        nextRunTime = value;
    }

    public final long getCounter() {
        return counter;
    }

    public final String getCurrentId() {
        return currentId;
    }

    public final boolean isSeen() {
        return seen;
    }

    public final ArrayList<String> getHistory() {
        return history;
    }

    public final String getNextId() {
        return nextId;
    }

    public final boolean isSwitchTimeReached() {
        long now = Clock.getLocalTimeMs();
        return (switchLocalTime - now) < 0;
    }

    /**
     * Call when a new landscape is downloaded
     */
    public final void onLandscapeDownloaded(String landscapeId) {
        // Recording the id makes the landscape the pending next one. If current is already seen
        // and the switch time has passed, scheduleNextSwitch switches right away.
        setNextId(landscapeId);
        setTodayDownloadCount(todayDownloadCount + 1);
        if (!Flags.isDebug) {
            // Outside debug, a third or later download on the same day is reported with the count
            // attached.
            if (todayDownloadCount > 2) {
                CrashReporter.Companion reporter = CrashReporter.Companion;
                reporter.setLongKey("todayLandscapeDownloadCount", todayDownloadCount);
                reporter.logException(new IllegalStateException("Too many landscape downloads today"));
            }
        }
        host.apply();
        scheduleNextSwitch();
    }

    public final void readHistory(JSONObject parent) throws JSONException {
        // history is cleared first, so an absent or empty array leaves it empty. Entries that are
        // not objects or have no id are skipped.
        history.clear();

        JSONArray array = JsonUtil.getArray(parent, "history");
        if (array == null) return;

        int length = array.length();
        // This guard keeps the do-while from reading index 0 of an empty array.
        if (length <= 0) return;

        int i = 0;
        do{
            JSONObject jsonObject = array.getJSONObject(i);
            if (jsonObject != null) {
                String id = JsonUtil.getString(jsonObject, "id");
                if (id != null) {
                    history.add(id);
                }
            }

            i = i + 1;
        }while (i < length);
    }

    public final void loadState(JSONObject json) throws JSONException {
        // A missing "current" node leaves the existing currentId and seen values in place.
        JSONObject currentNode = JsonUtil.getObject(json, "current", false);
        if (currentNode != null) {
            String id = JsonUtil.getString(currentNode, "id");
            if (id == null) throw new IllegalStateException("current id is null");

            setCurrentId(id);
            setSeen(JsonUtil.getBoolean(currentNode, "seen", false));
        }

        // next is reset before reading, so a missing "next" node clears any earlier value.
        setNextId(null);

        JSONObject nextNode = JsonUtil.getObject(json, "next", false);
        if (nextNode != null) {
            setNextId(JsonUtil.getString(nextNode, "id"));
        }

        // Set at this point, so current, seen and next load silently while counter, switch time
        // and download count invalidate the host when they change.
        loaded = true;
        setCounter(JsonUtil.getLong(json, "counter", 0L));
        setSwitchLocalTime(Clock.parseLocalTime(JsonUtil.getString(json, "switchLocalTime")));
        setTodayDownloadCount(JsonUtil.getLong(json, "todayLandscapeDownloadCount", 0L));
        readHistory(json);
    }

    /**
     * Must run on the app thread. The unique name with REPLACE means a new request supersedes any
     * pending download, so at most one is queued. Debug builds retry with a linear 10-second
     * backoff.
     */
    public final void scheduleWork(long delayMs) {
        AndroidApp.Companion.geti().assertThread();
        WorkRequest.Builder builder = (DownloadRandomLandscapeWorker.FACTORY.createWorkRequest());
        if (Flags.isDebug) {
            builder.setBackoffCriteria(BackoffPolicy.LINEAR, 10L, TimeUnit.SECONDS);
        }
        builder.setInitialDelay(delayMs, TimeUnit.MILLISECONDS);
        OneTimeWorkRequest request = (OneTimeWorkRequest) builder.build();
        WorkManager workManager = WorkManager.getInstance(AndroidApp.Companion.geti().getContext());
        workManager.enqueueUniqueWork("random_landscape_download", ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * Called when the current landscape is about to be shown. It queues a download if there is no
     * next. On first showing it marks current seen and, if no switch time exists, sets one at the
     * next period boundary. It then applies the changes, tries to schedule the switch, and returns
     * the id to show.
     */
    public final String prepareCurrent() {
        AndroidApp.Companion.geti().assertThread();

        if (nextId == null) {
            scheduleWork(calcDelay());
        }

        if (!seen) {
            setSeen(true);
            if (Clock.isUndefined(switchLocalTime)) {
                setSwitchLocalTime(calcNextPeriod());
            }
        }

        host.apply();
        scheduleNextSwitch();
        return currentId;
    }

    public final String pickNext() {
        return prepareCurrent();
    }

    public final void setCounter(long value) {
        if (this.counter == value) {
            return;
        }
        this.counter = value;
        if (!this.loaded) return;

        host.invalidate();
    }

    public final void setCurrentId(String value) {
        if (Objects.equals(currentId, value)) {
            return;
        }
        currentId = value;
        if (!this.loaded) return;

        host.invalidate();
    }

    public final void setNextId(String value) {
        if (Objects.equals(nextId, value)) {
            return;
        }
        nextId = value;
        if (!this.loaded) return;

        host.invalidate();
    }

    public final void start() {
        // Debug builds other than Huawei switch every 60,000 ms instead of every 86,400,000 ms.
        // This must happen before any switch time is computed.
        if (Flags.isDebug && PurchaseConfig.store != DebugConfig.StoreVendor.HUAWEI) {
            this.periodMs = 60000;
        }
        timer.onTick.add(timerListener);
        if (nextId == null) {
            return;
        }
        scheduleNextSwitch();
    }

    /**
     * Makes the next landscape current and schedules the next download
     */
    public final void advanceToNext() {
        AndroidApp.Companion.geti().assertThread();
        if (!seen) {
            throw new IllegalStateException("current is not seen yet");
        }

        // Removing before adding moves currentId to the end without duplicates. When an eighth
        // distinct id arrives, index 0, the oldest, is dropped.
        history.remove(currentId);
        history.add(currentId);
        if (history.size() > maxHistory) {
            history.remove(0);
        }
        if (nextId == null) throw new IllegalStateException("nextId is null unexpectedly");

        setCurrentId(nextId);
        setCounter(counter + 1L);
        setSeen(false);
        setNextId(null);
        // The switch may come from scheduleNextSwitch rather than the timer, so a timer still
        // running would fire a second switch.
        if (timer.isRunning()) {
            timer.stop();
        }

        setSwitchLocalTime(calcNextPeriod());
        host.apply();
        EventFlow.dispatch$default(onChange, null, 1, null);
        // If the timer listener has just set nextRunTime, the download waits for that random
        // delay. A past or undefined nextRunTime gives 0, so the download runs immediately.
        scheduleWork(calcDelay());
    }

    // Rethrows checked JSON exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
