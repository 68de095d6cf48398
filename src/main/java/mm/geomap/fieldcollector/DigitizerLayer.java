/*
 * Holds a user-defined vector layer (a geometry type, an ordered attribute schema and a list of
 * features) and stores each layer as one JSON file named by its UUID under the app's files
 * directory. Kind and Field turn typed user input into the canonical strings kept in
 * Feature.values. The constructor checks the layer name, case-insensitive field uniqueness and the
 * field count, and load rebuilds every layer through that constructor, so a saved file that breaks
 * those rules fails to load. save writes a layer through AtomicFile in the shape load reads back,
 * and load returns all layers sorted by name.
 */
package mm.geomap.fieldcollector;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Custom vector layer saved in the app’s private storage. */
final class DigitizerLayer {
    /**
     * Each kind carries a default column width, a number of decimal places and a dbfType letter;
     * Field may override the width and decimals.
     */
    enum Kind {
        TEXT(254, 0, 'C'),
        INTEGER(11, 0, 'N'),
        DECIMAL(20, 6, 'N');

        final int width;
        final int decimals;
        final char dbfType;

        Kind(int width, int decimals, char dbfType) {
            this.width = width;
            this.decimals = decimals;
            this.dbfType = dbfType;
        }

        String normalize(String value) {
            return normalize(value, width, decimals);
        }

        /**
         * Returns the canonical string to store, or throws IllegalArgumentException with a message
         * suitable for the user; every number-format and scale failure is converted into that
         * exception.
         */
        String normalize(String value, int fieldWidth, int fieldDecimals) {
            String trimmed = value.trim();
            if (this == TEXT) {
                // Text is always checked against the kind's own byte limit.
                if (trimmed.getBytes(StandardCharsets.UTF_8).length > this.width) {
                    throw new IllegalArgumentException("Text is limited to 254 UTF-8 bytes.");
                }
                return trimmed;
            }
            // An empty numeric entry is kept as an empty string, meaning no value, rather than
            // being rejected.
            if (trimmed.isEmpty()) return "";
            try {
                // Integer.parseInt rejects values outside the 32-bit range and canonicalises the
                // text, so "+007" is stored as "7".
                if (this == INTEGER) return Integer.toString(Integer.parseInt(trimmed));
                // Only plain decimal notation is accepted; forms such as "1e3" or "5." are
                // rejected here, although BigDecimal alone would parse the first of them.
                if (!trimmed.matches("[+-]?(?:[0-9]+(?:\\.[0-9]+)?|\\.[0-9]+)")) {
                    throw new NumberFormatException();
                }
                // UNNECESSARY throws ArithmeticException instead of rounding: with 6 decimals,
                // "1.5" becomes "1.500000", but "1.2345678" is rejected.
                String normalized = new BigDecimal(trimmed)
                        .setScale(fieldDecimals, RoundingMode.UNNECESSARY).toPlainString();
                // The width check counts the sign and the decimal point, because the whole plain
                // string must fit the column.
                if (normalized.length() > fieldWidth) throw new NumberFormatException();
                return normalized;
            } catch (NumberFormatException | ArithmeticException error) {
                throw new IllegalArgumentException(this == INTEGER
                        ? "Enter a whole number in the 32-bit range."
                        : "Enter a number that fits " + fieldWidth
                                + " characters with up to " + fieldDecimals
                                + " decimal places.");
            }
        }
    }

    static final class Field {
        final String name;
        final Kind kind;
        final int width;
        final int decimals;

        Field(String name, Kind kind) {
            this(name, kind, kind.width, kind.decimals);
        }

        Field(String name, Kind kind, int width, int decimals) {
            // Names are 1–10 ASCII characters beginning with a letter; width and decimals are
            // accepted without checks.
            if (!name.matches("[A-Za-z][A-Za-z0-9_]{0,9}")) {
                throw new IllegalArgumentException(
                        "Field names use 1–10 ASCII letters, digits or underscores "
                                + "and start with a letter.");
            }
            this.name = name;
            this.kind = kind;
            this.width = width;
            this.decimals = decimals;
        }

        String normalize(String value) {
            return kind.normalize(value, width, decimals);
        }
    }

    /**
     * One digitised feature: its geometry, one value string per layer field, and its creation time
     * in epoch milliseconds.
     */
    static final class Feature {
        final SurveyGeometry geometry;
        final List<String> values;
        final long created;

        Feature(SurveyGeometry geometry, List<String> values) {
            this(geometry, values, System.currentTimeMillis());
        }

        Feature(SurveyGeometry geometry, List<String> values, long created) {
            this.geometry = geometry;
            // The values are copied into a new list, so later changes to the caller's list do not
            // alter the feature.
            this.values = new ArrayList<>(values);
            this.created = created;
        }
    }

    final String id, name;
    final SurveyGeometry.Type type;
    final List<Field> fields;
    /**
     * Mutable and owned by the layer, whereas fields is fixed after construction.
     */
    final List<Feature> features = new ArrayList<>();

    DigitizerLayer(String name, SurveyGeometry.Type type, List<Field> fields) {
        this(UUID.randomUUID().toString(), name, type, fields);
    }

    private DigitizerLayer(String id, String name, SurveyGeometry.Type type,
            List<Field> fields) {
        // Round-tripping through UUID rejects malformed IDs and stores them in canonical lowercase
        // form, which load then compares against the file name.
        this.id = UUID.fromString(id).toString();
        this.name = name.trim();
        if (this.name.isEmpty() || this.name.length() > 60) {
            throw new IllegalArgumentException("Enter a layer name of up to 60 characters.");
        }
        // Names are compared in lower case, so "Area" and "AREA" count as duplicates.
        HashSet<String> seen = new HashSet<>();
        for (Field field : fields) {
            if (!seen.add(field.name.toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException(
                        "Duplicate or reserved field name: " + field.name);
            }
        }
        // A user-defined feature_id column does not use up one of the 32 ordinary field slots.
        int maximumUserFields = seen.contains("feature_id") ? 33 : 32;
        if (fields.size() > maximumUserFields) {
            throw new IllegalArgumentException("Use up to 32 fields plus feature_id.");
        }
        this.type = type;
        this.fields = Collections.unmodifiableList(new ArrayList<>(fields));
    }

    /**
     * True when no field is named feature_id, compared case-insensitively.
     */
    boolean addsFeatureId() {
        for (Field field : fields) {
            if ("feature_id".equalsIgnoreCase(field.name)) return false;
        }
        return true;
    }

    private static File directory(Context context) {
        return new File(context.getFilesDir(), "digitizer");
    }

    /**
     * The copy has its own feature list but holds the same Feature objects, so adding or removing
     * features later does not affect it.
     */
    DigitizerLayer snapshot() {
        DigitizerLayer copy = new DigitizerLayer(id, name, type, fields);
        copy.features.addAll(features);
        return copy;
    }

    static List<DigitizerLayer> load(Context context) throws IOException, JSONException {
        List<DigitizerLayer> layers = new ArrayList<>();
        // listFiles returns null when the directory does not exist or cannot be read, and that
        // case yields an empty list.
        File[] files = directory(context).listFiles(
                (dir, fileName) -> fileName.endsWith(".json"));
        if (files == null) return layers;
        for (File file : files) {
            JSONObject root = new JSONObject(new String(
                    new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
            JSONArray schema = root.getJSONArray("fields");
            List<Field> fields = new ArrayList<>();
            for (int i = 0; i < schema.length(); i++) {
                JSONArray field = schema.getJSONArray(i);
                // Each schema entry is [name, kind, width, decimals]; the last two are optional
                // and default to the kind's own values.
                Kind kind = Kind.valueOf(field.getString(1));
                fields.add(new Field(
                        field.getString(0), kind,
                        field.optInt(2, kind.width), field.optInt(3, kind.decimals)));
            }
            DigitizerLayer layer = new DigitizerLayer(
                    root.getString("id"), root.getString("name"),
                    SurveyGeometry.Type.valueOf(root.getString("type")), fields);
            // A file whose name differs from its canonical ID aborts the whole load with an
            // exception rather than being skipped.
            if (!file.getName().equals(layer.id + ".json")) {
                throw new IOException("Invalid layer ID.");
            }
            JSONArray features = root.getJSONArray("features");
            for (int i = 0; i < features.length(); i++) {
                JSONObject feature = features.getJSONObject(i);
                JSONArray coordinates = feature.getJSONArray("coordinates");
                SurveyGeometry geometry;
                // Point layers read only the first coordinate pair; other types are parsed by
                // SurveyGeometry.fromJson.
                if (layer.type == SurveyGeometry.Type.POINT) {
                    JSONArray point = coordinates.getJSONArray(0);
                    geometry = new SurveyGeometry(layer.type);
                    geometry.append(new SurveyGeometry.Vertex(
                            point.getDouble(0), point.getDouble(1)));
                } else {
                    geometry = SurveyGeometry.fromJson(layer.type, coordinates);
                }
                JSONArray values = feature.getJSONArray("values");
                List<String> saved = new ArrayList<>();
                // Exactly one value is read per field: a shorter array throws JSONException, and
                // extra entries are ignored. Stored values are not normalised again.
                for (int j = 0; j < fields.size(); j++) saved.add(values.getString(j));
                // Features saved without a creation time get 0.
                layer.features.add(new Feature(geometry, saved, feature.optLong("created", 0)));
            }
            layers.add(layer);
        }
        // Sorting by name ignores case, so display order does not depend on file listing order.
        layers.sort(Comparator.comparing(
                (DigitizerLayer layer) -> layer.name, String.CASE_INSENSITIVE_ORDER));
        return layers;
    }

    /**
     * Writes the same JSON layout that load parses, replacing any earlier file for this layer ID.
     */
    void save(Context context) throws IOException, JSONException {
        JSONArray schema = new JSONArray();
        JSONArray saved = new JSONArray();
        for (Field field : fields) {
            schema.put(new JSONArray()
                    .put(field.name)
                    .put(field.kind.name())
                    .put(field.width)
                    .put(field.decimals));
        }
        for (Feature feature : features) {
            saved.put(new JSONObject()
                    .put("coordinates", feature.geometry.toJson())
                    .put("values", new JSONArray(feature.values))
                    .put("created", feature.created));
        }
        JSONObject root = new JSONObject()
                .put("id", id)
                .put("name", name)
                .put("type", type.name())
                .put("fields", schema)
                .put("features", saved);
        // The file name is derived from the ID, which is the name load checks.
        AtomicFile file = new AtomicFile(new File(directory(context), id + ".json"));
        FileOutputStream out = file.startWrite();
        try {
            out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (IOException | RuntimeException error) {
            // On any failure the partial write is discarded through failWrite, so the previous
            // saved file stays in place; the original exception is then rethrown.
            file.failWrite(out);
            throw error;
        }
    }
}
