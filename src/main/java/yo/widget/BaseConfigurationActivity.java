package yo.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import yo.app.R;
import yo.host.Host;

/**
 * Configuration screen of one widget kind, opened by the launcher when a widget is placed or by
 * the widget's settings button (extra_new_widget false). The panel is a WidgetConfigurator, built
 * once the host has loaded.
 */
public class BaseConfigurationActivity extends AppCompatActivity {
    protected final int widgetType;
    private WidgetVisibilityFlags visibilityFlags = new WidgetVisibilityFlags();
    private WidgetConfigurator configurator;

    public BaseConfigurationActivity(int widgetType) {
        this.widgetType = widgetType;
    }

    public void setVisibilityFlags(WidgetVisibilityFlags flags) {
        visibilityFlags = flags;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Backing out leaves no widget behind.
        setResult(RESULT_CANCELED);
        Intent intent = getIntent();
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        // The configurator's "reconfiguring" mode is the one with the "Create Widget" button (as
        // on the settings page when a widget can be pinned): a widget the launcher is placing.
        boolean reconfiguring = intent.getBooleanExtra("extra_new_widget", true);
        setContentView(R.layout.widget_configuration_layout);
        Host.getInstance().startLoad(() -> {
            if (isFinishing()) {
                return;
            }
            configurator = new WidgetConfigurator(this);
            configurator.setVisibilityFlags(visibilityFlags);
            configurator.setWidgetType(widgetType);
            configurator.setAppWidgetId(appWidgetId);
            configurator.setReconfiguring(reconfiguring);
            configurator.onCreate();
        });
    }

    @Override
    protected void onPause() {
        if (configurator != null) {
            configurator.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (configurator != null) {
            configurator.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (configurator != null) {
            configurator.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onColorPicked(int id, int color) {
        if (configurator != null) {
            configurator.onColorPicked(id, color);
        }
    }

    @Override
    protected void onDestroy() {
        if (configurator != null) {
            configurator.onDestroy();
            configurator = null;
        }
        super.onDestroy();
    }
}
