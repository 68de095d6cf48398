/*
 * Turns CSV text into survey points for import, and computes compass bearings between vertices.
 * readCsv pulls the whole stream through readLines and reads the header with fields to find the
 * ID, latitude and longitude columns. It then parses and checks each non-blank row into a
 * SurveyRecord. The target and sample variants differ only in the required ID column and in how
 * duplicate IDs are compared. Every rejection is an IllegalArgumentException with a user-facing
 * message, and row errors carry the 1-based line number.
 */
package mm.geomap.fieldcollector;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

final class SurveyTargets {
    /**
     * The 2,000 in the limit messages below must match this cap on non-blank data rows.
     */
    private static final int MAX_POINTS = 2000;
    /**
     * Checked before each append, so exactly 1,000,000 characters still pass.
     */
    private static final int MAX_CHARS = 1_000_000;

    static List<SurveyRecord> readCsv(BufferedReader reader) throws IOException {
        return readCsv(reader, false);
    }

    static List<SurveyRecord> readSampleCsv(BufferedReader reader) throws IOException {
        return readCsv(reader, true);
    }

    static String[] readLines(BufferedReader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        for (int count; (count = reader.read(buffer)) != -1; ) {
            if (text.length() + count > MAX_CHARS) {
                throw new IllegalArgumentException("CSV is too large.");
            }
            text.append(buffer, 0, count);
        }
        // CRLF is tried first so it counts as one break, not two. The -1 limit keeps trailing
        // empty strings, so even empty input yields one element and lines[0] always exists.
        return text.toString().split("\\r\\n|\\n|\\r", -1);
    }

    private static List<SurveyRecord> readCsv(BufferedReader reader, boolean requireSampleId)
            throws IOException {
        String[] lines = readLines(reader);
        // Drops a leading byte order mark so the first column name still matches.
        String header = lines[0].replaceFirst("^\ufeff", "");
        List<String> columns = fields(header, 1);
        for (int index = 0; index < columns.size(); index++) {
            // Makes header matching case-insensitive, so "Latitude" is found and "ID" beside "id"
            // counts as a duplicate.
            columns.set(index, columns.get(index).toLowerCase(Locale.ROOT));
        }
        String idColumn = requireSampleId ? "sample_id" : "point_id";
        int id = columns.indexOf(idColumn);
        int latitude = columns.indexOf("latitude");
        int longitude = columns.indexOf("longitude");
        if (id < 0 || latitude < 0 || longitude < 0
                || new HashSet<>(columns).size() != columns.size()) {
            throw new IllegalArgumentException(
                    "CSV needs unique headers including " + idColumn + ",latitude,longitude.");
        }
        ArrayList<SurveyRecord> records = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (int row = 1; row < lines.length; row++) {
            if (lines[row].trim().isEmpty()) {
                continue;
            }
            // Checked before parsing, so the 2,001st non-blank row fails while trailing blank
            // lines are ignored.
            if (records.size() >= MAX_POINTS) {
                throw new IllegalArgumentException(requireSampleId
                        ? "Import up to 2,000 samples at a time."
                        : "Import up to 2,000 targets at a time.");
            }
            List<String> values = fields(lines[row], row + 1);
            if (values.size() != columns.size()) {
                throw invalid(row + 1);
            }
            SurveyRecord record = new SurveyRecord();
            record.site = values.get(id);
            if (record.site.isEmpty() || record.site.length() > 100
                    || !seen.add(requireSampleId ? Mining.key(record.site) : record.site)) {
                throw invalid(row + 1);
            }
            // The catch maps every IllegalArgumentException from parsing, including the range
            // failure just below, to the same row message.
            try {
                record.latitude = MyanmarDatum.parseNumber(values.get(latitude));
                record.longitude = MyanmarDatum.parseNumber(values.get(longitude));
                if (Math.abs(record.latitude) > 85.0511287798066
                        || Math.abs(record.longitude) > 180) {
                    throw invalid(row + 1);
                }
            } catch (IllegalArgumentException exception) {
                throw invalid(row + 1);
            }
            records.add(record);
        }
        if (records.isEmpty()) {
            throw new IllegalArgumentException(requireSampleId
                    ? "The CSV contains no sample points."
                    : "The CSV contains no target points.");
        }
        return records;
    }

    /**
     * Splits one line on commas, with double-quote support; number is used only in error messages.
     * A quote may open a field only before anything else, so a quote after leading spaces is
     * rejected. Inside quotes, "" gives one quote and commas are kept. After the closing quote,
     * only whitespace may precede the next comma. All fields are trimmed, and an empty line gives
     * one empty field.
     */
    static List<String> fields(String line, int number) {
        ArrayList<String> fields = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        boolean closed = false;
        for (int index = 0; index < line.length(); index++) {
            char character = line.charAt(index);
            if (quoted) {
                if (character != '"') {
                    value.append(character);
                } else if (index + 1 < line.length() && line.charAt(index + 1) == '"') {
                    value.append('"');
                    index++;
                } else {
                    quoted = false;
                    closed = true;
                }
            } else if (character == ',') {
                fields.add(value.toString().trim());
                value.setLength(0);
                closed = false;
            } else if (character == '"' && !closed && value.length() == 0) {
                quoted = true;
            } else if (character == '"' || (closed && !Character.isWhitespace(character))) {
                throw invalid(number);
            } else if (!closed) {
                value.append(character);
            }
        }
        // A quote left open fails, since a record never spans lines.
        if (quoted) {
            throw invalid(number);
        }
        fields.add(value.toString().trim());
        return fields;
    }

    private static IllegalArgumentException invalid(int number) {
        return new IllegalArgumentException(
                "Check CSV row " + number + " for a unique point ID and valid coordinates.");
    }

    /**
     * Initial great-circle bearing in degrees, with x as longitude and y as latitude. Example:
     * from (0,0) to (1,0) gives x = 0 and y = sin 1°, so atan2 is 90, due east. Adding 360 before
     * the modulo maps -90 to 270, keeping results in [0, 360).
     */
    static double bearing(SurveyGeometry.Vertex from, SurveyGeometry.Vertex to) {
        double fromLatitude = Math.toRadians(from.y);
        double toLatitude = Math.toRadians(to.y);
        double deltaLongitude = Math.toRadians(to.x - from.x);
        double y = Math.sin(deltaLongitude) * Math.cos(toLatitude);
        double x = Math.cos(fromLatitude) * Math.sin(toLatitude)
                - Math.sin(fromLatitude) * Math.cos(toLatitude) * Math.cos(deltaLongitude);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    private SurveyTargets() {
    }
}
