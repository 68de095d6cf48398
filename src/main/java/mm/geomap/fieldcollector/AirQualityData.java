/*
 * Defines the air-quality survey form and turns station readings into stored survey responses,
 * whether they come from a single entry or from a CSV import. record validates one reading and
 * builds its response. read splits a CSV into rows and passes each row through record. readings
 * filters stored responses by form, station, pollutant and period, then sorts them by measurement
 * time. csv and markers both consume readings: csv exports them as a table, while markers keeps
 * the newest reading per station and shades each marker by where its value falls in the range
 * across those stations.
 */
package mm.geomap.fieldcollector;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AirQualityData {
    static final String FORM = "dc817b1f-26fe-4e5c-a895-dbc7f8677864";
    static final String[] KEYS = {"pm25_ug_m3", "pm10_ug_m3", "no2_ug_m3", "so2_ug_m3",
            "o3_ug_m3", "co_ug_m3", "temperature_c", "humidity_pct"};
    static final String[] LABELS = {"PM2.5 · µg/m³", "PM10 · µg/m³", "NO₂ · µg/m³",
            "SO₂ · µg/m³", "O₃ · µg/m³", "CO · µg/m³", "Temperature · °C",
            "Humidity · %"};
    static final String[] PERIODS = {"instant", "1h", "8h", "24h"};

    static JSONObject form() throws Exception {
        JSONArray questions = new JSONArray();
        // The base fields are text (type 0) and all are required except notes; each measurement
        // key is numeric (type 1) and optional on its own, because record instead demands that at
        // least one measurement be present.
        String[] base = {"station_id", "timestamp", "averaging_period", "notes"};
        for (String k : base) questions.put(new JSONObject()
                .put("key", k).put("label", k).put("type", 0)
                .put("required", !"notes".equals(k)));
        for (String k : KEYS) questions.put(new JSONObject()
                .put("key", k).put("label", k).put("type", 1).put("required", false));
        return new JSONObject().put("id", FORM).put("name", "Air Quality Monitoring")
                .put("kind", "air").put("version", 1).put("published", true)
                .put("questions", questions);
    }

    static JSONObject record(String station, String timestamp, String period,
            double latitude, double longitude, JSONObject input) throws Exception {
        // The trimmed station ID is what goes into the answers and the identity below, so
        // surrounding spaces never produce a separate station.
        station = station.trim();
        FieldSurveyStore.require(!station.isEmpty() && station.length() <= 100,
                "Enter a station ID up to 100 characters.");
        // The offset timestamp is normalised to a UTC instant, so readings entered with different
        // offsets for the same moment store the same timestamp and get the same id.
        Instant instant = OffsetDateTime.parse(timestamp.trim()).toInstant();
        FieldSurveyStore.require(instant.toEpochMilli() >= 0, "Use a date from 1970 onward.");
        FieldSurveyStore.require(Arrays.asList(PERIODS).contains(period),
                "Use instant, 1h, 8h or 24h for averaging_period.");
        JSONObject answers = new JSONObject().put("station_id", station)
                .put("timestamp", instant.toString()).put("averaging_period", period);
        boolean measured = false;
        // Blank fields are skipped. Index 6 (temperature) must lie in -100..100, and every other
        // value must be non-negative; index 7 (humidity) is additionally capped at 100. For
        // example, temperature -5 passes, PM2.5 -1 fails and humidity 120 fails.
        for (int i = 0; i < KEYS.length; i++) {
            String text = input.optString(KEYS[i]).trim();
            if (text.isEmpty()) continue;
            double value = Double.parseDouble(text);
            FieldSurveyStore.require(Double.isFinite(value) && (i == 6
                    ? value >= -100 && value <= 100 : value >= 0)
                    && (i != 7 || value <= 100), "Invalid " + LABELS[i]);
            // Values are stored as Double.toString text, so an input of 18 is saved as "18.0".
            answers.put(KEYS[i], Double.toString(value));
            measured = true;
        }
        FieldSurveyStore.require(measured, "Enter at least one measurement.");
        String notes = input.optString("notes").trim();
        FieldSurveyStore.require(notes.length() <= 1000,
                "Notes must be at most 1,000 characters.");
        if (!notes.isEmpty()) answers.put("notes", notes);
        // The id is a name-based UUID built from station, UTC instant and period, so importing the
        // same reading again yields the same id rather than a new record.
        String identity = station + "\n" + instant + "\n" + period;
        String id = UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8)).toString();
        // created holds the measurement instant, not the time of saving, and readings sorts on it.
        JSONObject response = new JSONObject().put("id", id).put("form_id", FORM)
                .put("name", station).put("created", instant.toEpochMilli())
                .put("latitude", latitude).put("longitude", longitude)
                .put("answers", answers).put("photos", new JSONArray());
        FieldSurveyStore.validateLocation(response);
        return response;
    }

    static JSONArray read(BufferedReader reader) throws Exception {
        String[] lines = SurveyTargets.readLines(reader);
        List<String> logical = new ArrayList<>();
        StringBuilder quoted = new StringBuilder();
        boolean inside = false;
        // Physical lines are joined with newlines until the count of quote characters seen is even
        // again, so a quoted field can span several lines. An escaped "" flips the state twice and
        // has no net effect.
        for (String line : lines) {
            if (quoted.length() > 0) quoted.append('\n');
            quoted.append(line);
            for (int i = 0; i < line.length(); i++) if (line.charAt(i) == '"') inside = !inside;
            if (!inside) {
                logical.add(quoted.toString());
                quoted.setLength(0);
            }
        }
        FieldSurveyStore.require(!inside, "Unclosed CSV quoted field.");
        lines = logical.toArray(new String[0]);
        // A leading UTF-8 byte-order mark is removed from the header before the column names are
        // trimmed and lower-cased.
        List<String> headers = SurveyTargets.fields(lines[0].replaceFirst("^\ufeff", ""), 1);
        for (int i = 0; i < headers.size(); i++) headers.set(i, headers.get(i).trim()
                .toLowerCase(Locale.ROOT));
        FieldSurveyStore.require(new HashSet<>(headers).size() == headers.size(),
                "CSV headers must be unique.");
        for (String key : new String[]{"station_id", "timestamp", "averaging_period",
                "latitude", "longitude"}) FieldSurveyStore.require(headers.contains(key),
                "Missing CSV column: " + key);
        JSONArray records = new JSONArray();
        Set<String> ids = new HashSet<>();
        // Blank lines are skipped. The limit is checked before each row is added, so the 2,001st
        // non-blank row fails.
        for (int line = 1; line < lines.length; line++) {
            if (lines[line].trim().isEmpty()) continue;
            FieldSurveyStore.require(records.length() < 2000,
                    "Import up to 2,000 readings per CSV.");
            try {
                List<String> fields = SurveyTargets.fields(lines[line], line + 1);
                FieldSurveyStore.require(fields.size() == headers.size(),
                        "Column count does not match header.");
                JSONObject row = new JSONObject();
                // The whole row is passed as input to record, so any extra columns besides
                // measurements and notes are ignored.
                for (int i = 0; i < headers.size(); i++) row.put(headers.get(i), fields.get(i).trim());
                JSONObject record = record(row.getString("station_id"),
                        row.getString("timestamp"), row.getString("averaging_period"),
                        Double.parseDouble(row.getString("latitude")),
                        Double.parseDouble(row.getString("longitude")), row);
                // Rows with the same station, instant and period get the same id, so this check
                // rejects duplicates within one file.
                FieldSurveyStore.require(ids.add(record.getString("id")),
                        "Repeated station, timestamp and averaging period.");
                records.put(record);
            } catch (Exception exception) {
                throw new IllegalArgumentException("CSV row " + (line + 1) + ": "
                        + exception.getMessage());
            }
        }
        FieldSurveyStore.require(records.length() > 0, "CSV has no readings.");
        return records;
    }

    static List<JSONObject> readings(FieldSurveyStore store, String station, String pollutant,
            String period) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray records = store.list("responses");
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            if (!FORM.equals(record.optString("form_id"))) continue;
            JSONObject answers = record.getJSONObject("answers");
            if (station != null && !station.equals(answers.optString("station_id"))) continue;
            if (pollutant != null && !answers.has(pollutant)) continue;
            if (period != null && !period.equals(answers.optString("averaging_period"))) continue;
            out.add(record);
        }
        // Sorting ascending by measurement time lets markers treat the last reading it puts for a
        // station as the newest one.
        out.sort(Comparator.comparingLong(o -> o.optLong("created")));
        return out;
    }

    static String csv(List<JSONObject> records) throws Exception {
        // Latitude and longitude come from the top-level record and every other column comes from
        // the answers. The timestamp is exported in its normalised UTC form.
        List<String> columns = new ArrayList<>(Arrays.asList("station_id", "timestamp",
                "averaging_period", "latitude", "longitude"));
        columns.addAll(Arrays.asList(KEYS));
        columns.add("notes");
        StringBuilder builder = new StringBuilder(FieldSurveyStore.csv(columns.toArray()));
        for (JSONObject record : records) {
            JSONObject answer = record.getJSONObject("answers");
            List<Object> values = new ArrayList<>();
            for (String c : columns) values.add(("latitude".equals(c) || "longitude".equals(c))
                    ? record.opt(c) : answer.opt(c));
            builder.append(FieldSurveyStore.csv(values.toArray()));
        }
        return builder.toString();
    }


    static List<SurveyRecord> markers(FieldSurveyStore store, String pollutant,
            String period) throws Exception {
        // Later puts overwrite earlier ones, so each station keeps its latest reading.
        // LinkedHashMap keeps stations in the order they first appeared.
        Map<String, JSONObject> newest = new LinkedHashMap<>();
        for (JSONObject r : readings(store, null, pollutant, period)) {
            newest.put(r.getJSONObject("answers").getString("station_id"), r);
        }
        // The minimum and maximum are taken only over the newest reading of each station, not over
        // its whole history.
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        for (JSONObject r : newest.values()) {
            double v = r.getJSONObject("answers").getDouble(pollutant);
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        List<SurveyRecord> markers = new ArrayList<>();
        for (JSONObject r : newest.values()) {
            JSONObject a = r.getJSONObject("answers");
            double value = a.getDouble(pollutant);
            SurveyRecord m = new SurveyRecord();
            m.id = r.getString("id");
            m.site = a.getString("station_id") + " · " + value;
            m.latitude = r.getDouble("latitude");
            m.longitude = r.getDouble("longitude");
            m.savedTime = r.getLong("created");
            m.notes = a.toString();
            m.category = "Air Quality";
            // f scales the value to 0..1 within that range, and is 0.5 when all stations share one
            // value. f=0 gives RGB(45,130,205), f=1 gives RGB(225,70,65), and f=0.5 gives
            // RGB(135,100,135).
            double f = max > min ? (value - min) / (max - min) : .5;
            m.displayColor = 0xff000000 | ((int) (45 + 180 * f) << 16)
                    | ((int) (130 - 60 * f) << 8) | (int) (205 - 140 * f);
            markers.add(m);
        }
        return markers;
    }
    static String sample() {
        return "station_id,timestamp,averaging_period,latitude,longitude,pm25_ug_m3,"
                + "pm10_ug_m3,no2_ug_m3,so2_ug_m3,o3_ug_m3,co_ug_m3,temperature_c,"
                + "humidity_pct,notes\n"
                + "TEST-01,2026-12-01T08:00:00+06:30,1h,16.8661,96.1951,18,32,12,4,25,450,28,65,"
                + "Synthetic test data\n"
                + "TEST-01,2026-12-01T09:00:00+06:30,1h,16.8661,96.1951,23,40,14,5,30,500,29,62,"
                + "Synthetic test data\n"
                + "TEST-02,2026-12-01T09:00:00+06:30,1h,16.8761,96.2051,15,28,10,3,22,420,28,64,"
                + "Synthetic test data\n";
    }

    private AirQualityData() {}
}
