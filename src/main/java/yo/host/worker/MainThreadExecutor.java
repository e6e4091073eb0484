/*
 * Executor that runs each submitted Runnable by posting it to the one Handler given to
 * Companion.init. The workers pass it to ListenableFuture.addListener so their completion
 * callbacks run on that handler's thread.
 */
package yo.host.worker;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class MainThreadExecutor implements Executor {
   private static MainThreadExecutor instance;
   public static final MainThreadExecutor.Companion Companion = new MainThreadExecutor.Companion();
   private final Handler handler;

   private MainThreadExecutor(Handler handler) {
      this.handler = handler;
   }

   @Override
   public void execute(Runnable task) {
      this.handler.post(task);
   }

   public static final class Companion {
      private Companion() {
      }

      /**
       * Precondition: init has run. Otherwise this throws an Error instead of returning null.
       */
      public final MainThreadExecutor getInstance() {
         MainThreadExecutor executor = MainThreadExecutor.instance;
         if(executor == null) {
            throw new Error("NOT initialized");
         } else {
            return executor;
         }
      }

      /**
       * Each call replaces the shared instance, so an executor fetched earlier keeps posting to
       * the old handler.
       */
      public final void init(Handler handler) {
         MainThreadExecutor.instance = new MainThreadExecutor(handler);
      }
   }

   /**
    * The shared instance, as Companion.getInstance gives it; for Kotlin callers, which read the
    * name Companion as the nested class.
    */
   public static MainThreadExecutor getInstance() {
      return Companion.getInstance();
   }
}
