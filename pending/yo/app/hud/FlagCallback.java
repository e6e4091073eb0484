/*
 * A no-argument callback that, when invoked, passes its stored flag to the target's setFlag and
 * returns null.
 */
package yo.app.hud;

import kotlin.jvm.functions.Function0;

public final class FlagCallback implements Function0 {
   public final FlagSource target;
   public final boolean flag;

   public FlagCallback(FlagSource target, boolean flag) {
      this.target = target;
      this.flag = flag;
   }

   @Override
   public final Object invoke() {
      this.target.setFlag(this.flag);
      return null;
   }
}
