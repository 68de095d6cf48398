/*
 * Packs survey records or a digitized layer into a ZIP stream as Shapefile sets: a .shp geometry
 * file, a .shx index of record offsets, a .dbf attribute table, and .prj and .cpg text entries.
 * write makes one layer for each geometry type that has features, and writeDigitizer makes a
 * single layer named from the sanitized layer name. Both first build Shape objects, which copy
 * vertices, make polygon rings clockwise and closed, and compute bounds. That lets writeLayer know
 * every record length, counted in 16-bit words, before it writes the header.
 */
package mm.geomap.fieldcollector;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class ShapefileExport {
    /**
     * Written verbatim into every .prj entry, declaring coordinates as geographic degrees on WGS
     * 84.
     */
    private static final String WGS84 = "GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\"," +
            "6378137,298.257223563]],PRIMEM[\"Greenwich\",0],UNIT[\"Degree\",0.0174532925199433]]";
    /**
     * Byte widths paired by index with FIELDS; they sum to 794, so with the deletion-flag byte
     * each dbf row is 795 bytes. dbfColumn stores each width in one byte.
     */
    private static final int[] WIDTHS = {36, 100, 100, 254, 30, 8, 18, 18, 10, 10, 10, 24, 100, 18, 16, 18, 24};
    /**
     * Order must match the values array in attributes and the indices in numeric; each name must
     * be at most 11 ASCII bytes or dbfColumn cannot pad it.
     */
    private static final String[] FIELDS = {"record_id", "site_id", "category", "notes", "saved_utc", "photos",
            "length_m", "area_m2", "strike_deg", "dip_deg", "dipdir_deg", "plane_type", "road_name",
            "chain_m", "road_side", "damage_m", "status"};

    /**
     * Layers follow the enum order of geometry types. Records whose geometry has no vertices are
     * skipped, and closing the ZipOutputStream also closes output.
     */
    static void write(List<SurveyRecord> records, OutputStream output) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(output)) {
            boolean wroteLayer = false;
            for (SurveyGeometry.Type type : SurveyGeometry.Type.values()) {
                List<Shape> shapes = new ArrayList<>();
                for (SurveyRecord record : records) {
                    SurveyGeometry geometry = record.geometry();
                    if (geometry.type == type && !geometry.vertices.isEmpty()) {
                        shapes.add(new Shape(record, geometry));
                    }
                }
                if (shapes.isEmpty()) continue;
                // Any type other than POINT or LINE falls into the polygons layer.
                String base = type == SurveyGeometry.Type.POINT ? "points"
                        : type == SurveyGeometry.Type.LINE ? "lines" : "polygons";
                // The lambda reuses the same shapes list, so dbf rows line up one-to-one with .shp
                // records.
                writeLayer(zip, base, type, shapes, out -> attributes(out, shapes));
                wroteLayer = true;
            }
            if (!wroteLayer) throw new IOException("No vector features available for Shapefile export.");
        }
    }

    static void writeDigitizer(DigitizerLayer layer, OutputStream output) throws IOException {
        if (layer.features.isEmpty()) throw new IOException("Add a feature before exporting.");
        List<Shape> shapes = new ArrayList<>();
        // Record is null here, which is fine because only digitizerAttributes reads attributes for
        // this path.
        for (DigitizerLayer.Feature feature : layer.features) shapes.add(new Shape(null, feature.geometry));
        // For example, "My Roads (v2)" becomes "My_Roads_v2": each run of other characters turns
        // into one underscore, and edge underscores are trimmed.
        String base = layer.name.replaceAll("[^A-Za-z0-9_-]+", "_").replaceAll("^_+|_+$", "");
        if (base.isEmpty()) base = "digitized_layer";
        try (ZipOutputStream zip = new ZipOutputStream(output)) {
            writeLayer(zip, base, layer.type, shapes, out -> digitizerAttributes(out, layer));
        }
    }

    private interface AttributeWriter {
        void write(DataOutputStream output) throws IOException;
    }

    private static void writeLayer(ZipOutputStream zip, String base, SurveyGeometry.Type type,
            List<Shape> shapes, AttributeWriter dbf) throws IOException {
        // One unclosed wrapper serves every entry, because closing it would close the zip;
        // putNextEntry switches the entry beneath it.
        DataOutputStream shp = new DataOutputStream(zip);
        Bounds bounds = new Bounds();
        // Starts at the 50-word header, and each record adds a 4-word header plus its content. One
        // point gives 50 + 4 + 10 = 64 words. The long total is checked before it goes into the
        // int header field.
        long shpWords = 50;
        for (Shape shape : shapes) {
            bounds.include(shape.bounds);
            shpWords += 4 + shape.words();
        }
        if (shpWords > Integer.MAX_VALUE) throw new IOException("Shapefile is too large.");
        // 1, 3 and 5 are the Shapefile codes for point, polyline and polygon.
        int shapeType = type == SurveyGeometry.Type.POINT ? 1
                : type == SurveyGeometry.Type.LINE ? 3 : 5;

        zip.putNextEntry(new ZipEntry(base + ".shp"));
        header(shp, (int) shpWords, shapeType, bounds);
        int recordNumber = 1;
        for (Shape shape : shapes) {
            // Record number (from 1) and content length are big-endian; the content after them is
            // little-endian.
            shp.writeInt(recordNumber++);
            shp.writeInt(shape.words());
            littleInt(shp, shapeType);
            // Lines and polygons carry a box, one part, the point count and that part's start
            // index 0; points carry only x and y.
            if (shapeType != 1) {
                shape.bounds.write(shp);
                littleInt(shp, 1);
                littleInt(shp, shape.vertices.size());
                littleInt(shp, 0);
            }
            for (SurveyGeometry.Vertex vertex : shape.vertices) {
                littleDouble(shp, vertex.x);
                littleDouble(shp, vertex.y);
            }
        }
        zip.closeEntry();

        zip.putNextEntry(new ZipEntry(base + ".shx"));
        int offset = 50;
        // The index is the header plus 4 words per entry. Offsets are in words and start at 50,
        // just past the .shp header.
        header(shp, 50 + shapes.size() * 4, shapeType, bounds);
        for (Shape shape : shapes) {
            shp.writeInt(offset);
            shp.writeInt(shape.words());
            // For two points the offsets are 50 and then 64.
            offset += 4 + shape.words();
        }
        zip.closeEntry();

        zip.putNextEntry(new ZipEntry(base + ".dbf"));
        dbf.write(shp);
        zip.closeEntry();
        writeText(zip, base + ".prj", WGS84);
        writeText(zip, base + ".cpg", "UTF-8");
    }

    private static void header(DataOutputStream output, int words, int type, Bounds bounds) throws IOException {
        // File code 9994, five unused ints and the word length are big-endian; version 1000, type
        // and bounds are little-endian; the four trailing zeros are the Z and M ranges.
        output.writeInt(9994);
        for (int i = 0; i < 5; i++) output.writeInt(0);
        output.writeInt(words);
        littleInt(output, 1000);
        littleInt(output, type);
        bounds.write(output);
        for (int i = 0; i < 4; i++) littleDouble(output, 0);
    }

    private static void attributes(DataOutputStream output, List<Shape> shapes) throws IOException {
        int recordLength = 1;
        for (int width : WIDTHS) recordLength += width;
        dbfHeader(output, shapes.size(), FIELDS.length, recordLength);
        for (int i = 0; i < FIELDS.length; i++) {
            // Numeric columns get two decimals, except photos at index 5, which holds an integer
            // count.
            dbfColumn(output, FIELDS[i], numeric(i) ? 'N' : 'C', WIDTHS[i], numeric(i) && i != 5 ? 2 : 0);
        }
        // 0x0d ends the field descriptor array.
        output.writeByte(0x0d);
        for (Shape shape : shapes) {
            SurveyRecord record = shape.record;
            PlaneOrientation plane = record.plane;
            SurveyGeometry.Type type = shape.geometry.type;
            // Length is blank for points, area is filled only for polygons, and the three plane
            // columns stay blank when there is no plane.
            String[] values = {record.id, record.site, record.category, record.notes,
                    Exports.timestamp(record.savedTime), Integer.toString(record.photos.size()),
                    type == SurveyGeometry.Type.POINT ? "" : number(shape.geometry.lengthMeters()),
                    type == SurveyGeometry.Type.POLYGON ? number(shape.geometry.areaSquareMeters()) : "",
                    plane == null ? "" : number(plane.strike()),
                    plane == null ? "" : number(plane.dip),
                    plane == null ? "" : number(plane.direction),
                    record.planeType == null ? "" : record.planeType.label,
                    record.roadName, number(record.roadChainage), record.roadSide,
                    number(record.damageLength),
                    record.inspectionStatus == null ? "" : record.inspectionStatus.label
            };
            // A space deletion flag marks the row as live.
            output.writeByte(' ');
            for (int i = 0; i < FIELDS.length; i++) {
                field(output, values[i], WIDTHS[i], numeric(i));
            }
        }
        // 0x1a marks the end of the dbf data.
        output.writeByte(0x1a);
    }

    private static void dbfHeader(DataOutputStream output, int records, int fields, int recordLength)
            throws IOException {
        LocalDate date = LocalDate.now();
        // Version byte 3, then the year counted from 1900, month and day of the export date.
        output.writeByte(3);
        output.writeByte(date.getYear() - 1900);
        output.writeByte(date.getMonthValue());
        output.writeByte(date.getDayOfMonth());
        littleInt(output, records);
        // writeShort is big-endian, so reversing makes it little-endian. The header is 32 bytes
        // plus 32 per field plus the terminator: 577 for 17 fields.
        output.writeShort(Short.reverseBytes((short) (33 + fields * 32)));
        output.writeShort(Short.reverseBytes((short) recordLength));
        output.write(new byte[20]);
    }

    private static void dbfColumn(DataOutputStream output, String name, char type, int width, int decimals)
            throws IOException {
        byte[] bytes = name.getBytes(StandardCharsets.US_ASCII);
        output.write(bytes);
        // Zero-pads the name to 11 bytes; a name longer than that makes the array size negative
        // and throws.
        output.write(new byte[11 - bytes.length]);
        output.writeByte(type);
        // Four zero bytes for the data address, one byte each for width and decimals, and 14
        // reserved bytes make each descriptor 32 bytes.
        output.writeInt(0);
        output.writeByte(width);
        output.writeByte(decimals);
        output.write(new byte[14]);
    }

    private static void digitizerAttributes(DataOutputStream output, DigitizerLayer layer) throws IOException {
        // The optional leading feature_id column is 10 wide and numbers features from 1 in list
        // order.
        boolean autoId = layer.addsFeatureId();
        int recordLength = autoId ? 11 : 1;
        for (DigitizerLayer.Field field : layer.fields) recordLength += field.width;
        dbfHeader(output, layer.features.size(), layer.fields.size() + (autoId ? 1 : 0), recordLength);
        if (autoId) dbfColumn(output, "feature_id", 'N', 10, 0);
        for (DigitizerLayer.Field field : layer.fields) {
            dbfColumn(output, field.name, field.kind.dbfType, field.width, field.decimals);
        }
        output.writeByte(0x0d);
        for (int i = 0; i < layer.features.size(); i++) {
            output.writeByte(' ');
            if (autoId) field(output, Integer.toString(i + 1), 10, true);
            for (int f = 0; f < layer.fields.size(); f++) {
                DigitizerLayer.Field field = layer.fields.get(f);
                // Feature values are indexed parallel to layer.fields, and any kind other than
                // TEXT is right-aligned as numeric.
                field(output, layer.features.get(i).values.get(f), field.width,
                        field.kind != DigitizerLayer.Kind.TEXT);
            }
        }
        output.writeByte(0x1a);
    }

    private static boolean numeric(int index) {
        // Matches photos, length_m, area_m2, strike_deg, dip_deg, dipdir_deg, chain_m and damage_m
        // in FIELDS.
        return (index >= 5 && index <= 10) || index == 13 || index == 15;
    }

    private static String number(Double value) {
        // Locale.US keeps a dot as the separator; 12.345 gives "12.35", and null gives an empty
        // cell.
        return value == null ? "" : String.format(Locale.US, "%.2f", value);
    }

    private static void field(DataOutputStream output, String value, int width, boolean numeric)
            throws IOException {
        // Line breaks become spaces so a cell's text stays on a single line.
        String clean = value == null ? "" : value.replace('\r', ' ').replace('\n', ' ');
        byte[] bytes = clean.getBytes(StandardCharsets.UTF_8);
        int written = Math.min(bytes.length, width);
        // Back off so truncation never splits a UTF-8 sequence.
        while (written < bytes.length && written > 0 && (bytes[written] & 0xc0) == 0x80) written--;
        // Numbers are right-aligned with leading spaces; a value wider than the column is blanked
        // rather than cut, e.g. "123.45" in width 8 becomes two spaces then the digits.
        if (numeric) {
            if (bytes.length > width) written = 0;
            for (int i = written; i < width; i++) output.writeByte(' ');
        }
        output.write(bytes, 0, written);
        // Text is left-aligned with trailing spaces, so every cell takes exactly width bytes.
        if (!numeric) for (int i = written; i < width; i++) output.writeByte(' ');
    }

    private static void writeText(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.US_ASCII));
        zip.closeEntry();
    }

    private static void littleInt(DataOutputStream output, int value) throws IOException {
        output.writeInt(Integer.reverseBytes(value));
    }

    private static void littleDouble(DataOutputStream output, double value) throws IOException {
        output.writeLong(Long.reverseBytes(Double.doubleToLongBits(value)));
    }

    private static final class Bounds {
        /**
         * Starts inverted so that the first add sets all four sides.
         */
        double west = Double.POSITIVE_INFINITY;
        double south = Double.POSITIVE_INFINITY;
        double east = Double.NEGATIVE_INFINITY;
        double north = Double.NEGATIVE_INFINITY;

        void add(double x, double y) {
            west = Math.min(west, x);
            south = Math.min(south, y);
            east = Math.max(east, x);
            north = Math.max(north, y);
        }

        /**
         * Merging only needs the other box's two opposite corners.
         */
        void include(Bounds bounds) {
            add(bounds.west, bounds.south);
            add(bounds.east, bounds.north);
        }

        /**
         * Written in the Shapefile box order: xmin, ymin, xmax, ymax.
         */
        void write(DataOutputStream output) throws IOException {
            littleDouble(output, west);
            littleDouble(output, south);
            littleDouble(output, east);
            littleDouble(output, north);
        }
    }

    private static final class Shape {
        final SurveyRecord record;
        final SurveyGeometry geometry;
        final List<SurveyGeometry.Vertex> vertices;
        final Bounds bounds = new Bounds();

        Shape(SurveyRecord record, SurveyGeometry geometry) {
            this.record = record;
            this.geometry = geometry;
            // A private copy, so reversing or closing the ring leaves the record's geometry
            // untouched.
            vertices = new ArrayList<>(geometry.vertices);
            if (geometry.type == SurveyGeometry.Type.POLYGON) {
                // Shoelace sum taken relative to the first vertex. For the square
                // (0,0),(1,0),(1,1),(0,1) the terms are 0, 1, 1 and 0, a positive total, so the
                // ring is reversed.
                SurveyGeometry.Vertex origin = vertices.get(0);
                double signedArea = 0;
                for (int i = 0; i < vertices.size(); i++) {
                    SurveyGeometry.Vertex a = vertices.get(i);
                    SurveyGeometry.Vertex b = vertices.get((i + 1) % vertices.size());
                    signedArea += (a.x - origin.x) * (b.y - origin.y) - (b.x - origin.x) * (a.y - origin.y);
                }
                // Shapefile outer rings are clockwise.
                if (signedArea > 0) Collections.reverse(vertices);
                // Closes the ring by repeating the first vertex, so that square is written with 5
                // points.
                if (!vertices.get(0).matches(vertices.get(vertices.size() - 1))) {
                    vertices.add(vertices.get(0));
                }
            }
            for (SurveyGeometry.Vertex vertex : vertices) bounds.add(vertex.x, vertex.y);
        }

        int words() {
            // A point is a 2-word type plus 8 words of x and y. Other shapes use 2 for type, 16
            // for the box, 2 each for part and point counts, 2 for the part index, and 8 per
            // vertex; the closed square comes to 64 words.
            return geometry.type == SurveyGeometry.Type.POINT ? 10 : 24 + vertices.size() * 8;
        }
    }
}
