/*
 * Builds a coarse elevation grid from a GeoTIFF DEM and colours it as one of six map layers. read
 * samples the DEM once at the centre of each preview cell, stores missing samples as NaN and
 * records the minimum and maximum of the valid heights. renderPixels turns that grid into ARGB
 * pixels. Elevation and colour relief scale each height between that minimum and maximum, while
 * slope, aspect, hillshade and shaded relief use central-difference gradients measured in ground
 * metres. render wraps the pixel array in a Bitmap of columns × rows, and the overloads without a
 * sun position use azimuth 315° and altitude 45°.
 */
package mm.geomap.fieldcollector;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

/** A reduced visible DEM preview; derivative pixels are computed when the selected layer is rendered. */
final class DemMap {
    /**
     * Each constant carries the display title for its layer; renderPixels switches on the constant
     * itself, not on the title.
     */
    enum Mode {
        ELEVATION("DEM elevation"),
        SLOPE("Slope · degrees"),
        ASPECT("Aspect · downhill direction"),
        HILLSHADE("Hillshade"),
        COLOR_RELIEF("Color Relief"),
        SHADED_RELIEF("Shaded Relief");
        final String title;
        Mode(String title) { this.title = title; }
    }

    /**
     * SLOPE_LABELS and SLOPE_COLORS are parallel arrays, so index i of one describes index i of
     * the other; renderPixels picks the class with the same thresholds.
     */
    static final String[] SLOPE_LABELS = {"0–<5°", "5–<15°", "15–<30°", "30–<45°", "45–90°"};
    static final int[] SLOPE_COLORS = {0xffdcf3b5, 0xffa9d583, 0xfff2c35b, 0xfff58b48, 0xffc63d42};
    static final String[] ASPECT_LABELS =
            {"N", "NE", "E", "SE", "S", "SW", "W", "NW", "Flat"};
    /**
     * The eight compass colours run clockwise from north in 45° sectors, matching ASPECT_LABELS;
     * index 8 is reserved for flat cells.
     */
    static final int[] ASPECT_COLORS =
            {0xffba403f, 0xffe6913e, 0xfff0cf4b, 0xff86b65a, 0xff29a282,
                    0xff399acb, 0xff5966b9, 0xffad6cb4, 0xffb9bec3};
    /**
     * Stops of the colour-relief ramp, from the lowest elevation to the highest, spaced evenly by
     * reliefColor.
     */
    static final int[] RELIEF_COLORS = {0xff237b52, 0xff91b76a, 0xffe0ce88,
            0xffb28b64, 0xff8b817d, 0xfff5f4ef};

    /**
     * Bounds in the map coordinates returned by GeoTiffDem.mapBounds, ordered as read from indices
     * 0–3.
     */
    final double west, north, east, south;
    final int columns, rows;
    final double minimum, maximum;
    /**
     * Row-major heights, index = row * columns + column; cells with no DEM sample hold NaN.
     */
    private final double[] elevations;

    private DemMap(double[] bounds, int columns, int rows,
            double minimum, double maximum, double[] elevations) {
        this.west = bounds[0];
        this.north = bounds[1];
        this.east = bounds[2];
        this.south = bounds[3];
        this.columns = columns;
        this.rows = rows;
        this.minimum = minimum;
        this.maximum = maximum;
        this.elevations = elevations;
    }

    /** Samples the DEM onto a preview grid of at most 256 cells along its longer side. */
    static DemMap read(File file) throws IOException {
        // The DEM is closed when sampling ends, so the returned preview keeps only the sampled
        // grid.
        try (GeoTiffDem dem = new GeoTiffDem(file)) {
            double[] bounds = dem.mapBounds();
            double mapWidth = bounds[2] - bounds[0], mapHeight = bounds[3] - bounds[1];
            // Cells per map unit, chosen so the longer side gets min(256, largest DEM grid
            // dimension) cells; for a 2 × 1 extent and a large DEM, scale is 128, giving 256
            // columns and 128 rows.
            double scale = Math.min(256, dem.maximumGridDimension())
                    / Math.max(mapWidth, mapHeight);
            // At least three cells per axis so each grid has an interior cell with neighbours on
            // all four sides for the derivative modes.
            int columns = Math.max(3, (int) Math.round(mapWidth * scale));
            int rows = Math.max(3, (int) Math.round(mapHeight * scale));
            double[] heights = new double[columns * rows];
            double minimum = Double.POSITIVE_INFINITY, maximum = Double.NEGATIVE_INFINITY;
            for (int row = 0; row < rows; row++) {
                double latitude = MapCoordinates.latitude(
                        bounds[1] + (row + 0.5) * mapHeight / rows, 0);
                for (int column = 0; column < columns; column++) {
                    double longitude = MapCoordinates.longitude(
                            bounds[0] + (column + 0.5) * mapWidth / columns, 0);
                    // Sampling at the cell centre, offset by 0.5, avoids taking heights on the
                    // edges of the bounds.
                    Double elevation = dem.sample(new SurveyGeometry.Vertex(longitude, latitude));
                    heights[row * columns + column] =
                            elevation == null ? Double.NaN : elevation;
                    if (elevation != null) {
                        minimum = Math.min(minimum, elevation);
                        maximum = Math.max(maximum, elevation);
                    }
                }
            }
            // If every sample was missing, minimum is still +∞, and every render would be blank,
            // so the file is rejected here.
            if (!Double.isFinite(minimum)) throw new IOException(
                    "No valid elevations in the DEM preview.");
            return new DemMap(bounds, columns, rows, minimum, maximum, heights);
        }
    }

    Bitmap render(Mode mode) {
        return render(mode, 315, 45);
    }

    Bitmap render(Mode mode, double azimuth, double altitude) {
        return Bitmap.createBitmap(renderPixels(mode, azimuth, altitude),
                columns, rows, Bitmap.Config.ARGB_8888);
    }

    int[] renderPixels(Mode mode) {
        return renderPixels(mode, 315, 45);
    }

    int[] renderPixels(Mode mode, double azimuth, double altitude) {
        // Rejects NaN and infinite sun angles along with angles outside the ranges, because
        // illumination would otherwise produce meaningless shading.
        if (!Double.isFinite(azimuth) || !Double.isFinite(altitude)
                || azimuth < 0 || azimuth > 360 || altitude < 0 || altitude > 90) {
            throw new IllegalArgumentException("Sun azimuth must be 0–360° and altitude 0–90°.");
        }
        // Pixels stay 0, fully transparent, wherever a branch below skips a cell: missing heights,
        // border cells in derivative modes, and gradients involving NaN neighbours.
        int[] pixels = new int[elevations.length];
        for (int row = 0; row < rows; row++) {
            double latitude = MapCoordinates.latitude(north + (row + 0.5) * (south - north) / rows, 0);
            // Ground scale depends on latitude, so it is computed once per row at the row's centre
            // rather than once per image.
            double groundMeters = MapCoordinates.groundMetersPerPixel(latitude, 0);
            for (int column = 0; column < columns; column++) {
                int index = row * columns + column;
                if (!Double.isFinite(elevations[index])) continue;
                if (mode == Mode.COLOR_RELIEF) {
                    // A perfectly flat DEM has maximum == minimum; using 0.5 avoids dividing by
                    // zero and places every cell mid-ramp.
                    double fraction = maximum == minimum ? .5
                            : (elevations[index] - minimum) / (maximum - minimum);
                    pixels[index] = reliefColor(fraction);
                    continue;
                }
                if (mode == Mode.ELEVATION) {
                    double fraction = maximum == minimum ? .5
                            : (elevations[index] - minimum) / (maximum - minimum);
                    // Gray runs from 60 to 240, producing a blue tint from (30, 60, 96) at the
                    // lowest cell to (120, 240, 255) at the highest.
                    int gray = (int) Math.round(60 + 180 * fraction);
                    pixels[index] = 0xff000000 | (gray / 2 << 16) | (gray << 8) | Math.min(255, gray + 36);
                    continue;
                }
                // Central differences need a neighbour on every side, so border cells are left
                // transparent in every mode below.
                if (row == 0 || row + 1 == rows || column == 0 || column + 1 == columns) continue;
                // Height change across two cells divided by their ground width gives the east–west
                // gradient, rise per metre.
                double dzdx = (elevations[index + 1] - elevations[index - 1])
                        / (2 * groundMeters * (east - west) / columns);
                // Subtracting the southern neighbour from the northern one makes dzdy positive
                // when the terrain rises toward the north.
                double dzdy = (elevations[index - columns] - elevations[index + columns])
                        / (2 * groundMeters * (south - north) / rows);
                // A NaN neighbour makes the gradient NaN, and that cell is skipped instead of
                // receiving a colour.
                if (!Double.isFinite(dzdx) || !Double.isFinite(dzdy)) continue;
                double slope = Math.hypot(dzdx, dzdy);
                if (mode == Mode.HILLSHADE || mode == Mode.SHADED_RELIEF) {
                    int shade = illumination(dzdx, dzdy, azimuth, altitude);
                    if (mode == Mode.HILLSHADE) {
                        pixels[index] = 0xff000000 | (shade << 16) | (shade << 8) | shade;
                    } else {
                        double fraction = maximum == minimum ? .5
                                : (elevations[index] - minimum) / (maximum - minimum);
                        int relief = reliefColor(fraction);
                        // Shadow darkens the relief colour to at most 30% of its value, so fully
                        // shaded slopes keep some hue: shade 0 gives factor 0.3, and shade 255
                        // gives factor 1.
                        double factor = .3 + .7 * shade / 255;
                        int red = (int) (((relief >> 16) & 255) * factor);
                        int green = (int) (((relief >> 8) & 255) * factor);
                        int blue = (int) ((relief & 255) * factor);
                        pixels[index] = 0xff000000 | (red << 16) | (green << 8) | blue;
                    }
                } else if (mode == Mode.SLOPE) {
                    // A gradient magnitude of 1 (a one-metre rise per metre) is 45°, and it falls
                    // into the last class.
                    double degrees = Math.toDegrees(Math.atan(slope));
                    pixels[index] = SLOPE_COLORS[degrees < 5 ? 0 : degrees < 15 ? 1 : degrees < 30 ? 2
                            : degrees < 45 ? 3 : 4];
                } else {
                    // Negating both gradients points downhill, and atan2(x, y) measures clockwise
                    // from north; terrain falling to the east (dzdx < 0, dzdy = 0) gives 90°,
                    // which is E.
                    double aspect = (Math.toDegrees(Math.atan2(-dzdx, -dzdy)) + 360) % 360;
                    // Adding 22.5° centres each sector on its compass point, and % 8 folds
                    // 337.5–360° back to N; gradients below 1e-8 are classed as Flat.
                    pixels[index] = ASPECT_COLORS[slope < 1e-8 ? 8 : (int) ((aspect + 22.5) / 45) % 8];
                }
            }
        }
        return pixels;
    }

    /**
     * Lambertian hillshade for a surface with the given gradients and sun position; flat ground at
     * altitude 45° gives sin 45° ≈ 0.707, which maps to shade 180.
     */
    static int illumination(double dzdx, double dzdy, double azimuth, double altitude) {
        double azimuthRadians = Math.toRadians(azimuth);
        double altitudeRadians = Math.toRadians(altitude);
        double intensity = (Math.sin(altitudeRadians) -
                Math.cos(altitudeRadians) * (Math.sin(azimuthRadians) * dzdx
                        + Math.cos(azimuthRadians) * dzdy)) /
                Math.sqrt(1 + dzdx * dzdx + dzdy * dzdy);
        // Slopes facing away from the sun give negative intensity, so the value is clamped to 0–1
        // before scaling to 0–255.
        return (int) Math.round(255 * Math.max(0, Math.min(1, intensity)));
    }

    static int reliefColor(double fraction) {
        // Six stops form five equal segments; fraction 0.5 gives position 2.5, halfway between
        // stops 2 and 3.
        double position = Math.max(0, Math.min(1, fraction)) * (RELIEF_COLORS.length - 1);
        // Capping the lower stop at the second-to-last one lets fraction 1 (position 5) use stops
        // 4 and 5 with mix 1, which yields the last colour without reading past the array.
        int lower = Math.min(RELIEF_COLORS.length - 2, (int) position);
        double mix = position - lower;
        int start = RELIEF_COLORS[lower], end = RELIEF_COLORS[lower + 1];
        int red = (int) Math.round(((start >> 16) & 255) * (1 - mix)
                + ((end >> 16) & 255) * mix);
        int green = (int) Math.round(((start >> 8) & 255) * (1 - mix)
                + ((end >> 8) & 255) * mix);
        int blue = (int) Math.round((start & 255) * (1 - mix) + (end & 255) * mix);
        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }
}
