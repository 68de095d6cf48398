/*
 * Samples a raster file once per pixel of a 256x256 map tile and stores each sample as an unsigned
 * class code plus a validity flag; colors then turns those codes into ARGB pixels for the visible
 * classes.
 */
package mm.geomap.fieldcollector;

import java.io.File;
import java.io.IOException;
import java.util.BitSet;

final class OriginalRasterTile {
  static final int SIZE = 256;
  final byte[] values = new byte[SIZE * SIZE];
  final BitSet valid = new BitSet(SIZE * SIZE);

  static OriginalRasterTile read(File file, int zoom, int tileX, int tileY)
      throws IOException {
    OriginalRasterTile result = new OriginalRasterTile();
    try (GeoTiffDem dem = new GeoTiffDem(file, true)) {
      for (int row = 0; row < SIZE; row++) {
        // Uses the pixel center: for tileY 3, row 10 the global pixel row is 3*256+10+0.5 = 778.5.
        double latitude = MapCoordinates.latitude(tileY * (double) SIZE + row + 0.5, zoom);
        for (int column = 0; column < SIZE; column++) {
          double longitude = MapCoordinates.longitude(tileX * (double) SIZE + column + 0.5, zoom);
          Double value = dem.sample(new SurveyGeometry.Vertex(longitude, latitude));
          // Pixels without a sample stay invalid and end up transparent.
          if (value == null) continue;
          int index = row * SIZE + column;
          // Only the low 8 bits are kept and read back with & 0xff, so codes 0 to 255 survive; 300
          // would become 44.
          result.values[index] = (byte) value.intValue();
          result.valid.set(index);
        }
      }
    }
    return result;
  }

  int[] colors(int[] classColors, boolean[] visible) {
    int[] result = new int[values.length];
    for (int index = valid.nextSetBit(0); index >= 0; index = valid.nextSetBit(index + 1)) {
      int code = values[index] & 0xff;
      // Invisible classes and invalid pixels stay 0, fully transparent, while visible ones are
      // forced opaque. classColors and visible must be indexable by every code present.
      if (visible[code]) {
        result[index] = 0xff000000 | classColors[code];
      }
    }
    return result;
  }
}
