/*
 * Builds a 29 by 29 grid of DEM elevations across the current map view and turns grid nodes into
 * 3D points. The constructor sizes the view in metres; read samples a GeoTIFF at every node,
 * counts valid heights, tracks their range and sets a status line. position places a node in a box
 * scaled by the view's longer side, and project rotates, tilts and applies perspective to such a
 * point.
 */
package mm.geomap.fieldcollector;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

final class HomeTerrain {
    static final int CELLS = 28;
    /**
     * Row-major nodes, 29 × 29 = 841, at index y * (CELLS + 1) + x; NaN marks a node with no data.
     */
    final double[] elevations = new double[(CELLS + 1) * (CELLS + 1)];
    final double widthMeters, heightMeters;
    String status = "Flat surface · Import a GeoTIFF DEM for terrain heights.";
    double minimum, maximum;
    int valid;

    HomeTerrain(ObservationMap.Viewport viewport, int width, int height,
                float tileScale) {
        // Ground scale is taken at the view's centre latitude, and dividing by tileScale converts
        // screen pixels to map pixels.
        double latitude = MapCoordinates.latitude(viewport.y, viewport.zoom);
        double metersPerPixel = MapCoordinates.groundMetersPerPixel(
                latitude, viewport.zoom) / tileScale;
        widthMeters = width * metersPerPixel;
        heightMeters = height * metersPerPixel;
    }

    static HomeTerrain read(File dem, ObservationMap.Viewport viewport,
                            int width, int height, float tileScale) throws IOException {
        HomeTerrain terrain = new HomeTerrain(viewport, width, height, tileScale);
        // Without a DEM file the terrain stays flat: all heights 0 and minimum and maximum 0.
        if (!dem.isFile()) return terrain;
        terrain.minimum = Double.POSITIVE_INFINITY;
        terrain.maximum = Double.NEGATIVE_INFINITY;
        try (GeoTiffDem source = new GeoTiffDem(dem)) {
            for (int y = 0; y <= CELLS; y++) {
                for (int x = 0; x <= CELLS; x++) {
                    // x / CELLS - 0.5 runs from -0.5 to 0.5, so nodes span width / tileScale map
                    // pixels centred on the viewport; y works the same way.
                    double pixelX = viewport.x
                            + (x / (double) CELLS - 0.5) * width / tileScale;
                    double pixelY = viewport.y
                            + (y / (double) CELLS - 0.5) * height / tileScale;
                    SurveyGeometry.Vertex point = new SurveyGeometry.Vertex(
                            MapCoordinates.longitude(pixelX, viewport.zoom),
                            MapCoordinates.latitude(pixelY, viewport.zoom));
                    Double elevation = source.sample(point);
                    terrain.elevations[y * (CELLS + 1) + x] =
                            elevation == null ? Double.NaN : elevation;
                    if (elevation != null && Double.isFinite(elevation)) {
                        terrain.valid++;
                        terrain.minimum = Math.min(terrain.minimum, elevation);
                        terrain.maximum = Math.max(terrain.maximum, elevation);
                    }
                }
            }
        }
        // With no finite height, heights are zeroed and the infinite starting bounds reset, so
        // position never sees NaN or infinity.
        if (terrain.valid == 0) {
            Arrays.fill(terrain.elevations, 0);
            terrain.minimum = terrain.maximum = 0;
            terrain.status = "Flat surface · DEM has no valid heights in this map area.";
        } else {
            terrain.status = String.format(Locale.US,
                    "DEM terrain · %.1f–%.1f m · %d/%d sampled heights. "
                            + "Gaps indicate No Data.",
                    terrain.minimum, terrain.maximum, terrain.valid,
                    terrain.elevations.length);
        }
        return terrain;
    }

    double[] position(int index, double verticalExaggeration) {
        // Normalising by the longer side keeps it within -0.5 to 0.5 and the other side
        // proportional: 2000 by 1000 m puts node 0 at x -0.5, y 0.25.
        double span = Math.max(widthMeters, heightMeters);
        double x = (index % (CELLS + 1) / (double) CELLS - .5) * widthMeters / span;
        double y = (.5 - index / (CELLS + 1) / (double) CELLS) * heightMeters / span;
        double center = (minimum + maximum) / 2;
        // Heights are centred on the middle of their range and scaled by the same span; NaN
        // heights stay NaN.
        double z = (elevations[index] - center) / span * verticalExaggeration;
        return new double[] {x, y, z};
    }

    static double[] project(double[] point, double rotation, double tilt) {
        double yaw = Math.toRadians(rotation);
        double pitch = Math.toRadians(tilt);
        double x = point[0] * Math.cos(yaw) - point[1] * Math.sin(yaw);
        double y = point[0] * Math.sin(yaw) + point[1] * Math.cos(yaw);
        double tiltedY = -y * Math.cos(pitch) - point[2] * Math.sin(pitch);
        double depth = y * Math.sin(pitch) - point[2] * Math.cos(pitch);
        // Depth 0 gives factor 1; the 0.2 floor keeps the divisor positive when points come very
        // near the viewer.
        double perspective = 3.5 / Math.max(.2, depth + 3.5);
        return new double[] {x * perspective, tiltedY * perspective, depth};
    }
}
