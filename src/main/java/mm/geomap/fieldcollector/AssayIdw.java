/*
 * Reads numeric result columns from a survey CSV, or builds them from given values or assays, then
 * renders an inverse-distance-weighted colour grid for one column inside a polygon. read parses
 * each row into a SurveyRecord and adds per-column Samples. Each Sample holds projected map x/y
 * for geometry and a unit-sphere vector for distance. expandedBoundary offers a default polygon:
 * the samples' convex hull pushed 10% outward. generate checks the column and polygon, sizes a
 * Surface grid to the polygon's bounding box, colours the cells inside the polygon by scanline
 * from interpolated normalized values, and leaves cells outside at 0.
 */
package mm.geomap.fieldcollector;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Numeric result columns in a survey CSV and the IDW surfaces derived from them.
 */
final class AssayIdw {
    /**
     * Results of one result column; omitted counts blank or '<'-prefixed cells, below-limit assays
     * and points without coordinates, none of which give a sample.
     */
    static final class Column {
        final String name;
        private final List<Sample> samples = new ArrayList<>();
        int omitted;

        Column(String name) { this.name = name; }

        /**
         * Returns a new list of sample locations in insertion order; records are shared with the
         * other columns built from the same row.
         */
        List<SurveyRecord> points() {
            List<SurveyRecord> result = new ArrayList<>();
            for (Sample sample : samples) {
                result.add(sample.point);
            }
            return result;
        }
    }

    /**
     * Raster of one interpolation: bounds in projected map units, where north holds the smallest y
     * and south the largest; the sample value range; and width*height row-major pixels, where 0
     * marks cells outside the polygon.
     */
    static final class Surface {
        final List<SurveyRecord> points;
        final Map<String, Double> measurements;
        final double west;
        final double east;
        final double north;
        final double south;
        final double minimum;
        final double maximum;
        final int width;
        final int height;
        final int[] pixels;

        Surface(double[] xs, double[] ys, List<Sample> samples) {
            points = new ArrayList<>();
            measurements = new HashMap<>();
            west = Arrays.stream(xs).min().getAsDouble();
            east = Arrays.stream(xs).max().getAsDouble();
            north = Arrays.stream(ys).min().getAsDouble();
            south = Arrays.stream(ys).max().getAsDouble();
            // A box half the world width or wider is refused; the min and max below need a
            // non-empty sample list, which sampleHull has already checked.
            if (east - west >= MapCoordinates.worldSize(0) / 2) {
                throw new IllegalArgumentException("Use a local survey area that does not cross the antimeridian.");
            }
            minimum = Collections.min(samples, Comparator.comparingDouble(sample -> sample.value)).value;
            maximum = Collections.max(samples, Comparator.comparingDouble(sample -> sample.value)).value;
            // The longer side gets GRID_SIZE cells and the shorter keeps the aspect ratio, with at
            // least 3 cells: a box 2 by 1 units gives scale 64, width 128 and height 64.
            double scale = GRID_SIZE / Math.max(east - west, south - north);
            width = Math.max(3, (int) Math.round((east - west) * scale));
            height = Math.max(3, (int) Math.round((south - north) * scale));
            pixels = new int[width * height];
            for (Sample sample : samples) {
                points.add(sample.point);
                // Keyed by point id, so samples sharing an id keep only the last value.
                measurements.put(sample.point.id, sample.value);
            }
        }
    }

    /**
     * One numeric result at one point; x and y feed the hull and boundary, and the sphere vector
     * feeds interpolate.
     */
    private static final class Sample {
        final SurveyRecord point;
        final double value;
        final double x;
        final double y;
        final double sphereX;
        final double sphereY;
        final double sphereZ;

        Sample(SurveyRecord point, double value) {
            this.point = point;
            this.value = value;
            x = MapCoordinates.x(point.longitude, 0);
            y = MapCoordinates.y(point.latitude, 0);
            double lat = Math.toRadians(point.latitude);
            double lng = Math.toRadians(point.longitude);
            sphereX = Math.cos(lat) * Math.cos(lng);
            sphereY = Math.cos(lat) * Math.sin(lng);
            sphereZ = Math.sin(lat);
        }
    }

    /**
     * Colour bands from lowest to highest normalized value; generate picks index floor(value * 6),
     * capped at the last.
     */
    static final int[] COLORS = {-14397792, -14839626, -12407163, -1586364, -1605329, -4245964};
    private static final int GRID_SIZE = 128;

    /**
     * Every column other than the three key columns becomes a result Column, and blank lines are
     * skipped. Only columns left with three or more samples are returned, in header order; if none
     * are left, it throws.
     */
    static List<Column> read(BufferedReader reader) throws IOException {
        String[] lines = SurveyTargets.readLines(reader);
        // A leading byte order mark is stripped, and names are matched ignoring case, so SAMPLE_ID
        // also matches.
        List<String> headers = SurveyTargets.fields(lines[0].replaceFirst("^\ufeff", ""), 1);
        List<String> normalized = new ArrayList<>();
        for (String header : headers) {
            normalized.add(header.toLowerCase(Locale.ROOT));
        }
        int siteIndex = normalized.indexOf("sample_id");
        int latIndex = normalized.indexOf("latitude");
        int lngIndex = normalized.indexOf("longitude");
        // Empty or duplicate headers are checked after lower-casing, so 'Cu' and 'CU' collide.
        if (siteIndex < 0 || latIndex < 0 || lngIndex < 0
                || normalized.contains("") || new HashSet<>(normalized).size() != normalized.size()
                || headers.size() > 64) {
            throw new IllegalArgumentException("Use up to 64 unique headers, including sample_id,latitude,longitude and result columns.");
        }
        Column[] columns = new Column[headers.size()];
        for (int column = 0; column < headers.size(); column++) {
            if (column != siteIndex && column != latIndex && column != lngIndex) {
                columns[column] = new Column(headers.get(column));
            }
        }
        Set<String> identifiers = new HashSet<>();
        // index + 1 is the one-based file row that the messages report.
        for (int index = 1; index < lines.length; index++) {
            if (lines[index].trim().isEmpty()) {
                continue;
            }
            // Each accepted row adds one identifier, so this triggers when a 2,001st non-blank
            // data row appears.
            if (identifiers.size() >= 2_000) {
                throw new IllegalArgumentException("Use up to 2,000 samples per IDW CSV.");
            }
            List<String> values = SurveyTargets.fields(lines[index], index + 1);
            if (values.size() != headers.size()) {
                throw new IllegalArgumentException("Check the number of fields in CSV row " + (index + 1) + ".");
            }
            SurveyRecord record = new SurveyRecord();
            record.site = values.get(siteIndex);
            try {
                record.latitude = MyanmarDatum.parseNumber(values.get(latIndex));
                record.longitude = MyanmarDatum.parseNumber(values.get(lngIndex));
                // Any IllegalArgumentException in this block, from parsing, the range tests or a
                // site repeated under Mining.key, is rethrown as one row message.
                if (Math.abs(record.latitude) > 85.0511287798066
                        || Math.abs(record.longitude) > 180 || record.site.isEmpty()
                        || record.site.length() > 100 || !identifiers.add(Mining.key(record.site))) {
                    throw new IllegalArgumentException();
                }
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException("Check CSV row " + (index + 1)
                        + " for a unique sample ID and valid coordinates.");
            }
            for (int column = 0; column < headers.size(); column++) {
                // A null slot is a key column or a column already dropped.
                if (columns[column] == null) continue;
                String value = values.get(column);
                try {
                    // Blank cells and '<' values give no sample but are counted as omitted; the
                    // text after '<' must still parse as a number.
                    if (value.isEmpty() || value.startsWith("<")) {
                        if (!value.isEmpty()) MyanmarDatum.parseNumber(value.substring(1));
                        columns[column].omitted++;
                    } else {
                        columns[column].samples.add(new Sample(record, MyanmarDatum.parseNumber(value)));
                    }
                } catch (IllegalArgumentException ignored) {
                    // A bad cell discards the column along with every sample it has collected, and
                    // later rows skip it.
                    columns[column] = null;
                }
            }
        }
        List<Column> result = new ArrayList<>();
        for (Column column : columns) {
            // Three samples is the least that can span a hull.
            if (column != null && column.samples.size() >= 3) {
                result.add(column);
            }
        }
        if (result.isEmpty()) {
            throw new IllegalArgumentException("Provide at least three numeric values in a result column.");
        }
        return result;
    }

    /**
     * Moves each convex hull vertex 10% farther from the mean of the hull vertices, not the mean
     * of all samples: with a mean of 100 and a vertex at 120, the vertex goes to 122. Throws if a
     * moved vertex leaves the open range 0..world size on either axis, then converts each vertex
     * back to longitude and latitude.
     */
    static SurveyGeometry expandedBoundary(Column column) {
        List<Sample> samples = sampleHull(column);
        double centerX = samples.stream().mapToDouble(sample -> sample.x).average().getAsDouble();
        double centerY = samples.stream().mapToDouble(sample -> sample.y).average().getAsDouble();
        SurveyGeometry geometry = new SurveyGeometry(SurveyGeometry.Type.POLYGON);
        double worldSize = MapCoordinates.worldSize(0);
        for (Sample sample : samples) {
            double x = centerX + (sample.x - centerX) * 1.1;
            double y = centerY + (sample.y - centerY) * 1.1;
            if (x <= 0 || x >= worldSize || y <= 0 || y >= worldSize) {
                throw new IllegalArgumentException("Draw a boundary within the visible map extent.");
            }
            geometry.vertices.add(new SurveyGeometry.Vertex(
                    MapCoordinates.longitude(x, 0),
                    MapCoordinates.latitude(y, 0)));
        }
        return geometry;
    }

    /**
     * Checks that a column can be interpolated and returns its hull; fewer than three hull
     * vertices means every sample is collinear or at one location.
     */
    private static List<Sample> sampleHull(Column column) {
        List<Sample> samples = column.samples;
        if (samples.size() < 3) {
            throw new IllegalArgumentException("IDW needs at least three samples with numeric results.");
        }
        List<Sample> hull = convexHull(samples);
        if (hull.size() < 3) {
            throw new IllegalArgumentException("IDW needs at least three sample locations that do not lie on one line.");
        }
        return hull;
    }

    static Surface generate(Column column, SurveyGeometry boundary) {
        // Called only for its checks; the hull itself is not used here.
        sampleHull(column);
        String error = boundary.validationError();
        if (error != null) {
            throw new IllegalArgumentException(error);
        }
        List<Sample> samples = column.samples;
        List<SurveyGeometry.Vertex> ring = boundary.vertices;
        double[] xs = new double[ring.size()];
        double[] ys = new double[ring.size()];
        // Vertex x and y hold longitude and latitude; they are projected so the scanline works in
        // map units.
        for (int index = 0; index < ring.size(); index++) {
            xs[index] = MapCoordinates.x(ring.get(index).x, 0);
            ys[index] = MapCoordinates.y(ring.get(index).y, 0);
        }
        Surface surface = new Surface(xs, ys, samples);
        double[] intersections = new double[ring.size()];
        int pointCount = samples.size();
        double[] normalizedValues = new double[pointCount];
        // Both bounds are halved before subtracting so that extreme values of opposite sign do not
        // overflow. Example: min 10, max 30, value 20 gives 0.5. If all values are equal, every
        // normalized value is 0 and the first colour is used.
        double valueRange = surface.maximum / 2 - surface.minimum / 2;
        for (int point = 0; point < pointCount; point++) {
            normalizedValues[point] = valueRange > 0
                    ? ((samples.get(point).value / 2) - surface.minimum / 2) / valueRange
                    : 0;
        }
        // Each grid row is tested along its centre line. An edge whose ends lie on opposite sides
        // of targetY gives one crossing, interpolated along the edge. The strict > makes a vertex
        // lying on the line count once, and horizontal edges never count.
        for (int y = 0; y < surface.height; y++) {
            double targetY = surface.north + (y + 0.5)
                    * (surface.south - surface.north) / surface.height;
            int count = 0;
            int previous = ring.size() - 1;
            for (int current = 0; current < ring.size(); current++) {
                boolean previousAbove = ys[previous] > targetY;
                boolean currentAbove = ys[current] > targetY;
                if (previousAbove != currentAbove) {
                    intersections[count++] = xs[previous]
                            + (xs[current] - xs[previous])
                            * (targetY - ys[previous])
                            / (ys[current] - ys[previous]);
                }
                previous = current;
            }
            // Even-odd rule: sweeping left to right, next counts the crossings passed, and an odd
            // count puts the cell centre inside. For crossings at 10 and 40, a cell at 25 has next
            // 1 and is filled, while one at 45 has next 2 and is skipped.
            Arrays.sort(intersections, 0, count);
            int next = 0;
            // Latitude depends only on the row, so its sphere terms are computed once per row.
            double lat = Math.toRadians(MapCoordinates.latitude(targetY, 0));
            double latX = Math.cos(lat);
            double latZ = Math.sin(lat);
            for (int x = 0; x < surface.width; x++) {
                double targetX = surface.west + (x + 0.5)
                        * (surface.east - surface.west) / surface.width;
                while (next < count && targetX >= intersections[next]) next++;
                if (next % 2 == 0) {
                    continue;
                }
                double lng = Math.toRadians(MapCoordinates.longitude(targetX, 0));
                double value = interpolate(samples, normalizedValues,
                        latX * Math.cos(lng), latX * Math.sin(lng), latZ);
                // A value of 0.5 gives index 3; a value of 1.0 gives 6, which is capped to 5.
                surface.pixels[y * surface.width + x] =
                        COLORS[Math.min(COLORS.length - 1, (int) (value * COLORS.length))];
            }
        }
        // A polygon thinner than one cell may contain no cell centre, which leaves every pixel at
        // 0.
        for (int pixel : surface.pixels) {
            if (pixel != 0) {
                return surface;
            }
        }
        throw new IllegalArgumentException("The sample area is too narrow to show at this grid resolution.");
    }

    /**
     * Pairs points with values by index, so values needs at least as many entries as points.
     */
    static Column fromValues(String name, List<SurveyRecord> points, List<Double> values) {
        Column column = new Column(name);
        for (int index = 0; index < points.size(); index++) {
            column.samples.add(new Sample(points.get(index), values.get(index)));
        }
        return column;
    }

    /**
     * Looks up each point's assay by Mining.key of its site, so every point needs an entry in the
     * map. Below-limit results and points without coordinates are counted as omitted, and more
     * than 2,000 samples throws.
     */
    static Column fromAssays(String name, List<SurveyRecord> points,
                             Map<String, Mining.Assay> assays) {
        Column column = new Column(name);
        for (SurveyRecord point : points) {
            Mining.Assay assay = assays.get(Mining.key(point.site));
            if (assay.belowLimit || !point.hasCoordinates()) {
                column.omitted++;
                continue;
            }
            column.samples.add(new Sample(point, assay.value));
        }
        if (column.samples.size() > 2_000) {
            throw new IllegalArgumentException("Use up to 2,000 samples for IDW.");
        }
        return column;
    }

    /**
     * Squared chord distances on the unit sphere serve as the IDW distance. Samples closer than
     * 1e-14 chord units count as exact hits, and their values are averaged on their own. The
     * result stays within 0..1.
     */
    private static double interpolate(List<Sample> samples, double[] normalizedValues,
                                      double x, double y, double z) {
        double numerator = 0;
        double denominator = 0;
        double exactNumerator = 0;
        double exactDenominator = 0;
        for (int index = 0; index < samples.size(); index++) {
            Sample sample = samples.get(index);
            double deltaX = sample.sphereX - x;
            double deltaY = sample.sphereY - y;
            double deltaZ = sample.sphereZ - z;
            double distanceSquared = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
            // Any exact hit overrides the weighted mean, so the surface passes through sample
            // values; several hits at one spot are averaged.
            if (distanceSquared < 1e-28) {
                exactNumerator += normalizedValues[index];
                exactDenominator++;
                continue;
            }
            // IDW with exponent two on the chord distance between curved-Earth samples.
            double weight = 1 / distanceSquared;
            numerator += normalizedValues[index] * weight;
            denominator += weight;
        }
        return exactDenominator == 0 ? numerator / denominator : exactNumerator / exactDenominator;
    }

    /**
     * Monotone chain hull: samples are sorted by x then y, and one chain is built forward and
     * another over the reversed list. Each chain's last point is the other's first, so it is
     * dropped before the two are joined.
     */
    private static List<Sample> convexHull(List<Sample> samples) {
        List<Sample> sorted = new ArrayList<>(samples);
        sorted.sort(Comparator.comparingDouble((Sample sample) -> sample.x)
                .thenComparingDouble(sample -> sample.y));
        List<Sample> lower = hullChain(sorted);
        Collections.reverse(sorted);
        List<Sample> upper = hullChain(sorted);
        lower.remove(lower.size() - 1);
        upper.remove(upper.size() - 1);
        lower.addAll(upper);
        return lower;
    }

    private static List<Sample> hullChain(List<Sample> samples) {
        List<Sample> result = new ArrayList<>();
        for (Sample sample : samples) {
            while (result.size() >= 2) {
                Sample first = result.get(result.size() - 2);
                Sample last = result.get(result.size() - 1);
                double cross = (last.x - first.x) * (sample.y - first.y)
                        - (last.y - first.y) * (sample.x - first.x);
                // A cross product of zero or less pops the last point, so collinear and repeated
                // locations are left out of the hull.
                if (cross > 0) break;
                result.remove(result.size() - 1);
            }
            result.add(sample);
        }
        return result;
    }

    private AssayIdw() {}
}
