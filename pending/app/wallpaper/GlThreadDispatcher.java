package app.wallpaper;

import android.opengl.GLSurfaceView;

import app.thread.ThreadController;
import kotlin.c0.c.a;
import kotlin.c0.d.q;
import kotlin.w;
import rs.lib.mp.LibRunnable;

public final class GlThreadDispatcher extends ThreadController {
   private final GLSurfaceView view;

   /**
    * Tasks posted here run on the GL thread of this view through queueEvent.
    */
   public GlThreadDispatcher(GLSurfaceView view) {
      super();
      q.f(view, "view");
      this.view = view;
   }

   private static final void runLambdaTask(a task) {
      q.f(task, "$tmp0");
      task.invoke();
   }

   private static final void runRunnableTask(a task) {
      q.f(task, "$tmp0");
      task.invoke();
   }

   @Override
   public void post(LibRunnable runnable) {
      q.f(runnable, "runnable");
      a task = new PostedRunnable(runnable);
      this.view.queueEvent(() -> {
         runRunnableTask(task);
      });
   }

   @Override
   public void postLambda(a<w> lambda) {
      q.f(lambda, "lambda");
      a task = new PostedLambda(lambda);
      this.view.queueEvent(() -> {
         runLambdaTask(task);
      });
   }
}
