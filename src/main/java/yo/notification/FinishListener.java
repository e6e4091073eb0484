/*
 * Completes a weather worker's future when its task sequence finishes. The result is success if
 * the ParentTask succeeded, otherwise retry so WorkManager schedules the work again. The completer
 * is read from the worker when the event fires, because the worker sets it asynchronously.
 */
package yo.notification;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.task.ParentTask;

public final class FinishListener implements LibEventListener<LibEvent> {
  final ParentTask task;
  final AbstractWeatherUpdateWorker worker;

  FinishListener(ParentTask task, AbstractWeatherUpdateWorker worker) {
    this.task = task;
    this.worker = worker;
  }

  @Override
  public void onEvent(LibEvent e) {
    ListenableWorker.Result result = ListenableWorker.Result.success();
    if (!this.task.isSuccess()) {
      result = ListenableWorker.Result.retry();
    }
    CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer = AbstractWeatherUpdateWorker.getCompleter(this.worker);
    completer.set(result);
  }
}
