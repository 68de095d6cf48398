/*
 * Builds a triangulated elevation surface from survey points read from CSV, then turns it into
 * boundary-clipped TIN faces or contour lines. read parses and checks each row, projecting
 * latitude/longitude into grid metres when those columns are present. The constructor then runs a
 * Bowyer–Watson style Delaunay triangulation on easting and northing. generate walks the resulting
 * triangles and hands faces or interpolated contour segments to a SurveySurfaceOutput after
 * clipping them through SurveyGridBoundary. The zone, hemisphere and myanmar flag are fixed at
 * construction and decide how toWgs, toGrid and gridName convert between grid metres and WGS 84.
 */
package mm.geomap.fieldcollector;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

final class SurveySurface {
    /**
     * Immutable point in grid metres: x is easting, y is northing and z is elevation; id is empty
     * for helper vertices such as super-triangle corners and contour crossings.
     */
    static final class Point {
        final String id;
        final double x;
        final double y;
        final double z;

        Point(String id, double x, double y, double z) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Triangle stored as three indices into a point list, with its circumcentre (x, y) worked out
     * once in the constructor so the in-circle test in the triangulation loop needs only a few
     * multiplications.
     */
    private static final
class Triangle {
        final int a;

        final int b;

        final int c;

        final double x;

        final double y;

        // Squared circumradius; NaN for degenerate triangles.
        final double radiusSquared;

        Triangle(int a, int b, int c,
                 List<Point> points) {
            this.a = a;
            this.b = b;
            this.c = c;
            Point pa = points.get(a);
            Point pb = points.get(b);
            Point pc = points.get(c);
            double abx = pb.x - pa.x;
            double aby = pb.y - pa.y;
            double acx = pc.x - pa.x;
            double acy = pc.y - pa.y;
            // Twice the cross product of AB and AC; it is zero when the three corners are
            // collinear, and then ux and uy divide by zero.
            double denominator = 2 * (abx * acy - aby * acx);
            double abSquared = abx * abx + aby * aby;
            double acSquared = acx * acx + acy * acy;
            // Circumcentre offset from corner a. Example: a=(0,0), b=(2,0), c=(0,2) gives
            // denominator 8, ux=(2*4-0*4)/8=1, uy=(2*4-0*4)/8=1, so the centre is (1,1) and
            // radiusSquared is 2.
            double ux = (acy * abSquared - aby * acSquared)
                    / denominator;
            double uy = (abx * acSquared - acx * abSquared)
                    / denominator;
            x = pa.x + ux;
            y = pa.y + uy;
            // With NaN every comparison in containsInCircle is false, so a degenerate triangle
            // never claims a point.
            radiusSquared = denominator == 0 ? Double.NaN
                    : ux * ux + uy * uy;
        }

        /**
         * Uses <=, so a point exactly on the circumcircle counts as inside. Both sides are
         * squared distances, so no square root is needed.
         */
        boolean containsInCircle(Point point) {
            double dx = point.x - x;
            double dy = point.y - y;
            return dx * dx + dy * dy <= radiusSquared;
        }
    }

    /**
     * Survey points in read order; every triangle index refers to this list, so its order has to
     * stay as it was at construction.
     */
    final List<Point> points;

    final int zone;

    final boolean south;

    /**
     * When set, toWgs and toGrid use Myanmar Datum 2000 instead of WGS 84 UTM; read accepts this
     * only with zone 46 or 47 north.
     */
    final boolean myanmar;

    /**
     * Delaunay triangles over points, filled once by the constructor and only read afterwards.
     */
    private final
    List<Triangle> triangles =
            new ArrayList<>();

    private SurveySurface(
            List<Point> points, int zone,
            boolean south, boolean myanmar) {
        if (points.size() < 3) {
            throw new IllegalArgumentException(
                    "At least three survey points are "
                            + "required.");
        }
        this.points = points;
        this.zone = zone;
        this.south = south;
        this.myanmar = myanmar;
        // A separate list, so the three super-triangle corners can go at indices size, size+1 and
        // size+2 without changing the stored points.
        List<Point> workingPoints =
                new ArrayList<>(this.points);
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (Point point : this.points) {
            minX = Math.min(minX, point.x);
            maxX = Math.max(maxX, point.x);
            minY = Math.min(minY, point.y);
            maxY = Math.max(maxY, point.y);
        }
        // The larger side of the bounding box sets the super-triangle size. Example: points
        // spanning 100 m by 40 m give corners at cx±3200, cy-100 and at cx, cy+3200, far outside
        // every survey point.
        double extent = Math.max(maxX - minX,
                maxY - minY);
        double cx = (minX + maxX) / 2;
        double cy = (minY + maxY) / 2;
        int superA = this.points.size();
        // Incremental Delaunay triangulation starting from a large enclosing triangle.
        workingPoints.add(new Point("",
                cx - extent * 32,
                cy - extent, 0));
        workingPoints.add(new Point("",
                cx + extent * 32,
                cy - extent, 0));
        workingPoints.add(new Point("", cx,
                cy + extent * 32, 0));
        triangles.add(new Triangle(superA,
                superA + 1, superA + 2,
                workingPoints));
        // Each survey point is inserted in turn: every triangle whose circumcircle contains it is
        // removed, then new triangles fan from the point to the edges of the hole.
        for (
                int pointIndex = 0;
                pointIndex < superA;
                pointIndex++) {
            Point point =
                    workingPoints.get(pointIndex);
            // Counts how many removed triangles use each undirected edge; LinkedHashMap keeps
            // insertion order, so the new triangles are added in a repeatable order.
            Map<Long, Integer> edges =
                    new LinkedHashMap<>();
            for (Iterator<Triangle> iterator =
                 triangles.iterator();
                 iterator.hasNext(); ) {
                Triangle triangle = iterator.next();
                if (!triangle.containsInCircle(point)) {
                    continue;
                }
                edge(edges, triangle.a, triangle.b);
                edge(edges, triangle.b, triangle.c);
                edge(edges, triangle.c, triangle.a);
                iterator.remove();
            }
            for (Map.Entry<Long, Integer> edge :
                    edges.entrySet()) {
                // An edge counted twice is shared by two removed triangles and lies inside the
                // hole; only edges with a count of one form its boundary.
                if (edge.getValue() != 1) {
                    continue;
                }
                long key = edge.getKey();
                // The key holds the smaller index in the upper 32 bits and the larger in the lower
                // 32, so shifting and casting recover both corners.
                Triangle triangle = new Triangle(
                        (int) (key >>> 32),
                        (int) key, pointIndex,
                        workingPoints);
                // A triangle with a NaN circumradius is collinear with the new point and would
                // never pass the in-circle test, so it is dropped.
                if (Double.isFinite(triangle.radiusSquared)) {
                    triangles.add(triangle);
                }
            }
        }
        // Drops every triangle that uses a super-triangle corner, leaving only triangles between
        // survey points.
        triangles.removeIf(triangle ->
                triangle.a >= superA
                        || triangle.b >= superA
                        || triangle.c >= superA);
        // Empty when no remaining triangle spans three survey points, as happens with collinear
        // input.
        if (triangles.isEmpty()) {
            throw new IllegalArgumentException(
                    "Survey points must span an area "
                            + "and cannot all lie on one "
                            + "line.");
        }
    }

    static SurveySurface read(
            BufferedReader reader, int zone,
            boolean south, boolean myanmar)
            throws IOException {
        if (myanmar
                && (south
                || zone != 46 && zone != 47)) {
            throw new IllegalArgumentException(
                    "Myanmar Datum 2000 supports "
                            + "zones 46N and 47N.");
        }
        String[] lines = SurveyTargets.readLines(reader);
        // Removes a leading byte-order mark and lowercases the header, so column names match
        // whatever their case.
        String header = lines[0]
                .replaceFirst("^\ufeff", "")
                .toLowerCase(Locale.ROOT);
        List<String> columns =
                SurveyTargets.fields(header, 1);
        int id = columns.indexOf("point_id");
        int east = columns.indexOf("easting");
        int north = columns.indexOf("northing");
        int elevation =
                columns.indexOf("elevation");
        int latitude =
                columns.indexOf("latitude");
        int longitude =
                columns.indexOf("longitude");
        // When both pairs are present, latitude/longitude take precedence and the easting/northing
        // columns are ignored.
        boolean geographic =
                latitude >= 0 && longitude >= 0;
        if (id < 0 || elevation < 0
                || !geographic
                && (east < 0 || north < 0)) {
            throw new IllegalArgumentException(
                    "Use point_id,easting,northing,"
                            + "elevation or point_id,latitude,"
                            + "longitude,elevation.");
        }
        List<Point> points = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        Set<String> locations =
                new HashSet<>();
        for (
                int row = 1;
                row < lines.length;
                row++) {
            // Blank lines are skipped and do not count toward the point limit.
            if (lines[row].trim().isEmpty()) {
                continue;
            }
            // The check runs before the next non-blank row is parsed, so a 2,501st data row is
            // rejected.
            if (points.size() == 2_500) {
                throw new IllegalArgumentException(
                        "Use up to 2,500 survey points.");
            }
            try {
                List<String> values =
                        SurveyTargets.fields(
                                lines[row], row + 1);
                // A row with too many or too few fields fails even if the needed columns parse.
                if (values.size() != columns.size()) {
                    throw new IllegalArgumentException();
                }
                double easting;
                double northing;
                if (geographic) {
                    double wgsY = Double.parseDouble(
                            values.get(latitude));
                    double wgsX = Double.parseDouble(
                            values.get(longitude));
                    new SurveyGeometry.Vertex(
                            wgsX, wgsY);
                    // Rejects latitudes outside -80..84, latitudes in the wrong hemisphere (0
                    // passes either way), and longitudes more than 12 degrees from the zone's
                    // central meridian zone*6-183; IEEEremainder wraps the difference into
                    // -180..180. Example: zone 47 has central meridian 99, so longitude 111.5
                    // differs by 12.5 and fails.
                    if (wgsY < -80 || wgsY > 84
                            || south && wgsY > 0
                            || !south && wgsY < 0
                            || Math.abs(Math.IEEEremainder(
                            wgsX - (zone * 6 - 183),
                            360)) > 12) {
                        throw new IllegalArgumentException();
                    }
                    // Geographic rows are projected into the same grid that toGrid uses, so both
                    // paths give matching coordinates.
                    if (myanmar) {
                        SurveyGeometry.Vertex myanmarGeographic =
                                MyanmarDatum.wgs84ToMyanmarGeographic(
                                        new SurveyGeometry.Vertex(wgsX, wgsY));
                        double[] grid =
                                MyanmarDatum.myanmarGrid(
                                        myanmarGeographic.y, myanmarGeographic.x, zone);
                        easting = grid[0];
                        northing = grid[1];
                    } else {
                        MyanmarDatum.Utm grid =
                                MyanmarDatum.wgs84ToUtm(
                                        wgsY, wgsX, zone,
                                        south);
                        easting = grid.easting;
                        northing = grid.northing;
                    }
                } else {
                    easting = Double.parseDouble(
                            values.get(east));
                    northing = Double.parseDouble(
                            values.get(north));
                }
                double z = Double.parseDouble(
                        values.get(elevation));
                String pointId = values.get(id);
                // Requires finite values, |elevation| at most 12,000 m, easting from 100,000 to
                // 900,000 m and a non-empty ID; ids.add and locations.add return false on a
                // repeat, so a duplicate ID or a duplicate easting:northing pair fails the row.
                if (!Double.isFinite(z)
                        || !Double.isFinite(easting)
                        || !Double.isFinite(northing)
                        || Math.abs(z) > 12_000
                        || easting < 100_000
                        || easting > 900_000
                        || pointId.isEmpty()
                        || !ids.add(pointId)
                        || !locations.add(
                        easting + ":" + northing)) {
                    throw new IllegalArgumentException();
                }
                if (myanmar) {
                    MyanmarDatum.convert(
                            zone == 46
                                    ? MyanmarDatum.Grid.UTM_46
                                    : MyanmarDatum.Grid.UTM_47,
                            easting, northing);
                } else {
                    MyanmarDatum.utmToWgs84(
                            zone, south, easting,
                            northing);
                }
                points.add(new Point(
                        pointId, easting, northing,
                        z));
            } catch (RuntimeException exception) {
                // Every RuntimeException from the row, including NumberFormatException from
                // parsing and the bare IllegalArgumentException checks above, becomes this one
                // message naming the row.
                throw new IllegalArgumentException(
                        "Check survey CSV row "
                                + (row + 1)
                                + " for valid coordinates, "
                                + "elevation, CRS and unique "
                                + "ID/location.");
            }
        }
        return new SurveySurface(points, zone,
                south, myanmar);
    }

    /**
     * Counts an undirected edge under a key with the smaller index high and the larger low, so
     * (3,7) and (7,3) both map to 3<<32|7.
     */
    private static void edge(
            Map<Long, Integer> edges,
            int first, int second) {
        long key =
                ((long) Math.min(first, second)) << 32;
        edges.merge(key
                | Math.max(first, second), 1,
                Integer::sum);
    }

    /**
     * Wraps a point as a SurveyRecord with its ID as site and its WGS 84 position, so elevations
     * can be passed to AssayIdw.
     */
    private SurveyRecord observation(Point point) {
        SurveyGeometry.Vertex wgs =
                toWgs(point.x, point.y);
        SurveyRecord record =
                new SurveyRecord();
        record.site = point.id;
        record.longitude = wgs.x;
        record.latitude = wgs.y;
        return record;
    }

    /**
     * Pairs each survey point, in list order, with its elevation as a column named Elevation (m).
     */
    AssayIdw.Column elevationColumn() {
        List<SurveyRecord> observations =
                new ArrayList<>();
        List<Double> values = new ArrayList<>();
        for (Point point : points) {
            observations.add(observation(point));
            values.add(point.z);
        }
        return AssayIdw.fromValues(
                "Elevation (m)", observations,
                values);
    }

    /**
     * Linearly interpolates elevation from the first triangle containing the position, with
     * barycentric weight u for b and v for c, and returns NaN outside every triangle; the 1e-9
     * tolerances let points on shared edges match. Example: a=(0,0,10), b=(2,0,20), c=(0,2,30) at
     * (1,0.5) gives denominator 4, u=0.5, v=0.25 and elevation 10+5+5=20.
     */
    double elevationAt(double easting,
                       double northing) {
        for (Triangle triangle : triangles) {
            Point a = points.get(triangle.a);
            Point b = points.get(triangle.b);
            Point c = points.get(triangle.c);
            double abx = b.x - a.x;
            double aby = b.y - a.y;
            double acx = c.x - a.x;
            double acy = c.y - a.y;
            double denominator =
                    abx * acy - aby * acx;
            double u = ((easting - a.x) * acy
                    - (northing - a.y) * acx)
                    / denominator;
            double v = (abx
                    * (northing - a.y)
                    - aby * (easting - a.x))
                    / denominator;
            if (u >= -1e-9 && v >= -1e-9
                    && u + v <= 1.000_000_001) {
                return a.z + u * (b.z - a.z)
                        + v * (c.z - a.z);
            }
        }
        return Double.NaN;
    }

    /**
     * Returns a GeoJSON position [longitude, latitude]; org.json rejects NaN or infinite doubles
     * with JSONException, which is reported here as an invalid coordinate.
     */
    JSONArray location(double easting,
                       double northing) {
        SurveyGeometry.Vertex wgs =
                toWgs(easting, northing);
        try {
            return new JSONArray()
                    .put(wgs.x).put(wgs.y);
        } catch (JSONException exception) {
            throw new IllegalArgumentException(
                    "Invalid survey coordinate.");
        }
    }

    /**
     * Converts grid metres to a WGS 84 vertex with x as longitude and y as latitude. With myanmar
     * set, any zone other than 46 takes the UTM_47 grid, which read limits to zones 46 and 47.
     */
    SurveyGeometry.Vertex toWgs(
            double easting, double northing) {
        return myanmar
                ? MyanmarDatum.convert(
                zone == 46
                        ? MyanmarDatum.Grid.UTM_46
                        : MyanmarDatum.Grid.UTM_47,
                easting, northing)
                : MyanmarDatum.utmGridToWgs84(
                zone, south, easting,
                northing);
    }

    /**
     * Projects a WGS 84 vertex into this surface's grid as {easting, northing}, using the same two
     * steps that read uses for latitude/longitude rows.
     */
    double[] toGrid(
            SurveyGeometry.Vertex wgs) {
        if (myanmar) {
            SurveyGeometry.Vertex myanmarGeographic =
                    MyanmarDatum.wgs84ToMyanmarGeographic(
                            wgs);
            return MyanmarDatum.myanmarGrid(
                    myanmarGeographic.y, myanmarGeographic.x, zone);
        }
        MyanmarDatum.Utm grid =
                MyanmarDatum.wgs84ToUtm(
                        wgs.y, wgs.x, zone, south);
        return new double[]{
                grid.easting, grid.northing};
    }

    /**
     * Label such as "WGS 84 / UTM 47N" written into CSV rows and the DXF comment.
     */
    String gridName() {
        return (myanmar
                ? "Myanmar Datum 2000"
                : "WGS 84") + " / UTM "
                + zone + (south ? "S" : "N");
    }

    /**
     * With contours false, clips each triangle to the boundary and emits the clipped faces; with
     * contours true, emits clipped contour segments at every multiple of interval. Throws when
     * nothing falls inside the boundary, or when the output exceeds its feature limit.
     */
    SurveySurfaceOutput generate(
            boolean contours, double interval,
            SurveyGeometry boundary) {
        SurveySurfaceOutput output =
                new SurveySurfaceOutput(this,
                        contours);
        SurveyGridBoundary processing =
                new SurveyGridBoundary(this,
                        boundary, !contours);
        if (contours) {
            double minimum = points.stream()
                    .mapToDouble(point -> point.z)
                    .min().getAsDouble();
            double maximum = points.stream()
                    .mapToDouble(point -> point.z)
                    .max().getAsDouble();
            // Rejects a non-finite or non-positive interval, level indices above 1e9, and more
            // than 500 levels across the full elevation range. Example: elevations 120 to 380 with
            // interval 0.5 give 520 levels and fail.
            if (!Double.isFinite(interval)
                    || interval <= 0
                    || Math.max(Math.abs(minimum),
                    Math.abs(maximum))
                    / interval > 1_000_000_000
                    || (maximum
                    - minimum) / interval
                    > 500) {
                throw new IllegalArgumentException(
                        "Use a positive contour "
                                + "interval with up to 500 "
                                + "levels.");
            }
        }
        for (Triangle indexed : triangles) {
            Point a = points.get(indexed.a);
            Point b = points.get(indexed.b);
            Point c = points.get(indexed.c);
            // Each clipped polygon is split into a fan of triangles around its first vertex.
            if (!contours) {
                for (List<Point> polygon :
                        processing.clipFace(
                                Arrays.asList(a, b, c))) {
                    for (
                            int index = 1;
                            index < polygon.size() - 1;
                            index++) {
                        Point first = polygon.get(0);
                        Point second =
                                polygon.get(index);
                        Point third =
                                polygon.get(index + 1);
                        // Twice the signed area of the fan triangle: near-zero slivers are
                        // skipped, and negative ones have their last two vertices swapped so every
                        // emitted face winds counter-clockwise in easting/northing.
                        double area =
                                (second.x - first.x)
                                        * (third.y - first.y)
                                        - (second.y - first.y)
                                        * (third.x - first.x);
                        if (Math.abs(area) <= 1e-8) {
                            continue;
                        }
                        // Each piece keeps the IDs of the three survey points of its source
                        // triangle.
                        output.add(
                                area > 0
                                        ? Arrays.asList(
                                        first, second, third)
                                        : Arrays.asList(
                                        first, third, second),
                                a.id, b.id, c.id);
                    }
                }
                continue;
            }
            double elevationMinimum = Math.min(a.z,
                    Math.min(b.z, c.z));
            double elevationMaximum = Math.max(a.z,
                    Math.max(b.z, c.z));
            // A flat triangle has no edge that crosses a level, so it is skipped.
            if (elevationMaximum
                    == elevationMinimum) {
                continue;
            }
            // Indices of the levels whose elevation level*interval lies within the triangle's
            // range. Example: z from 12.3 to 17.8 with interval 2 gives levels 7 and 8, that is 14
            // m and 16 m.
            long first = (long) Math.ceil(
                    elevationMinimum / interval);
            long last = (long) Math.floor(
                    elevationMaximum / interval);
            for (
                    long level = first;
                    level <= last; level++) {
                List<Point> segment = new ArrayList<>(2);
                double sampleElevation =
                        level * interval;
                crossing(segment, a, b,
                        sampleElevation);
                crossing(segment, b, c,
                        sampleElevation);
                crossing(segment, c, a,
                        sampleElevation);
                // Only a two-point segment longer than 1e-7 m is kept; other crossing counts or
                // near-zero lengths produce nothing.
                if (segment.size() != 2
                        || Math.hypot(
                        segment.get(0).x
                                - segment.get(1).x,
                        segment.get(0).y
                                - segment.get(1).y)
                        < 1e-7) {
                    continue;
                }
                for (List<Point> clipped :
                        processing.clipLine(
                                segment.get(0),
                                segment.get(1))) {
                    // Contour pieces carry no point IDs.
                    output.add(clipped, "", "", "");
                }
            }
        }
        if (output.features.isEmpty()) {
            throw new IllegalArgumentException(
                    contours
                            ? "No contour segments inside the "
                            + "boundary. Check the interval "
                            + "and survey coverage."
                            : "The processing boundary does "
                            + "not intersect the survey TIN.");
        }
        return output;
    }

    /**
     * Appends the point where edge first→second meets the elevation, found by linear
     * interpolation, when one end is at or below it and the other above it. Example: z 10 to 20 at
     * level 14 gives fraction 0.4, the point 40% of the way from first to second.
     */
    private void crossing(
            List<Point> output,
            Point first, Point second,
            double elevation) {
        if (first.z <= elevation
                && second.z > elevation
                || second.z <= elevation
                && first.z > elevation) {
            double fraction =
                    (elevation - first.z)
                            / (second.z - first.z);
            output.add(new Point("",
                    first.x
                            + (second.x - first.x)
                            * fraction,
                    first.y
                            + (second.y - first.y)
                            * fraction,
                    elevation));
        }
    }
}
