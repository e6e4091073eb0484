/*
 * Runs the widget configuration screen for one appWidgetId. The host calls the setters, then
 * onCreate. onCreate wires the views, clones the global WidgetInstanceStore into a working copy,
 * and builds a preview controller. Every control change edits that working copy and redraws the
 * preview through updatePreview. saveConfig copies the choices back into the global store and
 * registers the widget. The create button can first raise a background-location warning dialog
 * before createWidgetAndFinish returns the result and closes the activity. onDestroy disposes the
 * controller, background helper and permission helper.
 */
package yo.widget;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import rs.lib.mp.Logger;
import lib.android.ui.util.UnitConverter;
import lib.android.util.PathUtils;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.locale.ErrorStrings;

import yo.app.PermissionUiController;
import yo.app.R;
import yo.host.Host;
import yo.host.LocationWarningDialog;
import yo.host.ui.location.LocationPickerActivity;
import yo.lib.android.view.YoSwitch;
import yo.lib.mp.model.location.LocationIdUtils;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.weather.LocationWeather;
import yo.widget.forecast.ForecastWidgetController;

public class WidgetConfigurator {
	private final android.app.Activity activity;
	private int appWidgetId;

	private final BackgroundHelper backgroundHelper;
	/**
	 * The global store from the host model; it is written only by saveConfig.
	 */
	private WidgetInstanceStore savedConfig;
	private LocationWarningDialog locationWarningDialog;
	/**
	 * The controller used to display the preview, null when not created or already disposed.
	 */
	private WidgetController widgetController;
	private PermissionUiController permissionHelper;
	private int widgetType;
	/**
	 * Editable clone of savedConfig that the preview controller renders, so changes stay out of
	 * the global store until saveConfig.
	 */
	private WidgetInstanceStore widgetConfig;
	private boolean locationHidden;
	private TextView locationNameView;
	/**
	 * Location shown and registered; "#home" means the home location and is treated specially in
	 * naming and permission checks.
	 */
	private String locationId;
	/**
	 * Set by the host before onCreate; it changes where the location comes from, shows the create
	 * button and skips saving in onPause.
	 */
	private boolean reconfiguring;

	private YoSwitch showLocationSwitch;
	private SeekBar alphaSeekBar;
	private YoSwitch showControlsSwitch;
	private YoSwitch roundedCornersSwitch;
	private LibEventListener<String> locationChangedListener = new LibEventListener<String>() {
		@Override
		public void onEvent(String locationId) {
			widgetConfig.setBackground(locationId);
			updatePreview();
		}
	};
	private LibEventListener<Integer> themeChangedListener = new LibEventListener<Integer>() {
		@Override
		public void onEvent(Integer n) {
			// For any theme value other than 2, the transparency bar is resynced with the working
			// alpha. The preview is redrawn only once the controller exists, since updatePreview
			// needs it.
			if (2 != n)
			{
				alphaSeekBar.setProgress(Math.round((1 - widgetConfig.getAlpha()) * 100));
			}
			
			if (widgetController == null) {
				return;
			}

			refreshForecastWidget();
			updatePreview();
		}
	};
	private WidgetVisibilityFlags visibilityFlags = new WidgetVisibilityFlags();
	private YoSwitch boldFontSwitch;

	private LibEventListener dialogClosedListener = new LibEventListener() {
		@Override
		public void onEvent(Object event) {
			// The dialog reference is cleared before acting, so a later warning builds a fresh
			// dialog. Result 3 abandons creation; any other result goes on to create the widget.
			int dialogResult = locationWarningDialog.getResult();
			locationWarningDialog = null;
			if (dialogResult == 3) {
				return;
			}
			createWidgetAndFinish();
		}
	};
	/**
	 * Runs instead of finishing the activity when the location section is hidden.
	 */
	public Runnable finishAction = null;

	public WidgetConfigurator(Activity activity) {
		this.activity = activity;
		permissionHelper = new PermissionUiController(activity);
		backgroundHelper = new BackgroundHelper(activity);
	}

	private void onRoundedCornersChanged(CompoundButton buttonView, boolean isChecked) {
		widgetConfig.roundedCorners = isChecked;
		refreshForecastWidget();
		updatePreview();
	}

	/**
	 * The warning is shown only when all of these hold: Android 10 or later, background location
	 * not granted, "#home" selected, and either geolocation enabled or no fixed home set.
	 * Otherwise the widget is created at once.
	 */
	private void checkPermissionAndCreate() {
		LocationManager selectedInfo = Host.getInstance().getModel().getLocationManager();
		int androidVersion = Build.VERSION.SDK_INT;
		if (androidVersion >= Build.VERSION_CODES.Q
				&& ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& "#home".equals(locationId)
				&& (selectedInfo.isGeoLocationEnabled() || !selectedInfo.hasFixedHome())
			)
		{
			showLocationWarning();
		}
		else
		{
			createWidgetAndFinish();
		}
	}

	/**
	 * Stores the picked id in the preview's WidgetInfo and reloads the preview location. Automatic
	 * weather updates on that location are turned off while configuring.
	 */
	private void onLocationPicked(String id) {
		Logger.log(id + " tapped");
		this.locationId = id;
		WidgetInfo info = widgetConfig.getWidgetInfo(appWidgetId);
		info.locationId = locationId;
		if (widgetController != null) {
			widgetController.reloadLocation();
			LocationWeather rsuConfig = widgetController.getLocationModel().getLocation().weather;
			rsuConfig.current.setAutoUpdate(false);
			rsuConfig.forecast.setAutoUpdate(false);
		}
		updateLocationName();
	}


	private void refreshForecastWidget() {
		if (widgetController instanceof ForecastWidgetController) {
			((ForecastWidgetController)widgetController).onEmptyHook();
		}
	}

	/**
	 * Reaches the live controller registered for this widget id, not the preview one, so a saved
	 * forecast widget also gets the hook.
	 */
	private void refreshSavedController() {
		WidgetController widgetController = Host.getInstance().getWidgetController().getController(appWidgetId);
		if (widgetController instanceof ForecastWidgetController) {
			((ForecastWidgetController)widgetController).onEmptyHook();
		}
	}

	/**
	 * Any failure reading the wallpaper yields null, and the preview keeps its default background.
	 */
	private Drawable getWallpaperDrawable() {
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
		try {
			return wallpaperManager.getDrawable();
		}
		catch (Exception e) {
			return null;
		}
	}

	private void openLocationPicker() {
		Intent intent = new Intent(activity, LocationPickerActivity.class);
		// Request code 2 is the one onActivityResult accepts for the picked location.
		activity.startActivityForResult(intent, 2);
		activity.overridePendingTransition(0, 0);
	}

	private void showLocationWarning() {
		locationWarningDialog = new LocationWarningDialog(permissionHelper, 2);
		locationWarningDialog.setMessage(
			ErrorStrings.translate("YoWindow widgets are not able to display your current location."));
		locationWarningDialog.closedEvent.addOnce(dialogClosedListener);
		locationWarningDialog.show();
	}

	/**
	 * Example: for "#home" with a fixed home named Oslo the label reads "Home (Oslo)"; with no
	 * fixed home it is just "Home". An unknown id gives an empty label.
	 */
	private void updateLocationName() {
		if (locationHidden) {
			return;
		}
		LocationManager homeLocationInfo = Host.getInstance().getModel().getLocationManager();
		LocationInfo info = LocationInfoCollection.get(locationId);
		String name = (info != null) ? info.getName() : "";
		if (locationId.equalsIgnoreCase("#home")) {
			name = ErrorStrings.translate("Home");
			String realHomeName = null;
			String id = homeLocationInfo.getFixedHomeId();
			if (id != null) {
				info = LocationInfoCollection.get(id);
				if (info != null) {
					realHomeName = info.getName();
				}
			}
			if (realHomeName != null) {
				name += " (" + realHomeName + ")";
			}
		}
		locationNameView.setText(name);
	}

	/**
	 * Draws the preview view.
	 */
	private void updatePreview() {
		ViewGroup preview = (ViewGroup)activity.findViewById(R.id.preview);
		ViewGroup previewHolder = (ViewGroup)activity.findViewById(R.id.preview_holder);

		RemoteViews remoteViews = widgetController.buildViews();
		if (remoteViews == null)
		{
			throw new IllegalStateException("remoteViews is null");
		}

		WidgetControllerFactory controllerFactory = Host.getInstance().getWidgetController();
		WidgetSettings settings = null;
		if (Build.VERSION.SDK_INT > 15) {
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(activity);
			Bundle sizeBundle = widgetManager.getAppWidgetOptions(appWidgetId);
			if (sizeBundle != null) {
				settings = new WidgetSettings(sizeBundle);
			}
		}

		if (settings == null || !settings.isValid()) {
			settings = controllerFactory.getDefaultOptions(activity, widgetType);
		}
		widgetController.setOptions(settings);

		View child = remoteViews.apply(activity.getApplicationContext(), previewHolder);
		int orientation = activity.getResources().getConfiguration().orientation;
		boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
		int width = UnitConverter.dpToPx(activity, (isPortrait ? settings.minWidth : settings.maxWidth));
		int height = UnitConverter.dpToPx(activity, (isPortrait ? settings.maxHeight : settings.minHeight));

		FrameLayout.LayoutParams preview_holderLp = (FrameLayout.LayoutParams)previewHolder.getLayoutParams();
		preview_holderLp.width = width;
		preview_holderLp.height = height;
		previewHolder.setLayoutParams(preview_holderLp);

		RelativeLayout.LayoutParams previewLp = (RelativeLayout.LayoutParams)preview.getLayoutParams();
		int margin = activity.getResources().getDimensionPixelSize(R.dimen.base_content_margin);
		previewLp.height = height + margin * 2;
		preview.setLayoutParams(previewLp);

		// Clearing first keeps only the latest rendering in the holder on repeated redraws.
		previewHolder.removeAllViews();
		previewHolder.addView(child);
	}

	private void setBackgroundColor(int backgroundColor) {
		widgetConfig.backgroundColor = backgroundColor;
		backgroundHelper.setBackgroundColor(backgroundColor);
		updatePreview();
	}

	private void setForegroundColor(int foregroundColor) {
		widgetConfig.foregroundColor = foregroundColor;
		backgroundHelper.setForegroundColor(foregroundColor);
		updatePreview();
	}

	/**
	 * Must run once, after widgetConfig exists. The preview controller is kept inactive and off
	 * auto-refresh. Its update events redraw the preview.
	 */
	private void createWidgetController() {
		PathUtils.assertNull(widgetController, "Widget controller NOT null");
		ImageView previewBgView = (ImageView)activity.findViewById(R.id.preview_background);
		Drawable wallpaperDrawable = getWallpaperDrawable();
		if (wallpaperDrawable != null) {
			previewBgView.setImageDrawable(wallpaperDrawable);
		}
		WidgetInfo widgetInfo = widgetConfig.getWidgetInfo(appWidgetId);
		widgetController = Host.getInstance().getWidgetController().createController(activity, widgetType, widgetInfo);
		widgetController.setSettings(widgetConfig);
		widgetController.setAutoRefresh(false);
		widgetController.setActive(false);
		widgetController.updateDispatcher.add((LibEventListener<LibEvent>) event -> onControllerChanged(event));
		widgetController.start();
		updatePreview();
	}

	private Intent buildResultIntent() {
		Intent intent = new Intent();
		// The extras carry the widget id, the chosen location and both switch states back to the
		// caller.
		intent.setClass(activity, BaseConfigurationActivity.class);
		intent.putExtra("appWidgetId", appWidgetId);
		intent.putExtra("selectedId", locationId);
		intent.putExtra("showControls", showControlsSwitch.isChecked());
		intent.putExtra("showLocation", showLocationSwitch.isChecked());
		return intent;
	}

	/**
	 * Saves first, then rejects an id that is empty once its prefix is stripped. With the location
	 * section hidden it runs finishAction, which must be set in that mode. Otherwise it registers
	 * the widget and returns RESULT_OK.
	 */
	private void createWidgetAndFinish() {
		if (Logger.debugMode) Logger.log("createWidgetAndFinish(), widgetId=" + appWidgetId);

		saveConfig();
		if ("".equals(LocationIdUtils.stripIdPrefix(locationId))) {
			throw new IllegalArgumentException("locationId is an empty string");
		}

		if (locationHidden) {
			finishAction.run();
		} else {
			Host.getInstance().getWidgetController().registerWidget(widgetType, appWidgetId, locationId, showControlsSwitch.isChecked());
			Intent resultValue = buildResultIntent();
			activity.setResult(Activity.RESULT_OK, resultValue);
			activity.finish();
		}
	}

	private void setupControls() {
		// When reconfiguring, the location resets to "#home"; otherwise it comes from the widget's
		// stored info.
		locationId = "#home";
		if (!reconfiguring) {
			WidgetInfo info = widgetConfig.getWidgetInfo(appWidgetId);
			locationId = info.locationId;
		}
		updateLocationName();
		
		WidgetInstanceStore widgetInstanceStore = Host.getInstance().getModel().getWidgetInstanceStore();
		// The seek bar shows transparency, the inverse of the stored alpha
		alphaSeekBar.setVisibility(View.VISIBLE);
		// Example: stored alpha 0.75 shows as 25% transparency; progress 25 maps back to 1 - 0.25
		// = 0.75.
		alphaSeekBar.setProgress(Math.round((1 - widgetInstanceStore.getAlpha()) * 100));
		widgetConfig.setAlpha(widgetInstanceStore.getAlpha());
		alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
				widgetConfig.setAlpha(1 - alphaSeekBar.getProgress() / 100f);
				refreshForecastWidget();
				updatePreview();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		Button createWidgetBtn = (Button)activity.findViewById(R.id.create_widget_button);
		createWidgetBtn.setText(ErrorStrings.translate("Create Widget"));
		createWidgetBtn.setOnClickListener((v)->{onCreateButtonClick(v);});
	}
	
	/**
	 * Copies alpha, background, switches, colors, theme and focused part from the controls and
	 * working copy into the global store. It then refreshes any forecast controllers and registers
	 * the widget.
	 */
	private void saveConfig() {
		WidgetInstanceStore settings = Host.getInstance().getModel().getWidgetInstanceStore();
		settings.setAlpha(1 - alphaSeekBar.getProgress() / 100f);
		settings.setBackground(this.backgroundHelper.getBackground());
		settings.showControls = showControlsSwitch.isChecked();

		settings.backgroundColor = widgetConfig.backgroundColor;
		settings.foregroundColor = widgetConfig.foregroundColor;
		settings.theme = widgetConfig.theme;
		settings.roundedCorners = widgetConfig.roundedCorners;
		settings.boldFont = boldFontSwitch.isChecked();
		settings.setFocusedPart(widgetConfig.getFocusedPart());

		refreshForecastWidget();
		refreshSavedController();
		
		Host.getInstance().getWidgetController().registerWidget(widgetType, appWidgetId, locationId, showControlsSwitch.isChecked());
	}

	private void onControllerChanged(LibEvent event) {updatePreview();}

	private void onCreateButtonClick(View v) {checkPermissionAndCreate();}

	private void onLocationClick(View view) {openLocationPicker();}

	private void onBoldFontChanged(CompoundButton buttonView, boolean isChecked) {
		widgetConfig.boldFont = isChecked;
		updatePreview();
	}

	private void onShowControlsChanged(CompoundButton buttonView, boolean isChecked) {
		widgetConfig.getWidgetInfo(appWidgetId).setShowControls(isChecked);
		updatePreview();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK from the location picker is acted on; other codes are ignored.
		switch (resultCode) {
			case Activity.RESULT_OK: {
				switch (requestCode) {
					case 2:
						String locationId = data.getStringExtra("locationId");
						PathUtils.assertNotNull(locationId, "locationId null");
						onLocationPicked(locationId);
						break;
				}
			}
		}
	}

	public void onColorPicked(int id, int color) {
		refreshForecastWidget();
		// Any id other than the background color control is taken as the foreground color.
		if (id == R.id.background_color) {
			setBackgroundColor(color);
		} else {
			setForegroundColor(color);
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Requests the permission controller did not start are left to other handlers.
		if (!permissionHelper.handlesRequest(requestCode)) {
			return;
		}
		permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public void onPause() {
		// Leaving a fresh configuration keeps its choices; a reconfiguration saves only through
		// the create button.
		if (!reconfiguring) {
			saveConfig();
		}
	}

	public void setVisibilityFlags(WidgetVisibilityFlags value) {
		visibilityFlags = value;
	}

	public void setReconfiguring(boolean value) {
		reconfiguring = value;
	}

	public void setWidgetType(int value) {
		widgetType = value;
	}

	public void setLocationHidden(boolean value) {
		locationHidden = value;
	}

	public void setAppWidgetId(int value) {
		appWidgetId = value;
	}

	/**
	 * Safe to reach with no preview controller. permissionHelper is nulled, so no permission
	 * callbacks may follow.
	 */
	public void onDestroy() {
		if (Logger.debugMode) Logger.log("WidgetConfigurationActivity.onDestroy()");
		if (widgetController != null)
		{
			widgetController.dispose();
			widgetController = null;
		}
		backgroundHelper.dispose();
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
		if (wallpaperManager != null) {
			wallpaperManager.forgetLoadedWallpaper();
		}
		permissionHelper.dispose();
		permissionHelper = null;
	}

	/**
	 * Order matters here. The setters must already have run. alphaSeekBar is looked up before
	 * setupControls uses it. widgetConfig is cloned before the controller and helpers read it. The
	 * background listeners are added last, once the preview controller exists.
	 */
	public void onCreate() {
		TextView locationTitleView = (TextView)activity.findViewById(R.id.location_title);
		locationTitleView.setText(ErrorStrings.translate("Location"));
		locationTitleView.setVisibility(locationHidden ? View.GONE : View.VISIBLE);
		locationNameView = (TextView)activity.findViewById(R.id.location_name);
		locationNameView.setOnClickListener((view)->{onLocationClick(view);});

		View locationProperty = activity.findViewById(R.id.location_property);
		locationProperty.setVisibility(locationHidden ? View.GONE : View.VISIBLE);

		View fontSection = activity.findViewById(R.id.font_section);
		fontSection.setVisibility(visibilityFlags.showFontSection ? View.VISIBLE : View.GONE);
		boldFontSwitch = (YoSwitch)activity.findViewById(R.id.bold_font);
		boldFontSwitch.setText(ErrorStrings.translate("Bold font"));

		showLocationSwitch = (YoSwitch)activity.findViewById(R.id.show_location);
		showLocationSwitch.setVisibility(visibilityFlags.showLocationToggle ? View.VISIBLE : View.GONE);
		if (!locationHidden) {
			showLocationSwitch.setText(ErrorStrings.translate("Show Location"));
			showLocationSwitch.setChecked(true);
		}

		showControlsSwitch = (YoSwitch)activity.findViewById(R.id.show_controls_switch);
		showControlsSwitch.setText(ErrorStrings.translate("Show controls"));
		showControlsSwitch.setVisibility(visibilityFlags.showControlsToggle ? View.VISIBLE : View.GONE);
		if (locationHidden) {
			showControlsSwitch.setVisibility(View.GONE);
		}

		TextView weatherIconLabelView = (TextView)activity.findViewById(R.id.weather_icons_label);
		weatherIconLabelView.setText(ErrorStrings.translate("Weather icons"));

		TextView backgroundShapeLabelView = (TextView)activity.findViewById(R.id.theme_label);
		backgroundShapeLabelView.setText(ErrorStrings.translate("Theme"));

		WidgetInstanceStore appSettings = savedConfig = Host.getInstance().getModel().getWidgetInstanceStore();
		WidgetInfo widgetInfo = savedConfig.getWidgetInfo(appWidgetId);
		// A widget with no saved info starts on "#home".
		if (savedConfig.getWidgetInfo(appWidgetId) == null) {
			widgetInfo = new WidgetInfo(appWidgetId, widgetType, "#home");
		}

		boldFontSwitch.setChecked(savedConfig.boldFont);
		boldFontSwitch.setOnCheckedChangeListener((buttonView, isChecked)->{
			onBoldFontChanged(buttonView, isChecked);});
		
		// Working copy with this widget's info added, so edits stay off savedConfig until saving.
		widgetConfig = (WidgetInstanceStore)savedConfig.clone();
		widgetConfig.addWidgetInfo(widgetInfo);

		backgroundHelper.setSavedSettings(savedConfig);
		backgroundHelper.setSettings(widgetConfig);

		backgroundHelper.setup();
		if (reconfiguring) {
			boolean isEnabled = savedConfig.showControls;
			// Widget type 3 always starts with controls off when reconfiguring.
			if (widgetType == 3) {
				isEnabled = false;
			}
			showControlsSwitch.setChecked(isEnabled);
			widgetInfo.setShowControls(isEnabled);
		}
		else {
			showControlsSwitch.setChecked(widgetInfo.isShowControls());
		}
		showControlsSwitch.setOnCheckedChangeListener((buttonView, isChecked)->{
			onShowControlsChanged(buttonView, isChecked);});


		alphaSeekBar = (SeekBar)activity.findViewById(R.id.background_alpha_seekBar);

		String focusedPartTag = null;

		if (savedConfig.hasFocusedPart()) {
			focusedPartTag = savedConfig.getFocusedPart();
		}

		// With several part tags and none saved, "shape" is focused by default.
		if (appSettings.getPartTags().size() > 1 && focusedPartTag == null) {
			// Nothing focused yet, fall back to the shape part
			focusedPartTag = "shape";
		}
		backgroundHelper.setFocusedPart(focusedPartTag);

		TextView alphaTitleView = (TextView)activity.findViewById(R.id.background_alpha_label);
		alphaTitleView.setText(ErrorStrings.translate("Transparency"));


		roundedCornersSwitch = (YoSwitch)activity.findViewById(R.id.rounded_corners);
		roundedCornersSwitch.setChecked(savedConfig.roundedCorners);
		roundedCornersSwitch.setText(ErrorStrings.translate("Rounded corners"));
		roundedCornersSwitch.setOnCheckedChangeListener((buttonView, isChecked)->{
			onRoundedCornersChanged(buttonView, isChecked);});

		View createWidgetButton = activity.findViewById(R.id.create_widget_button);
		// The create button shows only when reconfiguring.
		createWidgetButton.setVisibility(reconfiguring ? View.VISIBLE : View.GONE);
		
		setupControls();
		createWidgetController();

		backgroundHelper.backgroundChangeEvent.add(locationChangedListener);
		backgroundHelper.themeChangeEvent.add(themeChangedListener);
	}
}
