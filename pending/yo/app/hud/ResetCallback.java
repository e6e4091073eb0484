/*
 * A no-argument callback that calls reset on its stored controller each time it is invoked, and
 * returns null.
 */
package yo.app.hud;

import kotlin.jvm.functions.Function0;

public final class ResetCallback implements Function0 {
   public final HudController target;

   public ResetCallback(HudController target) {
      this.target = target;
   }

   @Override
   public final Object invoke() {
      this.target.reset();
      return null;
   }
}
