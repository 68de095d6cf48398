/*
 * Draws a two-panel daily weather chart: high and low temperature lines on top and precipitation
 * bars below. Both panels share one equal-width column per day. onDraw finds the value ranges,
 * then grid, drawTemperatures and text draw onto the canvas through y, which maps a value into a
 * panel's vertical span. All helpers share one Paint, so each sets the color, text size or stroke
 * it needs before drawing.
 */
package mm.geomap.fieldcollector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.List;
import java.util.Locale;

final class WeatherChart extends View {
    private static final int LOW = 0xff176b67;
    private static final int HIGH = 0xffb53e28;
    private static final int RAIN = 0xff2476ab;
    private final List<WeatherOutlook.Day> days;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    WeatherChart(Context context, List<WeatherOutlook.Day> days) {
        super(context);
        this.days = days;
        // The view is marked as not important for accessibility, so accessibility services skip
        // the drawing.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Layout positions are fixed in dp and scaled by the display density. The left 40 dp hold
        // the axis labels.
        float d = getResources().getDisplayMetrics().density;
        float left = 40 * d;
        float right = getWidth() - 8 * d;
        // A view narrower than its margins draws nothing.
        if (right <= left) return;
        double tMin = Double.POSITIVE_INFINITY;
        double tMax = Double.NEGATIVE_INFINITY;
        double pMax = 0;
        for (WeatherOutlook.Day day : days) {
            // Non-finite temperatures, such as NaN for missing values, are left out of the range.
            for (double v : new double[] { day.low, day.high })
                if (Double.isFinite(v)) { tMin = Math.min(tMin, v); tMax = Math.max(tMax, v); }
            if (Double.isFinite(day.precipitation)) pMax = Math.max(pMax, day.precipitation);
        }
        text(canvas, "Temperature °C", 0, 13 * d, 12 * d, 0xff1b2b41);
        text(canvas, "High", left, 30 * d, 11 * d, HIGH);
        text(canvas, "Low", left + 38 * d, 30 * d, 11 * d, LOW);
        if (Double.isFinite(tMin)) {
            // The axis snaps outward to multiples of 5, so values from -3.2 to 12.1 give an axis
            // from -5 to 15. The low + 5 floor keeps the span nonzero when every value is equal,
            // so y never divides by zero.
            double low = Math.floor(tMin / 5) * 5;
            double high = Math.max(low + 5, Math.ceil(tMax / 5) * 5);
            float top = 43 * d, bottom = 126 * d;
            grid(canvas, low, high, left, right, top, bottom, d);
            drawTemperatures(canvas, true, low, high, left, right, top, bottom, d);
            drawTemperatures(canvas, false, low, high, left, right, top, bottom, d);
        } else text(canvas, "No temperature values", left, 70 * d, 11 * d, 0xff4d5d72);

        text(canvas, "Precipitation mm", 0, 153 * d, 12 * d, 0xff1b2b41);
        float top = 167 * d, bottom = 241 * d;
        // The rain axis rounds up to an even number of millimetres with a minimum of 2. A 3.4 mm
        // maximum gives 4, and a dry week still gets a 0 to 2 scale.
        double rainMax = Math.max(2, Math.ceil(pMax / 2) * 2);
        grid(canvas, 0, rainMax, left, right, top, bottom, d);
        float column = (right - left) / days.size();
        for (int i = 0; i < days.size(); ++i) {
            WeatherOutlook.Day day = days.get(i);
            float x = left + (i + .5f) * column;
            // Each bar spans half a column centred on its day. A missing value is shown as a dash
            // at the baseline instead of a bar.
            if (Double.isFinite(day.precipitation)) {
                paint.setColor(RAIN);
                float half = column * .25f;
                canvas.drawRect(x - half, y(day.precipitation, 0, rainMax, top, bottom), x + half, bottom, paint);
            } else text(canvas, "—", x - 4 * d, bottom - 3 * d, 10 * d, 0xff4d5d72);
            String label = Integer.toString(day.date.getDayOfMonth());
            // The text size is set before measuring so that the day number is centred under its
            // column.
            paint.setTextSize(10 * d);
            text(canvas, label, x - paint.measureText(label) / 2, bottom + 15 * d, 10 * d, 0xff4d5d72);
        }
    }

    private void drawTemperatures(Canvas canvas, boolean high, double min, double max, float left, float right,
                                  float top, float bottom, float d) {
        float column = (right - left) / days.size();
        // previous holds the last point's y, or NaN after a missing value. This breaks the line at
        // gaps instead of joining across them.
        float previous = Float.NaN;
        paint.setStrokeWidth(2 * d);
        paint.setColor(high ? HIGH : LOW);
        for (int i = 0; i < days.size(); ++i) {
            WeatherOutlook.Day day = days.get(i);
            double value = high ? day.high : day.low;
            float x = left + (i + .5f) * column;
            float y = Double.isFinite(value) ? y(value, min, max, top, bottom) : Float.NaN;
            if (Float.isFinite(y)) {
                if (Float.isFinite(previous)) canvas.drawLine(x - column, previous, x, y, paint);
                canvas.drawCircle(x, y, 2.5f * d, paint);
            }
            previous = y;
        }
    }

    private void grid(Canvas canvas, double min, double max, float left, float right, float top, float bottom, float d) {
        // Three grid lines are drawn, at the minimum, the midpoint and the maximum.
        for (int i = 0; i <= 2; ++i) {
            double value = min + (max - min) * i / 2;
            float y = y(value, min, max, top, bottom);
            paint.setColor(0xffd9e2e8);
            paint.setStrokeWidth(d);
            canvas.drawLine(left, y, right, y, paint);
            // Whole values print without decimals. A fractional midpoint keeps one decimal, such
            // as -2.5 on a -5 to 0 axis.
            String label = String.format(Locale.US, value == Math.rint(value) ? "%.0f" : "%.1f", value);
            text(canvas, label, 2 * d, y + 4 * d, 10 * d, 0xff4d5d72);
        }
    }

    /**
     * Linear mapping that puts min at bottom and max at top, because canvas y grows downward.
     */
    private static float y(double value, double min, double max, float top, float bottom) {
        return (float) (bottom - ((value - min) / (max - min)) * (bottom - top));
    }

    private void text(Canvas canvas, String value, float x, float y, float size, int color) {
        paint.setTextSize(size);
        paint.setColor(color);
        canvas.drawText(value, x, y, paint);
    }
}
