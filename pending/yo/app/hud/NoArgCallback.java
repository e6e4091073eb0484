/*
 * A no-argument callback that calls perform on its stored target each time it is invoked, and
 * returns null.
 */
package yo.app.hud;

import kotlin.jvm.functions.Function0;

public final class NoArgCallback implements Function0 {
   public final ActionSource target;

   public NoArgCallback(ActionSource target) {
      this.target = target;
   }

   @Override
   public final Object invoke() {
      this.target.perform();
      return null;
   }
}
