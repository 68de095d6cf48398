/*
 * Loads a GeoJSON document into projected vertex arrays, gives each feature a colour class from
 * one attribute, and draws, filters, selects, hit-tests and exports those features. Reading the
 * input builds Feature objects made of Parts holding flat x/y arrays. Layer-wide bounds and a
 * vertex count capped at 250,000 are tracked along the way, and then a default one-class style is
 * applied. The legend map, the filter fields and the selection BitSet are shared state. Because
 * draw, identify, rows, tableCsv and selectedGeoJson all call matches, one filter change affects
 * drawing, hit tests, tables and exports together. Row numbers everywhere are indexes into
 * features.
 */
package mm.geomap.fieldcollector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GeoJsonLayer {
    /**
     * Cap on the total number of positions over all paths of the layer, checked by readPath
     * against the running vertices count.
     */
    private static final int MAX_VERTICES = 250_000;
    /**
     * OTHER colours the missing-value classes and any legend key that draw cannot find; GRADUATED
     * colours interval i of a graduated style.
     */
    private static final int OTHER = 0xFF687583, GRADUATED[] = {0xFFCBEBF2, 0xFF90CBDC, 0xFF50A3BC, 0xFF23748E, 0xFF104C63};
    // Part types; a point or line path needs at least type + 1 vertices.
    private static final int POINT = 0, LINE = 1, POLYGON = 2;
    /**
     * Names of attributes holding a string, number or boolean in at least one kept feature, sorted
     * case-insensitively; this fixes the CSV column order.
     */
    final List<String> fields = new ArrayList<>();
    final List<Feature> features = new ArrayList<>();
    /**
     * Reparsed from the root's text, so it is a separate object from the root passed in.
     */
    final JSONObject source;
    private final Set<String> fieldNames = new LinkedHashSet<>();
    /**
     * Bounds in zoom-0 map units; they start empty (infinite) and grow in readPath. firstX is the
     * x of the layer's very first vertex, the anchor used to unwrap the first vertex of every
     * later path.
     */
    private double minX = Double.POSITIVE_INFINITY, minY = minX, maxX = -minX, maxY = -minX, firstX;
    /**
     * Running count of positions read so far over all paths; readPath uses it for the cap and to
     * detect the first vertex.
     */
    private int vertices;
    private String styleField, labelField;
    private boolean graduated;
    /**
     * An empty filterValue turns filtering off; an empty filterField searches the whole attribute
     * object.
     */
    String filterField = "", filterOperator = "contains", filterValue = "";
    /**
     * Zoom limits are inclusive for both the features and their labels.
     */
    int minZoom, maxZoom = 22, labelMinZoom, labelMaxZoom = 22;
    float haloWidth = 3;
    /**
     * Bit i marks feature row i as selected.
     */
    private final BitSet selected = new BitSet();
    float pointRadius = 4, lineWidth = 2.7f, polygonFill = .42f, labelSize = 11;
    /**
     * The paint and path are shared by every draw call and reset for each part.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Legend key to ARGB colour; insertion order is the order of the classes.
     */
    private final Map<String, Integer> legend = new LinkedHashMap<>();

    GeoJsonLayer(JSONObject root) throws JSONException {
        source = new JSONObject(root.toString());
        // Any non-null crs member rejects the whole document, whatever its value.
        if (!root.isNull("crs")) throw new JSONException("Re-export as WGS 84 GeoJSON with no custom CRS.");
        if ("FeatureCollection".equals(root.getString("type"))) {
            JSONArray items = root.getJSONArray("features");
            // The feature count is checked before any feature is read.
            if (items.length() > 20_000)
                throw new JSONException("Select a layer with up to 20,000 features.");
            for (int i = 0; i < items.length(); i++) readFeature(items.getJSONObject(i));
        } else if ("Feature".equals(root.getString("type")))
            readFeature(root);
        else {
            // A bare geometry gets a synthetic feature with empty properties and a built original,
            // so export and polygon work on it like on a real feature.
            Feature feature = new Feature(new JSONObject());
            feature.original = new JSONObject().put("type", "Feature")
                    .put("properties", feature.attributes).put("geometry", root);
            readGeometry(root, feature.parts, 0);
            if (!feature.parts.isEmpty()) features.add(feature);
        }
        // Reached when every feature was skipped for lacking a geometry object or for having only
        // empty parts.
        if (features.isEmpty()) throw new JSONException("No drawable GeoJSON features found.");
        fields.addAll(fieldNames);
        fields.sort(String.CASE_INSENSITIVE_ORDER);
        // The default style puts every feature in the single class "All features".
        style(null, false);
    }

    /**
     * Buffers the whole stream in memory, then parses it as UTF-8 JSON.
     */
    static GeoJsonLayer read(InputStream input) throws IOException, JSONException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // The limit is checked before each write, so the buffer never passes 12,000,000 bytes;
            // a file of exactly that size is still accepted.
            if (output.size() + read > 12_000_000)
                throw new IOException("Select a GeoJSON file under 12 MB.");
            output.write(buffer, 0, read);
        }
        String text = new String(output.toByteArray(), StandardCharsets.UTF_8);
        // A leading byte-order mark would otherwise be the first character the JSON parser sees.
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        return new GeoJsonLayer(new JSONObject(text));
    }

    /**
     * Features with no geometry object, or whose geometry gives no non-empty part, are dropped
     * without an error, and their attributes add no field names.
     */
    private void readFeature(JSONObject json) throws JSONException {
        JSONObject geometry = json.optJSONObject("geometry");
        if (geometry == null) return;
        JSONObject props = json.optJSONObject("properties");
        Feature feature = new Feature(props != null ? props : new JSONObject());
        // The input object is kept as is; selectedGeoJson exports it and polygon reads its raw
        // coordinates.
        feature.original = json;
        readGeometry(geometry, feature.parts, 0);
        if (feature.parts.isEmpty()) return;
        Iterator<String> names = feature.attributes.keys();
        while (names.hasNext()) {
            String name = names.next();
            Object value = feature.attributes.opt(name);
            // Only scalar values make a column; nested objects and arrays do not.
            if (value instanceof String || value instanceof Number || value instanceof Boolean)
                fieldNames.add(name);
        }
        features.add(feature);
    }

    /**
     * Flattens the geometry into parts; members of a GeometryCollection are appended to the same
     * list, one level deeper each time.
     */
    private void readGeometry(JSONObject geometry, List<Part> parts, int depth)
            throws JSONException {
        // Allows up to 13 levels: depths 0 to 12.
        if (depth > 12)
            throw new JSONException("GeoJSON geometry collections are nested too deeply.");
        String type = geometry.getString("type");
        if ("GeometryCollection".equals(type)) {
            JSONArray parsed = geometry.getJSONArray("geometries");
            for (int i = 0; i < parsed.length(); i++) readGeometry(parsed.getJSONObject(i), parts, depth + 1);
            return;
        }
        JSONArray coordinates = geometry.getJSONArray("coordinates");
        switch (type) {
            // A single position is wrapped in a one-element array so it goes through the same
            // reader as MultiPoint.
            case "Point" -> addPart(parts, POINT, new JSONArray().put(coordinates));
            case "MultiPoint" -> addPart(parts, POINT, coordinates);
            case "LineString" -> addPart(parts, LINE, coordinates);
            case "MultiLineString" -> {
                for (int i = 0; i < coordinates.length(); i++)
                    addPart(parts, LINE, coordinates.getJSONArray(i));
            }
            case "Polygon" -> addPolygon(parts, coordinates);
            case "MultiPolygon" -> {
                for (int i = 0; i < coordinates.length(); i++) addPolygon(parts, coordinates.getJSONArray(i));
            }
            // An unknown type fails the whole layer, not just this feature.
            default -> throw new JSONException("Unsupported GeoJSON geometry: " + type);
        }
    }

    /**
     * Empty coordinate arrays add nothing. The minimum is type + 1, so a point path needs 1
     * position and a line needs 2.
     */
    private void addPart(List<Part> parts, int type, JSONArray array) throws JSONException {
        if (array.length() == 0) return;
        parts.add(new Part(type, Collections.singletonList(readPath(array, type + 1))));
    }

    /**
     * Each ring becomes one path of the part and needs at least 4 positions, the closing repeat
     * included; an empty rings array adds nothing.
     */
    private void addPolygon(List<Part> parts, JSONArray rings) throws JSONException {
        if (rings.length() == 0) return;
        List<double[]> paths = new ArrayList<>();
        for (int r = 0; r < rings.length(); r++) paths.add(readPath(rings.getJSONArray(r), 4));
        parts.add(new Part(POLYGON, paths));
    }

    /**
     * Returns positions as a flat array [x0, y0, x1, y1, ...] and updates the layer bounds and
     * vertex count.
     */
    private double[] readPath(JSONArray array, int minimum) throws JSONException {
        if (array.length() < minimum) throw new JSONException("A feature has too few coordinates.");
        // Written as a subtraction against the remaining room: with 249,990 vertices already read,
        // a path of 20 positions fails because 20 > 10.
        if (array.length() > MAX_VERTICES - vertices)
            throw new JSONException("Simplify the layer to 250,000 vertices or fewer.");
        double[] values = new double[array.length() * 2];
        // Every path after the layer's first vertex starts unwrapping from firstX, so all features
        // settle near the same world copy.
        double previous = vertices == 0 ? Double.NaN : firstX;
        for (int i = 0; i < array.length(); i++) {
            JSONArray vertex = array.getJSONArray(i);
            // Any third value such as altitude is ignored.
            double longitude = vertex.getDouble(0), latitude = vertex.getDouble(1);
            if (!Double.isFinite(longitude) || !Double.isFinite(latitude) ||
                    Math.abs(longitude) > 180 || Math.abs(latitude) > 90)
                throw new JSONException("Use WGS 84 longitude and latitude in decimal degrees.");
            double x = MapCoordinates.x(longitude, 0);
            // Unwrap x relative to the previous vertex so paths stay continuous across the antimeridian.
            if (Double.isFinite(previous)) x = previous + Math.IEEEremainder(x - previous, 256);
            if (vertices++ == 0) firstX = x;
            previous = x;
            double y = MapCoordinates.y(latitude, 0);
            values[i * 2] = x;
            values[i * 2 + 1] = y;
            // Bounds use the unwrapped x, so they can extend past a single world width.
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        return values;
    }

    ObservationMap.Viewport viewport(int width, int height, float tileScale) {
        return viewport(minX, minY, maxX, maxY, width, height, tileScale);
    }
    /**
     * Fits the combined extent of all drawn layers, vector or raster, and returns null when none
     * is drawn.
     */
    static ObservationMap.Viewport visibleViewport(List<VisualizerLayer> layers, int width,
            int height, float tileScale) {
        double world = MapCoordinates.worldSize(0), minWest = Double.POSITIVE_INFINITY,
                maxEast = Double.NEGATIVE_INFINITY, minTop = Double.POSITIVE_INFINITY,
                maxBottom = Double.NEGATIVE_INFINITY, reference = Double.NaN;
        for (VisualizerLayer layer : layers) {
            if (!layer.isDrawn()) continue;
            GeoJsonLayer vector = layer.data;
            GeoReference.Preview raster = layer.raster;
            // For a raster, top is its north edge and bottom its south edge, matching the vector
            // minY and maxY.
            double west = vector == null ? raster.west : vector.minX,
                    east = vector == null ? raster.east : vector.maxX,
                    top = vector == null ? raster.north : vector.minY,
                    bottom = vector == null ? raster.south : vector.maxY,
                    center = (west + east) / 2;
            if (Double.isNaN(reference)) reference = center;
            // Shifts the layer by whole world widths so its centre lies nearest the first layer's.
            // Example: world 256, reference 10, centre 250 gives remainder -16 and offset -16 + 10
            // - 250 = -256, one world to the left.
            double offset = Math.IEEEremainder(center - reference, world)
                    + reference - center;
            minWest = Math.min(minWest, west + offset);
            maxEast = Math.max(maxEast, east + offset);
            // Vertical bounds need no shift, since only x wraps.
            minTop = Math.min(minTop, top);
            maxBottom = Math.max(maxBottom, bottom);
        }
        return Double.isNaN(reference)
                ? null : viewport(minWest, minTop, maxEast, maxBottom, width, height, tileScale);
    }

    int vertexCount() {
        return vertices;
    }

    private static ObservationMap.Viewport viewport(double west, double top, double east,
            double bottom, int width, int height, float tileScale) {
        // Zoom-0 span per screen pixel, fitted to 80% of the view. Example: span 1, width 800,
        // tileScale 2 gives 1 * 2 / 640 = 0.003125.
        double tiles = Math.max((east - west) * tileScale / Math.max(1, width * .8),
                (bottom - top) * tileScale / Math.max(1, height * .8));
        // The zoom is floor(-log2(tiles)) clamped to 2..19; the example 0.003125 gives 8.32, so
        // zoom 8. A zero span, such as a single point, uses zoom 16.
        int zoom = tiles == 0 ? 16 : Math.max(2, Math.min(19, (int)
                Math.floor(-Math.log(tiles) / Math.log(2))));
        // The returned centre is in pixels at the chosen zoom: zoom-0 units times 2^zoom.
        double scale = 1 << zoom;
        return new ObservationMap.Viewport((west + east) * scale / 2,
                (top + bottom) * scale / 2, zoom);
    }

    /**
     * Returns null for a null field, a missing key or a non-scalar value.
     */
    private static Object scalar(Feature feature, String field) {
        Object value = field == null ? null : feature.attributes.opt(field);
        return value instanceof String || value instanceof Number || value instanceof Boolean ?
                value : null;
    }

    /**
     * Categorical styling: one legend class per distinct value text, plus a missing class when
     * needed. A true graduatedStyle delegates, and that path can return false.
     */
    boolean style(String field, boolean graduatedStyle) {
        styleField = field;
        graduated = graduatedStyle;
        if (graduatedStyle) return graduatedStyle(field);
        legend.clear();
        // A TreeSet sorts the distinct values as text, so "10" comes before "9".
        Set<String> values = new TreeSet<>();
        boolean missing = false;
        for (Feature feature : features) {
            Object value = scalar(feature, field);
            if (field == null) values.add("All features");
            else if (value == null) missing = true;
            else values.add(String.valueOf(value));
        }
        CategoricalColors colors = new CategoricalColors(OTHER);
        for (String value : values) legend.put(value, colors.next());
        String missingLabel = "No value";
        while (values.contains(missingLabel)) missingLabel += " (missing)";
        if (missing) legend.put(missingLabel, OTHER);
        // A second pass is needed because missingLabel is only known after all values are seen.
        for (Feature feature : features) {
            Object value = scalar(feature, field);
            feature.legendKey = field == null ? "All features" : value == null ? missingLabel :
                    String.valueOf(value);
        }
        return true;
    }

    /**
     * Splits the numeric range into equal intervals. It returns false and leaves the legend
     * untouched when no feature has a finite value.
     */
    private boolean graduatedStyle(String field) {
        double minimum = Double.POSITIVE_INFINITY, maximum = Double.NEGATIVE_INFINITY;
        for (Feature feature : features) {
            double value = numeric(feature, field);
            if (Double.isFinite(value)) {
                minimum = Math.min(minimum, value);
                maximum = Math.max(maximum, value);
            }
        }
        double range = maximum - minimum;
        if (!Double.isFinite(range)) return false;
        legend.clear();
        // When all values are equal there is a single class, labelled with that value.
        int intervals = range > 0 ? GRADUATED.length : 1;
        String[] labels = new String[intervals];
        for (int i = 0; i < intervals; i++) {
            // Example: minimum 0 and maximum 10 give [0, 2), [2, 4), [4, 6), [6, 8) and [8, 10],
            // with only the last one closed.
            double first = minimum + i / (double) intervals * range;
            double last = minimum + (i + 1) / (double) intervals * range;
            String label = intervals == 1 ? format(first) : "[" + format(first) + ", "
                    + format(last) + (i + 1 == intervals ? "]" : ")");
            legend.put(label, GRADUATED[i]);
            labels[i] = label;
        }
        for (Feature feature : features) {
            double value = numeric(feature, field);
            if (!Double.isFinite(value)) {
                feature.legendKey = "No numeric value";
                // Added only when some feature lacks a number, so it comes after the interval
                // classes.
                legend.put("No numeric value", OTHER);
            } else {
                // Value 3 of 0..10 gives 3 / 10 * 5 = 1.5, so class 1. The maximum 10 gives 5,
                // which is clamped to 4.
                int classIndex = range == 0 ? 0 : Math.min(intervals - 1,
                        (int) ((value - minimum) / range * intervals));
                feature.legendKey = labels[classIndex];
            }
        }
        return true;
    }

    /**
     * Numbers are used directly, and strings are parsed after trimming. Anything else, or an
     * unparseable string, gives NaN, which callers treat as no value.
     */
    private static double numeric(Feature feature, String field) {
        Object value = scalar(feature, field);
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof String) try {
            return Double.parseDouble(((String) value).trim());
        } catch (NumberFormatException ignored) {
        }
        return Double.NaN;
    }

    private static String format(double value) {
        // Seven significant digits with a dot separator whatever the device locale; 2 prints as
        // "2.000000".
        return String.format(Locale.US, "%.7g", value);
    }

    Map<String, Integer> legend() {
        // Returns the live map, so callers see later restyles and colour changes.
        return legend;
    }

    void setClassColor(String key, int color) {
        // Unknown keys are ignored, so no class is ever added here.
        if (legend.containsKey(key)) legend.put(key, color);
    }

    void setLabels(String field) {
        labelField = field;
    }

    /**
     * centerX and topY are pixel positions at the given zoom. Each feature that passes the filter
     * is drawn with its legend colour, and its label is placed at its first vertex that falls on
     * screen.
     */
    void draw(Canvas canvas, double centerX, double topY, float width, int zoom,
            float tileScale, float density, float alpha) {
        double scale = 1 << zoom, worldWidth = MapCoordinates.worldSize(zoom);
        // Nothing is drawn outside the inclusive zoom range, or when the opacity rounds to 0.
        if (zoom < minZoom || zoom > maxZoom) return;
        int opacity = Math.round(255 * alpha);
        if (opacity == 0) return;
        // The bottom of the clip bounds serves as the visible height for the label anchor test.
        int height = canvas.getClipBounds().bottom;
        for (Feature feature : features) {
            if (!matches(feature)) continue;
            int color = legend.getOrDefault(feature.legendKey, OTHER);
            float labelX = 0, labelY = 0;
            boolean anchored = false;
            for (Part part : feature.parts) {
                path.reset();
                path.setFillType(Path.FillType.EVEN_ODD);
                double referenceX = part.paths.get(0)[0] * scale;
                // Puts each part on the world copy nearest the view centre, judged by its first
                // vertex; every vertex then moves by the same amount, so the part stays in one
                // piece.
                double displayReference = Math.IEEEremainder(referenceX - centerX, worldWidth);
                for (double[] values : part.paths) {
                    for (int i = 0; i < values.length; i += 2) {
                        double mapX = displayReference + values[i] * scale - referenceX;
                        float x = width / 2f + (float) (mapX * tileScale);
                        float y = (float) (tileScale
                                * (values[i + 1] * scale - topY));
                        // The label anchor is the feature's first vertex that lies on screen; a
                        // feature with none gets no label.
                        if (!anchored && x >= 0 && x <= width && y >= 0 && y <= height) {
                            anchored = true;
                            labelX = x;
                            labelY = y;
                        }
                        if (part.type == POINT) {
                            paint.setStyle(Paint.Style.FILL);
                            paint.setColor(Color.WHITE);
                            paint.setAlpha(opacity);
                            // A white disc 1.5 units wider is drawn first, leaving a rim around
                            // the coloured point.
                            canvas.drawCircle(x, y, (pointRadius + 1.5f) * density, paint);
                            paint.setColor(color);
                            paint.setAlpha(opacity);
                            canvas.drawCircle(x, y, pointRadius * density, paint);
                        } else if (i == 0) path.moveTo(x, y);
                        else path.lineTo(x, y);
                    }
                    // Each ring is closed, and the even-odd fill type makes inner rings draw as
                    // holes.
                    if (part.type == POLYGON) path.close();
                }
                if (part.type == POINT) continue;
                paint.setColor(color);
                if (part.type == POLYGON) {
                    paint.setStyle(Paint.Style.FILL);
                    // The fill uses the layer opacity scaled by polygonFill, while the outline
                    // below uses full layer opacity.
                    paint.setAlpha(Math.round(opacity * polygonFill));
                    canvas.drawPath(path, paint);
                }
                paint.setStyle(Paint.Style.STROKE);
                // Polygon outlines are thinner: the default 2.7 times 0.5925926 is about 1.6.
                paint.setStrokeWidth((part.type == POLYGON ?
                        lineWidth * .5925926f : lineWidth) * density);
                paint.setAlpha(opacity);
                canvas.drawPath(path, paint);
            }
            Object value = scalar(feature, labelField);
            if (!anchored || value == null || zoom < labelMinZoom || zoom > labelMaxZoom) continue;
            // Runs of whitespace collapse to one space; longer labels keep 47 characters plus an
            // ellipsis, 48 in all.
            String label = String.valueOf(value).replaceAll("\\s+", " ");
            if (label.length() > 48) label = label.substring(0, 47) + "…";
            paint.setTextSize(labelSize * density);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(haloWidth * density);
            paint.setColor(Color.WHITE);
            // The white halo stroke is drawn first and the dark fill on top, both offset up and
            // right of the point radius.
            if (haloWidth > 0) canvas.drawText(label, labelX + (pointRadius + 2) * density,
                    labelY - (pointRadius + 1) * density, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF102538);
            canvas.drawText(label, labelX + (pointRadius + 2) * density,
                    labelY - (pointRadius + 1) * density, paint);
        }
    }

    boolean matches(Feature feature) {
        if (filterValue.isEmpty()) return true;
        // With no field chosen, the whole attribute object's JSON text is searched, keys included.
        String value = filterField.isEmpty() ? feature.attributes.toString() :
                feature.attributes.optString(filterField, "");
        if ("=".equals(filterOperator)) return value.equalsIgnoreCase(filterValue);
        if ("contains".equals(filterOperator))
            return value.toLowerCase(Locale.ROOT).contains(filterValue.toLowerCase(Locale.ROOT));
        // Any operator other than "=" or "contains" compares numbers: ">=" as written, and
        // anything else as "<=". Non-numeric text on either side fails the match.
        try {
            double left = Double.parseDouble(value), right = Double.parseDouble(filterValue);
            return Double.isFinite(left) && Double.isFinite(right) && (">=".equals(filterOperator) ?
                    left >= right : left <= right);
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Indexes of the features that pass the current filter, in layer order.
     */
    List<Integer> rows() {
        List<Integer> output = new ArrayList<>();
        for (int i = 0; i < features.size(); i++) if (matches(features.get(i))) output.add(i);
        return output;
    }

    JSONObject attributes(int row) {
        return features.get(row).attributes;
    }

    boolean selected(int row) {
        return selected.get(row);
    }

    void select(int row, boolean value) {
        selected.set(row, value);
    }

    /**
     * Replaces the whole selection with the filtered rows.
     */
    void selectFiltered() {
        selected.clear();
        for (int row : rows()) selected.set(row);
    }

    /**
     * Exports features that are both selected and pass the current filter, as a FeatureCollection
     * of their original objects.
     */
    JSONObject selectedGeoJson() throws JSONException {
        JSONArray output = new JSONArray();
        for (int row : rows()) {
            if (selected.get(row) && features.get(row).original != null)
                output.put(features.get(row).original);
        }
        if (output.length() == 0)
            throw new JSONException("Select at least one drawable feature.");
        return new JSONObject().put("type", "FeatureCollection").put("features", output);
    }

    String tableCsv(boolean selectedOnly) {
        // Columns are feature_index, holding the 1-based row number, followed by the sorted
        // fields.
        StringBuilder output = new StringBuilder("feature_index");
        for (String field : fields) output.append(',').append(csv(field));
        output.append('\n');
        for (int row : rows()) {
            if (selectedOnly && !selected.get(row)) continue;
            output.append(row + 1);
            for (String field : fields)
                output.append(',').append(csv(features.get(row).attributes.optString(field, "")));
            output.append('\n');
        }
        return output.toString();
    }

    private static String csv(String value) {
        // Every value is quoted, with quotes doubled: He said "hi" becomes "He said ""hi""".
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    JSONObject savedStyle() throws JSONException {
        JSONObject colors = new JSONObject();
        for (Map.Entry<String, Integer> entry : legend.entrySet()) colors.put(entry.getKey(), entry.getValue());
        // org.json drops keys whose value is null, so a null style or label field is omitted and
        // restoreStyle reads it back as null.
        return new JSONObject().put("field", styleField).put("graduated", graduated)
                .put("labels", labelField).put("colors", colors).put("radius", pointRadius)
                .put("width", lineWidth).put("fill", polygonFill).put("size", labelSize)
                .put("halo", haloWidth).put("min", minZoom).put("max", maxZoom)
                .put("labelMin", labelMinZoom).put("labelMax", labelMaxZoom)
                .put("filterField", filterField).put("operator", filterOperator)
                .put("value", filterValue);
    }

    /**
     * Rebuilds the legend from the saved field first, then reapplies saved colours only for keys
     * that still exist; missing settings fall back to the field defaults.
     */
    void restoreStyle(JSONObject style) {
        style(style.optString("field", null), style.optBoolean("graduated"));
        setLabels(style.optString("labels", null));
        JSONObject colors = style.optJSONObject("colors");
        if (colors != null) for (String key : new ArrayList<>(legend.keySet()))
            if (colors.has(key)) legend.put(key, colors.optInt(key));
        pointRadius = (float) style.optDouble("radius", 4);
        lineWidth = (float) style.optDouble("width", 2.7);
        polygonFill = (float) style.optDouble("fill", .42);
        labelSize = (float) style.optDouble("size", 11);
        haloWidth = (float) style.optDouble("halo", 3);
        minZoom = style.optInt("min", 0);
        maxZoom = style.optInt("max", 22);
        labelMinZoom = style.optInt("labelMin", 0);
        labelMaxZoom = style.optInt("labelMax", 22);
        filterField = style.optString("filterField", "");
        filterOperator = style.optString("operator", "contains");
        filterValue = style.optString("value", "");
    }

    /**
     * Returns the attribute text of the topmost feature whose part contains the point or lies
     * within tolerance of it, in zoom-0 units, or null if none does. The search runs from the last
     * feature back because later features are drawn on top.
     */
    String identify(SurveyGeometry.Vertex world, double tolerance) {
        double x = MapCoordinates.x(world.x, 0), y = MapCoordinates.y(world.y, 0);
        for (int row = features.size() - 1; row >= 0; row--) {
            Feature feature = features.get(row);
            if (!matches(feature)) continue;
            for (Part part : feature.parts) {
                boolean inside = false, near = false;
                for (double[] values : part.paths) {
                    // The query x is moved to the world copy nearest this path's first vertex.
                    double rowX = values[0] + Math.IEEEremainder(x - values[0], 256);
                    // Even-odd ray test: previous starts at the last vertex, so the edge closing
                    // the ring is tested too.
                    int previous = values.length - 2;
                    boolean crossed = false;
                    for (int current = 0; current < values.length; current += 2) {
                        if (part.type == POLYGON &&
                                ((values[previous + 1] > y) != (values[current + 1] > y)) &&
                                rowX < (values[current] - values[previous]) *
                                        (y - values[previous + 1]) /
                                        (values[current + 1] - values[previous + 1]) + values[previous])
                            crossed = !crossed;
                        previous = current;
                    }
                    // XOR over the rings means a point inside a hole counts as outside.
                    inside ^= crossed;
                    for (int i = 0; i < values.length; i += 2) {
                        double distance = Math.hypot(rowX - values[i], y - values[i + 1]);
                        // Lines and polygons measure to each segment ending at vertex i, with the
                        // projection clamped to the segment; 1e-30 guards zero-length segments.
                        // Points, and i = 0, use plain vertex distance.
                        if (part.type != POINT && i >= 2) {
                            double x0 = values[i - 2], y0 = values[i - 1];
                            double dx = values[i] - x0, dy = values[i + 1] - y0;
                            double ratio = Math.max(0, Math.min(1, ((rowX - x0) * dx + (y - y0) * dy)
                                    / Math.max(1e-30, dx * dx + dy * dy)));
                            distance = Math.hypot(rowX - x0 - ratio * dx, y - y0 - ratio * dy);
                        }
                        near |= distance <= tolerance;
                    }
                }
                if (inside || near)
                    return "Feature " + (row + 1) + "\n" + feature.attributes.toString();
            }
        }
        return null;
    }

    /**
     * Builds an area of interest from the feature's raw longitude and latitude, not the projected
     * arrays. Only a one-ring Polygon is accepted.
     */
    SurveyGeometry polygon(int row) throws JSONException {
        JSONObject original = features.get(row).original;
        if (original == null) throw new JSONException("Select a polygon feature layer.");
        JSONObject geometry = original.getJSONObject("geometry");
        if (!"Polygon".equals(geometry.getString("type")))
            throw new JSONException("Choose a simple Polygon feature.");
        JSONArray rings = geometry.getJSONArray("coordinates");
        if (rings.length() != 1)
            throw new JSONException("AOI holes are not supported. Use a single-ring polygon.");
        JSONArray ring = rings.getJSONArray(0);
        SurveyGeometry output = new SurveyGeometry(SurveyGeometry.Type.POLYGON);
        for (int i = 0; i < ring.length(); i++) {
            JSONArray pair = ring.getJSONArray(i);
            SurveyGeometry.Vertex vertex = new SurveyGeometry.Vertex(
                    pair.getDouble(0), pair.getDouble(1));
            // A final position that matches the first vertex is dropped: five positions forming a
            // closed ring give four vertices.
            if (i == ring.length() - 1 && !output.vertices.isEmpty() &&
                    vertex.matches(output.vertices.get(0))) continue;
            output.append(vertex);
        }
        return output;
    }

    /**
     * One input feature: its drawable parts, its properties object, the JSON kept for export, and
     * the legend class assigned by the last style call.
     */
    private static final class Feature {
        final List<Part> parts = new ArrayList<>();
        final JSONObject attributes;
        JSONObject original;
        String legendKey;

        Feature(JSONObject attributes) {
            this.attributes = attributes;
        }
    }

    /**
     * One drawable piece: a POINT, LINE or POLYGON type with its flat coordinate arrays; polygons
     * hold one array per ring, other types hold exactly one.
     */
    private static final class Part {
        final int type;
        final List<double[]> paths;

        Part(int type, List<double[]> paths) {
            this.type = type;
            this.paths = paths;
        }
    }
}
