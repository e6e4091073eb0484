package app.wallpaper;

import kotlin.c0.c.a;
import kotlin.c0.d.r;
import kotlin.w;

/**
 * Wraps a function so it runs through the same no-argument invoke path.
 */
final class PostedLambda extends r implements a {
   final a<w> lambda;

   @Override
   public Object invoke() {
      this.invokeLambda();
      return w.a;
   }

   public final void invokeLambda() {
      this.lambda.invoke();
   }

   PostedLambda(a<w> lambda) {
      super(0);
      this.lambda = lambda;
   }
}
