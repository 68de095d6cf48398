/*
 * Turns uploaded KML, KMZ and zipped shapefile layers into GeoJSON FeatureCollections, and turns
 * zipped shapefiles into editable digitizer layers. read picks the route by file extension. ZIP
 * and KMZ input first goes through archive, which keeps only known layer files keyed by lowercased
 * path, and the shapefile routes then use shapefileBase to find the one .shp and its same-named
 * sidecars. Coordinates from either source pass through projectPoint, using the zone, hemisphere
 * and datum that ShapeCrs reads from the .prj; KML longitude and latitude pass through unchanged.
 * aoi accepts a FeatureCollection of the shape these methods build. Size, entry, feature and
 * vertex caps at each stage throw IOException or IllegalArgumentException instead of truncating.
 */
package mm.geomap.fieldcollector;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;

final class VectorImport {
    /**
     * Dispatches on the lowercased name. A .kml stream is read whole, up to 12,000,000 bytes, and
     * parsed directly; .kmz and .zip are unpacked with archive first; any other extension is
     * rejected before reading. Only the extension matters, so a ZIP renamed to .kmz is treated as
     * KMZ.
     */
    static JSONObject read(InputStream input, String name) throws Exception {
        String file = name.toLowerCase(Locale.ROOT);
        if (file.endsWith(".kml")) return kml(bytes(input, 12_000_000));
        if (!file.endsWith(".zip") && !file.endsWith(".kmz")) {
            throw new IOException("Select KML, KMZ, or a ZIP containing a shapefile.");
        }

        Map<String, byte[]> files = archive(input);
        if (file.endsWith(".kmz")) {
            byte[] document = files.get("doc.kml");
            if (document != null) return kml(document);
            // Without a root doc.kml, the first .kml in archive order wins, since archive keeps
            // entries in a LinkedHashMap. Keys include folder paths, so a nested "folder/doc.kml"
            // is reached only here.
            for (String entry : files.keySet()) if (entry.endsWith(".kml")) return kml(files.get(entry));
            throw new IOException("KMZ contains no KML.");
        }

        // The .prj and .dbf may be null here. shape rejects a missing .prj through ShapeCrs, while
        // a missing .dbf just leaves each feature with only its record number.
        String base = shapefileBase(files);
        return shape(files.get(base + ".shp"), files.get(base + ".prj"), files.get(base + ".dbf"));
    }

    /**
     * Reads every ZIP entry into memory, keeping only .kml, .shp, .prj, .dbf and .cpg files under
     * their lowercased full paths, in archive order.
     */
    private static Map<String, byte[]> archive(InputStream input) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(input)) {
            ZipEntry entry;
            int count = 0;
            int total = 0;
            while ((entry = zip.getNextEntry()) != null) {
                // Directory entries count toward the 128-entry cap too, because the increment runs
                // before the directory check.
                if (++count > 128) throw new IOException("Too many archive entries.");
                String key = entry.getName().toLowerCase(Locale.ROOT);
                if (entry.isDirectory()) continue;
                // All entries share one 24,000,000-byte budget, including entries that are read
                // and then discarded, so each entry is read with whatever the earlier ones left.
                byte[] value = bytes(zip, 24_000_000 - total);
                total += value.length;
                // Lowercasing makes "A.SHP" and "a.shp" collide, and such a collision among kept
                // extensions throws rather than replacing the first copy.
                if (key.matches(".*\\.(kml|shp|prj|dbf|cpg)$") && files.put(key, value) != null) {
                    throw new IOException("Duplicate file in the archive.");
                }
            }
        }
        return files;
    }

    /**
     * Requires exactly one .shp in the archive and returns its path without the extension, e.g.
     * "data/roads.shp" gives "data/roads". Sidecars are then looked up as base plus extension, so
     * they must share the folder and the name, ignoring case.
     */
    private static String shapefileBase(Map<String, byte[]> files) throws IOException {
        String shp = null;
        for (String key : files.keySet()) if (key.endsWith(".shp")) {
            if (shp != null) throw new IOException("Put one shapefile in each ZIP.");
            shp = key;
        }
        if (shp == null) throw new IOException("ZIP contains no shapefile.");
        return shp.substring(0, shp.length() - 4);
    }

    /**
     * Builds an editable layer of single-part 2D points, lines or polygons with matching DBF rows.
     * Other input is rejected rather than converted as shape does.
     */
    static DigitizerLayer editableShapefile(InputStream input) throws Exception {
        Map<String, byte[]> files = archive(input);
        String base = shapefileBase(files);
        byte[] shpFile = files.get(base + ".shp");
        ByteBuffer shp = ByteBuffer.wrap(shpFile);
        // The file code 9994 is read big-endian, but the shape type at byte 32 is stored
        // little-endian, hence reverseBytes on the default big-endian buffer.
        if (shpFile.length < 100 || shp.getInt() != 9994) throw new IOException("Invalid Shapefile.");
        int shapeType = Integer.reverseBytes(shp.getInt(32));
        SurveyGeometry.Type type = switch (shapeType) {
            case 1 -> SurveyGeometry.Type.POINT;
            case 3 -> SurveyGeometry.Type.LINE;
            case 5 -> SurveyGeometry.Type.POLYGON;
            default -> throw new IOException("Use a 2D Point, Line or Polygon shapefile.");
        };

        ShapeCrs crs = new ShapeCrs(files.get(base + ".prj"));
        List<SurveyGeometry> geometries = new ArrayList<>();
        int offset = 100;
        int vertexTotal = 0;
        while (offset < shpFile.length) {
            if (shpFile.length - offset < 12) throw new IOException("Invalid Shapefile record.");
            // The record header gives the content length in 16-bit words, big-endian. Doubling in
            // long avoids overflow, and values below 4 or past the file end, negative ones
            // included, are rejected. For example, 10 words is 20 bytes: one point record of 4
            // type bytes plus two doubles.
            long contentBytes = (long) shp.getInt(offset + 4) * 2L;
            if (contentBytes < 4L || contentBytes > shpFile.length - offset - 8) {
                throw new IOException("Invalid Shapefile record size.");
            }
            int contentOffset = offset + 8;
            // The slice restarts positions at 0 and switches to little-endian, so the offsets
            // below are relative to the record content.
            ByteBuffer record = ByteBuffer.wrap(shpFile, contentOffset, (int) contentBytes)
                    .slice().order(ByteOrder.LITTLE_ENDIAN);
            offset += 8 + (int) contentBytes;
            // Every record must repeat the header's shape type, so both null shapes (type 0) and
            // mixed types fail here.
            if (record.getInt() != shapeType) {
                throw new IOException("The layer contains empty or mixed geometry.");
            }
            int vertices;
            if (shapeType == 1) {
                vertices = 1;
            } else {
                // After the 4-byte type and the 32-byte bounding box, byte 36 holds the part count
                // and byte 40 the point count; only one part is accepted.
                if (record.limit() < 44 || record.getInt(36) != 1) {
                    throw new IOException("Use single-part features without polygon holes.");
                }
                vertices = record.getInt(40);
                // Polygons may carry one extra vertex because a closing point equal to the first
                // is dropped below.
                if (vertices < 1 || vertices > SurveyGeometry.MAX_VERTICES + (shapeType == 5 ? 1 : 0)) {
                    throw new IOException("Use up to 3,000 vertices per feature.");
                }
                // The single part index must start at vertex 0; position 48 is where the
                // coordinate pairs begin.
                if (record.limit() < 48 || record.getInt(44) != 0) {
                    throw new IOException("Invalid Shapefile part.");
                }
                record.position(48);
            }
            vertexTotal += vertices;
            // The feature check runs before the current feature is added, so at most 500 fit; the
            // vertex sum already includes the current record.
            if (geometries.size() >= 500 || vertexTotal > 100_000) {
                throw new IOException("Use up to 500 features and 100,000 vertices.");
            }
            // Requires exactly 16 bytes, two doubles, per vertex with nothing after them, which
            // also rejects trailing Z or M data.
            if (record.remaining() != vertices * 16) {
                throw new IOException("Invalid 2D Shapefile coordinates.");
            }

            SurveyGeometry geometry = new SurveyGeometry(type);
            int feature = geometries.size() + 1;
            for (int vertex = 0; vertex < vertices; vertex++) {
                SurveyGeometry.Vertex point = projectPoint(record.getDouble(), record.getDouble(),
                        crs.zone, crs.south, crs.myanmar);
                // Only the last vertex of a polygon with more than one vertex is skipped, and only
                // when it matches the first, so an explicitly closed ring and an open one give the
                // same geometry.
                boolean polygonClosure = type == SurveyGeometry.Type.POLYGON
                        && vertex == vertices - 1 && vertex > 0 && point.matches(geometry.vertices.get(0));
                // append returning false aborts the whole import with the 1-based feature number.
                if (!polygonClosure && !geometry.append(point)) {
                    throw new IOException("Feature " + feature + " has a repeated vertex or too many vertices.");
                }
            }
            String error = geometry.validationError();
            if (error != null) throw new IOException("Feature " + feature + ": " + error);
            geometries.add(geometry);
        }
        if (geometries.isEmpty()) throw new IOException("The Shapefile has no features.");

        // The .dbf is checked only after all geometry parses, so geometry errors are reported
        // first.
        byte[] dbfFile = files.get(base + ".dbf");
        if (dbfFile == null) throw new IOException("Include the matching .dbf and .prj files in the ZIP.");
        EditableAttributes attributes = new EditableAttributes(dbfFile, files.get(base + ".cpg"), geometries.size());
        // The layer name is the base without its folder, cut to 60 characters, e.g. "survey/plots"
        // becomes "plots".
        String name = base.substring(Math.max(base.lastIndexOf('/'), base.lastIndexOf('\\')) + 1);
        if (name.length() > 60) name = name.substring(0, 60);
        DigitizerLayer layer = new DigitizerLayer(name, type, attributes.fields);
        // Row i of the DBF is paired with geometry i; the EditableAttributes constructor already
        // checked that the counts match.
        for (int i = 0; i < geometries.size(); i++) {
            layer.features.add(new DigitizerLayer.Feature(geometries.get(i), attributes.row(i)));
        }
        return layer;
    }

    /**
     * Collects the stream into memory and throws as soon as the running total would exceed
     * maximum, so a zero or negative maximum fails on the first non-empty read.
     */
    private static byte[] bytes(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1; ) {
            if (output.size() + read > maximum) throw new IOException("Layer archive exceeds the size limit.");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * An empty FeatureCollection is treated as an error rather than returned.
     */
    private static JSONObject collection(JSONArray features) throws JSONException {
        if (features.length() == 0) throw new IllegalArgumentException("No supported features found.");
        return new JSONObject().put("type", "FeatureCollection").put("features", features);
    }

    private static void add(JSONArray features, String type, JSONArray coordinates, JSONObject properties)
            throws JSONException {
        // The cap is checked before adding, so a collection holds at most 20,000 features across
        // all geometries.
        if (features.length() >= 20_000) throw new IllegalArgumentException("Use up to 20,000 features.");
        features.put(new JSONObject().put("type", "Feature").put("properties", properties)
                .put("geometry", new JSONObject().put("type", type).put("coordinates", coordinates)));
    }

    /**
     * Placemarks anywhere in the document, in any namespace, become features. Each Point,
     * LineString or Polygon among a placemark's descendants, including nested ones, becomes its
     * own feature.
     */
    private static JSONObject kml(byte[] document) throws Exception {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        builderFactory.setNamespaceAware(true);
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new ByteArrayInputStream(document), null);
        // Reject documents that declare a DTD before building the DOM.
        int event;
        // The pull parser walks the whole document once. Only if no doctype declaration appears
        // are the same bytes parsed again into a DOM.
        while ((event = parser.nextToken()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.DOCDECL) {
                throw new IOException("KML document types are unsupported.");
            }
        }
        Document xml = builderFactory.newDocumentBuilder().parse(new ByteArrayInputStream(document));

        JSONArray features = new JSONArray();
        NodeList placemarks = xml.getElementsByTagNameNS("*", "Placemark");
        for (int i = 0; i < placemarks.getLength(); i++) {
            Element placemark = (Element) placemarks.item(i);
            JSONObject properties = new JSONObject();
            NodeList names = placemark.getElementsByTagNameNS("*", "name");
            // Uses the first name element among the placemark's descendants, in document order.
            if (names.getLength() > 0) properties.put("name", names.item(0).getTextContent());
            // For Data, the text of its value child is used; SimpleData has no value child, so its
            // own text is used. Entries without a name attribute are ignored, and a later entry
            // with the same name overwrites an earlier one.
            for (String tag : new String[]{"Data", "SimpleData"}) {
                NodeList values = placemark.getElementsByTagNameNS("*", tag);
                for (int j = 0; j < values.getLength(); j++) {
                    Element value = (Element) values.item(j);
                    NodeList text = value.getElementsByTagNameNS("*", "value");
                    Node node = text.getLength() > 0 ? text.item(0) : value;
                    if (value.hasAttribute("name")) {
                        properties.put(value.getAttribute("name"), node.getTextContent().trim());
                    }
                }
            }
            // All geometry features of one placemark share the same properties object.
            for (String tag : new String[]{"Point", "LineString", "Polygon"}) {
                NodeList geometries = placemark.getElementsByTagNameNS("*", tag);
                for (int j = 0; j < geometries.getLength(); j++) {
                    Element geometry = (Element) geometries.item(j);
                    NodeList coords = geometry.getElementsByTagNameNS("*", "coordinates");
                    if (coords.getLength() == 0) continue;
                    JSONArray coordinates = kmlPath(coords.item(0));
                    // The polygon's first coordinates element becomes the outer ring and any
                    // further ones become inner rings, in document order, matching GeoJSON's
                    // list-of-rings layout.
                    if (tag.equals("Polygon")) {
                        coordinates = new JSONArray().put(coordinates);
                        for (int ring = 1; ring < coords.getLength(); ring++) {
                            coordinates.put(kmlPath(coords.item(ring)));
                        }
                    } else if (tag.equals("Point")) {
                        // A point keeps only its first coordinate pair.
                        coordinates = coordinates.getJSONArray(0);
                    }
                    add(features, tag, coordinates, properties);
                }
            }
        }
        return collection(features);
    }

    /**
     * Splits the text into whitespace-separated tuples and keeps the first two numbers of each as
     * x and y, dropping altitude; zone 0 with no datum flag returns them unchanged. Empty text
     * splits into one empty tuple and is rejected, and non-numeric parts throw
     * NumberFormatException.
     */
    private static JSONArray kmlPath(Node coordinates) throws JSONException {
        JSONArray path = new JSONArray();
        for (String pair : coordinates.getTextContent().trim().split("\\s+")) {
            String[] item = pair.split(",");
            if (item.length < 2) throw new IllegalArgumentException("Invalid KML coordinates.");
            path.put(coordinate(Double.parseDouble(item[0]), Double.parseDouble(item[1]), 0, false, false));
        }
        return path;
    }

    private static JSONArray coordinate(double x, double y, int zone, boolean south, boolean myanmar)
            throws JSONException {
        SurveyGeometry.Vertex point = projectPoint(x, y, zone, south, myanmar);
        return new JSONArray().put(point.x).put(point.y);
    }

    /**
     * Zone 0 means geographic coordinates: WGS 84 values pass through, while Myanmar Datum 2000
     * values go to MyanmarDatum.convert with y before x. Any other zone means UTM easting and
     * northing. Myanmar zone 46 uses UTM_46 and every other zone uses UTM_47; ShapeCrs only admits
     * 46 and 47. WGS 84 zones go through utmToWgs84 with the hemisphere flag.
     */
    private static SurveyGeometry.Vertex projectPoint(double x, double y, int zone, boolean south, boolean myanmar) {
        if (zone == 0) {
            return myanmar ? MyanmarDatum.convert(MyanmarDatum.Grid.GEOGRAPHIC, y, x)
                    : new SurveyGeometry.Vertex(x, y);
        }
        return myanmar ? MyanmarDatum.convert(zone == 46 ? MyanmarDatum.Grid.UTM_46 : MyanmarDatum.Grid.UTM_47, x, y)
                : MyanmarDatum.utmToWgs84(zone, south, x, y);
    }

    /**
     * Converts every supported record to GeoJSON, keeping multi-part, Z and M shapes by reading
     * only their x and y values. Each feature gets the DBF row with the same record index.
     */
    private static JSONObject shape(byte[] shpFile, byte[] prjFile, byte[] dbf) throws Exception {
        ShapeCrs crs = new ShapeCrs(prjFile);
        int zone = crs.zone;
        boolean south = crs.south;
        boolean myanmar = crs.myanmar;

        ByteBuffer shp = ByteBuffer.wrap(shpFile);
        if (shpFile.length < 100 || shp.getInt() != 9994) {
            throw new IOException("Invalid shapefile.");
        }
        JSONArray features = new JSONArray();
        int offset = 100;
        int record = 0;
        int vertices = 0;
        while (offset < shpFile.length) {
            // Only the 8-byte header must fit here; the content size check below covers the rest.
            if (shpFile.length - offset < 8) throw new IOException("Incomplete shapefile record.");
            long contentBytes = (long) shp.getInt(offset + 4) * 2L;
            if (contentBytes < 4L || contentBytes > shpFile.length - offset - 8) {
                throw new IOException("Invalid shapefile record size.");
            }
            int contentOffset = offset + 8;
            ByteBuffer data = ByteBuffer.wrap(shpFile, contentOffset, (int) contentBytes)
                    .slice().order(ByteOrder.LITTLE_ENDIAN);
            offset += 8 + (int) contentBytes;
            // The row counter advances before the null-shape skip, so DBF rows stay aligned with
            // shape records even when some records are empty.
            JSONObject properties = attributes(dbf, record++);
            int type = data.getInt();
            if (type == 0) continue;
            // Z and M variants map to their 2D base type by the last digit, e.g. 15 (PolygonZ) and
            // 25 (PolygonM) both become 5, and 18 and 28 become 8 (MultiPoint).
            if (type >= 11 && type <= 28) type %= 10;
            if (type == 1) {
                add(features, "Point", coordinate(data.getDouble(), data.getDouble(), zone, south, myanmar),
                        properties);
                continue;
            }
            if (type != 3 && type != 5 && type != 8) throw new IOException("Unsupported shapefile geometry.");

            // Byte 36 follows the type and bounding box. Polylines and polygons store the part
            // count and then the point count there, while a multipoint stores only its point
            // count, so it is treated as one part.
            data.position(36);
            int parts = type == 8 ? 1 : data.getInt();
            int points = data.getInt();
            // The whole file shares the 250,000 vertex cap; comparing against 250,000 minus the
            // running total avoids integer overflow.
            if (parts < 1 || parts > points || points > 250_000 - vertices) {
                throw new IOException("Invalid or oversized shapefile.");
            }
            vertices += points;
            // start holds each part's first point index plus a sentinel equal to points, so part p
            // spans start[p] to start[p + 1]; for a multipoint it is {0, points}.
            int[] start = new int[parts + 1];
            start[parts] = points;
            if (type != 8) {
                for (int part = 0; part < parts; part++) start[part] = data.getInt();
            }
            // The first part must start at 0, and all point pairs must fit in what remains of the
            // record.
            if (start[0] != 0 || points * 16L > data.remaining()) {
                throw new IOException("Invalid shapefile coordinates.");
            }
            JSONArray polygon = new JSONArray();
            JSONArray polygons = new JSONArray();
            for (int part = 0; part < parts; part++) {
                // Parts must be non-empty and strictly increasing.
                if (start[part + 1] <= start[part] || start[part + 1] > points) {
                    throw new IOException("Invalid shapefile part.");
                }
                JSONArray coordinates = new JSONArray();
                double firstX = 0;
                double firstY = 0;
                double lastX = 0;
                double lastY = 0;
                double twiceSignedArea = 0;
                for (int point = start[part]; point < start[part + 1]; point++) {
                    double x = data.getDouble();
                    double y = data.getDouble();
                    if (point == start[part]) {
                        firstX = x;
                        firstY = y;
                    } else {
                        // Accumulates twice the ring's signed area as a fan of triangles from the
                        // first vertex, so clockwise rings come out negative. For the clockwise
                        // square (0,0),(0,1),(1,1),(1,0),(0,0) the terms are 0, -1, -1 and 0,
                        // giving -2.
                        twiceSignedArea += (lastX - firstX) * (y - firstY) - (x - firstX) * (lastY - firstY);
                    }
                    coordinates.put(coordinate(x, y, zone, south, myanmar));
                    lastX = x;
                    lastY = y;
                }
                // A multipoint becomes one feature and each line part a separate feature, all with
                // the record's properties object.
                if (type == 8) {
                    add(features, "MultiPoint", coordinates, properties);
                } else if (type == 3) {
                    add(features, "LineString", coordinates, properties);
                } else {
                    // Shapefile outer rings are clockwise and holes counter-clockwise. Each
                    // negative ring therefore starts a new polygon, while a positive or zero ring
                    // is added as a hole of the current one; the first ring always starts a
                    // polygon.
                    if (twiceSignedArea < 0 || polygons.length() == 0) {
                        polygon = new JSONArray();
                        polygons.put(polygon);
                    }
                    polygon.put(coordinates);
                }
            }
            if (type == 5) {
                // A record with one outer ring becomes a Polygon with its holes; several outer
                // rings make a MultiPolygon.
                String polygonType = polygons.length() == 1 ? "Polygon" : "MultiPolygon";
                add(features, polygonType, polygons.length() == 1 ? polygons.getJSONArray(0) : polygons, properties);
            }
        }
        return collection(features);
    }

    /**
     * Reads DBF row record into a JSON object that always holds a 1-based "record" number. A
     * missing, short or inconsistent DBF, a deleted row, or a field running past the row end
     * returns only what was collected so far.
     */
    private static JSONObject attributes(byte[] dbf, int record) throws JSONException {
        JSONObject result = new JSONObject().put("record", record + 1);
        if (dbf == null || dbf.length < 33) return result;
        ByteBuffer header = ByteBuffer.wrap(dbf).order(ByteOrder.LITTLE_ENDIAN);
        // Header bytes 8 to 9 give the header length and bytes 10 to 11 the row length, both
        // little-endian unsigned 16-bit values.
        int headerBytes = Short.toUnsignedInt(header.getShort(8));
        int recordBytes = Short.toUnsignedInt(header.getShort(10));
        long recordOffset = headerBytes + (long) record * recordBytes;
        if (headerBytes < 33 || recordBytes < 1 || recordOffset + recordBytes > dbf.length) return result;

        int offset = (int) recordOffset;
        // A row starting with 0x2A is marked deleted and contributes no attributes; otherwise that
        // flag byte is skipped.
        if (dbf[offset] == 0x2A) return result;
        offset++;
        // Field descriptors are 32 bytes each from offset 32, until a 0x0D terminator or the
        // header end. Each holds an 11-byte zero-padded name, a type character at byte 11 and a
        // width at byte 16.
        for (int fieldOffset = 32; fieldOffset + 32 <= headerBytes && dbf[fieldOffset] != 0x0D; fieldOffset += 32) {
            int length = Byte.toUnsignedInt(dbf[fieldOffset + 16]);
            if (offset + length > recordOffset + recordBytes) return result;
            String name = new String(dbf, fieldOffset, 11, StandardCharsets.US_ASCII).split("\\x00", 2)[0].trim();
            // Values are decoded as UTF-8 regardless of any .cpg file, and blank names or values
            // are left out.
            String value = new String(dbf, offset, length, StandardCharsets.UTF_8).trim();
            offset += length;
            if (name.isEmpty() || value.isEmpty()) continue;
            char dbfType = (char) dbf[fieldOffset + 11];
            // Numeric fields become JSON numbers when they parse to finite values; anything else,
            // such as "NaN", is stored as text.
            if (dbfType == 'N' || dbfType == 'F') {
                try {
                    double number = Double.parseDouble(value);
                    if (Double.isFinite(number)) { result.put(name, number); continue; }
                } catch (NumberFormatException ignored) {
                    // Non-numeric values in a numeric field are stored as source text.
                }
            }
            result.put(name, value);
        }
        return result;
    }

    /**
     * Holds the DBF bytes, field layout and charset so that row can decode any record on demand
     * once the constructor has validated the header against the shapefile's feature count.
     */
    private static final class EditableAttributes {
        final List<DigitizerLayer.Field> fields = new ArrayList<>();
        final List<Integer> widths = new ArrayList<>();
        final byte[] data; final int start; final int width; final Charset charset;

        /**
         * count must equal the DBF record count at byte 4, and all count rows must fit in the
         * file, which also keeps the int arithmetic in row from overflowing for valid record
         * indices.
         */
        EditableAttributes(byte[] dbf, byte[] cpg, int count) throws IOException {
            data = dbf;
            if (data.length < 33) throw new IOException("Invalid .dbf header.");
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            start = Short.toUnsignedInt(buffer.getShort(8));
            width = Short.toUnsignedInt(buffer.getShort(10));
            if (buffer.getInt(4) != count || start < 33 || start > data.length || width < 1
                    || start + (long) count * width > data.length) {
                throw new IOException("The .dbf does not match the .shp records.");
            }
            // The .cpg names the text encoding. A byte-order mark is stripped, code page 65001
            // maps to UTF-8, and 1250 to 1258 map to windows-1250 to windows-1258. With no .cpg,
            // UTF-8 is assumed.
            String encoding = cpg == null ? "UTF-8"
                    : new String(cpg, StandardCharsets.UTF_8).replace("\ufeff", "").trim();
            if (encoding.equals("65001")) encoding = "UTF-8";
            else if (encoding.matches("125[0-8]")) encoding = "windows-" + encoding;
            try { charset = Charset.forName(encoding); }
            catch (IllegalArgumentException error) {
                throw new IOException("Unsupported .cpg encoding. Export the source DBF as UTF-8.");
            }

            int offset = 32;
            // Starts at 1 for the deletion flag byte that begins each row, so the field widths
            // must add up to the header's row width.
            int computedWidth = 1;
            while (offset < start && data[offset] != 0x0D) {
                // Each descriptor and the terminator after it must fit before the data start, and
                // a 34th descriptor is rejected.
                if (offset + 32 >= start || fields.size() == 33) {
                    throw new IOException("Use a valid .dbf with up to 32 fields plus feature_id.");
                }
                String name = new String(data, offset, 11, StandardCharsets.US_ASCII).split("\\x00", 2)[0].trim();
                int fieldWidth = Byte.toUnsignedInt(data[offset + 16]);
                int decimals = Byte.toUnsignedInt(data[offset + 17]);
                char dbfType = (char) data[offset + 11];
                // C fields become text. N and F fields with at most 15 decimals and width at most
                // 32 become integer when they have no decimals and decimal otherwise. Any other
                // type throws.
                DigitizerLayer.Kind kind = dbfType == 'C' ? DigitizerLayer.Kind.TEXT
                        : (dbfType == 'N' || dbfType == 'F') && decimals <= 15 && fieldWidth <= 32
                        ? (decimals == 0 ? DigitizerLayer.Kind.INTEGER : DigitizerLayer.Kind.DECIMAL) : null;
                if (kind == null) throw new IOException("Unsupported DBF field: " + name + ". Use Text, Integer, or Decimal (up to 15 places).");
                if (fieldWidth < 1) throw new IOException("Invalid DBF field length.");
                computedWidth += fieldWidth;
                // A decimal field takes the larger of its kind's width and the DBF width, and
                // keeps its decimal count.
                fields.add(kind == DigitizerLayer.Kind.DECIMAL ? new DigitizerLayer.Field(name, kind, Math.max(kind.width, fieldWidth), decimals)
                        : new DigitizerLayer.Field(name, kind));
                widths.add(fieldWidth);
                offset += 32;
            }
            // Besides the width sum, the 0x0D terminator must actually be present before the data
            // start.
            if (computedWidth != width || offset >= start || data[offset] != 0x0D) {
                throw new IOException("Invalid DBF row layout.");
            }
        }

        /**
         * Decodes one row into one normalized string per field, in field order; record must be
         * below the count given to the constructor.
         */
        List<String> row(int record) throws IOException {
            int recordStart = start + record * width;
            // Only rows flagged 0x20 (not deleted) are accepted; a deleted row stops the import.
            if (data[recordStart++] != 0x20) throw new IOException("Compact deleted DBF rows before import.");
            List<String> values = new ArrayList<>();
            int offset = recordStart;
            for (int index = 0; index < fields.size(); index++) {
                int length = widths.get(index);
                try {
                    // A fresh decoder reports malformed input as CharacterCodingException. That
                    // error and an IllegalArgumentException from normalize both become an
                    // IOException naming the 1-based row and the field.
                    String value = charset.newDecoder().decode(ByteBuffer.wrap(data, offset, length)).toString();
                    values.add(fields.get(index).normalize(value));
                    offset += length;
                } catch (CharacterCodingException |
                         IllegalArgumentException error) {
                    String field = fields.get(index).name;
                    throw new IOException("Invalid value in row " + (record + 1)
                            + ", field " + field + ". Check encoding and field width.");
                }
            }
            return values;
        }
    }

    /**
     * Reads the .prj text to find the datum and, for projected systems, the UTM zone and
     * hemisphere; zone 0 means geographic coordinates.
     */
    private static final class ShapeCrs {
        final int zone; final boolean south; final boolean myanmar;

        ShapeCrs(byte[] prj) throws IOException {
            if (prj == null) throw new IOException("Include the .prj file in the shapefile ZIP.");
            // Matching is done on uppercased text, and spaces become underscores for the datum
            // check, so "Myanmar Datum 2000" and "MYANMAR_DATUM_2000" both match.
            String wkt = new String(prj, StandardCharsets.UTF_8).toUpperCase(Locale.ROOT);
            myanmar = wkt.replace(' ', '_').contains("MYANMAR_DATUM_2000");
            // Any other system must mention WGS 84 or WGS 1984, with an underscore or a space, or
            // it is rejected.
            if (!myanmar && !wkt.matches("(?s).*WGS[_ ](?:19)?84.*")) {
                throw new IOException("Use WGS 84 or Myanmar Datum 2000.");
            }
            // Without a PROJCS or PROJCRS keyword the system is taken as geographic.
            if (!wkt.contains("PROJCS") && !wkt.contains("PROJCRS")) {
                zone = 0;
                south = false;
            } else {
                // Takes the first match, e.g. "UTM_ZONE_47N" gives zone 47, northern hemisphere.
                Matcher matcher = Pattern.compile("UTM[_ ]ZONE[_ ](\\d+)[_ ]*(N|S)").matcher(wkt);
                if (!matcher.find()) {
                    throw new IOException(
                            "Use a supported UTM projection or reproject to WGS 84 latitude/longitude.");
                }
                zone = Integer.parseInt(matcher.group(1));
                south = matcher.group(2).equals("S");
                // Myanmar Datum 2000 is accepted only for zones 46N and 47N.
                if (myanmar && (south || (zone != 46 && zone != 47))) {
                    throw new IOException("Myanmar Datum 2000 supports 46N and 47N.");
                }
            }
        }
    }

    /**
     * Accepts a FeatureCollection with exactly one feature whose geometry is a Polygon or a
     * one-member MultiPolygon with only an outer ring, and converts it to an area-of-interest
     * polygon.
     */
    static SurveyGeometry aoi(JSONObject geojson) throws JSONException {
        JSONArray features = geojson.getJSONArray("features");
        if (features.length() != 1) throw new IllegalArgumentException("Use a file containing one AOI polygon.");
        JSONObject geometry = features.getJSONObject(0).getJSONObject("geometry");
        JSONArray rings = geometry.getJSONArray("coordinates");
        if (geometry.getString("type").equals("MultiPolygon") && rings.length() == 1) {
            rings = rings.getJSONArray(0);
        } else if (!geometry.getString("type").equals("Polygon")) {
            throw new IllegalArgumentException("Use one AOI polygon.");
        }
        if (rings.length() != 1) throw new IllegalArgumentException("Use an AOI polygon without holes.");
        SurveyGeometry aoi = new SurveyGeometry(SurveyGeometry.Type.POLYGON);
        JSONArray ring = rings.getJSONArray(0);
        int count = ring.length();
        // A repeated closing coordinate is dropped by comparing the JSON text of the first and
        // last pairs, e.g. five pairs with the last equal to the first give four corners.
        if (count > 1 && ring.getJSONArray(0).toString().equals(ring.getJSONArray(count - 1).toString())) count--;
        // The vertex limit is checked after the closing point is dropped.
        if (count > SurveyGeometry.MAX_VERTICES) throw new IllegalArgumentException("Simplify the AOI to 3,000 corners or fewer.");
        for (int i = 0; i < count; i++) {
            JSONArray coordinate = ring.getJSONArray(i);
            aoi.append(new SurveyGeometry.Vertex(coordinate.getDouble(0), coordinate.getDouble(1)));
        }
        // The final validation runs only after all corners are appended.
        String error = aoi.validationError();
        if (error != null) throw new IllegalArgumentException(error);
        return aoi;
    }
}
