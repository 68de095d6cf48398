/*
 * Plane coordinate geometry on easting/northing pairs. forward finds a point from a compass
 * azimuth and distance, and distance and azimuth give the inverse between two points. Traverse
 * measures how far its last point misses its first and spreads that misclosure over the legs.
 * Point refuses non-finite values, so every computed result is checked when it is constructed.
 */
package mm.geomap.fieldcollector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Survey calculations for distances and azimuths in a projected grid.
 */
final class Cogo {
    static final class Point {
        final double east;
        final double north;

        Point(double east, double north) {
            if (!Double.isFinite(east) || !Double.isFinite(north)) {
                throw new IllegalArgumentException("Coordinates must be finite.");
            }
            this.east = east;
            this.north = north;
        }
    }

    static final class Traverse {
        final List<Point> raw;
        final List<Double> lengths;
        final double total;
        final double deltaEast;
        final double deltaNorth;
        final double closure;

        /**
         * raw needs at least one point, and lengths needs one entry per leg between consecutive
         * raw points. The lists are copied, and the total must be positive. closure is the
         * straight-line gap from the first raw point to the last.
         */
        Traverse(List<Point> raw, List<Double> lengths) {
            this.raw = Collections.unmodifiableList(new ArrayList<>(raw));
            this.lengths = Collections.unmodifiableList(new ArrayList<>(lengths));
            double sum = 0;
            for (double length : this.lengths) sum += length;
            if (!Double.isFinite(sum) || sum <= 0) {
                throw new IllegalArgumentException("Invalid total traverse length.");
            }
            total = sum;
            Point start = this.raw.get(0);
            Point end = this.raw.get(this.raw.size() - 1);
            deltaEast = end.east - start.east;
            deltaNorth = end.north - start.north;
            closure = Math.hypot(deltaEast, deltaNorth);
        }

        /**
         * Compass rule: each interior point moves against the misclosure by the share of total
         * length travelled to reach it. With a total of 100 and deltaEast 0.2, a point reached
         * after 40 shifts east by -0.08. The last point becomes the start, which is where the full
         * correction would put it.
         */
        List<Point> bowditch() {
            List<Point> result = new ArrayList<>();
            result.add(raw.get(0));
            double cumulative = 0;
            for (int i = 1; i < raw.size() - 1; i++) {
                cumulative += lengths.get(i - 1);
                Point point = raw.get(i);
                double fraction = cumulative / total;
                result.add(new Point(point.east - deltaEast * fraction,
                        point.north - deltaNorth * fraction));
            }
            result.add(raw.get(0));
            return result;
        }
    }

    static Point forward(Point from, double azimuth, double distance) {
        // The negated test also rejects NaN, which fails both comparisons.
        if (!(azimuth >= 0 && azimuth <= 360)) {
            throw new IllegalArgumentException("Grid azimuth must be between 0° and 360°.");
        }
        if (!Double.isFinite(distance) || distance <= 0) {
            throw new IllegalArgumentException("Grid distance must be greater than zero.");
        }
        // Compass bearing: 0° points grid north and increases clockwise.
        double radians = Math.toRadians(azimuth == 360 ? 0 : azimuth);
        return new Point(from.east + distance * Math.sin(radians),
                from.north + distance * Math.cos(radians));
    }

    static double distance(Point first, Point second) {
        return Math.hypot(second.east - first.east, second.north - first.north);
    }

    static double azimuth(Point first, Point second) {
        if (distance(first, second) == 0) {
            throw new IllegalArgumentException("Use two different points.");
        }
        double deltaEast = second.east - first.east;
        double deltaNorth = second.north - first.north;
        // atan2 with east first gives a clockwise angle from north in -180..180. Adding 360 and
        // taking the remainder maps it to 0..360, so due west, -90, becomes 270.
        return (Math.toDegrees(Math.atan2(deltaEast, deltaNorth)) + 360) % 360;
    }

    private Cogo() { }
}
