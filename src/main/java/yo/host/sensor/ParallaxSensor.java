package yo.host.sensor;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import lib.android.event.EventDispatcher;
import rs.lib.mp.event.LibEvent;

/**
 * Device tilt for the landscape parallax, from the accelerometer between {@link #start()} and
 * {@link #stop()}: the gravity vector, smoothed, gives the rotation x (tilt to the sides) and y
 * (tilt forward and back), each from -1 to 1 (one g along that axis). {@link #onChange} fires when
 * the rotation moved. A device without an accelerometer keeps the rotation at 0.
 */
public class ParallaxSensor implements SensorEventListener {
    /**
     * Weight of a new reading in the smoothed gravity.
     */
    private static final float SMOOTHING = 0.1f;
    private static final float MIN_CHANGE = 0.001f;

    public final EventDispatcher<LibEvent> onChange = new EventDispatcher<>();

    private final SensorManager sensorManager;
    private final Sensor sensor;
    private final PointF rotation = new PointF();
    private boolean started;
    private boolean hasReading;

    public ParallaxSensor(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.sensor = this.sensorManager != null ? this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
    }

    public PointF getRotation() {
        return this.rotation;
    }

    public void start() {
        if (this.started || this.sensor == null) {
            return;
        }
        this.started = true;
        this.sensorManager.registerListener(this, this.sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        if (!this.started) {
            return;
        }
        this.started = false;
        this.sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = clamp(event.values[0] / SensorManager.GRAVITY_EARTH);
        float y = clamp(event.values[1] / SensorManager.GRAVITY_EARTH);
        if (this.hasReading) {
            x = this.rotation.x + (x - this.rotation.x) * SMOOTHING;
            y = this.rotation.y + (y - this.rotation.y) * SMOOTHING;
        }
        this.hasReading = true;
        if (Math.abs(x - this.rotation.x) < MIN_CHANGE && Math.abs(y - this.rotation.y) < MIN_CHANGE) {
            return;
        }
        this.rotation.set(x, y);
        this.onChange.dispatch(new LibEvent(LibEvent.CHANGE));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private static float clamp(float value) {
        return Math.max(-1f, Math.min(1f, value));
    }
}
