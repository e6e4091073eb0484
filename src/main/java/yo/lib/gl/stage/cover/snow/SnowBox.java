/*
 * Shows falling snow over the landscape through a single SnowSheet child that is created lazily.
 * The sheet is built the first time content becomes visible. Until then, every method except
 * doDispose that reads it throws an uninitialized-property exception, so layout and stage changes
 * must come after that first showing. On weather or full stage changes, update() reads
 * precipitation and pushes visibility, density, mode, wind speed and light color into the sheet;
 * on light-only changes just the color is refreshed. Play, visibility, size and disposal are
 * forwarded to the sheet.
 */
package yo.lib.gl.stage.cover.snow;

import rs.lib.mp.event.DeltaEvent;
import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

import app.weather.PrecipitationTables;
import app.weather.forecast.PrecipitationData;
import app.core.textures.CoreView;
import app.landscape.region.context.LandscapeContext;
import app.landscape.region.context.LandscapeDelta;
import app.texture.BaseTexture;
import lib.android.util.PathUtils;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.Logger;
import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;

import yo.lib.gl.stage.StagePartBox;

public final class SnowBox extends StagePartBox {
	/**
	 * Null until doContentVisible(true) first runs; after that the same sheet is reused.
	 */
	private SnowSheet sheet;
	/**
	 * Scratch color filled by the landscape context in reflectLight; only its first three
	 * components are copied into the sheet.
	 */
	private final float[] lightColor;

	public SnowBox(LandscapeContext landscapeContext) {
		super(landscapeContext);
		this.lightColor = ColorUtils.createColorVector();
	}

	/**
	 * Falls back to 5 and logs when the context reports NaN, so the sheet always receives a
	 * number.
	 */
	private final float findSnowWindSpeed() {
		float value = this.getLandscapeContext().getWindSpeed();
		if (Float.isNaN(value)) {
			Logger.logSevere("SnowView.findSnowWindSpeed(), wind speed is unknown.");
			value = 5.0F;
		}

		return value;
	}

	private final void reflectLight() {
		LandscapeContext context = this.getLandscapeContext();
		// Fills lightColor with the sky color for the "air_snow" key; the sheet's alpha component
		// keeps whatever value it had.
		context.drawSkyDefault(this.lightColor, 0.0F, "air_snow");
		SnowSheet sheet = this.sheet;
		if (sheet == null) {
			Intrinsics.throwUninitializedPropertyAccessException("sheet");
			throw null;
		} else {
			float[] colorVector = sheet.getColorVector();
			colorVector[0] = this.lightColor[0];
			colorVector[1] = this.lightColor[1];
			colorVector[2] = this.lightColor[2];
		}
	}

	/**
	 * The sheet is visible only for snow or freezing precipitation; the other settings are pushed
	 * only while visible, so a hidden sheet keeps its last density, mode and wind.
	 */
	private final void update() {
		PrecipitationData precipitation = this.getLandscapeContext().momentModel.getWeather().sky.precipitation;
		boolean visible;
		if (!precipitation.isSnow() && !precipitation.isFreezing()) {
			visible = false;
		} else {
			visible = true;
		}

		SnowSheet sheet = this.sheet;
		if (sheet == null) {
			Intrinsics.throwUninitializedPropertyAccessException("sheet");
			throw null;
		} else {
			sheet.setVisible(visible);
			if (visible) {
				// A missing intensity and "unknown" both map to "regular" before the table lookup.
				String intensity = precipitation.intensity;
				if (intensity == null) {
					Logger.logSevere("Snow intensity is missing");
					intensity = "regular";
				}

				if(PathUtils.isEqual(intensity, "unknown")) intensity = "regular";

				Float scale = (Float)PrecipitationTables.scales.get(intensity);
				// An intensity absent from the table is reported and replaced by "regular"; if the
				// table has no "regular" entry either, update throws.
				if (scale == null) {
					CrashReporter.Companion.reportException((Throwable)(new IllegalStateException("Unexpected intensity, intensity=" + intensity)));
					HashMap scales = PrecipitationTables.scales;
					Object regularScale = scales.get("regular");
					if (regularScale == null) {
						throw new IllegalStateException("Required value was null.");
					} else {
						scale = (Float)regularScale;
						intensity = "regular";
					}
				}

				float density = scale.floatValue();
				// A NaN table value yields density 0.5 instead.
				if (Float.isNaN(density)) {
					Logger.logSevere("SnowBox.update(), invalid intensity. intensity = \"" + intensity + "\"");
					density = 0.5F;
				}

				SnowSheet currentSheet = this.sheet;
				if (currentSheet == null) {
					Intrinsics.throwUninitializedPropertyAccessException("sheet");
					throw null;
				} else {
					currentSheet.setDensity(density);
					currentSheet = this.sheet;
					if (currentSheet == null) {
						Intrinsics.throwUninitializedPropertyAccessException("sheet");
						throw null;
					} else {
						currentSheet.setMode(precipitation.mode);
						float windSpeed = this.findSnowWindSpeed();
						currentSheet = this.sheet;
						if (currentSheet == null) {
							Intrinsics.throwUninitializedPropertyAccessException("sheet");
							throw null;
						} else {
							currentSheet.setWindSpeedMs(windSpeed);
							// A visible update ends with a light refresh, so callers of update
							// need not call reflectLight separately.
							this.reflectLight();
						}
					}
				}
			}
		}
	}

	@Override
	protected void doContentPlay(boolean play) {
		SnowSheet sheet = this.sheet;
		if (sheet == null) {
			Intrinsics.throwUninitializedPropertyAccessException("sheet");
			throw null;
		} else {
			sheet.setPlay(play);
		}
	}

	@Override
	protected void doContentVisible(boolean visible) {
		if (!visible) {
			SnowSheet sheet = this.sheet;
			if (sheet == null) {
				Intrinsics.throwUninitializedPropertyAccessException("sheet");
				throw null;
			} else {
				sheet.setEnabled(false);
			}
		} else {
			SnowSheet sheet;
			if (this.sheet == null) {
				BaseTexture texture = (BaseTexture) CoreView.Companion.getInstance().getCoreTexturesRepo().getSnowTexture().getTexture();
				this.sheet = new SnowSheet(texture);
				sheet = this.sheet;
				if (sheet == null) {
					Intrinsics.throwUninitializedPropertyAccessException("sheet");
					throw null;
				}

				// Starts hidden so that update decides from the weather whether snow shows.
				sheet.setVisible(false);
				sheet = this.sheet;
				if (sheet == null) {
					Intrinsics.throwUninitializedPropertyAccessException("sheet");
					throw null;
				}

				sheet.setEnabled(this.isContentVisible());
				sheet = this.sheet;
				if (sheet == null) {
					Intrinsics.throwUninitializedPropertyAccessException("sheet");
					throw null;
				}

				sheet.setPlay(this.isContentPlay());
				sheet = this.sheet;
				if (sheet == null) {
					Intrinsics.throwUninitializedPropertyAccessException("sheet");
					throw null;
				}

				this.addChild(sheet);
			}

			// update runs before enabling, so by the time the sheet is enabled its density, mode
			// and wind already match the weather.
			this.update();
			sheet = this.sheet;
			if (sheet == null) {
				Intrinsics.throwUninitializedPropertyAccessException("sheet");
				throw null;
			} else {
				sheet.setEnabled(true);
			}
		}
	}

	@Override
	protected void doDispose() {
		// The sheet may never have been created if content was never shown; in that case only the
		// base disposal runs.
		DisplayObject displayObject = this.sheet;
		if (displayObject != null) {
			if (displayObject == null) {
				Intrinsics.throwUninitializedPropertyAccessException("sheet");
				throw null;
			}

			if (!displayObject.isDisposed()) {
				displayObject = this.sheet;
				if (displayObject == null) {
					Intrinsics.throwUninitializedPropertyAccessException("sheet");
					throw null;
				}

				displayObject.dispose();
			}
		}

		super.doDispose();
	}

	@Override
	protected void doLayout() {
		SnowSheet sheet = this.sheet;
		if (sheet == null) {
			Intrinsics.throwUninitializedPropertyAccessException("sheet");
			throw null;
		} else {
			// The sheet stores the diagonal of this size; placing it at half width and height puts
			// its origin in the middle of the box.
			sheet.setSize((int)this.getWidth(), (int)this.getHeight());
			SnowSheet currentSheet = this.sheet;
			if (currentSheet == null) {
				Intrinsics.throwUninitializedPropertyAccessException("sheet");
				throw null;
			} else {
				currentSheet.setX(this.getWidth() / 2.0f);
				currentSheet = this.sheet;
				if (currentSheet == null) {
					Intrinsics.throwUninitializedPropertyAccessException("sheet");
					throw null;
				} else {
					currentSheet.setY(this.getHeight() / 2.0f);
				}
			}
		}
	}

	@Override
	protected void doStageChange(DeltaEvent e) {
		Intrinsics.checkNotNullParameter(e, "e");
		LandscapeDelta delta = (LandscapeDelta)e.data;
		// Full or weather changes rerun update; a change of light alone only recolors.
		if (!delta.allChanged && !delta.weatherChanged) {
			if (delta.lightChanged) {
				this.reflectLight();
			}
		} else {
			this.update();
		}
	}
}
