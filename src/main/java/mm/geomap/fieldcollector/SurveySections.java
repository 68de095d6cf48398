/*
 * Builds road sections from a surveyed surface and a centerline. calculate projects the centerline
 * into the surface's grid and samples surface elevation at evenly spaced stations to form the
 * profile. It then projects each surface point onto its nearest segment to get a chainage and a
 * signed offset, keeps the points within the offset limit and files each one under its nearest
 * station. The two CSV methods export these results.
 */
package mm.geomap.fieldcollector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class SurveySections {
    static final class Row { final String id; final double chainage, offset, elevation;
        Row(String id, double chainage, double offset, double elevation) { this.id = id; this.chainage = chainage; this.offset = offset; this.elevation = elevation; } }
    /**
     * start is the chainage where the segment begins, the sum of all earlier segment lengths.
     */
    private static final class Segment { final double x, y, dx, dy, length, start;
        Segment(MyanmarDatum.Utm a, MyanmarDatum.Utm b, double start) { x = a.easting; y = a.northing; dx = b.easting - x; dy = b.northing - y; length = Math.hypot(dx, dy); this.start = start; } }

    final List<Row> profile = new ArrayList<>(), measured = new ArrayList<>();
    /**
     * A TreeMap keeps stations in ascending chainage order, and sectionCsv writes them in that
     * order.
     */
    final Map<Double, List<Row>> stations = new TreeMap<>();

    static SurveySections calculate(SurveySurface surface, SurveyGeometry centerline, double spacing, double offsetLimit) {
        if (!Double.isFinite(spacing) || spacing <= 0 || !Double.isFinite(offsetLimit) || offsetLimit <= 0) throw new IllegalArgumentException("Use positive station spacing and maximum offset.");
        List<Segment> segments = new ArrayList<>(); double length = 0; MyanmarDatum.Utm previous = null;
        // Segments shorter than 0.1 mm, such as those from repeated vertices, are skipped and add
        // no length.
        for (SurveyGeometry.Vertex v : centerline.vertices) { double[] grid = surface.toGrid(v); MyanmarDatum.Utm point = new MyanmarDatum.Utm(surface.zone, surface.south, grid[0], grid[1]); if (previous != null) { Segment segment = new Segment(previous, point, length); if (segment.length > 1.0e-4) { segments.add(segment); length += segment.length; } } previous = point; }
        // Length stays zero when fewer than two distinct vertices remain. A 1000 m line at 1 m
        // spacing is 1000 intervals and is refused.
        if (length <= 0 || length / spacing > 500) throw new IllegalArgumentException("Choose a valid centerline and spacing for up to 500 station intervals.");
        SurveySections result = new SurveySections(); int segmentIndex = 0;
        // For 250 m at 100 m spacing the count is 3, so stations fall at 0, 100, 200 and 250, with
        // the last one clamped to the end. Chainage only rises, so the segment index only moves
        // forward.
        for (int i = 0, count = (int) Math.ceil(length / spacing); i <= count; i++) { double chainage = Math.min(length, i * spacing); while (segmentIndex + 1 < segments.size() && chainage > segments.get(segmentIndex).start + segments.get(segmentIndex).length) segmentIndex++; Segment segment = segments.get(segmentIndex); double t = (chainage - segment.start) / segment.length; result.profile.add(new Row("", chainage, 0, surface.elevationAt(segment.x + t * segment.dx, segment.y + t * segment.dy))); }
        // A profile with no finite elevation is emptied instead of being kept as blank rows.
        if (result.profile.stream().noneMatch(row -> Double.isFinite(row.elevation))) result.profile.clear();
        for (SurveySurface.Point point : surface.points) { double bestDistance = Double.POSITIVE_INFINITY, bestChainage = 0, bestOffset = 0;
            // t is clamped so that a point past an end measures to that endpoint. The offset is
            // positive to the right of the direction of travel, and on a tie the earlier segment
            // wins.
            for (Segment segment : segments) { double px = point.x - segment.x, py = point.y - segment.y, t = Math.max(0, Math.min(1, (px * segment.dx + py * segment.dy) / (segment.length * segment.length))); double distance = Math.hypot(px - t * segment.dx, py - t * segment.dy); if (!(distance >= bestDistance)) { bestDistance = distance; bestChainage = segment.start + t * segment.length; bestOffset = Math.copySign(distance, px * segment.dy - py * segment.dx); } }
            if (bestDistance > offsetLimit) continue; Row row = new Row(point.id, bestChainage, bestOffset, point.z); result.measured.add(row);
            // snap the point to the nearest station, clamped to the centerline end
            double base = Math.min(length, Math.floor(bestChainage / spacing) * spacing), next = Math.min(length, base + spacing), nearest = next - bestChainage < bestChainage - base ? next : base;
            // With 20 m spacing, a point at chainage 47 has base 40 and next 60, so it goes to 40.
            // An exact midpoint also goes to base.
            result.stations.computeIfAbsent(nearest, ignored -> new ArrayList<>()).add(row); }
        // Sorting by offset orders each station's points from left to right.
        for (List<Row> rows : result.stations.values()) rows.sort(Comparator.comparingDouble(row -> row.offset));
        return result;
    }

    /**
     * A non-finite elevation is written as an empty cell, and each row ends with CRLF.
     */
    String profileCsv() { StringBuilder b = new StringBuilder("chainage_m,tin_elevation_m\r\n"); for (Row r : profile) b.append(r.chainage).append(',').append(Double.isFinite(r.elevation) ? Double.toString(r.elevation) : "").append("\r\n"); return b.toString(); }
    String sectionCsv() { StringBuilder b = new StringBuilder("station_m,point_id,chainage_m,offset_m,elevation_m\r\n"); stations.forEach((station, rows) -> { for (Row r : rows) b.append(station).append(',').append(Exports.spreadsheetText(r.id)).append(',').append(r.chainage).append(',').append(r.offset).append(',').append(r.elevation).append("\r\n"); }); return b.toString(); }
}
