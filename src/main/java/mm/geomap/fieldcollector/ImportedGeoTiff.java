/*
 * Turns a GeoTIFF file into a georeferenced preview bitmap. read opens the file, parses the first
 * image directory into raw tag buffers, and routes on samples per pixel and bit depth: three
 * samples take the in-class RGB path, one sample of 1, 2, 4 or 8 bits takes the classified path,
 * and every other layout takes the elevation path. The RGB path builds a six-value image transform
 * from GeoTIFF tags, chooses coordinate conversions for the CRS, then decodes strips into an ARGB
 * bitmap. The classified and elevation paths reopen the file through GeoTiffDem and resample it
 * onto a grid covering its map bounds.
 */
package mm.geomap.fieldcollector;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

/** Reads an uncompressed RGB, classified or single-band elevation GeoTIFF as a preview. */
final class ImportedGeoTiff {
    /**
     * Shared by the constructor, read and readRgb, so rgb must run while the stream opened in read
     * is still open.
     */
    private final RandomAccessFile file;
    /**
     * Byte order from the header, applied to every buffer this class wraps so multi-byte reads
     * match the file.
     */
    private final ByteOrder order;
    /**
     * TIFF field type of each kept tag (2, 3, 4 or 12); scalar and stripValue use it to pick
     * 16-bit or 32-bit reads.
     */
    private final Map<Integer, Integer> types = new HashMap<>();
    /**
     * Raw value bytes of each kept tag: a 4-byte inline buffer, or a buffer whose capacity is
     * exactly the value length.
     */
    private final Map<Integer, ByteBuffer> tags = new HashMap<>();

    /** Reads a GeoTIFF into a georeferenced preview. */
    static GeoReference.Preview read(File source) throws IOException {
        try (RandomAccessFile input = new RandomAccessFile(source, "r")) {
            ImportedGeoTiff tiff = new ImportedGeoTiff(input);
            // Samples per pixel defaults to 1; rgb is called inside the try because it still reads
            // strips from input.
            if (tiff.scalar(277, 1) == 3) return tiff.rgb();
            // Only the first bits-per-sample value is read here; readRgb checks all three for RGB.
            int bits = tiff.scalar(258, 0);
            if (tiff.scalar(277, 1) == 1 && (bits == 1 || bits == 2
                    || bits == 4 || bits == 8)) {
                return classified(source);
            }
        }
        // Reached for single-band 16-bit or wider data and for any sample count other than 1 or 3.
        return elevation(source);
    }

    private ImportedGeoTiff(RandomAccessFile source) throws IOException {
        file = source;
        // "II" marks little-endian, "MM" big-endian.
        int endian = source.readUnsignedShort();
        if (endian != 0x4949 && endian != 0x4d4d) {
            throw new IOException("Choose a GeoTIFF file.");
        }
        order = endian == 0x4949 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
        // Bytes 2 to 7 hold the magic number and the offset of the first image directory.
        ByteBuffer header = read(2, 6);
        // A value of 43 (BigTIFF) or anything else other than 42 is refused.
        if (header.getShort() != 42) throw new IOException("Use a standard TIFF.");
        long directory = Integer.toUnsignedLong(header.getInt());
        int entries = Short.toUnsignedInt(read(directory, 2).getShort());
        // The cap bounds the entry read below to 12 KB.
        if (entries > 1024) throw new IOException("Too many TIFF tags.");
        // Each entry is 12 bytes: tag, type, count, then a value or offset field.
        ByteBuffer entry = read(directory + 2, entries * 12);
        // Tags outside this set are skipped before their type is checked, so unusual tags
        // elsewhere never fail the parse.
        Set<Integer> known = new HashSet<>(Arrays.asList(256, 257, 258, 259,
                262, 273, 274, 277, 278, 279, 284, 33550, 33922, 34264,
                34735, 34736, 34737));
        for (int index = 0; index < entries; index++) {
            int tag = Short.toUnsignedInt(entry.getShort());
            int type = Short.toUnsignedInt(entry.getShort());
            long count = Integer.toUnsignedLong(entry.getInt());
            // The field is decoded in file order and written back in the same order below, so
            // inline bytes keep their original layout and a SHORT stays at offset 0.
            int value = entry.getInt();
            if (!known.contains(tag)) continue;
            // BYTE, RATIONAL and other types give size 0, which is an error only for a kept tag.
            int size = type == 2 ? 1 : type == 3 ? 2 : type == 4 ? 4 : type == 12 ? 8 : 0;
            // size * count is computed as a long, so a huge count cannot overflow past the 4 MB
            // cap.
            if (size == 0 || count < 1 || size * count > 4_000_000) {
                throw new IOException("Invalid GeoTIFF metadata.");
            }
            // The int cast is safe after the cap; for example six doubles give 48 bytes read from
            // the offset.
            int length = (int) count * size;
            // Values of up to four bytes are stored inline in the entry.
            ByteBuffer data = length <= 4
                    ? (ByteBuffer) ((Buffer) ByteBuffer.allocate(4).order(order).putInt(value)).flip()
                    : read(Integer.toUnsignedLong(value), length);
            tags.put(tag, data);
            types.put(tag, type);
        }
    }

    private ByteBuffer read(long offset, int length) throws IOException {
        // Written as offset > length - length so the end of the range is checked without adding;
        // any range past end of file is refused.
        if (offset < 0 || offset > file.length() - length) {
            throw new IOException("Incomplete GeoTIFF.");
        }
        byte[] bytes = new byte[length];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(order);
    }

    private int scalar(int tag, int fallback) {
        ByteBuffer data = tags.get(tag);
        if (data == null) return fallback;
        // LONG values are read as a signed 32-bit int; every other type reads its first two bytes
        // as an unsigned 16-bit value.
        return types.get(tag) == 4 ? data.getInt(0) : Short.toUnsignedInt(data.getShort(0));
    }

    private Bitmap readRgb(int width, int height) throws IOException {
        ByteBuffer bits = tags.get(258);
        // Requires three 8-bit samples, no compression (1), RGB photometric (2), interleaved
        // planar layout (1) and top-left orientation (1).
        if (bits == null || bits.capacity() < 6 || bits.getShort(0) != 8
                || bits.getShort(2) != 8 || bits.getShort(4) != 8
                || scalar(259, 1) != 1 || scalar(262, 0) != 2
                || scalar(284, 1) != 1 || scalar(274, 1) != 1) {
            throw new IOException(
                    "Use uncompressed 8-bit RGB GeoTIFF or a supported single-band DEM.");
        }
        // Multiplying as long keeps the pixel limit check from overflowing.
        if (width < 1 || height < 1 || (long) width * height > 12_000_000) {
            throw new IOException("Use an RGB image up to 12 megapixels.");
        }
        ByteBuffer offsets = tags.get(273);
        ByteBuffer byteCounts = tags.get(279);
        // With no rows-per-strip tag the whole image is one strip.
        int rowsPerStrip = scalar(278, height);
        if (offsets == null || byteCounts == null || rowsPerStrip < 1) {
            throw new IOException("Invalid RGB strips.");
        }
        // Ceiling division: height 1000 with 64 rows per strip gives 999 / 64 + 1 = 16 strips.
        int strips = ((height - 1) / rowsPerStrip) + 1;
        int[] pixels = new int[width * height];
        for (int strip = 0; strip < strips; strip++) {
            int firstRow = strip * rowsPerStrip;
            int rows = Math.min(rowsPerStrip, height - firstRow);
            int expected = rows * width * 3;
            long encoded = stripValue(byteCounts, strip, strips, types.get(279));
            // A strip shorter than its rows need is refused; extra bytes are ignored.
            if (encoded < expected) throw new IOException("Incomplete RGB strip.");
            long source = stripValue(offsets, strip, strips, types.get(273));
            for (int row = 0; row < rows; row++) {
                // Reads one row at a time so no whole-strip array is held; read bounds-checks each
                // row against the file.
                ByteBuffer line = read(source + row * (long) width * 3, width * 3);
                for (int column = 0; column < width; column++) {
                    int red = line.get() & 0xff;
                    int green = line.get() & 0xff;
                    int blue = line.get() & 0xff;
                    // Packs opaque alpha with the three samples into one ARGB int.
                    pixels[(firstRow + row) * width + column] = 0xff000000
                            | red << 16 | green << 8 | blue;
                }
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private long stripValue(ByteBuffer values, int index, int count, int type)
            throws IOException {
        // A LONG table must hold exactly count entries, for example 64 bytes for 16 strips; an
        // inline single LONG has limit 4 and passes.
        if (type == 4 && values.limit() == count * 4) {
            return Integer.toUnsignedLong(values.getInt(index * 4));
        }
        // A SHORT table only needs at least count entries, so an inline table of one or two strips
        // passes.
        if (type != 3 || values.limit() < count * 2) {
            throw new IOException("Invalid RGB strip table.");
        }
        return Short.toUnsignedInt(values.getShort(index * 2));
    }

    private GeoReference.Preview rgb() throws IOException {
        ByteBuffer geoKeys = tags.get(34735);
        ByteBuffer transformation = tags.get(34264);
        ByteBuffer doubleParams = tags.get(34736);
        // The GeoKey directory starts with an 8-byte header before its 8-byte key entries.
        if (geoKeys == null || geoKeys.capacity() < 8) {
            throw new IOException("GeoTIFF has no CRS metadata.");
        }
        // GeoKeys 3072 and 2048 hold the projected and geographic CRS codes; the projected code
        // wins when present.
        int projected = key(geoKeys, 3072, 0);
        int crs = projected == 0 ? key(geoKeys, 2048, 0) : projected;
        int imageWidth = scalar(256, 0), imageHeight = scalar(257, 0);
        // The 4x4 model transformation needs 128 bytes; entries 3, 0, 1, 7, 4 and 5 give m =
        // origin x, x per column, x per row, origin y, y per column, y per row.
        double[] m = transformation != null && transformation.capacity() >= 128
                ? new double[]{transformation.getDouble(24), transformation.getDouble(0),
                    transformation.getDouble(8), transformation.getDouble(56),
                    transformation.getDouble(32), transformation.getDouble(40)}
                : null;
        if (m == null) {
            ByteBuffer scale = tags.get(33550), tiepoint = tags.get(33922);
            if (scale == null || scale.capacity() < 16 || tiepoint == null
                    || tiepoint.capacity() < 48) {
                throw new IOException("GeoTIFF has no image transform.");
            }
            double pixelWidth = scale.getDouble(0), pixelHeight = scale.getDouble(8);
            // Tiepoint (I, J) maps to (X, Y), so the origin is X - I*sx and Y + J*sy; tie (0, 0)
            // at (500000, 2000000) with 10 m cells gives {500000, 10, 0, 2000000, 0, -10}.
            m = new double[]{tiepoint.getDouble(24) - tiepoint.getDouble(0) * pixelWidth,
                pixelWidth, 0, tiepoint.getDouble(32) + tiepoint.getDouble(8) * pixelHeight,
                0, -pixelHeight};
        }
        // Pixel-is-point rasters are shifted by half a pixel.
        if (key(geoKeys, 1025, 1) == 2) {
            // Pixel-is-point ties a cell centre, so the origin moves back half a column and half a
            // row; with 10 m cells x origin drops by 5.
            m[0] -= (m[1] + m[2]) / 2.0;
            m[3] -= (m[4] + m[5]) / 2.0;
        }
        for (double value : m) {
            if (!Double.isFinite(value)) throw new IOException("Invalid image transform.");
        }
        // A near-zero determinant means pixels cannot be mapped back from map coordinates.
        if (Math.abs(m[1] * m[5] - m[2] * m[4]) < 1e-20) {
            throw new IOException("Invalid image transform.");
        }
        // A user-defined CRS (32767) counts only with 10 doubles, ASCII params naming the datum,
        // and a third double of 93 or 99, the central meridians of UTM zones 46 and 47.
        int myanmarZone = crs == 32767 && doubleParams != null && doubleParams.capacity() >= 80
                && tags.containsKey(34737)
                && new String(tags.get(34737).array(), StandardCharsets.US_ASCII)
                .contains("Myanmar Datum 2000 / UTM ")
                && (doubleParams.getDouble(16) == 93.0 || doubleParams.getDouble(16) == 99.0)
                ? (doubleParams.getDouble(16) == 93.0 ? 46 : 47) : 0;
        if (myanmarZone != 0) {
            Bitmap bitmap = readRgb(imageWidth, imageHeight);
            try {
                return GeoReference.preview(bitmap, myanmarZone, m);
            } finally {
                // The bitmap is recycled as soon as preview returns or throws.
                bitmap.recycle();
            }
        }
        BiFunction<Double, Double, SurveyGeometry.Vertex> toWgs;
        BiFunction<Double, Double, double[]> fromWgs;
        if (crs == 4326) {
            // toWgs takes (x, y) = (lon, lat) while fromWgs takes (lat, lon) and returns {x, y}.
            toWgs = SurveyGeometry.Vertex::new;
            fromWgs = (lat, lon) -> new double[]{lon, lat};
        } else if (crs == 3857) {
            double radius = 6_378_137.0;
            // Spherical inverse: y = 0 gives latitude 0, and x = radius * pi gives longitude 180.
            toWgs = (x, y) -> new SurveyGeometry.Vertex(
                    Math.toDegrees(x / radius),
                    Math.toDegrees(Math.atan(Math.sinh(y / radius))));
            fromWgs = (lat, lon) -> new double[]{
                    radius * Math.toRadians(lon),
                    radius * Math.log(Math.tan(Math.PI / 4
                            + Math.toRadians(lat) / 2))};
        } else if ((crs >= 32601 && crs <= 32660)
                || (crs >= 32701 && crs <= 32760)) {
            // Code 32647 gives zone 47 north and 32746 gives zone 46 south via crs % 100 and crs
            // >= 32700.
            toWgs = (e, n) -> MyanmarDatum.utmGridToWgs84(
                    crs % 100, crs >= 32700, e, n);
            fromWgs = (lat, lon) -> {
                MyanmarDatum.Utm utm = MyanmarDatum.wgs84ToUtm(
                        lat, lon, crs % 100, crs >= 32700);
                return new double[]{utm.easting, utm.northing};
            };
        } else throw new IOException(
                "Use WGS 84, Web Mercator, WGS 84 UTM, or a GeoTIFF exported by Georeferencer.");
        Bitmap bitmap = readRgb(imageWidth, imageHeight);
        try {
            return GeoReference.preview(bitmap, m, toWgs, fromWgs);
        } finally {
            bitmap.recycle();
        }
    }

    private static int key(ByteBuffer keys, int id, int fallback) {
        // Scans entries after the header; a key matches only when stored inline (location 0) with
        // count 1.
        for (int offset = 8; offset + 8 <= keys.capacity(); offset += 8) {
            if (Short.toUnsignedInt(keys.getShort(offset)) == id
                    && keys.getShort(offset + 2) == 0
                    && keys.getShort(offset + 4) == 1) {
                return Short.toUnsignedInt(keys.getShort(offset + 6));
            }
        }
        return fallback;
    }

    private static GeoReference.Preview classified(File source) throws IOException {
        try (GeoTiffDem dem = new GeoTiffDem(source, true)) {
            double[] bounds = dem.mapBounds();
            // The longer map side becomes 1536 pixels: bounds 3000 by 1500 give width 1536 and
            // height 768.
            double scale = 1536.0 / Math.max(bounds[2] - bounds[0],
                    bounds[3] - bounds[1]);
            int width = Math.max(1, (int) Math.round((bounds[2] - bounds[0]) * scale));
            int height = Math.max(1, (int) Math.round((bounds[3] - bounds[1]) * scale));
            int[] pixels = new int[width * height];
            byte[] values = new byte[width * height];
            BitSet valid = new BitSet(width * height);
            boolean anyValid = false;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Each cell is sampled at its centre.
                    double e = bounds[0] + (x + 0.5) * (bounds[2] - bounds[0]) / width;
                    double n = bounds[1] + (y + 0.5) * (bounds[3] - bounds[1]) / height;
                    Double value = dem.sample(new SurveyGeometry.Vertex(
                            MapCoordinates.longitude(e, 0), MapCoordinates.latitude(n, 0)));
                    if (value != null) {
                        // Class codes are stored as bytes, and valid marks sampled cells;
                        // unsampled pixels stay 0, fully transparent.
                        values[y * width + x] = (byte) value.intValue();
                        valid.set(y * width + x);
                        pixels[y * width + x] = dem.classColor(value.intValue());
                        anyValid = true;
                    }
                }
            }
            if (!anyValid) throw new IOException("No valid class cells in GeoTIFF.");
            // The palette holds one colour for every code the class bit depth allows, 256 for 8
            // bits.
            int[] palette = new int[1 << dem.classBits()];
            for (int code = 0; code < palette.length; code++) {
                palette[code] = dem.classColor(code);
            }
            GeoReference.Preview preview = new GeoReference.Preview(bounds[0],
                    bounds[1], bounds[2], bounds[3], Bitmap.createBitmap(
                            pixels, width, height, Bitmap.Config.ARGB_8888), true);
            preview.classes = new RasterClasses(values, valid, width, height, palette);
            return preview;
        }
    }

    private static GeoReference.Preview elevation(File source) throws IOException {
        try (GeoTiffDem dem = new GeoTiffDem(source)) {
            double[] bounds = dem.mapBounds();
            // The longer map side becomes 500 pixels.
            double scale = 500.0 / Math.max(bounds[2] - bounds[0], bounds[3] - bounds[1]);
            int width = Math.max(1, (int) Math.round((bounds[2] - bounds[0]) * scale));
            int height = Math.max(1, (int) Math.round((bounds[3] - bounds[1]) * scale));
            double[] elevations = new double[width * height];
            double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    double e = bounds[0] + (x + 0.5) * (bounds[2] - bounds[0]) / width;
                    double n = bounds[1] + (y + 0.5) * (bounds[3] - bounds[1]) / height;
                    Double value = dem.sample(new SurveyGeometry.Vertex(
                            MapCoordinates.longitude(e, 0), MapCoordinates.latitude(n, 0)));
                    // Missing samples become NaN so the colouring pass below leaves them
                    // transparent.
                    elevations[y * width + x] = value == null ? Double.NaN : value;
                    if (value != null) {
                        min = Math.min(min, value);
                        max = Math.max(max, value);
                    }
                }
            }
            if (!Double.isFinite(min)) throw new IOException("No valid elevation cells.");
            int[] pixels = new int[width * height];
            for (int index = 0; index < pixels.length; index++) {
                if (!Double.isFinite(elevations[index])) continue;
                // Gray spans 24 to 232 linearly; min 100, max 300 and value 200 give 24 + 104 =
                // 128, and a flat raster is all 128.
                int gray = max == min ? 128 : 24 + (int) Math.round(
                        (elevations[index] - min) * 208 / (max - min));
                pixels[index] = 0xff000000 | gray << 16 | gray << 8 | gray;
            }
            return new GeoReference.Preview(bounds[0], bounds[1], bounds[2],
                    bounds[3], Bitmap.createBitmap(pixels, width, height,
                    Bitmap.Config.ARGB_8888));
        }
    }
}
