/*
 * Draws an elevation-versus-distance line from an ElevationProfile, with five labelled gridlines
 * in metres, distance labels at both ends, and breaks where samples lack an elevation. Layout is
 * recomputed from the view size and screen density in each onDraw, and the chart reads the
 * profile's covered, minimum, maximum, length and samples.
 */
package mm.geomap.fieldcollector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.Locale;

final class ElevationChart extends View {
    private final ElevationProfile profile; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    ElevationChart(Context context, ElevationProfile profile) {
        super(context); this.profile = profile; density = getResources().getDisplayMetrics().density;
        setContentDescription("Elevation profile. Horizontal axis is distance in meters. Vertical axis is elevation in meters.");
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); canvas.drawColor(0xfff5f8fc);
        // When covered is zero, only the background is drawn.
        if (profile.covered == 0) return;
        // The margins are in dp: 60 on the left for elevation labels, and 48 at the bottom for two
        // rows of distance text.
        float left = 60 * density, right = getWidth() - 16 * density, top = 20 * density,
                bottom = getHeight() - 48 * density;
        if (right <= left || bottom <= top) return;
        double low = profile.minimum, high = profile.maximum;
        // A range under 1 m is widened to 2 m around its middle so the division below never hits
        // zero; min = max = 120 becomes 119 to 121.
        if (high - low < 1) { double middle = (low + high) / 2; low = middle - 1; high = middle + 1; }
        paint.setTextSize(11 * density);
        for (int step = 0; step <= 4; step++) {
            // Step 0 is the bottom line at low, and step 4 is the top line at high.
            float y = bottom - (bottom - top) * step / 4;
            paint.setColor(0xffd8e1ea); canvas.drawLine(left, y, right, y, paint);
            paint.setColor(0xff43536a);
            String label = String.format(Locale.US, "%.0f m", low + (high - low) * step / 4);
            // Labels are right-aligned 7 dp left of the plot, with the baseline 4 dp below the
            // gridline so the text sits centred on it.
            canvas.drawText(label, left - paint.measureText(label) - 7 * density, y + 4 * density, paint);
        }
        String distance = String.format(Locale.US, "%,.0f m", profile.length);
        canvas.drawText("0 m", left, bottom + 16 * density, paint);
        canvas.drawText(distance, right - paint.measureText(distance), bottom + 16 * density, paint);
        canvas.drawText("Distance along line", (left + right - paint.measureText("Distance along line")) / 2,
                bottom + 35 * density, paint);
        Path path = new Path(); boolean open = false; paint.setColor(0xff177872);
        // Samples without elevation break the line; the next sample starts a new segment.
        for (ElevationProfile.Sample sample : profile.samples) {
            if (sample.elevation == null) { open = false; continue; }
            // distance / length maps 0..length across left..right.
            float x = (float) (sample.distance / profile.length) * (right - left) + left;
            float y = bottom - (float) ((sample.elevation - low) / (high - low)) * (bottom - top);
            // Each segment's first point gets a dot, so a lone sample between gaps stays visible.
            if (!open) { path.moveTo(x, y); canvas.drawCircle(x, y, 2 * density, paint); }
            else path.lineTo(x, y); open = true;
        }
        // The dots were filled; the path is stroked, and then the style is restored to FILL so the
        // next draw's dots are filled again.
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.4f * density);
        canvas.drawPath(path, paint); paint.setStyle(Paint.Style.FILL);
    }
}
