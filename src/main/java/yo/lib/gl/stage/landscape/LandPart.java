/*
 * Land layer of a landscape that ignores parallax and, once attached, names its display object
 * after itself.
 */
package yo.lib.gl.stage.landscape;

import app.landscape.LandscapePart;

import rs.lib.mp.display.DisplayObject;

public final class LandPart extends LandscapePart {
  public LandPart() {
    super("land", null, 2, null);
    this.name = "land";
  }

  @Override
  protected void doReflectParallax() {
    // do nothing
  }

  @Override
  protected void doAttach() {
    super.doAttach();
    DisplayObject displayObject = this.dob;
    // super.doAttach() must have produced the display object, or attaching fails here.
    if (displayObject == null) {
      throw new IllegalStateException("Required value was null.");
    }
    displayObject.name = this.name;
  }
}
