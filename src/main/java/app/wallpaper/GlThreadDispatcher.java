/*
 * ThreadController tied to a GLSurfaceView's render thread. Immediate posts go through queueEvent,
 * which runs them on that thread. Delayed posts first wait on a main-looper Handler and are then
 * queued the same way. The constructor records and registers the calling thread, so it must run on
 * the render thread. post and postLambda wrap their argument in a Kotlin Function0 before queueing
 * it.
 */
package app.wallpaper;

import android.opengl.GLSurfaceView;

import rs.lib.mp.thread.ThreadController;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import rs.lib.mp.LibRunnable;

public final class GlThreadDispatcher extends ThreadController {
   private final GLSurfaceView view;

   public GlThreadDispatcher(GLSurfaceView view) {
      super();
      Intrinsics.checkNotNullParameter(view, "view");
      this.view = view;
      // Made by the renderer on its GL thread (onSurfaceCreated), so that thread is the one it
      // stands for.
      setThread(Thread.currentThread());
      ThreadController.register(Thread.currentThread(), this);
   }

   /**
    * Runs the wrapped task on the GL thread when the queued event executes.
    */
   private static final void runLambdaTask(Function0 task) {
      Intrinsics.checkNotNullParameter(task, "task");
      task.invoke();
   }

   private static final void runRunnableTask(Function0 task) {
      Intrinsics.checkNotNullParameter(task, "task");
      task.invoke();
   }

   @Override
   public void post(LibRunnable runnable) {
      Intrinsics.checkNotNullParameter(runnable, "runnable");
      Function0 task = new PostedRunnable(runnable);
      this.view.queueEvent(() -> {
         runRunnableTask(task);
      });
   }

   @Override
   public void postLambda(Function0<Unit> lambda) {
      Intrinsics.checkNotNullParameter(lambda, "lambda");
      Function0 task = new PostedLambda(lambda);
      this.view.queueEvent(() -> {
         runLambdaTask(task);
      });
   }

   /** Delayed posts wait on the main looper, then queue to the GL thread (it has no looper). */
   private final android.os.Handler delayHandler = new android.os.Handler(android.os.Looper.getMainLooper());

   @Override
   protected void doPost(Runnable runnable) {
      this.view.queueEvent(runnable);
   }

   @Override
   protected void doPostDelayed(Runnable runnable, long delayMs) {
      // The runnable also serves as the message token, which lets doRemove cancel it while it is
      // still waiting on the main looper. Once it has been queued to the GL thread, it can no
      // longer be removed.
      delayHandler.postAtTime(() -> this.view.queueEvent(runnable), runnable,
            android.os.SystemClock.uptimeMillis() + delayMs);
   }

   @Override
   protected void doRemove(Runnable runnable) {
      delayHandler.removeCallbacksAndMessages(runnable);
   }
}
