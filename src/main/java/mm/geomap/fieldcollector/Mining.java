/*
 * Lists the survey modules, each with a title, a description and the geometry type it records, and
 * holds the checks used when importing assay CSVs and entering logged intervals. readAssays checks
 * the header, then parses each row into an Assay and rejects duplicates by normalized sample,
 * element and unit. checkIntervals validates pipe-separated From | To | Lithology lines against a
 * total depth or length.
 */
package mm.geomap.fieldcollector;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

enum Mining {
    SAMPLE("Sample Register", "Rock, soil and stream-sediment samples", SurveyGeometry.Type.POINT),
    TRENCH("Trench & Channel Logging", "Mapped trench traces and along-trench intervals", SurveyGeometry.Type.LINE),
    BOREHOLE("Drill Collar & Borehole Logs", "Collar positions and downhole intervals", SurveyGeometry.Type.POINT),
    MONITOR("Mine Site Monitoring", "Dated pit, stockpile, drainage and rehabilitation records", SurveyGeometry.Type.POLYGON),
    PARCEL("Real Estate Management", "Manage property boundaries, prices, contacts and photos. \u00b7 "
            + "\u1019\u103c\u1031\u1000\u103d\u1000\u103a\u1014\u101a\u103a\u1014\u102d\u1019\u102d\u1010\u103a\u104a \u1008\u1031\u1038\u1014\u103e\u102f\u1014\u103a\u1038\u104a \u1006\u1000\u103a\u101e\u103d\u101a\u103a\u101b\u1014\u103a\u1014\u103e\u1004\u1037\u103a \u1013\u102c\u1010\u103a\u1015\u102f\u1036\u1019\u103b\u102c\u1038 \u1005\u102e\u1019\u1036\u101b\u1014\u103a\u104b",
            SurveyGeometry.Type.POLYGON);

    final String title, description;
    final SurveyGeometry.Type geometry;
    Mining(String title, String description, SurveyGeometry.Type geometry) {
        this.title = title;
        this.description = description;
        this.geometry = geometry;
    }
    static final class Assay {
        final String sample, element, unit, result;
        final boolean belowLimit;
        final double value;
        Assay(String sample, String element, String unit, String result) {
            this.sample = sample;
            this.element = element;
            this.unit = unit;
            this.result = result;
            // A result such as "<0.5" is a below-limit value: belowLimit becomes true and value is
            // 0.5; negative numbers are rejected.
            belowLimit = result.startsWith("<");
            value = MyanmarDatum.parseNumber(belowLimit ? result.substring(1).trim() : result);
            if (value < 0) throw new IllegalArgumentException("Assay values must be non-negative.");
        }
        /**
         * readAssays passes the element uppercased and the unit lowercased, so a row with Au and
         * PPM groups as "AU (ppm)".
         */
        String group() { return element + " (" + unit + ")"; }
    }
    static List<Assay> readAssays(BufferedReader reader) throws IOException {
        List<Assay> assays = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        String header = reader.readLine(); int line = 2;
        // The header comparison ignores a byte-order mark, surrounding whitespace and letter case.
        if (header == null || !header.replace("\uFEFF", "").trim()
                .equalsIgnoreCase("sample_id,element,value,unit"))
            throw new IllegalArgumentException(
                    "Use CSV headers sample_id,element,value,unit.");
        for (String raw; (raw = reader.readLine()) != null; line++) {
            // Blank lines still advance line, so the 10001 limit allows at most 10000 lines after
            // the header, blank or not; this check sits outside the try, so its own message
            // survives.
            if (line > 10001 || raw.length() > 1024) throw new IllegalArgumentException(
                    "CSV exceeds the assay import limit.");
            if (raw.trim().isEmpty()) continue;
            try {
                List<String> fields = SurveyTargets.fields(raw, line);
                if (fields.size() != 4 || fields.contains(""))
                    throw new IllegalArgumentException();
                String element = fields.get(1).toUpperCase(Locale.ROOT);
                // The sample and unit are trimmed and lowercased and the element is uppercased, so
                // rows S1,Au,…,PPM and s1,AU,…,ppm collide; the stored sample keeps its original
                // form.
                if (!keys.add(key(fields.get(0)) + "\t" + element + "\t" + key(fields.get(3))))
                    throw new IllegalArgumentException(
                            "Duplicate sample, element and unit.");
                assays.add(new Assay(fields.get(0), element,
                        key(fields.get(3)), fields.get(2)));
            } catch (IllegalArgumentException error) {
                // Every IllegalArgumentException raised for the row, including the duplicate
                // message and the Assay constructor's, is replaced by one message that names the
                // row.
                throw new IllegalArgumentException("Check assay CSV row " + line + " for duplicate or invalid values.");
            }
        }
        if (assays.isEmpty()) throw new IllegalArgumentException("No assay rows found.");
        return assays;
    }
    static String key(String value) { return value.trim().toLowerCase(Locale.ROOT); }
    static void checkIntervals(String text, double depth, boolean borehole) {
        double from, to, previous = 0;
        for (String line : text.split("\\r?\\n")) {
            if (line.trim().isEmpty()) continue;
            // The -1 limit keeps trailing empty fields, so "0|2|" yields an empty lithology that
            // is rejected, not a shorter array.
            String[] part = line.split("\\|", -1);
            if (part.length < 3 || part[2].trim().isEmpty())
                throw new IllegalArgumentException("Use From | To | Lithology on each interval line.");
            from = MyanmarDatum.parseNumber(part[0].trim());
            to = MyanmarDatum.parseNumber(part[1].trim());
            if (from < previous || to <= from || to > depth + 0.01)
                throw new IllegalArgumentException(borehole
                        ? "Use sorted, non-overlapping intervals within total depth."
                        : "Use sorted, non-overlapping intervals within the mapped trench length.");
            previous = to;
        }
    }
}
