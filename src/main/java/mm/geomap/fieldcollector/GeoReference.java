/*
 * Fits an affine pixel-to-grid transform from ground control points, inverts it, and uses it to
 * build a map-space preview of a scanned image, project 1000-unit grid lines, and stream a
 * single-strip RGB GeoTIFF. fit yields six parameters {x0, x per pixelX, x per pixelY, y0, y per
 * pixelX, y per pixelY}, and pixel, preview, gridBounds and write all read them in that layout.
 * preview needs both directions: modelToWgs to size the output, and wgsToModel (grid, an iterative
 * inversion) to map each output sample back to a source pixel.
 */
package mm.geomap.fieldcollector;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

/** Affine GCP fit, Myanmar Grid inversion, previews and GeoTIFF writing. */
final class GeoReference {
  /**
   * gridFits uses this to allow at most 146 kilometre-spaced lines across both axes together.
   */
  static final int MAX_GRID_LINES = 150;
  static final double GRID_METERS = 1_000;

  /**
   * Bounds are in MapCoordinates space, where y grows southward, so north is less than south; the
   * constructors set only bitmap among the mutable fields.
   */
  static final class Preview {
    final double west;
    final double north;
    final double east;
    final double south;
    Bitmap bitmap;
    RasterClasses classes;
    OriginalRasterSource original;
    final boolean categorical;
    File sourceFile;

    Preview(double west, double north, double east, double south, Bitmap bitmap) {
      this(west, north, east, south, bitmap, false);
    }

    Preview(double west, double north, double east, double south,
            Bitmap bitmap, boolean categorical) {
      this.west = west;
      this.north = north;
      this.east = east;
      this.south = south;
      this.bitmap = bitmap;
      this.categorical = categorical;
    }
  }

  /** Least-squares fit of [x,y]=A[1,pixelX,pixelY] through GCPs {pixelX, pixelY, x, y}. */
  static double[] fit(List<double[]> gcps, int width, int height) {
    // Each coordinate has three unknowns, so three GCPs fit exactly and more are solved by least
    // squares.
    if (gcps.size() < 3) {
      throw new IllegalArgumentException("Add at least three GCPs.");
    }
    // Pixel coordinates are normalized to the image size.
    double[][] normal = new double[3][5];
    // Columns 0-2 hold the normal matrix and columns 3 and 4 the x and y right-hand sides, so one
    // elimination solves both coordinates.
    for (double[] gcp : gcps) {
      // Dividing by the image size keeps matrix entries near 0..1, so the 1e-10 pivot threshold
      // does not depend on the image resolution.
      double[] basis = {1, gcp[0] / width, gcp[1] / height};
      for (int row = 0; row < 3; row++) {
        for (int column = 0; column < 3; column++) {
          normal[row][column] += basis[row] * basis[column];
        }
        // Observations are taken relative to the first GCP.
        normal[row][3] += basis[row] * (gcp[2] - gcps.get(0)[2]);
        normal[row][4] += basis[row] * (gcp[3] - gcps.get(0)[3]);
      }
    }
    // Gauss-Jordan elimination with partial pivoting: the largest remaining entry is swapped up,
    // its row scaled to 1, and the column cleared from every other row, leaving the solutions in
    // columns 3 and 4.
    for (int pivot = 0; pivot < 3; pivot++) {
      int best = pivot;
      for (int row = pivot + 1; row < 3; row++) {
        if (abs(normal[row][pivot]) > abs(normal[best][pivot])) best = row;
      }
      double[] swap = normal[best];
      normal[best] = normal[pivot];
      normal[pivot] = swap;
      double pivotValue = normal[pivot][pivot];
      // A near-zero pivot means the pixel positions are degenerate, such as all GCPs on one line.
      if (abs(pivotValue) < 1e-10) {
        throw new IllegalArgumentException("Spread the GCPs across the image.");
      }
      // Columns left of the pivot are already zero in this row, so scaling starts at the pivot.
      for (int column = pivot; column < 5; column++) normal[pivot][column] /= pivotValue;
      for (int row = 0; row < 3; row++) {
        if (row == pivot) continue;
        double factor = normal[row][pivot];
        for (int column = pivot; column < 5; column++) {
          normal[row][column] -= factor * normal[pivot][column];
        }
      }
    }
    // Coefficients go back to per-pixel units and absolute map coordinates.
    double[] fitted = {
        gcps.get(0)[2] + normal[0][3], normal[1][3] / width, normal[2][3] / height,
        gcps.get(0)[3] + normal[0][4], normal[1][4] / width, normal[2][4] / height
    };
    // A zero determinant of the linear part would make pixel divide by zero; for example, GCPs
    // that all share one map y give zero y coefficients.
    if (abs(fitted[1] * fitted[5] - fitted[2] * fitted[4]) < 1e-12) {
      throw new IllegalArgumentException("GCP map coordinates must span an area.");
    }
    return fitted;
  }

  /**
   * Starts from the target latitude and longitude, converts the guess with the GEOGRAPHIC
   * conversion, and shifts it by the residual; after five passes the guess converts back close to
   * the input and is then projected into the zone's grid.
   */
  static double[] grid(double latitude, double longitude, int zone) {
    double everestLatitude = latitude;
    double everestLongitude = longitude;
    for (int iteration = 0; iteration < 5; iteration++) {
      SurveyGeometry.Vertex current =
          MyanmarDatum.convert(MyanmarDatum.Grid.GEOGRAPHIC, everestLatitude, everestLongitude);
      everestLatitude += latitude - current.y;
      everestLongitude += longitude - current.x;
    }
    return MyanmarDatum.myanmarGrid(everestLatitude, everestLongitude, zone);
  }

  /**
   * Subtracts the origin and applies the inverse 2x2 matrix by Cramer's rule. With
   * {1000,2,0,5000,0,-2}, determinant -4, easting 1010 and northing 4980 give pixel (5, 10), which
   * maps forward to the same point; the result can be fractional or outside the image.
   */
  static double[] pixel(double[] params, double easting, double northing) {
    double determinant = params[1] * params[5] - params[2] * params[4];
    return new double[] {
        ((easting - params[0]) * params[5] - (northing - params[3]) * params[2])
            / determinant,
        ((northing - params[3]) * params[1] - (easting - params[0]) * params[4])
            / determinant
    };
  }

  static Preview preview(Bitmap image, int zone, double[] params) {
    // Zone 46 selects UTM_46 and every other value selects UTM_47.
    MyanmarDatum.Grid grid = zone == 46 ? MyanmarDatum.Grid.UTM_46 : MyanmarDatum.Grid.UTM_47;
    return preview(image, params,
        (easting, northing) -> MyanmarDatum.convert(grid, easting, northing),
        (latitude, longitude) -> grid(latitude, longitude, zone));
  }

  static Preview preview(Bitmap image, double[] params,
                         BiFunction<Double, Double, SurveyGeometry.Vertex> modelToWgs,
                         BiFunction<Double, Double, double[]> wgsToModel) {
    // Map y grows southwards, so the smallest y is the northern edge.
    double west = Double.POSITIVE_INFINITY;
    double north = Double.POSITIVE_INFINITY;
    double east = Double.NEGATIVE_INFINITY;
    double south = Double.NEGATIVE_INFINITY;
    // Seventeen points per edge are used instead of the corners because reprojection can bend an
    // edge outward past its end points.
    for (int step = 0; step <= 16; step++) {
      double fraction = step / 16.0;
      for (double[] boundary : new double[][] {
          {fraction * image.getWidth(), 0},
          {fraction * image.getWidth(), image.getHeight()},
          {0, fraction * image.getHeight()},
          {image.getWidth(), fraction * image.getHeight()}
      }) {
        double easting = params[0] + params[1] * boundary[0] + params[2] * boundary[1];
        double northing = params[3] + params[4] * boundary[0] + params[5] * boundary[1];
        SurveyGeometry.Vertex wgs = modelToWgs.apply(easting, northing);
        double mapX = MapCoordinates.x(wgs.x, 0);
        double mapY = MapCoordinates.y(wgs.y, 0);
        west = min(west, mapX);
        east = max(east, mapX);
        north = min(north, mapY);
        south = max(south, mapY);
      }
    }
    // The negated comparisons also reject NaN bounds, and spans wider than 128 units are refused.
    if (!(east > west) || !(south > north) || east - west > 128) {
      throw new IllegalArgumentException("Check the GCPs and UTM zone.");
    }
    // The long edge of the preview gets 1000 samples.
    int outputWidth;
    int outputHeight;
    {
      // For a span of 2 by 1, the scale is 500 and the output is 1000 by 500 samples.
      double width = east - west;
      double height = south - north;
      double scale = 1000.0 / max(width, height);
      outputWidth = max(1, (int) Math.round(width * scale));
      outputHeight = max(1, (int) Math.round(height * scale));
    }
    int[] pixels = new int[outputWidth * outputHeight];
    // Each sample centre goes back to latitude and longitude, then through wgsToModel to grid
    // coordinates and through pixel to a source pixel, taken by nearest-neighbour truncation;
    // samples outside the source stay 0, which is transparent in ARGB_8888.
    for (int y = 0; y < outputHeight; y++) {
      double latitude = MapCoordinates.latitude(north + (y + 0.5) * (south - north) / outputHeight,
          0);
      for (int x = 0; x < outputWidth; x++) {
        double longitude = MapCoordinates.longitude(west + (east - west) * (x + 0.5) / outputWidth,
            0);
        double[] inverse = wgsToModel.apply(latitude, longitude);
        double[] source = pixel(params, inverse[0], inverse[1]);
        // The bounds test comes before the int cast because truncation toward zero would turn -0.5
        // into the valid column 0.
        if (source[0] >= 0 && source[1] >= 0 && source[0] < image.getWidth()
            && source[1] < image.getHeight()) {
          pixels[y * outputWidth + x] = image.getPixel((int) source[0], (int) source[1]);
        }
      }
    }
    Bitmap output = Bitmap.createBitmap(pixels, outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
    return new Preview(west, north, east, south, output);
  }

  /**
   * Returns {minEasting, minNorthing, maxEasting, maxNorthing} from the four image corners, which
   * give the extremes because the transform is affine.
   */
  static double[] gridBounds(double[] params, int width, int height) {
    double[] bounds = {
        Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
        Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY
    };
    for (int x : new int[] {0, width}) {
      for (int y : new int[] {0, height}) {
        double easting = params[0] + params[1] * x + params[2] * y;
        double northing = params[3] + params[4] * x + params[5] * y;
        bounds[0] = min(bounds[0], easting);
        bounds[1] = min(bounds[1], northing);
        bounds[2] = max(bounds[2], easting);
        bounds[3] = max(bounds[3], northing);
      }
    }
    return bounds;
  }

  static boolean gridFits(double[] bounds) {
    double extents = bounds[2] - bounds[0] + bounds[3] - bounds[1];
    // For example, bounds of 20000 by 30000 give 50, which is below 146, so the grid fits.
    return extents / GRID_METERS < MAX_GRID_LINES - 4;
  }

  static List<SurveyGeometry> previewGrid(int zone, double[] bounds) {
    List<SurveyGeometry> result = new ArrayList<>();
    // An empty list is returned when too many lines would be drawn.
    if (!gridFits(bounds)) return result;
    MyanmarDatum.Grid grid = zone == 46 ? MyanmarDatum.Grid.UTM_46 : MyanmarDatum.Grid.UTM_47;
    for (double easting = firstGridLine(bounds[0]); easting <= bounds[2]; easting += GRID_METERS) {
      result.add(projectGridLine(grid, easting, bounds[1], easting, bounds[3]));
    }
    for (double northing = firstGridLine(bounds[1]); northing <= bounds[3]; northing += GRID_METERS) {
      result.add(projectGridLine(grid, bounds[0], northing, bounds[2], northing));
    }
    return result;
  }

  /**
   * Rounds up to the next multiple of GRID_METERS: 12345.6 becomes 13000, and 12000 stays 12000.
   */
  static double firstGridLine(double value) {
    return Math.ceil(value / GRID_METERS) * GRID_METERS;
  }

  private static SurveyGeometry projectGridLine(MyanmarDatum.Grid grid, double fromEasting,
                                                double fromNorthing, double toEasting,
                                                double toNorthing) {
    SurveyGeometry geometry = new SurveyGeometry(SurveyGeometry.Type.LINE);
    // Seventeen vertices per line let the converted line follow the projection's curvature.
    for (int step = 0; step <= 16; step++) {
      double fraction = step / 16.0;
      geometry.append(MyanmarDatum.convert(grid,
          fromEasting + (toEasting - fromEasting) * fraction,
          fromNorthing + (toNorthing - fromNorthing) * fraction));
    }
    return geometry;
  }

  /**
   * write calls read once per row, for y from 0 to height-1, with one reused array that it expects
   * filled with packed ARGB values.
   */
  interface Pixels {
    void read(int y, int[] row);
  }

  /** Streams an uncompressed RGB GeoTIFF row by row. */
  static void write(OutputStream output, int width, int height, int zone, double[] params,
                    Pixels pixels) throws IOException {
    // The output stream is flushed but not closed, so the caller keeps ownership.
    DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(output));
    // writeBytes keeps only the low byte of each char, and this string's length feeds the tag
    // counts and offsets below.
    String asciiParameters = "Myanmar Datum 2000 / UTM " + zone + "N|";
    // GeoKey directory: header, then {key, location, count, value} entries.
    int keyCount = 20;
    // Entries located at 34736 index projectedParams (0 semi-major axis through 7-9 TOWGS84), and
    // the one at 34737 points at offset 0 of the ASCII string.
    int[] keyDirectory = {
        1, 1, 0, keyCount,
        1024, 0, 1, 1,              // Projected model
        1025, 0, 1, 1,              // RasterPixelIsArea
        2048, 0, 1, 32767,          // User-defined geographic CRS
        2050, 0, 1, 32767,          // User-defined geodetic datum
        2051, 0, 1, 8901,           // Greenwich prime meridian
        2054, 0, 1, 9102,           // Degrees
        2056, 0, 1, 32767,          // User-defined ellipsoid
        2057, 34736, 1, 0,          // Semi-major axis
        2059, 34736, 1, 1,          // Inverse flattening
        2062, 34736, 3, 7,          // TOWGS84 shift
        3072, 0, 1, 32767,          // User-defined projected CRS
        3073, 34737, asciiParameters.length(), 0,
        3074, 0, 1, 32767,          // User-defined projection
        3075, 0, 1, 1,              // Transverse Mercator
        3076, 0, 1, 9001,           // Metres
        3080, 34736, 1, 2,          // Longitude of natural origin
        3081, 34736, 1, 3,          // Latitude of natural origin
        3082, 34736, 1, 4,          // False easting
        3083, 34736, 1, 5,          // False northing
        3092, 34736, 1, 6           // Scale factor at natural origin
    };
    // The layout is an 8-byte header, a 2-byte count, 14 entries of 12 bytes, and a 4-byte
    // terminator to 182. Then 6 bytes of BitsPerSample to 188, 128 of transform to 316, 168 of key
    // directory to 484 and 80 of doubles to 564, where the string and its NUL end before the
    // pixels.
    int dataOffset = 564 + asciiParameters.length() + 1;
    stream.writeShort(0x4d4d);          // Big-endian TIFF
    stream.writeShort(42);
    stream.writeInt(8);                 // Image File Directory follows
    // Entries must stay in ascending tag order, and their count must match the 14 written above.
    stream.writeShort(14);
    tag(stream, 256, 4, 1, width);      // ImageWidth
    tag(stream, 257, 4, 1, height);     // ImageLength
    // Three shorts do not fit the 4-byte value field, so it holds offset 182, where the three 8s
    // follow the IFD.
    tag(stream, 258, 3, 3, 182);        // 8/8/8 RGB
    // In big-endian files a SHORT sits in the first two bytes of the value field, so 1 is written
    // as 1<<16 = 65536, as with 2<<16 and 3<<16 below.
    tag(stream, 259, 3, 1, 65536);      // No compression
    tag(stream, 262, 3, 1, 131072);     // Photometric RGB
    tag(stream, 273, 4, 1, dataOffset); // StripOffsets
    tag(stream, 277, 3, 1, 3 << 16);    // Three samples/pixel
    tag(stream, 278, 4, 1, height);     // RowsPerStrip
    tag(stream, 279, 4, 1, width * height * 3); // StripByteCounts
    tag(stream, 284, 3, 1, 65536);      // Chunky pixel layout
    tag(stream, 34264, 12, 16, 188); // ModelTransformationTag
    tag(stream, 34735, 3, keyDirectory.length, 188 + 16 * 8);       // GeoKeyDirectory
    tag(stream, 34736, 12, 10, 188 + 16 * 8 + keyDirectory.length * 2);        // GeoDoubleParams
    tag(stream, 34737, 2, asciiParameters.length() + 1, 564);  // GeoAsciiParams
    // A zero next-IFD offset marks this as the only image.
    stream.writeInt(0);
    // BitsPerSample values
    stream.writeShort(8); stream.writeShort(8); stream.writeShort(8);
    // This is the 4x4 row-major ModelTransformation matrix, mapping pixel column and row to grid
    // coordinates.
    double[] transform = {
        params[1], params[2], 0, params[0],
        params[4], params[5], 0, params[3],
        0, 0, 1, 0, 0, 0, 0, 1
    };
    for (double value : transform) stream.writeDouble(value);

    for (int key : keyDirectory) stream.writeShort(key);
    double[] projectedParams = new double[] {
        6_377_276.345, 300.8017022667044, zone * 6 - 183,
        0, 500_000, 0, 0.9996,
        246.632, 784.833, 276.923,
    };
    for (double value : projectedParams) stream.writeDouble(value);
    stream.writeBytes(asciiParameters);
    // This NUL is counted in the +1 of the GeoAsciiParams count and of dataOffset.
    stream.writeByte(0);
    int[] row = new int[width];
    byte[] rgb = new byte[width * 3];
    for (int y = 0; y < height; y++) {
      pixels.read(y, row);
      for (int x = 0; x < width; x++) {
        // Alpha is dropped, and the byte casts keep only the red, green and blue bytes of each
        // packed value.
        rgb[x * 3] = (byte) (row[x] >>> 16);
        rgb[x * 3 + 1] = (byte) (row[x] >>> 8);
        rgb[x * 3 + 2] = (byte) row[x];
      }
      // Rows go out back to back as one strip, matching RowsPerStrip = height and StripByteCounts
      // = width*height*3.
      stream.write(rgb);
    }
    stream.flush();
  }

  /**
   * Writes one 12-byte IFD entry: tag, type, count, and a value or file offset.
   */
  private static void tag(DataOutputStream stream, int id, int type, int count, int value) throws IOException {
    stream.writeShort(id);
    stream.writeShort(type);
    stream.writeInt(count);
    stream.writeInt(value);
  }
}
