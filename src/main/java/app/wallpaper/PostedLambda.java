/*
 * Kotlin Function0 of arity 0 that runs a Unit-returning lambda and returns Unit, so
 * GlThreadDispatcher can queue it as a task.
 */
package app.wallpaper;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

final class PostedLambda extends Lambda implements Function0 {
   final Function0<Unit> lambda;

   @Override
   public Object invoke() {
      this.invokeLambda();
      return Unit.INSTANCE;
   }

   public final void invokeLambda() {
      this.lambda.invoke();
   }

   PostedLambda(Function0<Unit> lambda) {
      super(0);
      this.lambda = lambda;
   }
}
