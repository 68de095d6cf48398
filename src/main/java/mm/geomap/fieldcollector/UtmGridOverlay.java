/*
 * Draws a UTM grid, on either WGS 84 or Myanmar Datum 2000, over a map view, with a datum badge,
 * an optional status message and per-line coordinate labels. draw stores the view parameters in
 * the last* fields and calls rebuild only when one of them changes. rebuild resolves a Projection,
 * samples the view to find the visible easting and northing range, and emits one Line per spacing
 * multiple. addLine traces each grid line back to geographic coordinates as a screen Path and
 * picks its label spot. draw then paints the lines and places the labels so that none overlap.
 */
package mm.geomap.fieldcollector;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * WGS 84 / Myanmar Datum 2000 UTM grid overlay for the map visualizer.
 *
 * The grid extent is found by projecting a small sample grid across the view; each grid line is then
 * traced back to WGS 84 as a curve.
 */
final class UtmGridOverlay {
    /**
     * i runs from 0 to 16 inclusive, so each grid line is traced through 17 sample points.
     */
    private static final double CURVE_DENSITY = 16;
    /**
     * This caps the easting range plus the northing range, divided by spacing. For example, 30 km
     * plus 20 km at 1000 m spacing gives 50, which is over 45, so no grid is drawn.
     */
    private static final double MAX_LINES = 45;
    final boolean myanmar;
    final int zone;
    final boolean south;
    final int spacing;
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Line> lines = new ArrayList<>();
    /**
     * A width of -1 makes the first draw call rebuild for any real view width.
     */
    private int lastWidth = -1, lastHeight, lastZoom;
    private double lastX, lastY;
    private float lastScale, lastDensity;
    private String badge = "";
    private String status = "";

    UtmGridOverlay(boolean myanmar, int zone, boolean south, int spacing) {
        // Zone 0 asks Projection to pick the zone from the view centre. Myanmar grids accept only
        // the northern zones 46 or 47, so zone 0 is rejected there. Spacing must be exactly 100 or
        // 1000.
        if (zone < 0 || zone > 60 || (myanmar && (south || (zone != 46 && zone != 47)))
                || spacing != 100 && spacing != 1000)
            throw new IllegalArgumentException("Invalid UTM grid settings.");
        this.myanmar = myanmar;
        this.zone = zone;
        this.south = south;
        this.spacing = spacing;
    }

    void draw(Canvas canvas, int width, int height, double x, double y, int zoom, float scale, float density) {
        // Exact comparisons mean any pan, zoom, resize or scale change rebuilds the lines.
        // Otherwise the cached lines, badge and status are reused.
        if (width != lastWidth || height != lastHeight || zoom != lastZoom || x != lastX || y != lastY
                || scale != lastScale || density != lastDensity) {
            lastWidth = width;
            lastHeight = height;
            lastZoom = zoom;
            lastX = x;
            lastY = y;
            lastScale = scale;
            lastDensity = density;
            rebuild();
        }

        // Each line is stroked twice: first a wider translucent white halo, then a thin blue line
        // on top.
        ink.setStyle(Paint.Style.STROKE);
        for (Line line : lines) {
            ink.setColor(0xC0FFFFFF);
            ink.setStrokeWidth(2.3f * density);
            canvas.drawPath(line.path, ink);
            ink.setColor(0xC018597D);
            ink.setStrokeWidth(1f * density);
            canvas.drawPath(line.path, ink);
        }

        ink.setStyle(Paint.Style.FILL);
        ink.setTypeface(Typeface.DEFAULT_BOLD);
        ink.setTextSize(11f * density);
        // occupied is shared by every label in this pass. The badge claims its box first, then the
        // status, then the line labels in list order, with easting lines before northing lines.
        List<RectF> occupied = new ArrayList<>();
        float cornerX = 7f * density, baseline = height - 25f * density;
        drawLabel(canvas, badge, cornerX, baseline, width, height, density, occupied);
        if (!status.isEmpty())
            drawLabel(canvas, status, cornerX, baseline - 17f * density, width, height, density, occupied);

        // x stays NaN when no traced point fell inside the label margins, so that line gets no
        // label.
        for (Line line : lines)
            if (Float.isFinite(line.x))
                drawLabel(canvas, line.label, line.x, line.y, width, height, density, occupied);
    }

    private void drawLabel(Canvas canvas, String text, float centerX, float baseline,
            int width, int height, float density, List<RectF> occupied) {
        float pad = 3f * density;
        float textWidth = ink.measureText(text);
        // Text that would not fit inside the view with four pads of margin is skipped.
        if (textWidth + pad * 4f >= width) return;
        // centerX is used as the text's left edge, clamped so the text stays two pads inside both
        // sides.
        float left = Math.max(pad * 2f, Math.min(centerX, width - textWidth - pad * 2f));
        float top = Math.max(15f * density, Math.min(baseline, height - 6f * density));
        RectF badgeBox = new RectF(left - pad, top - 12f * density,
                left + textWidth + pad, top + pad);
        // A label that overlaps any earlier box is dropped, not moved.
        for (RectF box : occupied) if (RectF.intersects(badgeBox, box)) return;
        occupied.add(badgeBox);
        ink.setColor(0xF2FFFFFF);
        canvas.drawRoundRect(badgeBox, pad, pad, ink);
        ink.setColor(0xFF174A67);
        canvas.drawText(text, left, top, ink);
    }

    private void rebuild() {
        lines.clear();
        status = "";
        String datum = myanmar ? "Myanmar Datum 2000" : "WGS 84";
        // With the US locale, the output is "1,000 m" or "100 m".
        String spacingText = String.format(Locale.US, "%,d m", spacing);
        badge = datum + " UTM · " + spacingText;
        // The view centre is converted to latitude and longitude, which feed zone selection and
        // the ground-scale check.
        double latitude = MapCoordinates.latitude(lastY, lastZoom);
        double longitude = MapCoordinates.longitude(lastX, lastZoom);
        Projection projection;
        try {
            projection = new Projection(myanmar, zone, south, latitude, longitude);
        } catch (IllegalArgumentException outsideZone) {
            status = "Outside UTM coverage"; return;
        }
        // The badge now shows the resolved zone, for example "WGS 84 · 47N · 1,000 m".
        badge = datum + " · " + projection.zone + (projection.south ? "S" : "N")
                + " · " + spacingText;

        // Ground metres per map pixel, times density, divided by scale, gives metres per
        // density-independent screen unit.
        double metresPerDp = MapCoordinates.groundMetersPerPixel(latitude, lastZoom)
                * lastDensity / lastScale;
        // Lines must be at least 21 dp apart. For example, 100 m spacing at 5 m/dp gives 20, so
        // the user is asked to zoom in.
        if (spacing / metresPerDp < 21) { status = "Zoom in for grid"; return; }

        double minE = Double.POSITIVE_INFINITY;
        double minN = Double.POSITIVE_INFINITY, maxE = Double.NEGATIVE_INFINITY, maxN = Double.NEGATIVE_INFINITY;
        // A 7×7 lattice is sampled at sixths of the view, from the top-left to the bottom-right
        // corner. Offsets are divided by scale to turn screen pixels into map pixels at lastZoom.
        for (int row = 0; row <= 6; row++) {
            double viewY = lastY + ((row / 6.0) - 0.5) * lastHeight / lastScale;
            for (int column = 0; column <= 6; column++) {
                double viewX = lastX + ((column / 6.0) - 0.5) * lastWidth / lastScale;
                double[] grid;
                try {
                    grid = projection.toGrid(
                            MapCoordinates.latitude(viewY, lastZoom),
                            MapCoordinates.longitude(viewX, lastZoom));
                    if (grid == null) continue;
                } catch (IllegalArgumentException outside) { continue; }
                minE = Math.min(minE, grid[0]); maxE = Math.max(maxE, grid[0]);
                minN = Math.min(minN, grid[1]); maxN = Math.max(maxN, grid[1]);
            }
        }
        // Every sample fell outside the zone or hemisphere, so nothing was projected.
        if (minE == Double.POSITIVE_INFINITY) { status = "Outside selected UTM grid"; return; }
        if ((maxE - minE + maxN - minN) / spacing > MAX_LINES) {
            status = "Zoom in for grid"; return;
        }
        // Lines are traced a quarter spacing past the sampled extent in the cross direction.
        double padding = spacing * 0.25;
        for (double easting = firstLine(minE, spacing);
                easting <= maxE; easting += spacing)
            addLine(projection, easting, minN - padding, easting, maxN + padding, true);
        for (double northing = firstLine(minN, spacing);
                northing <= maxN; northing += spacing)
            addLine(projection, minE - padding, northing, maxE + padding, northing, false);
        if (lines.isEmpty()) status = "No grid line in view";
    }

    /**
     * This returns the smallest multiple of spacing that is not below minimum. For example,
     * 523,417 at 1000 gives 524,000, and 524,000 stays 524,000.
     */
    static double firstLine(double minimum, int spacing) {
        return Math.ceil(minimum / spacing) * spacing;
    }

    private void addLine(Projection projection, double easting, double northing,
            double endEasting, double endNorthing, boolean vertical) {
        Path path = new Path();
        boolean started = false, drawn = false;
        // labelKey keeps the smallest screen Y for easting lines (topmost point) or the smallest X
        // for northing lines (leftmost point).
        float labelX = Float.NaN, labelY = 0, labelKey = Float.POSITIVE_INFINITY;
        double world = MapCoordinates.worldSize(lastZoom);
        for (int i = 0; i <= CURVE_DENSITY; i++) {
            double fraction = i / CURVE_DENSITY;
            SurveyGeometry.Vertex point = projection.toWgs(
                    easting + (endEasting - easting) * fraction,
                    northing + (endNorthing - northing) * fraction);
            // A point that cannot be converted ends the current subpath, and the next valid point
            // starts a new one with moveTo.
            if (point == null) { started = false; continue; }
            // IEEEremainder wraps the x offset into ±half a world width, so the line is drawn on
            // the copy of the world nearest the view centre.
            float screenX = lastWidth / 2f + (float)
                    (Math.IEEEremainder(MapCoordinates.x(point.x, lastZoom) - lastX, world) * lastScale);
            float screenY = lastHeight / 2f + (float)
                    ((MapCoordinates.y(point.y, lastZoom) - lastY) * lastScale);
            // drawn becomes true only once a segment exists, so isolated single points add no
            // Line.
            if (started) { path.lineTo(screenX, screenY); drawn = true; } else path.moveTo(screenX, screenY);
            started = true;
            // Points near the edges, or in the bottom 42 dp where the badge sits, still extend the
            // path but cannot hold the label.
            if (screenX < 5f * lastDensity || screenX > lastWidth - 5f * lastDensity
                    || screenY < 10f * lastDensity || screenY > lastHeight - 42f * lastDensity)
                continue;
            float key = vertical ? screenY : screenX;
            if (key < labelKey) {
                labelKey = key;
                labelX = screenX + 4f * lastDensity;
                // Easting labels sit below their point and northing labels sit above it.
                labelY = screenY + (vertical ? 11f : -3f) * lastDensity;
            }
        }
        if (drawn)
            lines.add(new Line(path, Math.round(vertical ? easting : northing)
                    + (vertical ? " E" : " N"), labelX, labelY));
    }

    static final class Projection {
        final boolean myanmar, south;
        final int zone;

        Projection(boolean myanmar, int selectedZone, boolean selectedSouth,
                   double latitude, double longitude) {
            this.myanmar = myanmar;
            // Zone 0 takes both the zone and the hemisphere from the WGS 84 UTM zone at the given
            // point.
            if (selectedZone == 0) {
                MyanmarDatum.Utm automatic = MyanmarDatum.wgs84ToUtm(latitude, longitude);
                zone = automatic.zone; south = automatic.south;
            } else { zone = selectedZone; south = selectedSouth; }
        }

        double[] toGrid(double latitude, double longitude) {
            // This rejects points beyond the UTM latitude band, or more than 9° from the zone's
            // central meridian (zone×6−183, e.g. 99° for zone 47). The remainder handles longitude
            // wrap-around.
            if (latitude < -80.1 || latitude > 84.1 ||
                    Math.abs(Math.IEEEremainder(longitude - (zone * 6 - 183), 360.0)) > 9.0)
                return null;
            // For the Myanmar grid, the point is moved to Myanmar geographic coordinates before
            // the hemisphere check and projection.
            if (myanmar) {
                SurveyGeometry.Vertex geographic = MyanmarDatum.wgs84ToMyanmarGeographic(
                        new SurveyGeometry.Vertex(longitude, latitude));
                latitude = geographic.y;
                longitude = geographic.x;
            }
            if (!coversLatitude(latitude)) return null;
            double[] grid = myanmar ? MyanmarDatum.myanmarGrid(latitude, longitude, zone)
                    : asGrid(MyanmarDatum.wgs84ToUtm(latitude, longitude, zone, south));
            // Grid results outside the accepted easting and northing box are discarded as null.
            return validGrid(grid[0], grid[1]) ? grid : null;
        }

        SurveyGeometry.Vertex toWgs(double easting, double northing) {
            // This is the inverse of toGrid. Null marks a gap that addLine skips.
            if (!validGrid(easting, northing)) return null;
            try {
                SurveyGeometry.Vertex geographic;
                if (myanmar) {
                    geographic = MyanmarDatum.myanmarGridToGeographic(zone, easting, northing);
                    if (!coversLatitude(geographic.y)) return null;
                    // The Myanmar geographic position is converted again, and the returned vertex
                    // is what addLine places on screen.
                    return MyanmarDatum.convert(MyanmarDatum.Grid.GEOGRAPHIC,
                            geographic.y, geographic.x);
                }
                geographic = MyanmarDatum.utmGridToWgs84(zone, south, easting, northing);
                return coversLatitude(geographic.y) ? geographic : null;
            } catch (IllegalArgumentException outsideUtm) {
                return null;
            }
        }

        private static double[] asGrid(MyanmarDatum.Utm grid) {
            return new double[]{grid.easting, grid.northing};
        }

        private boolean coversLatitude(double latitude) {
            // A 1e-8 tolerance lets points on the equator count for both hemispheres.
            return south ? latitude >= -80 && latitude <= 1e-8
                    : latitude >= -1e-8 && latitude <= 84;
        }

        private static boolean validGrid(double easting, double northing) {
            // Eastings must be 100,000–900,000 m and northings 0–10,000,000 m, inclusive.
            return easting >= 100_000 && easting <= 900_000
                    && northing >= 0 && northing <= 10_000_000;
        }
    }

    /**
     * Holds one traced path, its label text and its label position. x is NaN when the line has no
     * label spot.
     */
    private static final class Line {
        final Path path; final String label; final float x, y;
        Line(Path path, String label, float x, float y) {
            this.path = path; this.label = label; this.x = x; this.y = y;
        }
    }
}
