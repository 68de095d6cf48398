/*
 * Sorts earthquake events into calendar days in Myanmar time over a one-day or seven-day window
 * that ends at a given instant, then draws those buckets two ways: as a live bar-chart View, and
 * as a report bitmap for one chosen day. The constructor fills the per-day lists once, and every
 * later method only reads them. Callers pick a day by a selection index counted back from the
 * newest day, and dayIndex turns it into the internal oldest-first index. drawChart is shared by
 * the View and the bitmap, and image also places each event on a basemap through drawEpicentres.
 */
package mm.geomap.fieldcollector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/** Groups earthquake events by Myanmar day and draws a daily count chart and a report image. */
final class EarthquakeReport {
    private static final ZoneId MYANMAR = ZoneId.of("Asia/Yangon");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);
    private static final int INK = -15389628, MUTED = -11376771, TEAL = -15631754;
    /**
     * One list per calendar date from firstDay through the date of end, oldest first; a date with
     * no events keeps an empty list so the chart still shows a zero.
     */
    private final List<List<RecentEarthquakes.Event>> days = new ArrayList<>();
    private final LocalDate firstDay;
    private final String source, region, period;
    private final boolean myanmar, tmd; private final long start, end;

    EarthquakeReport(Collection<RecentEarthquakes.Event> input, boolean sevenDays, long end,
            String source, String region, boolean myanmar, boolean tmd) {
        // The window reaches back exactly 7 or 1 times 86,400,000 ms from end, so it rarely starts
        // at midnight and its first and last dates are usually cut short.
        this.end = end; start = end - (sevenDays ? 7 : 1) * 86_400_000L; firstDay = date(start);
        this.source = source; this.region = region; this.myanmar = myanmar; this.tmd = tmd;
        period = sevenDays ? "7 days · M2.5+" : "Past 24 hours";
        // Both edge dates get a bucket, so a 24-hour window normally yields two buckets.
        LocalDate last = date(end); for (LocalDate it = firstDay; !it.isAfter(last); it = it.plusDays(1)) days.add(new ArrayList<>());
        for (RecentEarthquakes.Event event : input) {
            // Events outside [start, end] are dropped; the index is the epoch-day difference
            // between the event's Myanmar date and firstDay, which stays inside the list because
            // the time lies within the window.
            if (event.time >= start && event.time <= end) days.get((int) (date(event.time).toEpochDay() - firstDay.toEpochDay())).add(event);
        }
    }

    private static LocalDate date(long time) { return Instant.ofEpochMilli(time).atZone(MYANMAR).toLocalDate(); }
    LocalDate date(int selectedDay) { return day(dayIndex(selectedDay)); }
    private LocalDate day(int index) { return firstDay.plusDays(index); }
    /**
     * Turns a newest-first selection into an oldest-first bucket index, and works as its own
     * inverse: with 8 buckets, selection 0 gives 7 and selection 7 gives 0.
     */
    private int dayIndex(int selectedDay) { return days.size() - 1 - selectedDay; }
    /**
     * Labels are built newest first, so option i matches selection i as used by date(int) and
     * image.
     */
    String[] dateOptions() {
        String[] options = new String[days.size()];
        for (int index = 0; index < options.length; index++) {
            int day = dayIndex(index); options[index] = DATE.format(day(day))
                    + " · " + days.get(day).size() + " reports" + (partial(day) ? " · partial" : "");
        }
        return options;
    }
    /**
     * A day is partial when the window starts after its Myanmar midnight or ends before the next
     * one, which normally marks the first and last buckets.
     */
    private boolean partial(int index) {
        LocalDate date = day(index);
        return start > date.atStartOfDay(MYANMAR).toInstant().toEpochMilli()
                || end < date.plusDays(1).atStartOfDay(MYANMAR).toInstant().toEpochMilli();
    }

    /**
     * The caller must size the view to at least 80 dp wide and 63 dp tall, or drawChart draws
     * nothing.
     */
    View chart(Context context) {
        View view = new View(context) {
            @Override protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                float scale = getResources().getDisplayMetrics().density;
                // Scaling by density lets drawChart work in dp; 4 dp at the top and 8 dp at the
                // bottom are left as margin, and -1 highlights no bar.
                canvas.save(); canvas.scale(scale, scale);
                drawChart(canvas, new Paint(Paint.ANTI_ALIAS_FLAG), 0f, 4f,
                        getWidth() / scale, getHeight() / scale - 8f, -1);
                canvas.restore();
            }
        };
        view.setContentDescription(String.join(", ", dateOptions()));
        return view;
    }

    private void drawChart(Canvas canvas, Paint paint, float x, float top, float width, float height, int selected) {
        if (width < 80f || height < 55f) return;
        // Days share the width left after 6 units of inset on each side; max starts at 1 so empty
        // days never divide by zero. For example, width 492 with 8 days gives slot 60.
        float slot = (width - 12f) / days.size(), baseline = top + height - 25f; int max = 1;
        for (List<RecentEarthquakes.Event> day : days) max = Math.max(max, day.size());
        paint.setColor(0xffb5c9d5); canvas.drawLine(x + 4f, baseline, x + width - 4f, baseline, paint);
        for (int index = 0; index < days.size(); index++) {
            int count = days.get(index).size(); float cx = x + 6f + (index + .5f) * slot;
            // Bar height is scaled to the busiest day within (baseline - top - 22), which leaves
            // room for the count label above it; the half-width is 30% of the slot, capped at 22,
            // so slot 60 gives 18.
            float barHeight = (baseline - top - 22f) * count / max, bar = Math.min(22f, slot * .30f);
            // selected is an oldest-first bucket index.
            paint.setColor(index == selected ? 0xff16736d : 0xff4c84b4);
            if (count > 0) canvas.drawRoundRect(cx - bar, baseline - barHeight, cx + bar, baseline, 3f, 3f, paint);
            paint.setTextAlign(Paint.Align.CENTER);
            write(canvas, paint, Integer.toString(count), cx, baseline - barHeight - 5f, 12f, INK, true);
            write(canvas, paint, day(index).getDayOfMonth() + "/" + day(index).getMonthValue(),
                    cx, baseline + 17f, 11f, MUTED, false);
        }
        // Alignment is reset because the Paint is shared with image's later left-aligned text.
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * selectedDay is newest-first; the report is laid out in 540-wide units and drawn at twice
     * that scale.
     */
    Bitmap image(int selectedDay, OfflineBasemaps basemaps) {
        int day = dayIndex(selectedDay); List<RecentEarthquakes.Event> events = days.get(day);
        RecentEarthquakes.Event strongest = null;
        for (RecentEarthquakes.Event event : events) {
            // Non-finite magnitudes are skipped and the strict comparison keeps the first of any
            // tie; if none is finite, strongest stays null and the report shows "Unavailable".
            if (Double.isFinite(event.magnitude) && (strongest == null || event.magnitude > strongest.magnitude)) strongest = event;
        }
        // A shorter regional map is used when every event lies inside the regional bounds.
        int shown = Math.min(events.size(), 5), preview = myanmar || tmd
                && events.stream().allMatch(e -> e.longitude >= 75 && e.longitude <= 120
                && e.latitude >= -2 && e.latitude <= 36) ? 300 : 492;
        // At least one row is reserved so the no-events line fits; for example, preview 300 with 5
        // events gives chartTop 364 and totalHeight 900, a 1080×1800 bitmap.
        int chartTop = preview + 64, totalHeight = chartTop + 376 + Math.max(1, shown) * 32;
        Bitmap bitmap = Bitmap.createBitmap(1080, totalHeight * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap); canvas.scale(2f, 2f); Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawColor(Color.WHITE); paint.setColor(INK); canvas.drawRect(0, 0, 540, 104, paint);
        write(canvas, paint, "MYAYTAING GIS", 24, 26, 13, 0xff9fdfd7, true);
        write(canvas, paint, "Daily Earthquake Report", 24, 58, 27, Color.WHITE, true);
        write(canvas, paint, DATE.format(day(day)) + " · Myanmar time" + (partial(day) ? " · Partial day" : ""),
                24, 86, 14, Color.WHITE, false);
        write(canvas, paint, source + " · " + region + " · " + period, 24, 128, 13, MUTED, false);
        write(canvas, paint, events.size() + " reported events", 24, 157, 20, INK, true);
        write(canvas, paint, "Highest magnitude: " + (strongest == null ? "Unavailable" : strongest.magnitudeLabel()),
                24, 181, 14, TEAL, true);
        write(canvas, paint, "Daily counts in the selected period", 24, 211, 15, INK, true);
        // The oldest-first index highlights the chosen day's bar; a 492×103 area passes
        // drawChart's size check.
        drawChart(canvas, paint, 24, 218, 492, 103, day);
        write(canvas, paint, "Epicentres · " + DATE.format(day(day)), 24, 341, 15, INK, true);
        // The map is regional exactly when the shorter 300-unit preview was chosen.
        drawEpicentres(canvas, paint, basemaps, events, preview == 300, preview);
        write(canvas, paint, "Red dots: reported epicentres  ·  Basemap: Natural Earth", 24,
                preview + 373, 11, MUTED, false);
        write(canvas, paint,
                shown == 0 ? "No events in this feed for the selected day" : "Latest " + shown + " events",
                24, chartTop + 341, 15, INK, true);
        // Lists the first events in the order they were added from input; nothing here sorts them.
        for (int index = 0; index < shown; index++) {
            RecentEarthquakes.Event event = events.get(index);
            String time = CLOCK.format(Instant.ofEpochMilli(event.time).atZone(MYANMAR));
            float y = chartTop + 364 + index * 32;
            write(canvas, paint, time, 24, y, 13, MUTED, false);
            write(canvas, paint, event.magnitudeLabel(), 82, y, 13, TEAL, true);
            // The Paint is set to the 13-unit regular face before TextPaint copies it, so
            // ellipsize measures at the size used to draw; the place is cut at 370 units wide.
            paint.setTypeface(Typeface.DEFAULT); paint.setTextSize(13);
            write(canvas, paint, TextUtils.ellipsize(event.place, new TextPaint(paint), 370, TextUtils.TruncateAt.END)
                    .toString(), 145, y, 13, INK, false);
        }
        write(canvas, paint, "Feed counts depend on source, region and period. Edge dates may be partial.",
                24, totalHeight - 15, 11, MUTED, false);
        return bitmap;
    }

    private void drawEpicentres(Canvas canvas, Paint paint, OfflineBasemaps basemaps, List<RecentEarthquakes.Event> events,
            boolean regional, int preview) {
        // Bounds are projected at zoom 0: 91–103°E and 9–30°N for Myanmar, 75–120°E and 2°S–36°N
        // otherwise when regional, or the whole world square.
        double worldSize = MapCoordinates.worldSize(0);
        double west = regional ? MapCoordinates.x(myanmar ? 91 : 75, 0) : 0;
        double east = regional ? MapCoordinates.x(myanmar ? 103 : 120, 0) : worldSize;
        double north = regional ? MapCoordinates.y(myanmar ? 30 : 36, 0) : 0;
        double south = regional ? MapCoordinates.y(myanmar ? 9 : -2, 0) : worldSize;
        int padding = (regional ? 20 : 0) * 2;
        // The smaller ratio fits the whole bounds inside the 492×preview box less 20 units of
        // padding per side, and startX/topY centre the bounds in the box.
        float scale = (float) Math.min((492 - padding) / (east - west), (preview - padding) / (south - north));
        double startX = (west + east - 492 / scale) / 2, topY = (north + south - preview / scale) / 2;
        // The origin moves to the map's top-left corner, and the clip keeps the basemap inside the
        // box.
        canvas.save(); canvas.translate(24, 353); canvas.clipRect(0, 0, 492, preview);
        basemaps.draw(canvas, 492, preview, startX, topY, worldSize, scale, 1f, regional ? 4 : 0, regional);
        for (RecentEarthquakes.Event event : events) {
            float x = (float) ((MapCoordinates.x(event.longitude, 0) - startX) * scale);
            float y = (float) ((MapCoordinates.y(event.latitude, 0) - topY) * scale);
            // Dots are clamped 4 units inside the box, so events outside the view are pinned to
            // its edge instead of clipped.
            x = Math.max(4, Math.min(488, x)); y = Math.max(4, Math.min(preview - 4, y));
            // A white radius-4 circle under a radius-3 red one gives each dot an outline.
            paint.setColor(Color.WHITE); canvas.drawCircle(x, y, 4, paint);
            paint.setColor(0xffc43636); canvas.drawCircle(x, y, 3, paint);
        }
        canvas.restore();
    }

    /**
     * Colour, size and typeface are set on every call, so earlier text settings never carry over;
     * alignment is the one exception.
     */
    private static void write(Canvas canvas, Paint paint, String value, float x, float y, float size, int color, boolean bold) {
        paint.setColor(color); paint.setTextSize(size); paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        canvas.drawText(value, x, y, paint);
    }
}
