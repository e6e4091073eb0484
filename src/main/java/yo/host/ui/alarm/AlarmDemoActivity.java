/*
 * Shows the alarm demo layout in a window that can appear over the lock screen, wake the screen
 * and keep it on. The service connection only writes log lines when a binding to the alarm service
 * is made or lost.
 */
package yo.host.ui.alarm;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import rs.lib.mp.Logger;
import yo.app.R;

public class AlarmDemoActivity extends AppCompatActivity {

    /**
     * Keeps no reference to the binder, so connecting or disconnecting changes no state in this
     * activity.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected (ComponentName className, IBinder service) {
            Logger.info("Finished binding to AlarmService");
        }

        public void onServiceDisconnected(ComponentName className) {
            Logger.info("Disconnected from AlarmService");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flags are added before the content view is inflated, so the window already has them
        // when it first appears.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);


        setContentView(R.layout.alarm_demo_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }
}
