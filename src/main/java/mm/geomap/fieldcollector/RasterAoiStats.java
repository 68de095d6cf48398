/*
 * Summarises the GeoTIFF cells that fall inside a polygon area of interest, either as min, max and
 * mean or as per-class counts and areas. calculate() converts densified polygon edges into
 * fractional cell coordinates and clips their bounding box to the raster. It then fills each row
 * by scanline, reading each selected cell and accumulating totals in a new instance. report() and
 * csv() format those totals for display or export. Class rows appear only when a legend is passed,
 * and they hold data only if calculate() was asked to collect classes.
 */
package mm.geomap.fieldcollector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class RasterAoiStats {
    /**
     * Per-class cell counts and areas, indexed by the integer part of the cell value, so collected
     * class values must fall within 0 to 255.
     */
    final long[] counts = new long[256];
    final double[] areas = new double[256];
    long valid, nodata;
    /**
     * area totals the per-cell areas of valid cells and is reported as square metres; sum feeds
     * the mean, and min and max stay infinite until a valid cell is read.
     */
    double area, sum;
    double min = Double.POSITIVE_INFINITY;
    double max = Double.NEGATIVE_INFINITY;
    String reference;

    static RasterAoiStats calculate(
            File file, boolean collectClasses, SurveyGeometry polygon)
            throws IOException {
        // The polygon is validated before the raster is opened, so an invalid AOI fails early with
        // its own message.
        String error = polygon.validationError();
        if (error != null) throw new IOException(error);
        try (var dem = new GeoTiffDem(file, collectClasses)) {
            var edges = new ArrayList<double[]>();
            double minX=Double.POSITIVE_INFINITY,maxX=Double.NEGATIVE_INFINITY;
            double minY=Double.POSITIVE_INFINITY,maxY=Double.NEGATIVE_INFINITY;
            for (int i = 0; i < polygon.vertices.size(); i++) {
                var a = polygon.vertices.get(i);
                var b = polygon.vertices.get((i + 1)
                        % polygon.vertices.size());
                // An edge spanning more than 180 in x is taken as crossing the antimeridian and
                // rejected, since interpolating along it would run the wrong way round the globe.
                if (Math.abs(a.x - b.x) > 180) throw new IOException(
                        "Use an AOI that does not cross the antimeridian.");
                // Each edge is sampled at 32 points, starting at its first vertex and leaving its
                // end to the next edge, so the ring stays closed and a cell-space mapping that is
                // not linear still follows the edge closely.
                for (int s = 0; s < 32; s++) {
                    double t = s / 32.0;
                    var cell = dem.cellPosition(new SurveyGeometry.Vertex(
                            a.x + t * (b.x - a.x),
                            a.y + t * (b.y - a.y)));
                    edges.add(cell);
                    minX = Math.min(minX, cell[0]); maxX = Math.max(maxX, cell[0]);
                    minY = Math.min(minY, cell[1]); maxY = Math.max(maxY, cell[1]);
                }
            }
            // Rounding inward keeps only whole cell positions inside the extent: a minimum of 3.2
            // gives left 4 and a maximum of 10.7 gives right 10. An AOI entirely off the raster
            // leaves right below left, and the loops do nothing.
            int left = Math.max(0, (int) Math.ceil(minX));
            int right = Math.min(dem.rasterWidth() - 1, (int) Math.floor(maxX));
            int top = Math.max(0, (int) Math.ceil(minY));
            int bottom = Math.min(dem.rasterHeight() - 1, (int) Math.floor(maxY));
            // The long cast keeps the product from overflowing int, and max(0, …) makes an empty
            // range count as zero cells.
            if ((long) Math.max(0, right - left + 1)
                    * Math.max(0, bottom - top + 1) > 2_000_000L) throw new IOException(
                    "AOI covers more than 2 million candidate source cells. Draw a smaller area.");

            var stats = new RasterAoiStats();
            stats.reference = dem.areaReference();
            // Scanline fill: each row's edge crossings, paired, bound the cells inside.
            for (int row = top; row <= bottom; row++) {
                double[] crossings = new double[edges.size()];
                int count = 0;
                for (int i = 0, j = edges.size() - 1; i < edges.size(); j = i++) {
                    var start = edges.get(j);
                    var end = edges.get(i);
                    // The half-open test counts a vertex lying exactly on the row only once and
                    // skips horizontal edges, so the division below never divides by zero.
                    if ((start[1] > row) != (end[1] > row)) {
                        crossings[count++] = start[0]
                                + (row - start[1])
                                * (end[0] - start[0]) / (end[1] - start[1]);
                    }
                }
                Arrays.sort(crossings, 0, count);
                // Sorted crossings are paired as entry and exit. With crossings 2.3 and 6.0 the
                // filled columns are 3 to 5: each integer position at or after the first crossing
                // and strictly before the second.
                for (int c = 0; c + 1 < count; c += 2) {
                    int columnStart = Math.max(left, (int) Math.ceil(crossings[c]));
                    int columnEnd = Math.min(right, (int) Math.ceil(
                            crossings[c + 1]) - 1);
                    for (int column = columnStart; column <= columnEnd; column++) {
                        Double value = dem.sourcePixel(column, row);
                        if (value == null) {
                            stats.nodata++;
                            continue;
                        }
                        // Cell area is looked up per row, so rasters whose cell area varies with
                        // row are totalled correctly.
                        double cellArea = dem.cellArea(row);
                        stats.valid++;
                        stats.area += cellArea;
                        stats.min = Math.min(stats.min, value);
                        stats.max = Math.max(stats.max, value);
                        stats.sum += value;
                        if (collectClasses) {
                            int index = value.intValue();
                            stats.counts[index]++;
                            stats.areas[index] += cellArea;
                        }
                    }
                }
            }
            return stats;
        }
    }

    /**
     * Even-odd point-in-polygon test: a ray from (x, y) towards larger x flips the result at every
     * edge it crosses, using the same half-open rule as the scanline fill.
     */
    static boolean inside(List<double[]> polygon, double x, double y) {
        boolean result = false;
        for (int i = 0, j = polygon.size() - 1;
             i < polygon.size(); j = i++) {
            var a = polygon.get(j);
            var b = polygon.get(i);
            if ((a[1] > y) != (b[1] > y) && x < a[0]
                    + (y - a[1]) * (b[0] - a[0]) / (b[1] - a[1]))
                result = !result;
        }
        return result;
    }

    String report(RasterClasses legend) {
        var text = new StringBuilder(
                "Source cells selected by cell centre; boundary cells are not fractionally clipped.")
                .append('\n').append(reference).append('\n')
                .append("Valid cells: ").append(valid)
                .append(" · NoData: ").append(nodata).append('\n');
        // With no valid cells the totals carry no meaning: min and max are still infinite, and the
        // mean would divide by zero.
        if (valid == 0) return text.append("No valid raster cells in this AOI.").toString();
        text.append(String.format(Locale.US, "Valid area: %.3f ha\n",
                area / 10_000));
        // Percentages are of the valid area, so 40 ha of one class within 50 ha of valid cells
        // shows 80.00%.
        if (legend != null) {
            for (int value = 0; value < 256; value++) {
                if (counts[value] <= 0) continue;
                text.append(String.format(Locale.US,
                        "%s [%d]: %d cells · %.3f ha · %.2f%%%n",
                        legend.labels[value], value, counts[value],
                        areas[value] / 10_000, areas[value] * 100 / area));
            }
        } else {
            text.append(String.format(Locale.US,
                    "Min: %.4f · Max: %.4f · Mean: %.4f (source units)%n",
                    min, max, sum / valid));
        }
        return text.toString();
    }

    String csv(RasterClasses legend) {
        var text = new StringBuilder();
        if (legend == null) {
            text.append("valid_cells,nodata_cells,min,max,mean,area_m2\n");
            // With no valid cells, min, max and mean are left blank and the area is written as 0,
            // keeping the column count the same.
            if (valid == 0) text.append(valid).append(',').append(nodata)
                    .append(",,,,0\n");
            else text.append(String.format(Locale.US,
                    "%d,%d,%.8f,%.8f,%.8f,%.3f%n",
                    valid, nodata, min, max, sum / valid, area));
            return text.toString();
        }
        text.append("value,label,cells,area_m2,percent_valid_area\n");
        for (int value = 0; value < 256; value++) {
            if (counts[value] <= 0) continue;
            text.append(String.format(Locale.US,
                    "%d,\"%s\",%d,%.3f,%.5f%n", value,
                    legend.labels[value].replace("\"", "\"\""),
                    counts[value], areas[value], areas[value] * 100 / area));
        }
        return text.toString();
    }
}
