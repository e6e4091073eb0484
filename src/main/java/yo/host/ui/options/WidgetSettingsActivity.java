/*
 * Shows the widget configuration panel as a settings screen for the app. doCreate inflates the
 * configuration layout, builds a WidgetConfigurator with a fixed type and id, picks the visible
 * sections from the existing widget controllers, and creates a WidgetConfigController that the
 * panel's finish action calls. Colour picker results and permission results go to the panel while
 * it exists. onStop pauses the panel and refreshes all widgets, and doDestroy releases the panel.
 */
package yo.host.ui.options;

import android.appwidget.AppWidgetManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import n.e.host.HostActivity;

import lib.android.collections.CollectionUtils;
import yo.app.R;
import yo.host.Host;
import yo.host.nav.widget.WidgetConfigController;
import yo.widget.WidgetConfigurator;
import yo.widget.WidgetController;
import yo.widget.WidgetVisibilityFlags;

public class WidgetSettingsActivity extends HostActivity implements com.jaredrummler.android.colorpicker.ColorPickerDialogListener {
    private WidgetConfigurator widgetPanel;
    private WidgetConfigController controller;

    public WidgetSettingsActivity() {
        super(Host.getInstance().workDelegate);
    }

    @Override
    public void onDialogDismissed(int dialogId) {
        // No op.
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        // The panel is null before doCreate and after doDestroy, so late dialog callbacks are
        // dropped.
        if (widgetPanel != null) {
            widgetPanel.onColorPicked(dialogId, color);
        }
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        this.setTitle(rs.lib.mp.locale.ErrorStrings.translate("Widgets"));
        this.setContentView(R.layout.widget_settings_layout);
        ViewGroup configLayout = (ViewGroup)this.findViewById(R.id.config_section);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        layoutInflater.inflate(R.layout.widget_configuration_layout, configLayout, true);
        this.widgetPanel = new WidgetConfigurator(this);
        this.widgetPanel.setLocationHidden(true);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // The version check comes first because isRequestPinAppWidgetSupported exists only from
        // API 26; short-circuiting keeps older devices from calling it.
        if (Build.VERSION.SDK_INT >= 26 && appWidgetManager.isRequestPinAppWidgetSupported()) {
            this.widgetPanel.setReconfiguring(true);
        }

        this.widgetPanel.setWidgetType(6);
        this.widgetPanel.setAppWidgetId(-100);
        // controller is read when the action runs rather than when it is created, so it is set by
        // then as long as the panel finishes after doCreate returns.
        this.widgetPanel.finishAction = new Runnable() {
            @Override
            public void run() {
                WidgetSettingsActivity.this.controller.handleFinish();
            }
        };
        WidgetVisibilityFlags flags = new WidgetVisibilityFlags();
        // find returns null when no controller matches, so hasWidgets is true only if at least one
        // widget has a widget type other than 3.
        boolean hasWidgets = CollectionUtils.find(Host.getInstance().getWidgetController().getControllers(), new CollectionUtils.Predicate<WidgetController>() {
            @Override
            protected boolean accept() {
                return item.getLocationModel().getInfo().widgetType != 3;
            }
        }) != null;
        flags.showFontSection = hasWidgets;
        // The font section needs both a matching widget and an SDK level above 16.
        flags.showFontSection = hasWidgets && Build.VERSION.SDK_INT > 16;
        this.widgetPanel.setVisibilityFlags(flags);
        this.widgetPanel.onCreate();
        this.controller = new WidgetConfigController(this);
    }

    @Override
    protected void doDestroy() {
        if (this.widgetPanel != null) {
            this.widgetPanel.onDestroy();
            // Cleared so that later permission or colour callbacks skip the destroyed panel.
            this.widgetPanel = null;
        }

        super.doDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (this.widgetPanel != null) {
            this.widgetPanel.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    protected void onStop() {
        this.widgetPanel.onPause();
        // Refreshing on stop lets existing widgets pick up settings changed on this screen.
        Host.getInstance().getWidgetController().refresh();
        super.onStop();
    }
}
