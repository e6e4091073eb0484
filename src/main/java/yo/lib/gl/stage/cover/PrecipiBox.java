/*
 * Precipitation layer that owns one rain box and one snow box. It adds both to its container after
 * attach and keeps their play state in step with its own. Both are sized to the landscape viewport
 * once that viewport is known. Detaching stops both from playing but leaves them in the container.
 */
package yo.lib.gl.stage.cover;

import kotlin.jvm.internal.Intrinsics;

import app.landscape.region.context.LandscapeContext;

import rs.lib.mp.layout.box.Box;

import yo.lib.gl.stage.cover.rain.RainBox;
import yo.lib.gl.stage.cover.snow.SnowBox;
import yo.lib.gl.stage.landscape.MpPrecipiBox;

public final class PrecipiBox extends MpPrecipiBox {
  private final RainBox rainBox;
  private final SnowBox snowBox;

  public PrecipiBox(LandscapeContext context) {
    super();
    Intrinsics.checkNotNullParameter(context, "context");
    this.rainBox = new RainBox(context);
    this.snowBox = new SnowBox(context);
    this.name = "precipBox";
  }

  @Override
  protected void doAfterAttach() {
    super.doAfterAttach();
    // The boxes are added in this order, rain first and then snow.
    getContainer().addChild(this.rainBox);
    getContainer().addChild(this.snowBox);
    RainBox rainBox = this.rainBox;
    SnowBox snowBox = this.snowBox;
    boolean play = isPlay();
    rainBox.setPlay(play);
    snowBox.setPlay(play);
  }

  @Override
  protected void doDetach() {
    this.rainBox.setPlay(false);
    this.snowBox.setPlay(false);
  }

  @Override
    protected void doLayout() {
        Box rainBox = this.rainBox;
        Box snowBox = this.snowBox;
        int vw = this.getLandscape().getViewportWidth();
        int vh = this.getLandscape().getViewportHeight();
        // A width or height of -1 means the viewport is not set yet, so the boxes keep their
        // previous size.
        if (vw != -1 && vh != -1) {
            snowBox.setSize((float)vw, (float)vh);
            rainBox.setSize((float)vw, (float)vh);
        }
    }

  @Override
  protected void doPlay(boolean play) {
    RainBox rainBox = this.rainBox;
    SnowBox snowBox = this.snowBox;
    // Both boxes follow isPlay() rather than the argument passed in.
    boolean actualPlay = isPlay();
    rainBox.setPlay(actualPlay);
    snowBox.setPlay(actualPlay);
  }

  public final RainBox getRainBox() {
    return this.rainBox;
  }

  public final SnowBox getSnowBox() {
    return this.snowBox;
  }
}
