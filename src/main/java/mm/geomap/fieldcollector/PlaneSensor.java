/*
 * Turns gravity and magnetic-field readings into the orientation of the plane the device lies on,
 * and reports whether that orientation has held still. Each sensor event is low-pass filtered into
 * its own vector. Once both vectors are valid, a rotation matrix gives the screen normal in world
 * space, which becomes a PlaneOrientation compared against an anchor reading. The callback
 * receives each new orientation with a stability flag, or null and false when the magnetometer
 * becomes unreliable or no rotation can be computed.
 */
package mm.geomap.fieldcollector;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import java.util.function.BiConsumer;

final class PlaneSensor implements SensorEventListener {

    private final SensorManager manager;
    /**
     * Falls back to the raw accelerometer when no gravity sensor exists; its readings then include
     * device motion as well as gravity, which the smoothing only dampens.
     */
    private final Sensor gravitySensor;
    private final Sensor magneticSensor;
    private final double declination;
    private final BiConsumer<PlaneOrientation, Boolean> update;
    private final float[] gravity = new float[3];
    private final float[] magnetic = new float[3];
    private final float[] rotation = new float[9];
    private boolean gotGravity;
    private boolean gotMagnetic;
    /**
     * Time in elapsedRealtime milliseconds at which the current anchor was set.
     */
    private long stableSince;
    /**
     * Reference orientation; null until the first valid reading and after each reset, which forces
     * the next reading to become the anchor.
     */
    private PlaneOrientation anchor;

    PlaneSensor(SensorManager manager, double declination,
                BiConsumer<PlaneOrientation, Boolean> update) {
        this.manager = manager;
        Sensor gravity = manager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        gravitySensor = gravity != null ? gravity
                : manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticSensor = manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        this.declination = declination;
        this.update = update;
    }

    boolean start() {
        if (gravitySensor == null || magneticSensor == null) return false;
        // Because of the short-circuit &&, the magnetometer is registered only if the gravity
        // registration succeeded; on any failure stop() unregisters whatever was registered, so a
        // false return leaves no listener behind.
        boolean registered = manager.registerListener(
                this, gravitySensor, SensorManager.SENSOR_DELAY_UI)
                && manager.registerListener(
                this, magneticSensor, SensorManager.SENSOR_DELAY_UI);
        if (!registered) {
            stop();
        }
        return registered;
    }

    void stop() {
        manager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean magnetic = event.sensor.getType()
                == Sensor.TYPE_MAGNETIC_FIELD;
        float[] target = magnetic ? this.magnetic : gravity;
        // The first reading after start, or after an unreliable magnetometer event, seeds the
        // vector directly instead of blending with stale values.
        boolean initialised = magnetic ? gotMagnetic : gotGravity;
        for (int i = 0; i < 3; i++) {
            // Smooth the two vectors independently.
            target[i] = initialised
                    ? .75f * target[i] + .25f * event.values[i]
                    : event.values[i];
        }
        if (magnetic) {
            // Unreliable magnetometer readings invalidate the orientation.
            gotMagnetic = event.accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE;
            if (!gotMagnetic) reset();
        } else {
            gotGravity = true;
        }
        if (!gotGravity || !gotMagnetic) return;
        // getRotationMatrix returns false when the vectors cannot define an orientation, such as
        // in free fall; the orientation is then dropped as for unreliable readings.
        if (!SensorManager.getRotationMatrix(
                rotation, null, gravity, this.magnetic)) {
            reset();
            return;
        }
        // Android device +Z is perpendicular to the screen. On a face-up
        // screen it is therefore the upward plane normal in world space.
        var current = PlaneOrientation.fromNormal(
                rotation[2], rotation[5], rotation[8], declination);
        long now = SystemClock.elapsedRealtime();
        // A new anchor is set when dip moves more than 1.5, or, on planes dipping more than 2,
        // when direction moves more than 4 after wrapping. IEEEremainder turns 359 against 1 into
        // a difference of 2, so that pair is not a change. Direction is ignored on nearly flat
        // planes, where it is poorly defined.
        if (anchor == null || Math.abs(current.dip - anchor.dip) > 1.5
                || current.dip > 2
                && anchor.direction != null && current.direction != null
                && Math.abs(Math.IEEEremainder(current.direction - anchor.direction,
                360)) > 4) {
            anchor = current;
            stableSince = now;
        }
        // Stable once the anchor has held for 700 ms: an anchor set at 10 000 ms reports true from
        // 10 700 ms.
        update.accept(current, now - stableSince >= 700);
    }

    private void reset() {
        anchor = null;
        update.accept(null, false);
    }

    /**
     * Also drops the orientation when the magnetometer reports unreliable accuracy between
     * readings; accuracy changes on the gravity sensor are ignored.
     */
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD
                && accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            gotMagnetic = false;
            reset();
        }
    }
}
