package yo.host.controller;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import lib.android.AndroidApp;
import lib.android.event.EventDispatcher;

import rs.lib.mp.event.LibEvent;
import yo.host.sensor.ParallaxSensor;

/**
 * The main screen's sensors: the device tilt for the landscape parallax (a ParallaxSensor, read
 * while the screen is running) and shake detection: while it is both running (the app is in
 * front) and enabled (the user's shake setting), the accelerometer is watched and onShake fires
 * when the device is shaken, at most once per 500 ms.
 */
public class LocationSettings extends ParallaxSensor {
    /**
     * Acceleration, in units of g, above which a reading counts as a shake.
     */
    private static final float SHAKE_THRESHOLD_G = 2.7f;
    private static final long SHAKE_INTERVAL_MS = 500;
    public final EventDispatcher<LibEvent> onShake = new EventDispatcher<>();
    private boolean running;
    private boolean enabled;
    private boolean listening;
    private long lastShakeMs;
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
            float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
            float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
            double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
            if (gForce <= SHAKE_THRESHOLD_G) {
                return;
            }
            long now = System.currentTimeMillis();
            if (now - lastShakeMs < SHAKE_INTERVAL_MS) {
                return;
            }
            lastShakeMs = now;
            onShake.dispatch(new LibEvent("shake"));
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public LocationSettings() {
        super(AndroidApp.getInstance().getContext());
    }

    public void setRunning(boolean value) {
        running = value;
        if (value) {
            start();
        } else {
            stop();
        }
        update();
    }

    public void setEnabled(boolean value) {
        enabled = value;
        update();
    }

    private void update() {
        boolean listen = running && enabled;
        if (listening == listen) {
            return;
        }
        SensorManager sensorManager = (SensorManager) AndroidApp.getInstance().getContext().getSystemService(Context.SENSOR_SERVICE);
        if (listen) {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer == null) {
                return;
            }
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        } else {
            sensorManager.unregisterListener(sensorListener);
        }
        listening = listen;
    }
}
