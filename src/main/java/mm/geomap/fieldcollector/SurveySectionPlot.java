/*
 * Draws an elevation chart as an Android view, either a long profile against chainage or a
 * cross-section against offset. All drawing happens in a fixed 600 by 360 unit space that is
 * scaled to the view, with the plot area running from x 65 to 565 and y 65 to 300. Profile points
 * are joined by lines that break at rows without a finite elevation, and cross-section points are
 * drawn only as dots.
 */
package mm.geomap.fieldcollector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.List;
import java.util.Locale;

final class SurveySectionPlot extends View {
    private final String title, axis; private final List<SurveySections.Row> rows; private final boolean offsets;
    SurveySectionPlot(Context context, String title, String axis, List<SurveySections.Row> rows, boolean offsets) {
        super(context); this.title = title; this.axis = axis; this.rows = rows; this.offsets = offsets;
        // Keeps the view at least 290 density-independent pixels tall.
        setMinimumHeight(Math.round(290 * getResources().getDisplayMetrics().density));
        setContentDescription(title + ", " + axis + ", elevation in meters");
    }
    @Override protected void onDraw(Canvas canvas) { drawChart(canvas, getWidth(), getHeight()); }
    void drawChart(Canvas canvas, int width, int height) {
        canvas.drawColor(Color.WHITE); if (width <= 0 || height <= 0) return;
        canvas.save(); canvas.scale(width / 600f, height / 360f);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY, minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        // The x range covers every row, but the y range covers only rows with a finite elevation.
        for (SurveySections.Row r : rows) { double x = offsets ? r.offset : r.chainage; minX = Math.min(minX, x); maxX = Math.max(maxX, x); if (!Double.isFinite(r.elevation)) continue; minY = Math.min(minY, r.elevation); maxY = Math.max(maxY, r.elevation); }
        // A flat range is widened by one in each direction, so a single elevation of 12 spans 11
        // to 13 and the scaling below never divides by zero.
        if (maxX == minX) { minX--; maxX++; } if (maxY == minY) { minY--; maxY++; }
        p.setColor(0xff14343d); p.setTextSize(21); canvas.drawText(title, 65, 30, p); p.setTextSize(14); canvas.drawText("Elevation (m)", 65, 50, p);
        // Five grid lines on each axis, at quarters of the range, each labelled with the
        // interpolated value.
        for (int i = 0; i <= 4; i++) { float t = i / 4f, x = 65 + 500 * t, y = 300 - 235 * t; p.setColor(0xffd9e5e8); canvas.drawLine(65, y, 565, y, p); canvas.drawLine(x, 65, x, 300, p); p.setColor(0xff14343d); canvas.drawText(String.format(Locale.US, "%.2f", minY + (maxY - minY) * t), 4, y + 4, p); canvas.drawText(String.format(Locale.US, "%.1f", minX + (maxX - minX) * t), x - 17, 322, p); }
        canvas.drawText(axis, 258, 347, p); p.setColor(0xff006a59); p.setStrokeWidth(2); float lastX = 0, lastY = 0; boolean connected = false;
        // A row at the middle of the x range lands at 315 units, halfway along the 500-unit axis.
        for (SurveySections.Row r : rows) { if (!Double.isFinite(r.elevation)) { connected = false; continue; } double x = offsets ? r.offset : r.chainage; float px = (float) (65 + (x - minX) / (maxX - minX) * 500), py = (float) (300 - (r.elevation - minY) / (maxY - minY) * 235); if (connected && !offsets) canvas.drawLine(lastX, lastY, px, py, p); canvas.drawCircle(px, py, 3.5f, p); lastX = px; lastY = py; connected = true; }
        canvas.restore();
    }
}
