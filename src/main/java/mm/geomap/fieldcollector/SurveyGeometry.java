/*
 * Holds one survey sketch as a typed, mutable list of longitude/latitude vertices and derives
 * validation messages, closed polygon rings, spherical lengths and areas from it. Vertices enter
 * through append, which enforces the vertex cap and drops adjacent repeats, or through fromJson,
 * which replays a saved array through that same guard; pointBuffer fills a polygon directly
 * instead. validationError, coordinates, lengthMeters and areaSquareMeters all read the same
 * vertices list, and signedArea supplies both the area and the winding used to orient rings
 * counterclockwise. The planar crossing tests work on raw degrees, so edges stepping across the
 * ±180 meridian are rejected before those tests run.
 */
package mm.geomap.fieldcollector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Geographic sketch made of WGS 84 vertices.
 * Coordinates use the order longitude, latitude.
 */
final class SurveyGeometry {

    /** Maximum number of vertices in one geometry. */
    static final int MAX_VERTICES = 3000;

    /** Spherical Earth radius in metres. */
    static final double RADIUS_METERS = 6_371_008.8;

    /** Supported geometry types. */
    enum Type {
        POINT("Point", "points", 1),
        LINE("LineString", "lines", 2),
        POLYGON("Polygon", "polygons", 3);

        final String name;
        final String layer;
        /**
         * The wkb value also serves as the minimum vertex count in validationError: 1 for a point,
         * 2 for a line, 3 for a polygon.
         */
        final int wkb;

        Type(String name, String layer, int wkb) {
            this.name = name;
            this.layer = layer;
            this.wkb = wkb;
        }
    }

    /** A single longitude/latitude vertex in WGS 84. */
    static final class Vertex {
        final double x;
        final double y;

        Vertex(double x, double y) {
            // Bounds are inclusive, so (180, -90) is accepted while (180.5, 0) or NaN throws.
            if (!Double.isFinite(x) || !Double.isFinite(y) || Math.abs(x) > 180.0 || Math.abs(y) > 90.0) {
                throw new IllegalArgumentException("Invalid WGS 84 coordinate");
            }
            this.x = x;
            this.y = y;
        }

        /**
         * Exact double equality: vertices a millionth of a degree apart do not match, while 0.0
         * and -0.0 do.
         */
        boolean matches(Vertex other) {
            return x == other.x && y == other.y;
        }

        JSONArray toJson() throws JSONException {
            return new JSONArray().put(x).put(y);
        }
    }

    final Type type;

    /**
     * Mutated in place by append and pointBuffer; coordinates() hands out this same list for
     * non-polygon types.
     */
    final List<Vertex> vertices = new ArrayList<>();

    SurveyGeometry(Type type) {
        this.type = type;
    }

    /**
     * Append a vertex while rejecting exact adjacent duplicates.
     *
     * @return false when the duplicate or vertex-limit guard prevented the change
     */
    boolean append(Vertex vertex) {
        // The cap is checked first, so once 3000 vertices exist every call returns false, even for
        // a new position.
        if (vertices.size() >= MAX_VERTICES) {
            return false;
        }
        // Only the last vertex is compared, so A, B, A is accepted; a polygon may therefore end on
        // its start vertex, which coordinates() drops.
        if (vertices.isEmpty() || !vertices.get(vertices.size() - 1).matches(vertex)) {
            vertices.add(vertex);
            return true;
        }
        return false;
    }

    JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Vertex vertex : vertices) {
            array.put(vertex.toJson());
        }
        return array;
    }

    static SurveyGeometry fromJson(Type type, JSONArray array) throws JSONException {
        SurveyGeometry geometry = new SurveyGeometry(type);
        // Point sketches are refused outright, and an array longer than the cap fails before any
        // vertex is read.
        if (type == Type.POINT || array.length() > MAX_VERTICES) {
            throw new JSONException("Invalid sketch");
        }
        for (int index = 0; index < array.length(); index++) {
            // Each element must be an array whose first two entries read as numbers, or org.json
            // throws JSONException; out-of-range values instead throw IllegalArgumentException
            // from the Vertex constructor.
            JSONArray value = array.getJSONArray(index);
            // The length check above keeps the cap out of reach, so a false here means an adjacent
            // repeat.
            if (!geometry.append(new Vertex(value.getDouble(0), value.getDouble(1)))) {
                throw new JSONException("Repeated sketch vertex");
            }
        }
        return geometry;
    }

    /** @return null for a valid geometry, otherwise the first user-visible reason */
    String validationError() {
        // Counts raw vertices, so a polygon A, B, A has three and passes here, then fails the area
        // test.
        if (vertices.size() < type.wkb) {
            return "Add at least " + type.wkb + " distinct vertices.";
        }
        // A longitude step of more than 180 degrees means the edge crosses the ±180 meridian.
        List<Vertex> points = coordinates();
        for (int index = 1; index < points.size(); index++) {
            if (Math.abs(points.get(index).x - points.get(index - 1).x) > 180.0) {
                return "Split geometry that crosses the 180\u00b0 meridian.";
            }
        }
        if (type != Type.POLYGON) {
            return null;
        }
        // The threshold is 0.01 square metres on the sphere.
        if (Math.abs(signedArea()) < 0.01) {
            return "Draw a polygon with a measurable area.";
        }
        int count = points.size() - 1; // Last point repeats the first.
        for (int first = 0; first < count; first++) {
            Vertex a1 = points.get(first);
            Vertex a2 = points.get(first + 1);
            // b1 is the vertex after a2, wrapping to index 1 when a2 is the closing point, so the
            // next edge a2→b1 is tested against a1→a2.
            Vertex b1 = points.get((first + 2) % count);
            // This catches exact duplicate or shared segments not caught by the
            // crossing test below, including collinear overlap.
            if (cross(a1, a2, b1) == 0.0 && (onSegment(a1, a2, b1) || onSegment(a2, b1, a1))) {
                return "Polygon edges must not overlap.";
            }
            // Starting two edges later skips the adjacent edge sharing a2; for a square (count 4),
            // edge 0 is tested against edge 2 only, and edge 1 against edge 3.
            for (int second = first + 2; second < count; second++) {
                if (first == 0 && second == count - 1) {
                    continue; // Edges meeting at the starting vertex are valid.
                }
                Vertex b2 = points.get(second + 1);
                if (intersects(a1, a2, points.get(second), b2)) {
                    return "Polygon edges must not cross or touch. Undo or redraw the boundary.";
                }
            }
        }
        return null;
    }

    /** Geometry coordinates. Polygon rings are closed and counterclockwise. */
    List<Vertex> coordinates() {
        // Non-polygon types return the live internal list, so a caller that modifies the result
        // modifies the geometry.
        if (type != Type.POLYGON || vertices.isEmpty()) {
            return vertices;
        }
        List<Vertex> ring = new ArrayList<>(vertices);
        // Dropping a user-closed duplicate keeps the start point from appearing twice once the
        // closing copy is added below.
        if (ring.size() > 1 && ring.get(0).matches(ring.get(ring.size() - 1))) {
            ring.remove(ring.size() - 1);
        }
        // signedArea is positive for counterclockwise order in longitude/latitude, so a negative
        // value means a clockwise ring, which is reversed.
        if (signedArea() < 0) {
            Collections.reverse(ring);
        }
        ring.add(ring.get(0));
        return ring;
    }

    /** Spherical path length in metres. A polygon measures its closing edge. */
    double lengthMeters() {
        double meters = 0.0;
        for (int index = 1; index < vertices.size(); index++) {
            meters += distance(vertices.get(index - 1), vertices.get(index));
        }
        // If the last vertex already repeats the first, this closing edge adds zero.
        if (type == Type.POLYGON && vertices.size() > 2) {
            meters += distance(vertices.get(vertices.size() - 1), vertices.get(0));
        }
        return meters;
    }

    /** Area assuming a sphere, measured in square metres. */
    double areaSquareMeters() {
        return Math.abs(signedArea());
    }

    private double signedArea() {
        if (vertices.size() < 3) {
            return 0.0;
        }
        double total = 0.0;
        // Sines are taken relative to the first vertex; the longitude steps of a closed ring that
        // does not encircle a pole sum to zero, so this offset leaves such totals unchanged.
        double firstLatitudeSine = Math.sin(Math.toRadians(vertices.get(0).y));
        for (int index = 0; index < vertices.size(); index++) {
            Vertex current = vertices.get(index);
            Vertex next = vertices.get((index + 1) % vertices.size());
            // IEEEremainder reduces the step into [-180, 180] degrees: from 179 to -179 the raw
            // difference 358 becomes -2.
            double deltaLongitude = Math.toRadians(Math.IEEEremainder(current.x - next.x, 360.0));
            total += deltaLongitude * (Math.sin(Math.toRadians(current.y)) +
                Math.sin(Math.toRadians(next.y)) - 2.0 * firstLatitudeSine);
        }
        // Scaling by R²/2 turns the summed terms into square metres, positive for counterclockwise
        // rings.
        return total * RADIUS_METERS * RADIUS_METERS / 2.0;
    }

    /** A polygon approximation of a circle around one point. */
    static SurveyGeometry pointBuffer(Vertex center, double meters) {
        SurveyGeometry polygon = new SurveyGeometry(Type.POLYGON);
        // Angular distance in radians; 1000 metres gives about 0.000157.
        double angularDistance = meters / RADIUS_METERS;
        double latitude = Math.toRadians(center.y);
        double sinLatitude = Math.sin(latitude);
        double cosLatitude = Math.cos(latitude);
        double sinDistance = Math.sin(angularDistance);
        double cosDistance = Math.cos(angularDistance);
        int segments = 96;
        for (int index = 0; index < segments; index++) {
            double bearing = index * (2.0 * Math.PI / segments);
            // Clamping keeps rounding from pushing the sine outside [-1, 1], where asin would
            // return NaN.
            double newLatitude = Math.asin(Math.max(-1.0, Math.min(1.0,
                sinLatitude * cosDistance + cosLatitude * sinDistance * Math.cos(bearing))));
            // Bearing 0 moves north and growing bearings turn east, so the vertices run clockwise
            // on the map and coordinates() reverses them.
            double longitudeOffset = Math.atan2(
                Math.sin(bearing) * sinDistance * cosLatitude,
                cosDistance - sinLatitude * Math.sin(newLatitude));
            // Adding directly bypasses append's cap and duplicate guard; IEEEremainder wraps
            // longitudes into [-180, 180] so the Vertex check passes near the meridian.
            polygon.vertices.add(new Vertex(
                Math.IEEEremainder(center.x + Math.toDegrees(longitudeOffset), 360.0),
                Math.toDegrees(newLatitude)));
        }
        return polygon;
    }

    static double distance(Vertex first, Vertex second) {
        double sinHalfLatitude = Math.sin(Math.toRadians(second.y - first.y) / 2.0);
        double sinHalfLongitude = Math.sin(Math.toRadians(second.x - first.x) / 2.0);
        // Haversine term, clamped to [0, 1] so rounding cannot make sqrt or asin return NaN.
        double a = Math.max(0.0, Math.min(1.0, sinHalfLatitude * sinHalfLatitude +
            Math.cos(Math.toRadians(first.y)) * Math.cos(Math.toRadians(second.y)) *
                sinHalfLongitude * sinHalfLongitude));
        return 2.0 * RADIUS_METERS * Math.asin(Math.sqrt(a));
    }

    private static boolean intersects(Vertex a1, Vertex a2, Vertex b1, Vertex b2) {
        double o1 = cross(a1, a2, b1);
        double o2 = cross(a1, a2, b2);
        double o3 = cross(b1, b2, a1);
        double o4 = cross(b1, b2, a2);
        // A collinear endpoint lying within the other segment counts as an intersection, so
        // non-adjacent edges that merely touch are rejected.
        if ((o1 == 0 && onSegment(a1, a2, b1)) || (o2 == 0 && onSegment(a1, a2, b2)) ||
            (o3 == 0 && onSegment(b1, b2, a1)) || (o4 == 0 && onSegment(b1, b2, a2))) {
            return true;
        }
        // Otherwise the segments meet only when each straddles the other's line with strictly
        // opposite signs.
        return ((o1 > 0 && o2 < 0) || (o1 < 0 && o2 > 0)) &&
            ((o3 > 0 && o4 < 0) || (o3 < 0 && o4 > 0));
    }

    /**
     * Twice the signed triangle area; positive when point lies left of origin→edge.
     */
    private static double cross(Vertex origin, Vertex edge, Vertex point) {
        return (edge.x - origin.x) * (point.y - origin.y) -
            (edge.y - origin.y) * (point.x - origin.x);
    }

    /**
     * Only a bounding-box test; callers pair it with a zero cross product to mean the point lies
     * on the segment.
     */
    private static boolean onSegment(Vertex a, Vertex b, Vertex point) {
        return point.x >= Math.min(a.x, b.x) && point.x <= Math.max(a.x, b.x) &&
            point.y >= Math.min(a.y, b.y) && point.y <= Math.max(a.y, b.y);
    }
}
