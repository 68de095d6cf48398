/*
 * Draws a compass dial from the rotation-vector sensor, with the heading measured toward the top
 * of the screen whatever the display rotation. When DisplayUnits asks for a north other than
 * setting 0, the heading is shifted by the magnetic declination at the last Location given through
 * setLocation, plus a grid offset for setting 2. start() and stop() register and unregister the
 * listener. A NaN heading means no usable reading; the dial then stays unrotated without needles,
 * and the readout TextView explains why.
 */
package mm.geomap.fieldcollector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

final class FieldCompass extends View implements SensorEventListener {
    /**
     * Eight 45° sectors clockwise from north, indexed by the rounded heading divided by 45.
     */
    private static final String[] DIRECTIONS = {
            "N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path needle = new Path();
    private final SensorManager manager;
    private final Sensor rotation;
    private final TextView readout;
    /**
     * Reused on every sensor event so no arrays are allocated per update.
     */
    private final float[] matrix = new float[9];
    private final float[] screenMatrix = new float[9];
    private final float[] orientation = new float[3];
    private Location location;
    private float heading = Float.NaN;

    FieldCompass(Context context, TextView readout) {
        super(context);
        this.readout = readout;
        manager = context.getSystemService(SensorManager.class);
        // Null when there is no sensor service or rotation-vector sensor; start() then reports the
        // compass as unavailable.
        rotation = manager == null ? null
                : manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // The readout TextView carries the heading for accessibility, so the drawing itself is
        // skipped.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void setLocation(Location value) {
        location = value;
    }

    /**
     * registerListener can return false, which is reported the same way as a missing sensor.
     */
    void start() {
        heading = Float.NaN;
        boolean available = rotation != null
                && manager.registerListener(this, rotation,
                        SensorManager.SENSOR_DELAY_UI);
        readout.setText(available ? "Waiting for compass…"
                : "Compass sensor unavailable on this device.");
        invalidate();
    }

    void stop() {
        if (manager != null) {
            manager.unregisterListener(this);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Hides the heading until a reliable event arrives; onSensorChanged skips unreliable
        // events.
        if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            heading = Float.NaN;
            readout.setText("Compass accuracy low. Move away from metal and turn the phone slowly.");
            invalidate();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            return;
        }
        SensorManager.getRotationMatrixFromVector(matrix, event.values);
        // getDisplay is null while the view is detached, in which case natural orientation is
        // assumed.
        int displayRotation = getDisplay() == null ? 0 : getDisplay().getRotation();
        int x = SensorManager.AXIS_X;
        int y = SensorManager.AXIS_Y;
        // Axes are remapped so the azimuth follows the top of the screen.
        switch (displayRotation) {
            case Surface.ROTATION_90:
                x = SensorManager.AXIS_Y;
                y = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180:
                x = SensorManager.AXIS_MINUS_X;
                y = SensorManager.AXIS_MINUS_Y;
                break;
            case Surface.ROTATION_270:
                x = SensorManager.AXIS_MINUS_Y;
                y = SensorManager.AXIS_X;
                break;
            case Surface.ROTATION_0:
            default:
                break;
        }
        SensorManager.remapCoordinateSystem(matrix, x, y, screenMatrix);
        SensorManager.getOrientation(screenMatrix, orientation);
        // The azimuth is in radians from -π to π; -π/2 gives (-90 + 360) % 360 = 270.
        heading = (float) ((Math.toDegrees(orientation[0]) + 360) % 360);
        DisplayUnits units = DisplayUnits.current;
        if (units.north != 0) {
            // Declination depends on position, so without a recent enough fix no corrected heading
            // is shown.
            if (location == null
                    || !FixQuality.usable(ForegroundLocation.age(location), FixQuality.PREVIEW_AGE_MS)) {
                heading = Float.NaN;
                readout.setText("Recent GPS position needed for "
                        + DisplayUnits.NORTHS[units.north]);
                invalidate();
                return;
            }
            // Altitude 0 is used when the fix has none.
            GeomagneticField field = new GeomagneticField(
                    (float) location.getLatitude(), (float) location.getLongitude(),
                    location.hasAltitude() ? (float) location.getAltitude() : 0,
                    System.currentTimeMillis());
            double offset = field.getDeclination();
            try {
                // Setting 2 adds the grid offset as well; if that throws IllegalArgumentException,
                // its message is shown and the heading hidden.
                if (units.north == 2) {
                    offset += units.gridOffset(location.getLatitude(), location.getLongitude());
                }
            } catch (IllegalArgumentException error) {
                heading = Float.NaN;
                readout.setText(error.getMessage());
                invalidate();
                return;
            }
            // Adding 720 keeps the sum positive before the modulo: 350 + 15 gives 1085 % 360 = 5,
            // and 2 - 20 gives 702 % 360 = 342.
            heading = (float) ((heading + offset + 720) % 360);
        }
        // 350 / 45 = 7.78 rounds to 8, and 8 % 8 = 0 gives N; 100 / 45 = 2.22 rounds to 2, giving
        // E.
        String direction = DIRECTIONS[Math.round(heading / 45) % DIRECTIONS.length];
        // 359.6 rounds to 360, and % 360 turns it into "000°  N" rather than 360.
        String text = String.format(Locale.ROOT, "%03d°  %s",
                Math.round(heading) % 360, direction);
        // The text is set only when it changes, avoiding a relayout on every sensor event.
        if (!text.contentEquals(readout.getText())) {
            readout.setText(text);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float radius = Math.min(getWidth(), getHeight()) * 0.43f;
        canvas.save();
        canvas.translate(getWidth() / 2f, getHeight() / 2f);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xfff0f4f8);
        canvas.drawCircle(0, 0, radius, paint);
        // The card turns by the negative heading so its N faces north while the fixed marker at
        // the top shows the heading.
        if (Float.isFinite(heading)) {
            canvas.rotate(-heading);
        }
        paint.setColor(0xffb5c5cf);
        paint.setStrokeWidth(density);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(0, 0, radius, paint);
        // 36 ticks, 10° apart, with every third one twice as long.
        for (int degree = 0; degree < 360; degree += 10) {
            float length = degree % 30 == 0 ? density * 10 : density * 5;
            canvas.drawLine(0, -radius, 0, -radius + length, paint);
            canvas.rotate(10);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(15 * density);
        // Shifts the baseline so the letters are centred vertically on their points.
        float baseline = -(paint.ascent() + paint.descent()) / 2;
        paint.setColor(0xff102a41);
        canvas.drawText("N", 0, baseline - radius * 0.7f, paint);
        canvas.drawText("S", 0, baseline + radius * 0.7f, paint);
        canvas.drawText("E", radius * 0.7f, baseline, paint);
        canvas.drawText("W", -radius * 0.7f, baseline, paint);

        if (Float.isFinite(heading)) {
            // The negative length points toward the card's N, giving the north needle its own
            // colour.
            drawNeedle(canvas, -radius * 0.55f, 0xffb53742);
            drawNeedle(canvas, radius * 0.55f, 0xff176b67);
            paint.setColor(0xff102a41);
            canvas.drawCircle(0, 0, 3 * density, paint);
        }
        // The top marker is drawn after restore, so it stays fixed while the card rotates.
        canvas.restore();

        paint.setColor(0xff102a41);
        paint.setStrokeWidth(2 * density);
        float centerX = getWidth() / 2f;
        float top = getHeight() / 2f - radius;
        canvas.drawLine(centerX, top - 6 * density, centerX, top + 3 * density, paint);
    }

    /**
     * Draws a triangle with its tip at the given length and a base through the centre, 22% of that
     * length to each side.
     */
    private void drawNeedle(Canvas canvas, float length, int color) {
        float width = Math.abs(length) * 0.22f;
        needle.reset();
        needle.moveTo(0, length);
        needle.lineTo(-width, 0);
        needle.lineTo(width, 0);
        needle.close();
        paint.setColor(color);
        canvas.drawPath(needle, paint);
    }
}
