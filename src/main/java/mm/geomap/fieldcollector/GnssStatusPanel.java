/*
 * Shows live satellite status: when started with precise location and an enabled GPS provider, it
 * registers a GNSS status callback and one-second GPS location updates, both on the main looper.
 * Each status report is merged so each constellation and svid keeps one entry, then sorted, stored
 * and redrawn in the sky plot and signal bars. A separate one-second tick rebuilds the summary
 * text, with used/total counts per constellation, and the latest fix's accuracy and coordinates.
 * The running flag gates every callback, so late deliveries after stop() leave the cleared state
 * alone.
 */
package mm.geomap.fieldcollector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Satellite status panel with a sky plot and per-satellite signal bars. */
final class GnssStatusPanel {
    private static final int INK = 0xFF18354D;
    private static final int MUTED = 0xFF50687D;
    private static final int GRID = 0xFFC4D5DF;

    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView summary;
    private final TextView fixStatus;
    private final Runnable tick = this::tick;
    /**
     * Replaced as a whole on each update and never changed in place; both views read it while
     * drawing.
     */
    private List<Satellite> satellites = new ArrayList<>();
    private Location fix;
    /**
     * Time of the last status report in elapsedRealtime milliseconds; 0 means no data yet, and
     * tick then shows the waiting text.
     */
    private long updated;
    private boolean running;

    final View sky;
    final View signals;

    GnssStatusPanel(Context context, TextView summary, TextView fixStatus) {
        manager = context.getSystemService(LocationManager.class);
        this.summary = summary;
        this.fixStatus = fixStatus;
        sky = new SkyPlot(context);
        signals = new SignalBars(context);
    }

    /**
     * A second call while running does nothing. Each refused precondition leaves its reason in the
     * summary and registers nothing.
     */
    void start(boolean precise) {
        if (running) return;
        if (!precise) { summary.setText("Allow precise location to read satellite status."); return; }
        if (manager == null || !manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) { summary.setText("This device has no GPS provider."); return; }
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) { summary.setText("GPS is off. Turn on Location to start."); return; }
        try {
            // running is set before location updates are requested, so if requestLocationUpdates
            // throws, the catch's stop() still unregisters the status callback.
            running = manager.registerGnssStatusCallback(callback, handler);
            if (!running) { summary.setText("The device could not start GNSS status."); return; }
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gps, Looper.getMainLooper());
            // Starts the self-rescheduling tick loop right away rather than after one second.
            tick();
        } catch (RuntimeException ignored) { stop(); summary.setText("GNSS status could not start. Check precise location permission."); }
    }

    /**
     * Can be called when not running: it still cancels the tick, empties both views and resets the
     * fix text, but leaves the summary text as it was.
     */
    void stop() {
        if (running) {
            running = false;
            try { manager.unregisterGnssStatusCallback(callback); } catch (RuntimeException ignored) { }
            try { manager.removeUpdates(gps); } catch (RuntimeException ignored) { }
        }
        handler.removeCallbacks(tick);
        update(new ArrayList<>());
        fix = null;
        updated = 0;
        fixStatus.setText("Waiting for a live GPS fix…");
    }

    private final LocationListener gps = new LocationListener() {
        // Fixes that arrive after stop() are dropped, so a late callback cannot bring back a
        // cleared fix.
        @Override public void onLocationChanged(Location location) { if (running) fix = location; }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
        @Override public void onProviderEnabled(String provider) { }
        @Override public void onProviderDisabled(String provider) { }
    };

    private final GnssStatus.Callback callback = new GnssStatus.Callback() {
        @Override public void onSatelliteStatusChanged(GnssStatus status) {
            if (!running) return;
            // The same constellation and svid can appear at more than one index of one status, so
            // entries are merged by that pair, in first-seen order.
            Map<String, Satellite> values = new LinkedHashMap<>();
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                final int constellation = status.getConstellationType(i), id = status.getSvid(i);
                final String key = constellation + ":" + id;
                // A non-finite C/N0 counts as 0 so it never wins the strongest-signal comparison
                // or reaches drawing as NaN.
                final float signal = status.getCn0DbHz(i); final float strength = Float.isFinite(signal) ? signal : 0f;
                // Merged entries count as used if any index was used. The stronger reading keeps
                // its signal, azimuth and elevation; on a tie the later index wins. Example: GPS 5
                // at 30 dB-Hz then 25 dB-Hz keeps 30, but is marked used if either one was.
                final Satellite previous = values.get(key); final boolean used = status.usedInFix(i) || (previous != null && previous.used);
                values.put(key, previous != null && previous.signal > strength
                    ? new Satellite(constellation, id, previous.signal, previous.azimuth, previous.elevation, used)
                        : new Satellite(constellation, id, strength, status.getAzimuthDegrees(i), status.getElevationDegrees(i), used));
            }
            List<Satellite> next = new ArrayList<>(values.values());
            // Sorting by constellation, then svid, keeps bar order steady between reports.
            next.sort(Comparator.<Satellite>comparingInt(s -> s.constellation).thenComparingInt(s -> s.id));
            updated = SystemClock.elapsedRealtime();
            update(next);
        }
        // Clears data and fix so the next tick shows the waiting texts.
        @Override public void onStopped() { if (!running) return; updated = 0; fix = null; update(new ArrayList<>()); }
    };

    private void update(List<Satellite> next) {
        // Bar height depends on the satellite count (see onMeasure), so a new layout is requested
        // only when the count changes; a redraw is enough otherwise.
        final boolean countChanged = satellites.size() != next.size(); satellites = next;
        sky.invalidate(); signals.invalidate(); if (countChanged) signals.requestLayout();
        // Builds the spoken description of all bars, for example "GPS 5 signal 42 dB-Hz used in
        // most recent fix", since the bars themselves are only drawn.
        StringBuilder description = new StringBuilder(); for (Satellite s : satellites) { if (description.length() != 0) description.append(", "); description.append(name(s.constellation)).append(' ').append(s.id).append(" signal ").append(Math.round(s.signal)).append(" dB-Hz").append(s.used ? " used in most recent fix" : ""); }
        signals.setContentDescription(description.length() == 0 ? "No satellite signals yet" : description.toString());
    }

    private void tick() {
        if (!running) return;
        if (updated != 0) {
            // Age in whole seconds, clamped at 0.
            final long age = Math.max(0, SystemClock.elapsedRealtime() - updated) / 1000;
            // Per constellation an int[2] of {in view, used}. LinkedHashMap keeps the sorted list
            // order. Example: three GPS with two used plus one unused Galileo gives "4 in view · 2
            // used in fix", then "GPS 2/3 · Galileo 0/1".
            Map<Integer, int[]> counts = new LinkedHashMap<>(); int used = 0;
            for (Satellite s : satellites) { int[] value = counts.computeIfAbsent(s.constellation, k -> new int[2]); value[0]++; if (s.used) { value[1]++; used++; } }
            StringBuilder groups = new StringBuilder(); for (Map.Entry<Integer, int[]> entry : counts.entrySet()) { if (groups.length() > 0) groups.append("  ·  "); groups.append(name(entry.getKey())).append(' ').append(entry.getValue()[1]).append('/').append(entry.getValue()[0]); }
            summary.setText(satellites.size() + " in view  ·  " + used + " used in fix\n" + groups + (groups.length() > 0 ? "\n" : "") + "Updated " + age + " s ago");
        } else {
            summary.setText("Waiting for satellite data…");
        }
        // A fix is shown only while ForegroundLocation.age returns a non-negative value; otherwise
        // the waiting text replaces it.
        if (fix != null && ForegroundLocation.age(fix) >= 0) {
            final long age = ForegroundLocation.age(fix) / 1000; final String accuracy = fix.hasAccuracy()
                    ? String.format(Locale.US, "Estimated horizontal accuracy ±%.1f m", fix.getAccuracy())
                    : "Horizontal accuracy unavailable";
            fixStatus.setText(accuracy + "\n" + String.format(Locale.US, "%.7f°, %.7f°", fix.getLatitude(), fix.getLongitude()) + " · Last fix " + age + " s ago");
        } else fixStatus.setText("Waiting for a live GPS fix…");
        // Reposts itself every second until running is false; stop() also removes any pending
        // post.
        handler.postDelayed(tick, 1000);
    }

    private static String name(int value) {
        // Unknown constellation types fall back to "Other".
        switch (value) { case GnssStatus.CONSTELLATION_GPS: return "GPS"; case GnssStatus.CONSTELLATION_GLONASS: return "GLONASS"; case GnssStatus.CONSTELLATION_GALILEO: return "Galileo"; case GnssStatus.CONSTELLATION_BEIDOU: return "BeiDou"; case GnssStatus.CONSTELLATION_QZSS: return "QZSS"; case GnssStatus.CONSTELLATION_SBAS: return "SBAS"; case GnssStatus.CONSTELLATION_IRNSS: return "NavIC"; default: return "Other"; }
    }

    private static int color(int value) {
        // SBAS, NavIC and unknown types share the default color.
        switch (value) { case GnssStatus.CONSTELLATION_GPS: return 0xFF1268B1; case GnssStatus.CONSTELLATION_GLONASS: return 0xFFB64731; case GnssStatus.CONSTELLATION_GALILEO: return 0xFF087766; case GnssStatus.CONSTELLATION_BEIDOU: return 0xFF753E9B; case GnssStatus.CONSTELLATION_QZSS: return 0xFF98610C; default: return 0xFF576B80; }
    }

    /**
     * Polar sky plot: the centre is straight up, the outer ring is the horizon, north is at top
     * and east at right.
     */
    private final class SkyPlot extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        SkyPlot(Context context) { super(context); setContentDescription("Satellite positions in the sky. North at top. Filled satellites were used in the most recent fix."); }

        @Override protected void onDraw(Canvas canvas) {
            // A 24 dp margin is kept for the compass letters; if the view is too small to leave
            // any radius, nothing is drawn.
            final float density = getResources().getDisplayMetrics().density, cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy) - 24f * density; if (radius <= 0) return;
            paint.setColor(GRID); paint.setStrokeWidth(density); paint.setStyle(Paint.Style.STROKE);
            // Ring i at radius·i/3 marks elevation 90 − 30·i, so the rings are 60°, 30° and the
            // horizon.
            for (int i = 1; i <= 3; i++) canvas.drawCircle(cx, cy, radius * i / 3f, paint); canvas.drawLine(cx - radius, cy, cx + radius, cy, paint); canvas.drawLine(cx, cy - radius, cx, cy + radius, paint);
            paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(12f * density); paint.setColor(INK); canvas.drawText("N", cx, cy - radius - 7f * density, paint); canvas.drawText("S", cx, cy + radius + 16f * density, paint); canvas.drawText("W", cx - radius - 13f * density, cy + 4f * density, paint); canvas.drawText("E", cx + radius + 13f * density, cy + 4f * density, paint);
            for (Satellite s : satellites) {
                if (!Float.isFinite(s.azimuth) || !Float.isFinite(s.elevation) || s.elevation < 0 || s.elevation > 90) continue; // NaN never enters drawing
                final float[] point = skyOffset(s.azimuth, s.elevation, radius); final float x = cx + point[0], y = cy + point[1];
                // A white disc under each marker keeps it readable over grid lines. A filled
                // marker means used in the fix, an outline means not used; the style is reset to
                // FILL for the next disc.
                paint.setColor(Color.WHITE); canvas.drawCircle(x, y, 6f * density, paint); paint.setColor(color(s.constellation)); paint.setStyle(s.used ? Paint.Style.FILL : Paint.Style.STROKE); canvas.drawCircle(x, y, 4.5f * density, paint); paint.setStyle(Paint.Style.FILL);
            }
        }
    }

    /**
     * Distance from centre is linear in zenith angle, and azimuth turns clockwise from north; y is
     * negated because canvas y grows downward. Example: azimuth 90, elevation 45, radius 100 gives
     * about (50, 0), halfway out toward east.
     */
    static float[] skyOffset(float azimuth, float elevation, float radius) {
        final double angle = Math.toRadians(azimuth); final float plotDistance = radius * (90f - elevation) / 90f;
        return new float[]{(float) (plotDistance * Math.sin(angle)), (float) (-plotDistance * Math.cos(angle))};
    }

    private final class SignalBars extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        SignalBars(Context context) { super(context); }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            float density = getResources().getDisplayMetrics().density;
            // Rows are 25 dp with 10 dp padding, and at least one row is kept for the empty
            // message. The width is taken from the spec size whatever its mode.
            setMeasuredDimension(MeasureSpec.getSize(widthSpec), Math.round((Math.max(1, satellites.size()) * 25 + 10) * density));
        }

        @Override protected void onDraw(Canvas canvas) {
            // The left 103 dp holds the label and the right 49 dp the number; if nothing is left
            // between them, the bars are skipped.
            final float density = getResources().getDisplayMetrics().density, start = 103f * density, end = getWidth() - 49f * density; if (end <= start) return;
            paint.setTypeface(Typeface.DEFAULT); paint.setTextSize(12f * density); paint.setTextAlign(Paint.Align.LEFT);
            if (satellites.isEmpty()) { paint.setColor(MUTED); canvas.drawText("No satellite signals yet", 2f * density, 20f * density, paint); return; }
            for (int i = 0; i < satellites.size(); i++) {
                // Baselines start at 18 dp and step 25 dp, matching the row height in onMeasure.
                final Satellite s = satellites.get(i); final float y = (18 + i * 25) * density;
                paint.setColor(INK); canvas.drawText((s.used ? "✓ " : "") + name(s.constellation) + " " + s.id, 2f * density, y, paint);
                paint.setColor(GRID); canvas.drawRect(start, y - 9f * density, end, y + density, paint);
                // The bar fills signal/65 of the track, clamped to 0..1. Example: 39 dB-Hz fills
                // 60%, and 80 dB-Hz fills all of it.
                paint.setColor(color(s.constellation)); canvas.drawRect(start, y - 9f * density, start + (end - start) * Math.max(0f, Math.min(1f, s.signal / 65f)), y + density, paint);
                paint.setColor(INK); canvas.drawText(Integer.toString(Math.round(s.signal)), end + 9f * density, y, paint);
            }
        }
    }

    /**
     * Immutable merged reading for one satellite; used is the OR over its merged indexes.
     */
    private static final class Satellite {
        final int constellation, id; final float signal, azimuth, elevation; final boolean used;
        Satellite(int constellation, int id, float signal, float azimuth, float elevation, boolean used) { this.constellation = constellation; this.id = id; this.signal = signal; this.azimuth = azimuth; this.elevation = elevation; this.used = used; }
    }
}
