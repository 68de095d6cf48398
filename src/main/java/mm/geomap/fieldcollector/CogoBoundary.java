/*
 * Checks that a list of grid corners forms a simple closed polygon and computes its area and
 * perimeter once, in the constructor, so any instance holds a valid ring. The private orientation
 * and bounding-box helpers drive the edge tests. The reporting methods walk the stored corners,
 * pairing each corner with the next and wrapping the last back to the first.
 */
package mm.geomap.fieldcollector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class CogoBoundary {
    final List<Cogo.Point> corners;
    final double area;
    final double perimeter;

    CogoBoundary(List<Cogo.Point> source) {
        List<Cogo.Point> p = new ArrayList<>(source);
        int n = p.size();
        // A last corner within 1e-7 of the first is a closing repeat and is dropped, so four
        // points that end where they began count as a triangle.
        if (n > 1 && Cogo.distance(p.get(0), p.get(n - 1)) < 1e-7) p.remove(--n);
        if (n < 3) throw new IllegalArgumentException("Enter at least three different corners.");
        if (n > 100) throw new IllegalArgumentException("Use up to 100 boundary corners.");
        double twiceArea = 0;
        double perimeter = 0;
        Cogo.Point anchor = p.get(0);
        for (int i = 0; i < n; i++) {
            Cogo.Point a = p.get(i);
            Cogo.Point b = p.get((i + 1) % n);
            Cogo.Point c = p.get((i + 2) % n);
            if (Cogo.distance(a, b) < 1e-7) throw new IllegalArgumentException("Two consecutive corners are the same.");
            // Rejects a fold-back spike, where c lies within edge a-b or a lies within edge b-c; a
            // straight run through b passes.
            if (cross(a, b, c) == 0 && (onSegment(a, b, c) || onSegment(b, c, a)))
                throw new IllegalArgumentException("Adjacent boundary edges overlap.");
            // Edges that share a corner are not compared: j starts at i + 2, and edge 0 is not
            // tested against the last edge, so a triangle gets no crossing test at all.
            for (int j = i + 2; j < n; j++)
                if (!(i == 0 && j == n - 1)
                        && intersects(a, b, p.get(j), p.get((j + 1) % n)))
                    throw new IllegalArgumentException(
                            "The boundary crosses or touches itself. Check the corner order.");
            // Fan shoelace from the first corner. The first and last terms are zero because they
            // include the anchor, and the sign follows the winding order.
            twiceArea += cross(anchor, a, b);
            perimeter += Cogo.distance(a, b);
        }
        area = Math.abs(twiceArea) / 2;
        this.perimeter = perimeter;
        if (!Double.isFinite(area) || !Double.isFinite(perimeter) || area <= 0)
            throw new IllegalArgumentException("The corners must enclose a measurable area.");
        corners = Collections.unmodifiableList(p);
    }

    /**
     * With 4 corners, side(3) reports P4 → P1.
     */
    String side(int i) {
        int j = (i + 1) % corners.size();
        return String.format(Locale.US, "P%d → P%d     %.4f°     %.3f m",
                i + 1, j + 1, Cogo.azimuth(corners.get(i), corners.get(j)),
                Cogo.distance(corners.get(i), corners.get(j)));
    }

    String summary() {
        return String.format(Locale.US,
                "Grid area %.3f m² · %.5f ha · %.5f acres\nGrid perimeter %.3f m",
                area, area / 10_000, area / 4046.8564224, perimeter);
    }

    String csv(String grid) {
        StringBuilder s = new StringBuilder(
                "from,to,easting_m,northing_m,grid_azimuth_deg,grid_distance_m,grid_area_m2,grid_perimeter_m,crs\n");
        for (int i = 0; i < corners.size(); i++) {
            int j = (i + 1) % corners.size();
            Cogo.Point a = corners.get(i);
            Cogo.Point b = corners.get(j);
            s.append(String.format(Locale.US,
                    "P%d,P%d,%.3f,%.3f,%.4f,%.3f,%.3f,%.3f,%s%n",
                    i + 1, j + 1, a.east, a.north, Cogo.azimuth(a, b),
                    Cogo.distance(a, b), area, perimeter, grid));
        }
        return s.toString();
    }

    /**
     * Touching counts as meeting: an endpoint lying exactly on the other segment returns true.
     * Otherwise each segment's endpoints must lie strictly on opposite sides of the other's line.
     */
    private static boolean intersects(Cogo.Point a, Cogo.Point b, Cogo.Point c, Cogo.Point d) {
        double o1 = cross(a, b, c);
        double o2 = cross(a, b, d);
        double o3 = cross(c, d, a);
        double o4 = cross(c, d, b);
        if (o1 == 0 && onSegment(a, b, c) || o2 == 0 && onSegment(a, b, d)
                || o3 == 0 && onSegment(c, d, a) || o4 == 0 && onSegment(c, d, b))
            return true;
        return o1 * o2 < 0 && o3 * o4 < 0;
    }

    private static double cross(Cogo.Point o, Cogo.Point a, Cogo.Point b) {
        return (a.east - o.east) * (b.north - o.north) - (a.north - o.north) * (b.east - o.east);
    }

    /**
     * This is only a box test, so it means on-segment only after the caller has found the three
     * points collinear.
     */
    private static boolean onSegment(Cogo.Point a, Cogo.Point b, Cogo.Point p) {
        return p.east >= Math.min(a.east, b.east) && p.east <= Math.max(a.east, b.east)
                && p.north >= Math.min(a.north, b.north) && p.north <= Math.max(a.north, b.north);
    }
}
