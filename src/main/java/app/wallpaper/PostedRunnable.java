/*
 * Kotlin Function0 of arity 0 wrapping a LibRunnable: invoke runs the runnable and returns Unit,
 * so GlThreadDispatcher can queue it like a lambda.
 */
package app.wallpaper;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;
import rs.lib.mp.LibRunnable;

final class PostedRunnable extends Lambda implements Function0 {
   final LibRunnable runnable;

   @Override
   public Object invoke() {
      this.invokeRunnable();
      return Unit.INSTANCE;
   }

   public final void invokeRunnable() {
      this.runnable.run();
   }

   PostedRunnable(LibRunnable runnable) {
      super(0);
      this.runnable = runnable;
   }
}
