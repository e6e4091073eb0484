/*
 * Draws rain and plays its looping sound, driven by the precipitation and wind of the landscape
 * context. The rain sheet is built the first time content becomes visible. From then on, update()
 * shows or hides it and sets its wind speed, density and sound from the current weather.
 * reflectLight() derives the sheet alpha from ambient brightness and the intensity factor. Stage
 * changes call update on a weather change and reflectLight on a light change. Play and visibility
 * changes are passed through to the sheet and the sound loop.
 */
package yo.lib.gl.stage.cover.rain;

import java.util.HashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.core.textures.CoreView;
import app.landscape.region.context.LandscapeContext;
import app.landscape.region.context.LandscapeDelta;
import app.weather.PrecipitationTables;
import app.weather.forecast.PrecipitationData;

import app.sound.PooledSound;
import rs.lib.mp.sound.SoundManager;
import app.texture.BaseTexture;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.Logger;
import rs.lib.mp.color.ColorUtil;
import rs.lib.mp.event.DeltaEvent;

import yo.lib.gl.stage.StagePartBox;

public final class RainBox extends StagePartBox {
  public static final Companion Companion = new Companion(null);
  public static final float VOLUME_FACTOR = 1.0f;
  /**
   * Not set until the content first becomes visible; getSheet throws if it is read before then.
   */
  public RainSheet sheet;
  private PooledSound soundLoop;
  /**
   * The intensity the sound was last set up for; null means the loop is off or was never started.
   */
  private String intensitySoundId;

  public RainBox(LandscapeContext context) {
    super(context);
    Intrinsics.checkNotNullParameter(context, "context");
    this.name = "rainBox";
  }

  /**
   * The alpha is the brightness-mapped value times the intensity offset. For example, a brightness
   * of 0.6 maps to 0.9, and an offset of 0.5 would give 0.45.
   */
  private final void reflectLight() {
    float t = ColorUtil.getBrightness(getLandscapeContext().sky.computeAmbientColor());
    float alpha = (Float) AmbientBrightnessToRainAlphaInterpolator.INSTANCE.get(t);
    String intensity = getLandscapeContext().momentModel.getWeather().sky.precipitation.intensity;
    if (intensity == null) {
      Logger.logSevere("RainBox, intensity = null, skipped");
      return;
    }

    HashMap<String, PrecipitationTables.PrecipitationFactor> map = PrecipitationTables.factors;
    PrecipitationTables.PrecipitationFactor precipitationFactor = map.get(intensity);
    // An intensity missing from the table is reported once per call, and the "regular" factor is
    // used instead.
    if (precipitationFactor == null) {
      CrashReporter.Companion reporter = CrashReporter.Companion;
      reporter.setKey("intensity", intensity);
      reporter.reportException(new IllegalStateException("Unexpected rain intensity"));
      precipitationFactor = map.get("regular");
      if (precipitationFactor == null) {
        throw new IllegalStateException("Required value was null.");
      }
    }
    getSheet().setAlpha(alpha * precipitationFactor.offset);
  }

  private final void update() {
    PrecipitationData data = getLandscapeContext().momentModel.getWeather().sky.precipitation;
    boolean visible = data.isRain();
    getSheet().setVisible(visible);
    if (!visible) {
      this.updateSound(null);
    } else {
      String intensity = data.intensity;
      PrecipitationTables.PrecipitationFactor factor = PrecipitationTables.factors.get(intensity);
      // The table scale of the intensity is the drop density; an unknown intensity counts as regular.
      float density = (factor != null ? factor : PrecipitationTables.factors.get("regular")).scale;
      float windSpeed = getLandscapeContext().getWindSpeed();
      if (Float.isNaN(windSpeed)) {
        Logger.logSevere("RainBox.findRainAngle(), wind speed is unknown.");
        // When the wind is unknown, 5 m/s is used, the same value the sheet starts with.
        windSpeed = 5.0f;
      }
      getSheet().setWindSpeedMs(windSpeed);
      getSheet().setDensity(density);
      // The sound is updated before reflectLight, so the loop follows the weather even if
      // reflectLight returns early on a null intensity.
      this.updateSound(intensity);
      this.reflectLight();
    }
  }

  private final void updateSound(String intensity) {
    // The same intensity as last time leaves the sound untouched, so volume and pan are not
    // reapplied.
    if (Intrinsics.areEqual(this.intensitySoundId, intensity)) {
      return;
    }
    this.intensitySoundId = intensity;
    // A null intensity deactivates the existing loop but keeps it for reuse.
    if (intensity == null) {
      PooledSound pooledSound = this.soundLoop;
      if (pooledSound != null) {
        if (pooledSound == null) {
          Intrinsics.throwUninitializedPropertyAccessException("soundLoop");
          throw null;
        }
        pooledSound.setActive(false);
        return;
      }
      return;
    }
    SoundManager soundManager = this.getSoundManager();
    // intensitySoundId has already been stored at this point. Without a sound manager, a later
    // call with the same intensity therefore returns at the equality check above.
    if (soundManager == null) {
      return;
    }
    if (this.soundLoop == null) {
      // The loop is created once and reused for every later intensity.
      PooledSound pooledSoundLoop = new PooledSound(soundManager, "yolib/rain_universal1.ogg");
      this.soundLoop = pooledSoundLoop;
      if (pooledSoundLoop == null) {
        Intrinsics.throwUninitializedPropertyAccessException("soundLoop");
        throw null;
      }
      pooledSoundLoop.priority = 10;
    }
    // This works out to "light" giving 0.3, "regular" giving 0.6 and any other intensity giving
    // 1.0. The result is then clamped to the range 0..1.
    float k = 1.0f;
    float v = 1.0f * k;
    k = Intrinsics.areEqual("light", intensity) ? 0.3f : k;
    float volume = (Intrinsics.areEqual("regular", intensity) ? 0.6f : k) * v;
    PooledSound pooledSound = this.soundLoop;
    if (pooledSound == null) {
      Intrinsics.throwUninitializedPropertyAccessException("soundLoop");
      throw null;
    }
    pooledSound.setPan(0.0f);
    PooledSound pooledSound2 = this.soundLoop;
    if (pooledSound2 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("soundLoop");
      throw null;
    }
    pooledSound2.setVolume(Math.min(1.0f, Math.max(0.0f, volume)));
    PooledSound pooledSound3 = this.soundLoop;
    if (pooledSound3 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("soundLoop");
      throw null;
    }
    // The loop is enabled only while content is playing; doContentPlay toggles it later.
    pooledSound3.setEnabled(this.isContentPlay());
    PooledSound pooledSound4 = this.soundLoop;
    if (pooledSound4 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("soundLoop");
      throw null;
    }
    pooledSound4.setActive(true);
  }

  @Override
  protected void doContentPlay(boolean value) {
    getSheet().setPlay(value);
    PooledSound soundLoop = this.soundLoop;
    if (soundLoop != null) {
      if (soundLoop == null) {
        Intrinsics.throwUninitializedPropertyAccessException("soundLoop");
        throw null;
      }
      soundLoop.setEnabled(value);
    }
  }

  @Override
  protected void doContentVisible(boolean value) {
    // Hiding disables an existing sheet but keeps it. Hiding before any sheet exists does nothing.
    if (!value) {
      if (this.sheet != null) {
        getSheet().setEnabled(false);
      }
      return;
    }
    // A new sheet starts hidden with a 5 m/s wind and the current play state; update() then
    // decides whether it is shown.
    if (this.sheet == null) {
      setSheet(new RainSheet((BaseTexture) CoreView.Companion.getInstance().getCoreTexturesRepo().getRainTexture().getTexture()));
      addChild(getSheet());
      getSheet().setVisible(false);
      getSheet().setEnabled(this.isContentVisible());
      getSheet().setWindSpeedMs(5.0f);
      getSheet().setPlay(this.isContentPlay());
    }
    update();
    getSheet().setEnabled(true);
  }

  @Override
  protected void doDispose() {
    PooledSound soundLoop = this.soundLoop;
    if (soundLoop != null) {
      if (soundLoop == null) {
        Intrinsics.throwUninitializedPropertyAccessException("soundLoop");
        throw null;
      }
      soundLoop.dispose();
    }
    // The sheet is disposed only if it was created and has not already been disposed.
    if (this.sheet != null) {
      if (!getSheet().isDisposed()) {
        getSheet().dispose();
      }
    }
    super.doDispose();
  }

  @Override
  protected void doLayout() {
    getSheet().setSize((int) this.getWidth(), (int) this.getHeight());
    // The sheet's position is set to the box center; for example, an 800×600 box puts it at (400,
    // 300).
    getSheet().setX(this.getWidth() / 2.0f);
    getSheet().setY(this.getHeight() / 2.0f);
  }

  @Override
  protected void doStageChange(DeltaEvent e) {
    Intrinsics.checkNotNullParameter(e, "e");
    LandscapeDelta delta = (LandscapeDelta) e.delta;
    // A full or weather change reruns update(), which sets visibility, wind, density and sound
    // together.
    if (delta.allChanged || delta.weatherChanged) {
      this.update();
    }
    if (this.sheet == null) {
      return;
    }
    // A light change alone only recomputes the alpha, and only while the sheet is visible.
    if (delta.lightChanged && getSheet().isVisible()) {
      this.reflectLight();
    }
  }

  public final RainSheet getSheet() {
    RainSheet rainSheet = this.sheet;
    if (rainSheet != null) {
      return rainSheet;
    }
    Intrinsics.throwUninitializedPropertyAccessException("sheet");
    throw null;
  }

  public final void setSheet(RainSheet rainSheet) {
    Intrinsics.checkNotNullParameter(rainSheet, "<set-?>");
    this.sheet = rainSheet;
  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker $constructor_marker) {
      this();
    }
  }
}
