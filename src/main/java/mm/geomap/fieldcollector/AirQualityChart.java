/*
 * Custom View that draws a line chart of one numeric answer field across a list of readings, with
 * time on the x axis. Each onDraw pass recomputes everything: it scans the readings for the value
 * range, maps each reading's created time and value into a padded plot box, draws a labelled
 * four-line grid, dots and a connecting path, then UTC start and end labels. One Paint is shared
 * across all steps and passes, so the order of its setColor and setStyle calls decides how each
 * element looks.
 */
package mm.geomap.fieldcollector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.time.Instant;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Plots answers[key] against created, in epoch milliseconds. The first and last entries set the
 * time range, so readings must be in ascending created order.
 */
final class AirQualityChart extends View {
    /**
     * Stored as passed and read on every redraw.
     */
    final List<JSONObject> readings;
    final String key;
    final String title;
    final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

    AirQualityChart(Context context, List<JSONObject> readings,
            String key, String title) {
        super(context);
        this.readings = readings;
        this.key = key;
        this.title = title;
        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        ink.setColor(0xff203643);
        ink.setTextSize(12 * density);
        canvas.drawText(title, 12 * density, 22 * density, ink);
        if (readings.isEmpty()) {
            canvas.drawText("No readings for this selection", 12 * density, 50 * density,
                    ink);
            return;
        }
        try {
            double minimum = Double.POSITIVE_INFINITY;
            double maximum = Double.NEGATIVE_INFINITY;
            for (JSONObject reading : readings) {
                // Throws if a reading lacks answers or the key, or holds a non-numeric value; the
                // catch at the end then replaces the chart with an error line.
                double current = reading.getJSONObject("answers").getDouble(key);
                minimum = Math.min(minimum, current);
                maximum = Math.max(maximum, current);
            }
            if (maximum == minimum) {
                // A flat series needs a nonzero span: all 20 gives padding 1 and a range of 19 to
                // 21, all 100 gives padding 5 and 95 to 105.
                double padding = Math.max(1d, Math.abs(minimum) * 0.05);
                minimum -= padding;
                maximum += padding;
            }
            long earliest = readings.get(0).getLong("created");
            long latest = readings.get(readings.size() - 1).getLong("created");
            float left = 64 * density;
            float right = getWidth() - 14 * density;
            float top = 45 * density;
            float bottom = getHeight() - 68 * density;
            // A view too small for the margins shows only the title.
            if (right <= left || bottom <= top) return;
            ink.setStrokeWidth(density);
            for (int i = 0; i < 4; i++) {
                // i from 0 to 3 places lines at top, one third, two thirds and bottom, labelled
                // from maximum down to minimum.
                float y = top + (bottom - top) * i / 3f;
                ink.setColor(0xffd5e0e8);
                canvas.drawLine(left, y, right, y, ink);
                ink.setColor(0xff203643);
                ink.setTextSize(10 * density);
                canvas.drawText(String.format(Locale.US, "%.3g",
                        maximum - (maximum - minimum) * i / 3d), 3 * density,
                        y + 3 * density, ink);
            }
            Path path = new Path();
            // Draw at most about 500 points by skipping readings on large series.
            int step = Math.max(1, (readings.size() + 499) / 500);
            for (int index = 0; index < readings.size(); index += step) {
                JSONObject reading = readings.get(index);
                // When every reading shares one timestamp the x span is zero, so points are
                // centred instead of dividing by zero.
                float x = latest == earliest ? (left + right) / 2
                        : left + (right - left) * (float) ((reading.getLong("created")
                        - earliest) / (double) (latest - earliest));
                float y = bottom - (bottom - top) * (float) ((reading.getJSONObject("answers")
                        .getDouble(key) - minimum) / (maximum - minimum));
                if (index == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
                // This colour is still set when the path is stroked below, so the line matches the
                // dots.
                ink.setColor(0xff14638f);
                canvas.drawCircle(x, y, 3 * density, ink);
            }
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(2 * density);
            canvas.drawPath(path, ink);
            // Restores FILL because ink outlives this call and the next pass draws its text and
            // dots with it.
            ink.setStyle(Paint.Style.FILL);
            ink.setColor(0xff203643);
            ink.setTextSize(10 * density);
            // Instant.toString prints ISO-8601 in UTC, matching the caption below.
            canvas.drawText(Instant.ofEpochMilli(earliest).toString(), left,
                    bottom + 20 * density, ink);
            canvas.drawText(Instant.ofEpochMilli(latest).toString(), left,
                    bottom + 36 * density, ink);
            canvas.drawText("UTC time · " + readings.size() + " readings"
                    + (step > 1 ? " · chart sampled" : ""), left, bottom + 53 * density,
                    ink);
        } catch (Exception exception) {
            canvas.drawText("Could not draw chart", 12 * density, 50 * density, ink);
        }
    }
}
