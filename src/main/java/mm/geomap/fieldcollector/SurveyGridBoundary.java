/*
 * Converts a sketched boundary into grid coordinates and clips generated faces and straight lines
 * against it. The constructor projects each vertex with SurveySurface.toGrid, orients the ring to
 * non-negative signed area and, when enforcement is on, splits it once into convex parts: the
 * simplified ring if it is convex, otherwise ear-clipped triangles. clipFace cuts a face against
 * each part in turn, while clipLine and inside work on the full ring and back the test that keeps
 * whole faces whole. With enforcement off the part list is empty, so clipFace returns no pieces.
 */
package mm.geomap.fieldcollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Pure-Java clipping of a sketched boundary against the generated grid. */
final class SurveyGridBoundary {

    /** Absolute tolerance in grid units. */
    private static final double EPSILON = 1e-8;

    /**
     * Grid-unit boundary vertices; after construction, interior points lie on the left of each
     * edge a→b.
     */
    private final List<SurveySurface.Point> ring = new ArrayList<>();
    private final List<List<SurveySurface.Point>> parts;

    SurveyGridBoundary(SurveySurface surface, SurveyGeometry geometry, boolean enforce) {
        for (SurveyGeometry.Vertex vertex : geometry.vertices) {
            // The first two entries of toGrid's result become x and y; z is set to 0.
            double[] grid = surface.toGrid(vertex);
            ring.add(new SurveySurface.Point("", grid[0], grid[1], 0));
        }
        // Reversing a clockwise ring makes side() non-negative on the inside, which the clipping
        // loop and convexParts rely on.
        if (area(ring) < 0) {
            Collections.reverse(ring);
        }
        parts = enforce ? convexParts() : Collections.emptyList();
    }

    /**
     * Clip one generated face against each convex part of the boundary. A face lying wholly
     * inside a boundary of several parts is kept whole.
     */
    List<List<SurveySurface.Point>> clipFace(List<SurveySurface.Point> face) {
        List<List<SurveySurface.Point>> result = new ArrayList<>();
        // With several parts, a face spanning a triangulation diagonal would come back as one
        // piece per triangle; if every edge stays within the boundary it is returned unchanged
        // instead.
        if (parts.size() > 1 && whollyInside(face)) {
            result.add(face);
            return result;
        }
        for (List<SurveySurface.Point> convex : parts) {
            List<SurveySurface.Point> piece = face;
            // Sutherland–Hodgman: the piece is cut by one edge of the convex part at a time,
            // stopping once nothing is left.
            for (int index = 0; index < convex.size() && !piece.isEmpty(); index++) {
                SurveySurface.Point a = convex.get(index);
                SurveySurface.Point b = convex.get((index + 1) % convex.size());
                List<SurveySurface.Point> clipped = new ArrayList<>();
                // Starting from the last point makes the first comparison cover the face's closing
                // edge.
                SurveySurface.Point previous = piece.get(piece.size() - 1);
                double previousSide = side(a, b, previous);
                // Points on the edge line count as inside, so a face sharing a boundary edge is
                // kept.
                boolean previousInside = previousSide >= 0;
                for (SurveySurface.Point current : piece) {
                    double currentSide = side(a, b, current);
                    boolean currentInside = currentSide >= 0;
                    if (previousInside != currentInside) {
                        // The crossing lies where the side value reaches zero: previousSide 2 and
                        // currentSide -1 give 2/3 of the way from previous to current; differing
                        // signs keep the denominator non-zero.
                        append(clipped, interpolate(previous, current,
                                previousSide / (previousSide - currentSide)));
                    }
                    if (currentInside) {
                        append(clipped, current);
                    }
                    previous = current;
                    previousSide = currentSide;
                    previousInside = currentInside;
                }
                // append only compares with the last kept point, so the wrap-around duplicate
                // between the last and first points is removed here.
                if (clipped.size() > 1 && near(clipped.get(0), clipped.get(clipped.size() - 1))) {
                    clipped.remove(clipped.size() - 1);
                }
                piece = clipped;
            }
            // Pieces with fewer than three points or area at most EPSILON are dropped; one face
            // can yield a piece per part.
            if (piece.size() >= 3 && Math.abs(area(piece)) > EPSILON) {
                result.add(piece);
            }
        }
        return result;
    }

    /** Whether every edge of the face stays within the boundary. */
    private boolean whollyInside(List<SurveySurface.Point> face) {
        for (int index = 0; index < face.size(); index++) {
                SurveySurface.Point start = face.get(index);
            SurveySurface.Point end = face.get((index + 1) % face.size());
            List<List<SurveySurface.Point>> pieces = clipLine(start, end);
            // Each edge must come back as exactly one segment whose ends match its own ends within
            // EPSILON; a gap or trimmed end rejects the face.
            if (pieces.size() != 1 || !near(pieces.get(0).get(0), face.get(index))
                    || !near(pieces.get(0).get(1), face.get((index + 1) % face.size()))) {
                return false;
            }
        }
        return true;
    }

    /** Return the inside-the-boundary segments formed by a straight line. */
    List<List<SurveySurface.Point>> clipLine(SurveySurface.Point start, SurveySurface.Point end) {
        List<Double> parameters = new ArrayList<>();
        parameters.add(0.0);
        parameters.add(1.0);
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        for (int index = 0; index < ring.size(); index++) {
            SurveySurface.Point a = ring.get(index);
            SurveySurface.Point b = ring.get((index + 1) % ring.size());
            double ex = b.x - a.x;
            double ey = b.y - a.y;
            // Zero for parallel or collinear ring edges, which are skipped and left to the
            // midpoint test below.
            double denominator = dx * ey - dy * ex;
            if (denominator == 0) {
                continue;
            }
            // line and edge are the crossing positions along this segment and along the ring edge;
            // only crossings strictly inside this segment add a split parameter.
            double line = ((a.x - start.x) * ey - (a.y - start.y) * ex) / denominator;
            double edge = ((a.x - start.x) * dy - (a.y - start.y) * dx) / denominator;
            if (line > 0.0 && line < 1.0 && edge >= 0.0 && edge <= 1.0) {
                parameters.add(line);
            }
        }
        Collections.sort(parameters);

        List<List<SurveySurface.Point>> pieces = new ArrayList<>();
        double segmentStart = -1.0;
        double segmentEnd = -1.0;
        for (int index = 1; index < parameters.size(); index++) {
            double previous = parameters.get(index - 1);
            double current = parameters.get(index);
            // Near-empty intervals, such as the two hits when the segment passes through a ring
            // vertex, are skipped.
            if (current - previous <= 1e-10) {
                continue;
            }
            SurveySurface.Point sample = interpolate(start, end, (previous + current) / 2.0);
            // Consecutive inside intervals merge into one piece: a segment from x -1 to 3 across a
            // square spanning 0 to 2 gives parameters 0, 0.25, 0.75, 1 and one piece from x 0 to
            // 2.
            if (inside(sample)) {
                if (segmentStart < 0) {
                    segmentStart = previous;
                }
                segmentEnd = current;
            } else if (segmentStart >= 0) {
                pieces.add(Arrays.asList(interpolate(start, end, segmentStart),
                        interpolate(start, end, segmentEnd)));
                segmentStart = -1.0;
            }
        }
        if (segmentStart >= 0) {
            pieces.add(Arrays.asList(interpolate(start, end, segmentStart),
                    interpolate(start, end, segmentEnd)));
        }
        return pieces;
    }

    private boolean inside(SurveySurface.Point point) {
        boolean result = false;
        for (int index = 0; index < ring.size(); index++) {
            SurveySurface.Point a = ring.get(index);
            SurveySurface.Point b = ring.get((index + 1) % ring.size());
            // Points within EPSILON of an edge count as inside, so boundary points do not depend
            // on ray-casting rounding.
            if (Math.abs(side(a, b, point)) <= EPSILON
                    && point.x >= Math.min(a.x, b.x) - EPSILON
                    && point.x <= Math.max(a.x, b.x) + EPSILON
                    && point.y >= Math.min(a.y, b.y) - EPSILON
                    && point.y <= Math.max(a.y, b.y) + EPSILON) {
                return true;
            }
            // Even-odd ray cast to the right; the half-open test counts a vertex on the ray once
            // and keeps b.y - a.y non-zero in the division.
            if ((a.y > point.y) != (b.y > point.y)) {
                double intersection = a.x + (point.y - a.y) * (b.x - a.x) / (b.y - a.y);
                if (point.x < intersection) {
                    result = !result;
                }
            }
        }
        return result;
    }

    private List<List<SurveySurface.Point>> convexParts() {
        List<SurveySurface.Point> polygon = new ArrayList<>(ring);
        // Walking backwards removes nearly collinear vertices so the later tests see only real
        // corners; at least three always remain.
        for (int index = polygon.size() - 1; index >= 0 && polygon.size() > 3; index--) {
            if (Math.abs(side(polygon.get((polygon.size() + index - 1) % polygon.size()),
                    polygon.get(index), polygon.get((index + 1) % polygon.size()))) <= EPSILON) {
                polygon.remove(index);
            }
        }
        boolean convex = true;
        for (int index = 0; index < polygon.size(); index++) {
            if (side(polygon.get(index), polygon.get((index + 1) % polygon.size()),
                    polygon.get((index + 2) % polygon.size())) < 0) {
                convex = false;
                break;
            }
        }
        if (convex) {
            return Collections.singletonList(polygon);
        }

        List<List<SurveySurface.Point>> triangles = new ArrayList<>();
        while (polygon.size() > 3) {
            boolean clipped = false;
            for (int index = 0; index < polygon.size(); index++) {
                SurveySurface.Point previous = polygon.get((polygon.size() + index - 1) % polygon.size());
                SurveySurface.Point current = polygon.get(index);
                SurveySurface.Point next = polygon.get((index + 1) % polygon.size());
                // Only strictly convex corners can be ears.
                if (side(previous, current, next) <= EPSILON) {
                    continue;
                }
                boolean reflex = false;
                Iterator<SurveySurface.Point> iterator = polygon.iterator();
                while (iterator.hasNext()) {
                    SurveySurface.Point other = iterator.next();
                    // Compared by reference, so a distinct point at the same position as a corner
                    // is still tested.
                    if (other == previous || other == current || other == next) {
                        continue;
                    }
                    // Any other vertex inside or on the candidate triangle forbids clipping this
                    // corner.
                    if (side(previous, current, other) >= 0
                            && side(current, next, other) >= 0
                            && side(next, previous, other) >= 0) {
                        reflex = true;
                        break;
                    }
                }
                if (!reflex) {
                    triangles.add(Arrays.asList(previous, current, next));
                    polygon.remove(index);
                    clipped = true;
                    break;
                }
            }
            // A full pass without an ear cannot progress, so construction fails with a user-facing
            // message.
            if (!clipped) {
                throw new IllegalArgumentException(
                        "Could not process the boundary. Redraw it with fewer corners.");
            }
        }
        triangles.add(polygon);
        return triangles;
    }

    private static double area(List<SurveySurface.Point> ring) {
        double area = 0;
        // Fan sum from the first vertex; positive for counterclockwise order, zero for fewer than
        // three points.
        for (int index = 1; index < ring.size() - 1; index++) {
            area += side(ring.get(0), ring.get(index), ring.get(index + 1));
        }
        return area / 2.0;
    }

    private static double side(
            SurveySurface.Point a, SurveySurface.Point b, SurveySurface.Point c) {
        return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
    }

    private static boolean near(SurveySurface.Point a, SurveySurface.Point b) {
        return Math.abs(a.x - b.x) <= EPSILON && Math.abs(a.y - b.y) <= EPSILON;
    }

    private static void append(List<SurveySurface.Point> points, SurveySurface.Point point) {
        if (points.isEmpty() || !near(points.get(points.size() - 1), point)) {
            points.add(point);
        }
    }

    private static SurveySurface.Point interpolate(
            SurveySurface.Point a, SurveySurface.Point b, double value) {
        // z is blended along with x and y, so clipped points carry an interpolated third
        // coordinate.
        return new SurveySurface.Point("",
                a.x + (b.x - a.x) * value,
                a.y + (b.y - a.y) * value,
                a.z + (b.z - a.z) * value);
    }
}
