/*
 * Static accessors over the "wallpaper" object of the options JSON and its "sound", "shift" and
 * "parallax" sub-objects. Getters read through the read-side options and return a per-key default
 * when the key is missing. Setters fetch the object with write set to true, store the value, and
 * then invalidate the write options.
 */
package yo.wallpaper.settings;

import lib.android.json.JsonUtil;

import lib.android.DeviceInfo;

import org.json.JSONObject;

import yo.host.Host;
import yo.lib.model.repository.Options;

public class WallpaperSettings {

	private static JSONObject getWallpaperJson(boolean write) {
		JSONObject result = JsonUtil.getObject(Options.geti(write).getJson(), "wallpaper", write);
		if (write) Options.getWrite().invalidate();
		return result;
	}

	public static String getSelectedLandscapeId() {
		return JsonUtil.getString(getWallpaperJson(false), "selectedLandscapeId", null);
	}

	public static boolean isCentered() {
		return JsonUtil.getBoolean(getWallpaperJson(false), "centered", false);
	}

	private static JSONObject getSoundJson(boolean write) {
		return JsonUtil.getObject(getWallpaperJson(write), "sound", write);
	}
	
	public static float getVolume() {
		JSONObject soundJson = getSoundJson(false);
		// Data with an "enabled" flag but no "volume" maps to 0.1 when enabled and 0 otherwise, so
		// {enabled: true} gives 0.1f. Once "volume" is stored, it takes over.
		if (soundJson != null && soundJson.has("enabled") && !soundJson.has("volume")) {
			boolean enabled = JsonUtil.getBoolean(soundJson, "enabled", false);
			return enabled ? 0.1f : 0;
		}
		return JsonUtil.getFloat(soundJson, "volume", 0);
	}

	private static JSONObject getShiftJson(boolean write) {
		return JsonUtil.getObject(getWallpaperJson(write), "shift", write);
	}

	/**
	 * Shift in pixels, -1 if not set.
	 */
	public static int getShiftPx() {
		return JsonUtil.getInt(getShiftJson(false), "px", -1);
	}

	public static boolean isFullScreen() {
		// With no stored shift "enabled" value, full screen defaults to true on a low-RAM device
		// or when the widget preference "wallpaper_full_screen_default" is false. For example, a
		// device that is not low-RAM with that preference true defaults to false.
		boolean fullScreenDefault = Host.getInstance().getWidgetPreferences().getBoolean("wallpaper_full_screen_default");
		boolean defaultEnabled = DeviceInfo.getInstance().isLowRam() || !fullScreenDefault;
		return JsonUtil.getBoolean(getShiftJson(false), "enabled", defaultEnabled);
	}

	public static void setCentered(boolean value) {
		JsonUtil.setBoolean(getWallpaperJson(true), "centered", value);
		Options.getWrite().invalidate();
	}
	public static void setDarkGlass(boolean value) {
		JsonUtil.setBoolean(getWallpaperJson(true), "darkGlass", value);
		Options.getWrite().invalidate();
	}

	public static boolean isDarkGlass() {
		return JsonUtil.getBoolean(getWallpaperJson(false), "darkGlass", false);
	}

	/**
	 * Unlike most flags here, the dark status bar background and dynamic flags default to true
	 * when unset.
	 */
	public static boolean isDarkStatusBarBackground() {
		return JsonUtil.getBoolean(getWallpaperJson(false), "darkStatusBarBackground", true);
	}

	public static void setDarkStatusBarBackground(boolean value) {
		JsonUtil.setBoolean(getWallpaperJson(true), "darkStatusBarBackground", value);
		Options.getWrite().invalidate();
	}

	public static boolean isDynamic() {
		return JsonUtil.getBoolean(getWallpaperJson(false), "dynamic", true);
	}

	public static void setDynamic(boolean value) {
		JsonUtil.setBoolean(getWallpaperJson(true), "dynamic", value);
		Options.getWrite().invalidate();
	}

	public static boolean isParallaxEnabled() {
		// Reads pass write=false for both the wallpaper and parallax objects, while
		// setParallaxEnabled passes true.
		return JsonUtil.getBoolean(JsonUtil.getObject(getWallpaperJson(false), "parallax", false), "enabled", false);
	}

	public static void setParallaxEnabled(boolean value) {
		JSONObject parallaxJson = JsonUtil.getObject(getWallpaperJson(true), "parallax", true);
		JsonUtil.setBoolean(parallaxJson, "enabled", value);
		Options.getWrite().invalidate();
	}

	public static void setSelectedLandscapeId(String value) {
		JsonUtil.setString(getWallpaperJson(true), "selectedLandscapeId", value);
		Options.getWrite().invalidate();
	}

	public static void setShiftEnabled(boolean value) {
		JsonUtil.setBoolean(getShiftJson(true), "enabled", value);
		Options.getWrite().invalidate();
	}

	public static void setVolume(float value) {
		JsonUtil.setFloat(getSoundJson(true), "volume", value);
		Options.getWrite().invalidate();
	}
	
}
