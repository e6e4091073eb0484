package app.wallpaper;

import kotlin.c0.c.a;
import kotlin.c0.d.r;
import kotlin.w;
import rs.lib.mp.LibRunnable;

/**
 * Adapts a LibRunnable to a no-argument function that returns the unit value.
 */
final class PostedRunnable extends r implements a {
   final LibRunnable runnable;

   @Override
   public Object invoke() {
      this.invokeRunnable();
      return w.a;
   }

   public final void invokeRunnable() {
      this.runnable.run();
   }

   PostedRunnable(LibRunnable runnable) {
      super(0);
      this.runnable = runnable;
   }
}
