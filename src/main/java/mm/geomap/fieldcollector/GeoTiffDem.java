/*
 * Reads a single-band GeoTIFF elevation or classified raster and samples it at longitude/latitude
 * vertices. The constructor parses the first image directory, validates sample layout,
 * compression, block table and GeoKeys (EPSG:4326, EPSG:3857 or a WGS 84 UTM zone), and derives
 * the grid origin and spacing. sample and cellPosition project a vertex into the raster's
 * coordinate system and then into fractional pixel coordinates. pixel finds the containing strip
 * or tile: it reads uncompressed samples straight from the file and decodes LZW or DEFLATE blocks
 * into a least-recently-used cache. All reads seek one shared RandomAccessFile, which stays open
 * until close.
 */
package mm.geomap.fieldcollector;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.InflaterInputStream;

final class GeoTiffDem implements AutoCloseable {
    /**
     * Caps a decoded block and the whole block cache at 16 MiB; MAX_BYTES is 32 such blocks, 512
     * MiB.
     */
    private static final int MAX_BLOCK = 16 * 1024 * 1024;
    static final long MAX_BYTES = MAX_BLOCK * 32L;
    // WGS 84 semi-major axis in metres, as used by Web Mercator.
    private static final double EARTH = 6_378_137;
    /**
     * Raw value bytes per kept tag id; tagTypes holds the matching TIFF field type, which integers
     * needs to decode them.
     */
    private final Map<Integer, ByteBuffer> tags = new HashMap<>();
    /**
     * Access-ordered, so iteration starts at the least recently used block, which pixel evicts
     * first.
     */
    private final LinkedHashMap<Integer, ByteBuffer> blockCache =
            new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Sum of the capacities of the buffers in blockCache.
     */
    private int cachedBytes;
    /**
     * Caches the UTM row projection for the latest latitude; NaN never equals a latitude, so the
     * first UTM sample always builds one.
     */
    private double lastRasterLatitude = Double.NaN;
    private RasterUtmProjection.Row rasterRow;
    private final Map<Integer, Integer> tagTypes = new HashMap<>();
    private final boolean categorical;
    private final RandomAccessFile file;
    private final ByteOrder order;
    private final int width, height, bits, bytes, format, compression, predictor;
    private final boolean tiled;
    private final int blockWidth, blockHeight, rowBytes, columns;
    private final long[] offsets, counts;
    private final int crs;
    /**
     * left and top are the map coordinates of the centre of pixel (0,0); dx and dy are positive
     * spacings; nodata is NaN when the file gives none.
     */
    private final double dx, dy, left, top, nodata;

    GeoTiffDem(File source) throws IOException { this(source, false); }

    GeoTiffDem(File source, boolean classifiedRaster) throws IOException {
        categorical = classifiedRaster; file = new RandomAccessFile(source, "r");
        try {
            // The markers 0x4949 and 0x4d4d read the same in either byte order, so they can be
            // read before order is known; every later read needs order.
            int marker = file.readUnsignedShort();
            if (marker != 0x4949 && marker != 0x4d4d) throw unsupported("Choose a GeoTIFF DEM.");
            order = marker == 0x4949 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
            // Bytes 2 to 7 hold the version 42 and the offset of the first image directory, the
            // only one loaded.
            ByteBuffer header = read(2, 6);
            if (header.getShort() != 42) throw unsupported("Use a standard TIFF, up to 512 MB.");
            loadTags(Integer.toUnsignedLong(header.getInt()));
            width = scalar(256, 0); height = scalar(257, 0); bits = scalar(258, 0);
            // bytes is at least 1, so 1-, 2- and 4-bit class rasters count as one byte per sample
            // in the block-size check.
            bytes = Math.max(1, bits / 8); format = scalar(339, 1); compression = scalar(259, 1);
            // Requires one sample per pixel and orientation 1. Floating-point samples may not be
            // 16-bit and integer samples may not be 64-bit, so 32-bit float passes and 64-bit int
            // fails.
            if (width <= 0 || height <= 0 || scalar(277, 1) != 1 || scalar(274, 1) != 1 ||
                    (categorical ? !(bits == 1 || bits == 2 || bits == 4 || bits == 8) :
                    !(bits == 16 || bits == 32 || bits == 64)) ||
                    !(format == 1 || format == 2 || format == 3) || (format == 3 ? bits == 16 : bits == 64))
                throw unsupported("Use a single-band 16- or 32-bit integer or 32- or 64-bit floating-point DEM.");
            predictor = scalar(317, 1);
            // Class rasters must be unsigned, grey or palette (photometric 0, 1 or 3), fill order
            // 1 and chunky planar layout. A predictor is allowed only at 8 bits, and only
            // horizontal differencing.
            if (categorical && (format != 1 || !Arrays.asList(0, 1, 3).contains(scalar(262, 1)) ||
                    scalar(266, 1) != 1 || scalar(284, 1) != 1 ||
                    !(predictor == 1 || bits == 8 && predictor == 2)))
                throw unsupported("Use unsigned single-band 1/2/4/8-bit raster with standard bit order.");
            if (!(compression == 1 || compression == 5 || compression == 8 || compression == 32946))
                throw unsupported("Use uncompressed, LZW or DEFLATE GeoTIFF.");
            // Uncompressed data must have no predictor, because pixel reads uncompressed samples
            // straight from the file without undoing one.
            if (predictor < 1 || predictor > 3 || predictor == 3 && format != 3 ||
                    compression == 1 && predictor != 1)
                throw unsupported("Unsupported TIFF predictor for this sample format.");
            tiled = tags.containsKey(324);
            blockWidth = tiled ? scalar(322, 0) : width;
            // Strips span the full width, and a missing rows-per-strip value, or one of at least the
            // height (such as the standard 2^32 - 1), means one strip.
            blockHeight = tiled ? scalar(323, 0) : (int) Math.min(height, tags.containsKey(278) && integers(278).length == 1
                    ? integers(278)[0] : scalar(278, height));
            // Rows are padded to whole bytes: 101 pixels at 4 bits gives (404 + 7) / 8 = 51 bytes.
            long packedRowBytes = ((long) blockWidth * bits + 7) / 8;
            if (packedRowBytes > Integer.MAX_VALUE) throw unsupported("GeoTIFF row is too large.");
            rowBytes = (int) packedRowBytes;
            // For 32-bit samples this allows up to 4,194,304 samples per block, so a 2048 by 2048
            // tile passes.
            if (blockWidth < 1 || blockHeight < 1 ||
                    (long) blockWidth * blockHeight > MAX_BLOCK / bytes)
                throw unsupported("Use GeoTIFF blocks under 16 MB.");
            // Blocks per row, rounded up: a width of 1000 with 256-pixel tiles gives 999 / 256 + 1
            // = 4. Strips span the width, so columns is 1.
            columns = (width - 1) / blockWidth + 1;
            long expected = (long) columns * ((height - 1) / blockHeight + 1);
            offsets = integers(tiled ? 324 : 273); counts = integers(tiled ? 325 : 279);
            if (expected != offsets.length || expected != counts.length)
                throw unsupported("Invalid GeoTIFF blocks.");
            long dataLength = file.length();
            // A stored block may be up to 64 KiB larger than the decoded limit and must lie wholly
            // inside the file.
            for (int i = 0; i < offsets.length; i++)
                if (counts[i] < 1 || counts[i] > MAX_BLOCK + 65_536L ||
                        offsets[i] > dataLength - counts[i])
                    throw unsupported("Invalid GeoTIFF block offset or size.");
            long[] keys = integers(34735);
            // The GeoKey header is version, two revision numbers and a key count, then four
            // entries per key; the count check keeps key inside the array.
            if (keys.length < 4 || keys[0] != 1 || keys[3] > (keys.length - 4) / 4)
                throw unsupported("Missing or invalid GeoTIFF coordinate system.");
            // Keys 2048 and 3072 give the geographic and projected EPSG codes; a projected code
            // wins.
            int geographicCode = key(keys, 2048, 0), projectedCode = key(keys, 3072, 0);
            crs = projectedCode != 0 ? projectedCode : geographicCode;
            if (!(crs == 4326 || crs == 3857 || isUtm()))
                throw unsupported("Use EPSG:4326, EPSG:3857, or a WGS 84 UTM zone.");
            // Tag 34264 holds a full transformation matrix, which this grid model cannot
            // represent.
            if (tags.containsKey(34264)) throw unsupported("Use a north-up GeoTIFF without rotation.");
            int rasterType = key(keys, 1025, 1);
            if (rasterType != 1 && rasterType != 2) throw unsupported("Unsupported GeoTIFF raster type.");
            // Pixel scale needs two doubles. The tiepoint needs six doubles (I, J, K, X, Y, Z), of
            // which I, J, X and Y are used.
            ByteBuffer scale = tags.get(33550), tie = tags.get(33922);
            if (scale == null || scale.capacity() < 16 || tie == null || tie.capacity() < 48)
                throw unsupported("Use a georeferenced, north-up GeoTIFF.");
            dx = scale.getDouble(0); dy = scale.getDouble(8);
            // Shifts the tiepoint so left and top refer to pixel centres: with PixelIsArea, I = 0,
            // X = 90 and dx = 1, left = 90.5.
            double centre = rasterType == 1 ? .5 : 0;
            left = tie.getDouble(24) - (tie.getDouble(0) - centre) * dx;
            top = tie.getDouble(32) + (tie.getDouble(8) - centre) * dy;
            if (!(dx > 0) || !(dy > 0) || !Double.isFinite(left) || !Double.isFinite(top))
                throw unsupported("Invalid GeoTIFF pixel coordinates.");
            ByteBuffer noData = tags.get(42113);
            // Tag 42113 is ASCII text; NUL terminators are stripped and a missing tag means NaN,
            // which no sample compares equal to.
            String noDataText = noData == null ? "nan" : new String(
                    noData.array(), StandardCharsets.US_ASCII).replace("\0", "").trim();
            nodata = noDataText.equalsIgnoreCase("nan") ? Double.NaN : Double.parseDouble(noDataText);
        } catch (IOException | RuntimeException primary) {
            // Closes the file on any failure, keeping a close error as suppressed, so a failed
            // construction holds no open handle.
            try { file.close(); }
            catch (IOException closeFailure) { primary.addSuppressed(closeFailure); }
            // Non-I/O failures, such as a NumberFormatException from the no-data text, are wrapped
            // as IOException.
            throw primary instanceof IOException i ? i : new IOException(
                    "Could not read GeoTIFF metadata.", primary);
        }
    }

    /**
     * Each 12-byte entry holds tag, type, count and a four-byte value or offset. Unlisted tags are
     * skipped before their type is checked; a repeated tag overwrites the earlier one.
     */
    private void loadTags(long directory) throws IOException {
        int count = Short.toUnsignedInt(read(directory, 2).getShort());
        if (count > 1_024) throw unsupported("Too many TIFF tags.");
        ByteBuffer entries = read(directory + 2, count * 12);
        for (int i = 0; i < count; i++) {
            int tag = Short.toUnsignedInt(entries.getShort());
            int type = Short.toUnsignedInt(entries.getShort());
            long tagCount = Integer.toUnsignedLong(entries.getInt());
            byte[] valueBytes = new byte[4];
            entries.get(valueBytes);
            if (!(tag == 256 || tag == 257 || tag == 258 || tag == 259 || tag == 262 || tag == 266 ||
                    tag == 273 || tag == 274 || tag == 277 || tag == 278 || tag == 279 ||
                    tag == 284 || tag == 317 || tag == 320 || tag == 322 || tag == 323 ||
                    tag == 324 || tag == 325 ||
                    tag == 339 || tag == 33550 || tag == 33922 || tag == 34264 ||
                    tag == 34735 || tag == 42113)) continue;
            // Accepts ASCII, SHORT, LONG and DOUBLE fields up to 4 MiB, which also keeps byteCount
            // within int range.
            int elementBytes = type == 2 ? 1 : type == 3 ? 2 : type == 4 ? 4 : type == 12 ? 8 : 0;
            if (elementBytes == 0 || tagCount < 1 || (long) elementBytes * tagCount > 4L * 1024 * 1024)
                throw unsupported("Invalid TIFF metadata.");
            int byteCount = (int) tagCount * elementBytes;
            ByteBuffer offset = ByteBuffer.wrap(valueBytes).order(order);
            // Values of four bytes or fewer sit inline; copyOf trims them so capacity equals the
            // value size, for example 2 bytes for one SHORT.
            ByteBuffer value = byteCount <= 4 ?
                    ByteBuffer.wrap(Arrays.copyOf(valueBytes, byteCount)).order(order) :
                    read(Integer.toUnsignedLong(offset.getInt()), byteCount);
            tags.put(tag, value); tagTypes.put(tag, type);
        }
    }

    /**
     * Returns fallback only when the tag is absent; a present tag must hold exactly one value no
     * larger than Integer.MAX_VALUE.
     */
    private int scalar(int tag, int fallback) throws IOException {
        if (!tags.containsKey(tag)) return fallback;
        long[] value = integers(tag);
        if (value.length != 1 || value[0] > Integer.MAX_VALUE)
            throw unsupported("Invalid TIFF field " + tag + ".");
        return (int) value[0];
    }

    private long[] integers(int tag) throws IOException {
        ByteBuffer value = tags.get(tag); int type = tagTypes.getOrDefault(tag, 0);
        if (value == null || !(type == 3 || type == 4))
            throw unsupported("Missing or invalid TIFF field " + tag + ".");
        // duplicate leaves the stored buffer's position untouched for later calls, but resets byte
        // order to big-endian, so order is set again.
        value = value.duplicate().order(order);
        long[] result = new long[value.remaining() / (type == 3 ? 2 : 4)];
        for (int i = 0; i < result.length; i++)
            result[i] = type == 3 ? Short.toUnsignedInt(value.getShort())
                    : Integer.toUnsignedLong(value.getInt());
        return result;
    }

    /**
     * Matches only keys stored inline (location 0) with a count of 1.
     */
    private static int key(long[] directory, int id, int fallback) {
        for (int i = 4; i < 4 + directory[3] * 4; i += 4)
            if (directory[i] == id && directory[i + 1] == 0 && directory[i + 2] == 1)
                return (int) directory[i + 3];
        return fallback;
    }

    /**
     * Reading pixel (0,0) forces the first block to be read and decoded, so corrupt data fails
     * here rather than during sampling.
     */
    void validateFirstBlock() throws IOException { pixel(0, 0); }
    /**
     * Returns null outside the raster, outside the usable UTM range, or when an interpolation
     * neighbour is no-data or not finite.
     */
    Double sample(SurveyGeometry.Vertex vertex) throws IOException {
        double mapX = vertex.x, mapY = vertex.y;
        if (crs == 3857) {
            mapX = Math.toRadians(mapX) * EARTH;
            mapY = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(mapY) / 2)) * EARTH;
        } else if (isUtm()) {
            int zone = crs % 100;
            // Accepts latitudes -80 to 84 and longitudes within 9 degrees of the zone's central
            // meridian: zone 47 centres on 99 and accepts 90 to 108, wrapping across 180.
            if (mapY < -80 || mapY > 84 ||
                    Math.abs(Math.IEEEremainder(mapX - (zone * 6 - 183), 360)) > 9) return null;
            if (mapY != lastRasterLatitude) {
                rasterRow = new RasterUtmProjection.Row(
                        mapY, zone, crs >= 32_700); lastRasterLatitude = mapY;
            }
            MyanmarDatum.Utm projected = rasterRow.forward(mapX);
            mapX = projected.easting; mapY = projected.northing;
        }
        // Moves the longitude by whole periods to the copy nearest the raster centre: with centre
        // 180, -179 becomes 181.
        if (crs == 4326 || crs == 3857) {
            double period = crs == 4326 ? 360 : 2 * Math.PI * EARTH;
            double centre = left + dx * (width - 1) / 2;
            mapX = centre + Math.IEEEremainder(mapX - centre, period);
        }
        double pixelX = (mapX - left) / dx, pixelY = (top - mapY) / dy;
        // Accepts points up to half a pixel beyond the outer pixel centres, which covers the outer
        // pixel edges, then clamps them onto the centre grid.
        if (!Double.isFinite(pixelX) || !Double.isFinite(pixelY) || pixelX < -.5 ||
                pixelY < -.5 || pixelX > width - .5 || pixelY > height - .5) return null;
        pixelX = Math.min(width - 1, Math.max(0, pixelX));
        pixelY = Math.min(height - 1, Math.max(0, pixelY));
        if (categorical) {
            double exact = pixel((int) Math.round(pixelX), (int) Math.round(pixelY));
            return exact == nodata ? null : exact;
        }
        // Bilinear interpolation: at 10.25, 4.5 the weights are 0.375, 0.125, 0.375 and 0.125.
        // Zero weights are skipped, so a clamped last column never reads past the raster.
        int left = (int) pixelX, top = (int) pixelY; double sum = 0;
        for (int yy = 0; yy < 2; yy++) for (int xx = 0; xx < 2; xx++) {
            double weight = (xx == 0 ? 1 - (pixelX - left) : pixelX - left) *
                    (yy == 0 ? 1 - (pixelY - top) : pixelY - top);
            if (weight <= 1e-12) continue;
            double value = pixel(left + xx, top + yy);
            // 32-bit float samples are also compared with nodata rounded to float, since the text
            // value may carry more precision than the stored sample.
            if (!Double.isFinite(value) || value == nodata || bytes == 4 &&
                    format == 3 && value == (float) nodata) return null;
            sum += value * weight;
        }
        return sum;
    }

    private double pixel(int x, int y) throws IOException {
        // With 256-pixel tiles, 4 columns and 32-bit samples, pixel (300, 10) is block 1 at byte
        // 10 * 1024 + 44 * 4 = 10416. Sub-byte samples point at their containing byte.
        int block = y / blockHeight * columns + x / blockWidth;
        int offset = y % blockHeight * rowBytes + x % blockWidth * bits / 8;
        if (compression == 1) {
            // Uncompressed samples are read from disk on every call and never cached.
            int readBytes = categorical ? 1 : bytes;
            if (offset > counts[block] - readBytes)
                throw unsupported("Incomplete DEM block.");
            ByteBuffer value = read(offsets[block] + offset, readBytes);
            if (categorical) return packed(value.get(0), x);
            return decode(value, 0);
        }
        ByteBuffer data = blockCache.get(block);
        if (data == null) {
            // A strip raster's last strip may be short: height 1000 with 256-row strips leaves 232
            // rows at y = 900. Tiles are always full size.
            int rows = tiled ? blockHeight : Math.min(blockHeight, height - y / blockHeight * blockHeight);
            byte[] buffer = new byte[rowBytes * rows];
            byte[] compressed = read(offsets[block], (int) counts[block]).array();
            if (compression == 5) decodeLzw(compressed, buffer);
            else try (DataInputStream input = new DataInputStream(new InflaterInputStream(
                    new ByteArrayInputStream(compressed)))) {
                // readFully throws if the stream ends early, and a further byte is rejected, so
                // the decoded size must match exactly.
                input.readFully(buffer);
                if (input.read() != -1) throw unsupported("Invalid compressed DEM block.");
            }
            data = ByteBuffer.wrap(buffer).order(order);
            undoPredictor(data, rows);
            // Evicts least recently used blocks until the new block fits within 16 MiB or the
            // cache is empty.
            while (!blockCache.isEmpty() && cachedBytes + buffer.length > MAX_BLOCK) {
                Iterator<ByteBuffer> evicted = blockCache.values().iterator();
                cachedBytes -= evicted.next().capacity(); evicted.remove();
            }
            blockCache.put(block, data); cachedBytes += buffer.length;
        }
        return categorical ? packed(data.get(offset), x) : decode(data, offset);
    }
    private int packed(byte packedByte, int x) {
        // Samples fill each byte from the high bit down: for 2-bit data at x = 5 the bit offset is
        // 2, shift 4, mask 3.
        int shift = 8 - bits - x % blockWidth * bits % 8;
        int mask = (1 << bits) - 1;
        return (packedByte & 0xff) >>> shift & mask;
    }
    /**
     * Applies the same projection as sample but returns unclamped fractional pixel coordinates,
     * without zone or range checks, and builds a fresh UTM row on each call.
     */
    double[] cellPosition(SurveyGeometry.Vertex vertex) {
        double mapX = vertex.x, mapY = vertex.y;
        if (crs == 3857) {
            mapX = Math.toRadians(mapX) * EARTH;
            mapY = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(mapY) / 2)) * EARTH;
        } else if (isUtm()) {
            MyanmarDatum.Utm projected = new RasterUtmProjection.Row(
                    mapY, crs % 100, crs >= 32_700).forward(mapX);
            mapX = projected.easting; mapY = projected.northing;
        }
        if (crs == 4326 || crs == 3857) {
            double period = crs == 4326 ? 360 : 2 * Math.PI * EARTH;
            double centre = left + dx * (width - 1) / 2;
            mapX = centre + Math.IEEEremainder(mapX - centre, period);
        }
        return new double[] { (mapX - left) / dx, (top - mapY) / dy };
    }
    Double sourcePixel(int x, int y) throws IOException {
        if (x < 0 || y < 0 || x >= width || y >= height) return null;
        double value = pixel(x, y);
        if (!Double.isFinite(value) || value == nodata ||
                bytes == 4 && format == 3 && value == (float) nodata) return null;
        return value;
    }
    double cellArea(int y) {
        if (crs == 4326) {
            // Uses the spherical zone area R² · Δλ · (sin north − sin south), with north and south
            // the row's outer edges.
            double north = top - (y - .5) * dy, south = north - dy;
            // Square of the mean Earth radius (6371008.8 m).
            return Math.abs(4.058975312967744E13 *
                    Math.toRadians(dx) * (Math.sin(Math.toRadians(north)) -
                    Math.sin(Math.toRadians(south))));
        }
        if (crs == 3857) {
            // On the Mercator sphere sin(latitude) = tanh(y / R), so the same zone formula becomes
            // dx · R · (tanh top − tanh bottom).
            double topMeters = top - (y - .5) * dy, bottomMeters = topMeters - dy;
            return Math.abs(dx * EARTH * (
                    Math.tanh(topMeters / EARTH) -
                    Math.tanh(bottomMeters / EARTH)));
        }
        // UTM cells use their nominal projected area.
        return Math.abs(dx * dy);
    }
    String areaReference() { return isUtm() ? "UTM projected cell area" : "Spherical cell area"; }
    int rasterHeight() { return height; }
    int rasterWidth() { return width; }
    int classBits() { return bits; }
    Double classPixel(int x, int y) throws IOException {
        if (!categorical || x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("Invalid raster cell");
        double value = pixel(x, y);
        return value == nodata ? null : value;
    }
    int classColor(int code) throws IOException {
        // The palette holds three tables of 2^bits 16-bit values: red, then green, then blue.
        ByteBuffer colors = tags.get(320);
        int colorCount = 1 << bits;
        if (scalar(262, 1) == 3) {
            if (colors == null || colors.capacity() != colorCount * 6)
                throw unsupported("Invalid TIFF colour palette.");
            int red = Short.toUnsignedInt(colors.getShort(code * 2));
            int green = Short.toUnsignedInt(colors.getShort((colorCount + code) * 2));
            int blue = Short.toUnsignedInt(colors.getShort((colorCount * 2 + code) * 2));
            // Scales 16-bit channels to 8 bits with rounding: 65535 becomes (65535 + 128) / 257 =
            // 255.
            return 0xff000000 | ((red + 128) / 257 << 16) | ((green + 128) / 257 << 8) |
                    ((blue + 128) / 257);
        }
        // Grey levels spread codes over 0 to 255, so a 2-bit code 1 gives 85; photometric 0
        // inverts them.
        int value = (int) Math.round(code * 255.0 / (colorCount - 1));
        if (scalar(262, 1) == 0) value = 255 - value;
        return 0xff000000 | value << 16 | value << 8 | value;
    }
    int maximumGridDimension() { return Math.max(width, height); }
    double[] mapBounds() throws IOException {
        double left = Double.POSITIVE_INFINITY, right = Double.NEGATIVE_INFINITY;
        double south = Double.NEGATIVE_INFINITY, north = Double.POSITIVE_INFINITY;
        // Samples 17 points along each edge; corner 0 walks the top edge, 1 the bottom, 2 the left
        // and 3 the right.
        for (int step = 0; step <= 16; step++) {
            double fraction = step / 16.0;
            for (int corner = 0; corner < 4; corner++) {
                double x = corner < 2 ? width * fraction : corner == 2 ? 0 : width;
                double y = corner >= 2 ? height * fraction : corner == 0 ? 0 : height;
                double mapX = this.left + (x - .5) * dx;
                double mapY = this.top - (y - .5) * dy;
                if (crs == 3857) {
                    mapX = Math.toDegrees(mapX / EARTH);
                    mapY = Math.toDegrees(
                            Math.atan(Math.sinh(mapY / EARTH)));
                } else if (isUtm()) {
                    SurveyGeometry.Vertex projected;
                    // Edge points the UTM inverse rejects are skipped rather than failing the
                    // whole extent.
                    try { projected = MyanmarDatum.utmRasterToWgs84(
                            crs % 100, crs >= 32_700, mapX, mapY); }
                    catch (IllegalArgumentException outsideZone) { continue; }
                    double centre = (crs % 100) * 6 - 183;
                    mapX = centre + Math.IEEEremainder(projected.x - centre, 360);
                    mapY = projected.y;
                }
                double screenX = MapCoordinates.x(mapX, 0);
                double screenY = MapCoordinates.y(mapY, 0);
                left = Math.min(left, screenX); right = Math.max(right, screenX);
                // Screen y grows southward, so the smallest value is the north edge.
                north = Math.min(north, screenY); south = Math.max(south, screenY);
            }
        }
        if (!(right > left) || !(south > north) || !Double.isFinite(right - left))
            throw unsupported("The DEM extent cannot be displayed on the map.");
        return new double[] { left, north, right, south };
    }
    private boolean isUtm() {
        return crs >= 32601 && crs <= 32660 || crs >= 32701 && crs <= 32760;
    }
    double spacingMeters(double latitude) {
        // The longitude scale is at least 0.01, so spacing stays finite near the poles.
        double longitudeScale = Math.max(.01, Math.cos(Math.toRadians(latitude)));
        // Uses 111320 m per degree of longitude at the equator and 111132 m per degree of
        // latitude: 0.0003 degrees at latitude 60 gives max(16.7, 33.3) = 33.3 m.
        if (crs == 4326) return Math.max(dx * 111_320 * longitudeScale, dy * 111_132);
        return Math.max(dx, dy) * (crs == 3857 ? longitudeScale : 1);
    }

    private void undoPredictor(ByteBuffer data, int rows) {
        int rowWidth = blockWidth * bytes;
        // Horizontal differencing adds each sample to its left neighbour in file byte order,
        // wrapping within the sample width.
        if (predictor == 2) {
            for (int y = 0; y < rows; y++) {
                int row = y * rowWidth;
                for (int x = row + bytes; x < row + rowWidth; x += bytes) {
                    if (bytes == 1)
                        data.put(x, (byte) (data.get(x) + data.get(x - 1)));
                    else if (bytes == 2)
                        data.putShort(x, (short) (data.getShort(x) + data.getShort(x - bytes)));
                    else if (bytes == 4) data.putInt(x, data.getInt(x) + data.getInt(x - bytes));
                    else data.putLong(x, data.getLong(x) + data.getLong(x - bytes));
                }
            }
        } else if (predictor == 3) {
            // The floating-point predictor stores each row as byte planes, most significant first,
            // differenced bytewise across the row. The row is prefix-summed, then the planes are
            // interleaved back, reversed for little-endian files.
            byte[] buffer = data.array(), sums = new byte[rowWidth];
            for (int y = 0; y < rows; y++) {
                int row = y * rowWidth;
                System.arraycopy(buffer, row, sums, 0, rowWidth);
                for (int i = 1; i < rowWidth; i++) sums[i] += sums[i - 1];
                for (int x = 0; x < blockWidth; x++) for (int b = 0; b < bytes; b++) {
                    int sourcePlane = order == ByteOrder.LITTLE_ENDIAN
                            ? bytes - 1 - b : b;
                    buffer[row + bytes * x + b] = sums[sourcePlane * blockWidth + x];
                }
            }
        }
    }

    /**
     * Codes are read most significant bit first; 256 clears the table and 257 ends the data.
     * Decoding stops early if fewer bits remain than one code needs.
     */
    private static void decodeLzw(byte[] input, byte[] output) throws IOException {
        int[] prefix = new int[4096]; byte[] suffix = new byte[4096], stack = new byte[4096];
        int next = 258, size = 9, outputIndex = 0, previous = -1;
        for (int bit = 0; bit <= input.length * 8 - size;) {
            int code = 0;
            for (int i = 0; i < size; i++, bit++)
                code = code << 1 | input[bit / 8] >>> 7 - bit % 8 & 1;
            if (code == 256) { next = 258; size = 9; previous = -1; continue; }
            if (code == 257) break;
            // A code equal to the next free entry is the previous string plus its own first byte.
            boolean repeated = code == next;
            if (code > next || repeated && previous < 0 || code >= 4096)
                throw unsupported("Invalid TIFF LZW code.");
            int item = repeated ? previous : code, depth = 0;
            while (item >= 258) {
                stack[depth++] = suffix[item]; item = prefix[item];
            }
            byte first = (byte) item;
            if (outputIndex + depth + 1 + (repeated ? 1 : 0) > output.length)
                throw unsupported("Invalid TIFF LZW block size.");
            output[outputIndex++] = first;
            while (depth > 0) output[outputIndex++] = stack[--depth];
            if (repeated) output[outputIndex++] = first;
            if (previous >= 0 && next < 4096) {
                prefix[next] = previous; suffix[next++] = first;
                // The width grows one code early, as TIFF LZW requires: from 9 to 10 bits once
                // next reaches 511, up to 12 bits.
                if (size < 12 && next == (1 << size) - 1) size++;
            }
            previous = code;
        }
        // The block must decode to exactly the expected byte count.
        if (outputIndex != output.length) throw unsupported("Incomplete TIFF LZW block.");
    }

    private double decode(ByteBuffer data, int offset) {
        if (format == 3) return bytes == 4 ? data.getFloat(offset) : data.getDouble(offset);
        if (bytes == 2) {
            int value = data.getShort(offset);
            // Format 1 widens samples as unsigned and format 2 as signed.
            return format == 1 ? Short.toUnsignedInt((short) value) : value;
        }
        int value = data.getInt(offset);
        return format == 1 ? Integer.toUnsignedLong(value) : value;
    }

    private ByteBuffer read(long offset, int length) throws IOException {
        // Rejects any range not wholly inside the file before seeking, and returns the bytes in
        // the file's byte order.
        if (offset < 0 || offset > file.length() - length) throw unsupported("Truncated GeoTIFF.");
        byte[] buffer = new byte[length];
        file.seek(offset); file.readFully(buffer);
        return ByteBuffer.wrap(buffer).order(order);
    }

    /**
     * Every format error is an IOException, so the constructor's catch rethrows it unchanged.
     */
    private static IOException unsupported(String message) { return new IOException(message); }
    @Override public void close() throws IOException { file.close(); }
}
