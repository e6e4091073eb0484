/*
 * Periodic WorkManager job that runs WeatherCachePurgeTask. startWork builds a future through
 * WeatherCachePurgeResolver, which calls runTask; a MainThreadTask queued on the host then stores
 * the completer and starts the task. The task's finish signal completes the future with success. A
 * listener on MainThreadExecutor cancels the running task if the future is cancelled. task is
 * non-null only while a purge runs, and both completion paths check and clear it.
 */
package yo.host.worker;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.TimeUnit;

import rs.lib.mp.Flags;
import rs.lib.mp.MainThreadTask;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.Logger;

import yo.host.Host;

public class WeatherCachePurgeWorker extends ListenableWorker {
   private CallbackToFutureAdapter.Completer<Result> completer;
   private WeatherCachePurgeTask task;

   public WeatherCachePurgeWorker(Context context, WorkerParameters workerParameters) {
      super(context, workerParameters);
   }

   /**
    * Schedules the purge every 8 days, or every 45 minutes when Flags.debug is set. It uses the
    * unique name weather_cache with KEEP, so a repeated call leaves an existing schedule and its
    * timing in place.
    */
   public static void enqueue(Context context) {
      Logger.log("WeatherCachePurgeWorker", "enqueue");
      long interval = 8L;
      TimeUnit timeUnit = TimeUnit.DAYS;
      if(Flags.debug) {
         interval = 45L;
         timeUnit = TimeUnit.MINUTES;
      }

      Constraints constraints = new Constraints.Builder().build();
      PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(WeatherCachePurgeWorker.class, interval, timeUnit)
            .addTag("weather_cache")
            .setConstraints(constraints)
            .build();
      WorkManager.getInstance(context).enqueueUniquePeriodicWork("weather_cache", ExistingPeriodicWorkPolicy.KEEP, request);
   }

   /**
    * The null check stops a finish signal that arrives after onWorkerCancel from completing an
    * already cancelled future.
    */
   private void onTaskFinished(LibEvent event) {
      Logger.log("WeatherCachePurgeWorker", "finished");
      if(this.task != null) {
         this.task = null;
         this.completer.set(Result.success());
      }
   }

   /**
    * Returns the worker as the future's debug tag. The completer is stored only later, when the
    * queued task runs.
    */
   private Object requestTask(final CallbackToFutureAdapter.Completer<Result> completer) {
      Host.geti().startLoad(new MainThreadTask() {
         @Override
         public void run() {
            WeatherCachePurgeWorker.this.setCompleterAndStart(completer);
         }
      });
      return this;
   }

   private void setCompleterAndStart(CallbackToFutureAdapter.Completer<Result> completer) {
      this.completer = completer;
      this.startTask();
   }

   public Object runTask(CallbackToFutureAdapter.Completer<Result> completer) {
      return this.requestTask(completer);
   }

   /**
    * Runs after the future completes. Only cancellation needs handling here, since success is set
    * by onTaskFinished.
    */
   private void onFutureDone(ListenableFuture future) {
      if(future.isCancelled()) {
         this.onWorkerCancel();
      }
   }

   private void onWorkerCancel() {
      Logger.log("WeatherCachePurgeWorker", "onWorkerCancel");
      if(this.task != null) {
         this.task.cancel();
         this.task = null;
      }
   }

   @Override
   public ListenableFuture<Result> startWork() {
      Logger.log("WeatherCachePurgeWorker", "startWork");
      final WeatherCachePurgeWorker that = this;
      final ListenableFuture future = CallbackToFutureAdapter.getFuture(new WeatherCachePurgeResolver(that));
      Runnable r = new Runnable() {
         @Override
         public void run() {
            that.onFutureDone(future);
         }
      };
      future.addListener(r, MainThreadExecutor.Companion.getInstance());
      return future;
   }

   /**
    * Creates a fresh task for each run and subscribes to its finish signal before start, so the
    * signal cannot fire before the listener is attached.
    */
   private void startTask() {
      Logger.log("WeatherCachePurgeWorker", "startTask");
      this.task = new WeatherCachePurgeTask();
      this.task.onFinishSignal.add(event -> WeatherCachePurgeWorker.this.onTaskFinished(event));
      this.task.start();
   }
}
