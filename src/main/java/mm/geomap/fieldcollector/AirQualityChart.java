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
 * time range, so values must be in ascending created order.
 */
final class AirQualityChart extends View {
    final List<JSONObject> values;
    final String key;
    final String title;
    final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

    AirQualityChart(android.content.Context context, List<JSONObject> values,
            String key, String title) {
        super(context);
        this.values = values;
        this.key = key;
        this.title = title;
        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float densityPixels = getResources().getDisplayMetrics().density;
        ink.setColor(0xff203643);
        ink.setTextSize(12 * densityPixels);
        canvas.drawText(title, 12 * densityPixels, 22 * densityPixels, ink);
        if (values.isEmpty()) {
            canvas.drawText("No readings for this selection", 12 * densityPixels, 50 * densityPixels,
                    ink);
            return;
        }
        try {
            double minimum = Double.POSITIVE_INFINITY;
            double maximum = Double.NEGATIVE_INFINITY;
            for (JSONObject value : values) {
                // A missing or non-numeric reading throws and shows "Could not draw chart".
                double current = value.getJSONObject("answers").getDouble(key);
                minimum = Math.min(minimum, current);
                maximum = Math.max(maximum, current);
            }
            // A flat series would divide by zero. Readings of 40 become 38..42, and readings of 0
            // become -1..1.
            if (maximum == minimum) {
                double padding = Math.max(1d, Math.abs(minimum) * 0.05);
                minimum -= padding;
                maximum += padding;
            }
            long earliest = values.get(0).getLong("created");
            long latest = values.get(values.size() - 1).getLong("created");
            float left = 64 * densityPixels;
            float right = getWidth() - 14 * densityPixels;
            float top = 45 * densityPixels;
            float bottom = getHeight() - 68 * densityPixels;
            // Too small to plot, so only the title is drawn.
            if (right <= left || bottom <= top) return;
            ink.setStrokeWidth(densityPixels);
            for (int i = 0; i < 4; i++) {
                // Four gridlines at 0, 1/3, 2/3 and the full height, labelled from maximum down to
                // minimum.
                float y = top + (bottom - top) * i / 3f;
                ink.setColor(0xffd5e0e8);
                canvas.drawLine(left, y, right, y, ink);
                ink.setColor(0xff203643);
                ink.setTextSize(10 * densityPixels);
                canvas.drawText(String.format(Locale.US, "%.3g",
                        maximum - (maximum - minimum) * i / 3d), 3 * densityPixels,
                        y + 3 * densityPixels, ink);
            }
            Path path = new Path();
            // Draw at most about 500 points by skipping readings on large series.
            int step = Math.max(1, (values.size() + 499) / 500);
            for (int index = 0; index < values.size(); index += step) {
                JSONObject value = values.get(index);
                // When all readings share one timestamp, they are stacked at the horizontal
                // center.
                float x = latest == earliest ? (left + right) / 2
                        : left + (right - left) * (float) ((value.getLong("created")
                        - earliest) / (double) (latest - earliest));
                float y = bottom - (bottom - top) * (float) ((value.getJSONObject("answers")
                        .getDouble(key) - minimum) / (maximum - minimum));
                if (index == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
                ink.setColor(0xff14638f);
                canvas.drawCircle(x, y, 3 * densityPixels, ink);
            }
            // The line reuses the dot colour from the loop and is drawn over the dots. Style is
            // then reset to FILL for the text.
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(2 * densityPixels);
            canvas.drawPath(path, ink);
            ink.setStyle(Paint.Style.FILL);
            ink.setColor(0xff203643);
            ink.setTextSize(10 * densityPixels);
            canvas.drawText(Instant.ofEpochMilli(earliest).toString(), left,
                    bottom + 20 * densityPixels, ink);
            canvas.drawText(Instant.ofEpochMilli(latest).toString(), left,
                    bottom + 36 * densityPixels, ink);
            canvas.drawText("UTC time · " + values.size() + " readings"
                    + (step > 1 ? " · chart sampled" : ""), left, bottom + 53 * densityPixels,
                    ink);
        } catch (Exception exception) {
            canvas.drawText("Could not draw chart", 12 * densityPixels, 50 * densityPixels, ink);
        }
    }
}
