/*
 * Runs a background weather refresh for one location as a WorkManager worker. startWork first
 * calls the subclass's prepareWork, then creates a future and queues a runnable through
 * Host.requestLoad that stores the future's completer and calls checkWeather. checkWeather runs
 * requests from the location's current and forecast weather loaders in one ParentTask, and a
 * FinishListener completes the future with success or retry when the task finishes. When the
 * future completes, including by cancellation from outside, a listener on the main-thread executor
 * cancels any unfinished tasks and then calls the subclass's complete.
 */
package yo.notification;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import rs.lib.mp.Logger;
import lib.android.util.PathUtils;

import rs.lib.mp.MpRunnable;
import rs.lib.mp.task.ParentTask;

import app.core.lib.model.weather.WeatherTask;
import app.weather.WeatherRequest;

import yo.host.Host;
import yo.host.worker.MainThreadExecutor;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.weather.LocationWeather;
import yo.lib.mp.model.location.weather.CurrentWeatherLoader;
import yo.lib.mp.model.location.weather.ForecastWeatherLoader;

public abstract class AbstractWeatherUpdateWorker extends ListenableWorker {
  public static final Companion Companion = new Companion();

  private final String logTag;
  /**
   * Assigned inside the queued runnable just before checkWeather runs; FinishListener reads it
   * through getCompleter when the tasks finish.
   */
  private CallbackToFutureAdapter.Completer<ListenableWorker.Result> myCompleter;

  private Location2 location;
  /**
   * Assigned only once both loads are queued; the future's listener cancels it if the work ends
   * before the tasks finish.
   */
  private ParentTask taskSequence;

  /**
   * @param myLogTag      log tag
   * @param appContext    The application {@link Context}
   * @param workerParams  Parameters to setup the internal state of this worker
   */
  public AbstractWeatherUpdateWorker(String myLogTag, Context appContext, androidx.work.WorkerParameters workerParams) {
    super(appContext, workerParams);
    this.logTag = myLogTag;
  }

  /**
   * Must be set before checkWeather runs; if the location is still null there, checkWeather
   * returns without completing the future.
   */
  protected final void setLocation(Location2 location) {
    this.location = location;
  }

  public static final CallbackToFutureAdapter.Completer<ListenableWorker.Result> getCompleter(AbstractWeatherUpdateWorker worker) {
    return worker.myCompleter;
  }

  private final void checkWeather() {
    Logger.logTagged(this.logTag, "checkWeather");
    PathUtils.assertNull(taskSequence, "Ouch!");
    // A subclass that declines the check gets a cancelled future, which still runs the completion
    // listener added in startWork.
    if (!this.shouldCheckWeather()) {
      CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer = this.myCompleter;
      completer.setCancelled();
      return;
    }
    PathUtils.assertNotNull(location, "Location null");
    final Location2 location = this.location;
    if (location == null) {
      return;
    }

    final LocationWeather components = location.weather;
    final CurrentWeatherLoader weather = components.current;
    ForecastWeatherLoader weatherUpdater = components.forecast;

    ParentTask taskSequence = new ParentTask();

    // Both weather loads run one after another.
    WeatherRequest request = weather.createRequest();
    request.setManual(false);
    WeatherTask forecastLoadJob = new WeatherTask(request);
    taskSequence.add(forecastLoadJob, false, "successive");

    request = weatherUpdater.createRequest();
    request.setManual(false);
    WeatherTask contextLoadJob = new WeatherTask(request);
    taskSequence.add(contextLoadJob, false, "successive");

    // Stored before start so the future's listener can cancel the running sequence; once ensures
    // the finish listener fires a single time.
    this.taskSequence = taskSequence;
    taskSequence.onFinishSignal.once(new FinishListener(taskSequence, this));
    taskSequence.start();
  }

  @Override
  public ListenableFuture<ListenableWorker.Result> startWork() {
    prepareWork();

    Data data = this.getInputData();
    // A missing "reason" input is logged as Unknown.
    String reason = (data.getString("reason") != null) ? data.getString("reason") : "Unknown";
    Logger.logTaggedFormat(this.logTag, "startWork: reason=%s", reason);

    AbstractWeatherUpdateWorker worker = this;
    ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture(completer -> {

      MpRunnable runnable = new MpRunnable() {
        @Override
        public void run() {
          myCompleter = completer;
          checkWeather();
        }
      };

      // CallbackToFutureAdapter uses the value returned here only as a debug label for the future.
      return Host.geti().requestLoad(runnable);
    });
    future.addListener(() -> {
      ParentTask task = taskSequence;
      if ((task == null) || task.isFinished()) {
        worker.complete(future);
      } else {
        // The tasks are still running, stop them
        task.onFinishSignal.removeAll();
        task.cancel();
        taskSequence = null;
        worker.complete(future);
      }
    }, MainThreadExecutor.Companion.getInstance());
    return future;
  }

  /**
   * Called once the work future has completed.
   */
  protected abstract void complete(ListenableFuture<ListenableWorker.Result> future);

  protected abstract void prepareWork();

  protected boolean shouldCheckWeather() {
    // by default should check weather
    return true;
  }

  public static final class Companion {
    private Companion() {
    }
  }
}
