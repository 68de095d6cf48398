/*
 * Accumulates, over every segment fed to it, the shortest distance from a fixed point and a
 * ray-casting inside flag; the flag is only meaningful once every edge of a closed ring has been
 * passed.
 */
package mm.geomap.fieldcollector;

final class MapFeatureHit {
    private final double x;
    private final double y;
    double distance = Double.POSITIVE_INFINITY;
    boolean inside;
    MapFeatureHit(double x, double y) { this.x = x; this.y = y; }
    void segment(double x1, double y1, double x2, double y2) {
        double dx = x2 - x1, dy = y2 - y1, length = dx*dx + dy*dy;
        // t is the point's projection onto the segment, clamped to the ends; a zero-length segment
        // is measured from its start.
        double t = length == 0 ? 0 : ((x - x1)*dx + (y - y1)*dy) / length;
        t = Math.max(0, Math.min(1, t));
        distance = Math.min(distance, Math.hypot(x - x1 - t*dx, y - y1 - t*dy));
        // ray casting: toggle when a horizontal ray to the right crosses this edge
        if ((y1 > y) != (y2 > y) && x < x1 + (y - y1)*dx/dy) inside = !inside;
    }
}
