/*
 * Builds text summaries and CSV exports from survey data held as JSON, and renders any list of
 * text lines into a paged PDF. Traffic sessions are summarised from their events array: a headline
 * with count and rate, tallies by type, direction and movement, and per-interval counts from bins.
 * Form responses are read from the store's responses list and filtered by form id. Each question
 * is then tallied, or reduced to min, mean and max if it is numeric. The report methods return
 * lists of strings that pdf lays out page by page, and each CSV method returns one whole export
 * string.
 */
package mm.geomap.fieldcollector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class FieldSurveyReports {
    private FieldSurveyReports() { }

    static String trafficHeadline(JSONObject session) {
        // The observed time is in milliseconds: it is divided by 60000 for minutes and
        // used directly in the rate. For example, 30 vehicles over 1,800,000 ms is 30 active
        // minutes and 60.0 vehicles/hour.
        long observedMillis = FieldSurveyStore.observedMillis(session, System.currentTimeMillis());
        // A missing events array counts as zero vehicles here rather than throwing, while the
        // other traffic methods read it with getJSONArray.
        int count = session.optJSONArray("events") == null ? 0 : session.optJSONArray("events").length();
        // The status line checks the finished flag first, then a positive running_since, which
        // means Recording; anything else reads as Paused.
        return count + " vehicles · "
                + String.format(Locale.US, "%.1f active minutes", observedMillis / 60000.0) + "\n"
                + (observedMillis == 0 ? "No observed time yet"
                : String.format(Locale.US, "%.1f vehicles/hour during observed time",
                        count * 3600000.0 / observedMillis))
                + "\n" + (session.optBoolean("finished") ? "Finished"
                : session.optLong("running_since") > 0 ? "Recording" : "Paused");
    }

    /**
     * Counts events per fixed interval since the session start and labels each bin with its minute
     * range. Bins come out in index order because the TreeMap sorts keys before they are copied
     * into the insertion-ordered result. For example, with interval 5 and an event 12 minutes
     * after start, the key is 720000 / 300000 = 2 and the label is "10–15 min".
     */
    static Map<String, Integer> bins(JSONObject session) throws Exception {
        Map<String, Integer> ordered = new LinkedHashMap<>();
        TreeMap<Long, Integer> values = new TreeMap<>();
        // The interval is in minutes, and the long literal keeps the multiplication in long
        // arithmetic. An interval of 0 makes width zero, and the division below then throws
        // ArithmeticException.
        long width = session.getInt("interval") * 60000L;
        long start = session.getLong("started");
        JSONArray events = session.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            long key = (events.getJSONObject(i).getLong("time") - start) / width;
            values.put(key, values.containsKey(key) ? values.get(key) + 1 : 1);
        }
        // Fill empty bins up to the last update so quiet intervals show a zero count.
        long end = Math.max(0, session.optLong("updated", start) - start);
        long lastBin = end / width;
        // Zero-filling is skipped entirely when the span reaches 500 bins, so very long sessions
        // list only bins that have events.
        if (lastBin < 500) {
            for (long b = 0; b <= lastBin; b++) if (!values.containsKey(b)) values.put(b, 0);
        }
        for (Map.Entry<Long, Integer> e : values.entrySet()) {
            ordered.put((e.getKey() * session.getInt("interval")) + "–"
                    + ((e.getKey() + 1) * session.getInt("interval")) + " min", e.getValue());
        }
        return ordered;
    }

    /**
     * Assembles the traffic report in order: the headline, the start as an ISO-8601 UTC instant,
     * two fixed notes, one tally per field, then the interval bins. Each field name gets its own
     * line ahead of its counts.
     */
    static List<String> traffic(JSONObject session) throws Exception {
        List<String> out = new ArrayList<>();
        out.add(trafficHeadline(session));
        out.add("Started " + Instant.ofEpochMilli(session.getLong("started")));
        out.add("Interval bins use wall-clock time from the session start. Pauses remain part of interval coverage. Rates use active observation time.");
        out.add("Daily and annual estimates require additional survey data.");
        for (String field : new String[]{"type", "direction", "movement"}) {
            out.add(field);
            Map<String, Integer> tally = new LinkedHashMap<>();
            JSONArray events = session.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                // Events lacking the field are counted under "All", and values keep their
                // first-seen order.
                String value = events.getJSONObject(i).optString(field, "All");
                tally.put(value, tally.containsKey(value) ? tally.get(value) + 1 : 1);
            }
            append(out, tally);
        }
        out.add("Time intervals · from session start");
        append(out, bins(session));
        return out;
    }

    /**
     * Summarises one form's responses question by question. Each question adds its label and an
     * answered count. A numeric question (type 1) then adds a min/mean/max line, and any other
     * question adds up to 12 answer counts.
     */
    static List<String> responses(FieldSurveyStore store, JSONObject form) throws Exception {
        List<JSONObject> all = new ArrayList<>();
        JSONArray responses = store.list("responses");
        for (int i = 0; i < responses.length(); i++) {
            // Responses without a form_id never match, because optString yields an empty string
            // for them.
            if (form.getString("id").equals(responses.getJSONObject(i).optString("form_id"))) {
                all.add(responses.getJSONObject(i));
            }
        }
        List<String> out = new ArrayList<>();
        out.add(all.size() + " responses");
        JSONArray questions = form.getJSONArray("questions");
        for (int qi = 0; qi < questions.length(); qi++) {
            JSONObject q = questions.getJSONObject(qi);
            out.add(q.getString("label"));
            Map<String, Integer> tally = new LinkedHashMap<>();
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            double mean = 0;
            int answered = 0;
            for (JSONObject response : all) {
                Object value = response.getJSONObject("answers").opt(q.getString("key"));
                // Only absent keys are skipped, so any present value counts as answered.
                if (value == null) continue;
                answered++;
                if (q.getInt("type") == 1) {
                    // A numeric answer that does not parse throws NumberFormatException, which
                    // aborts the whole report.
                    double n = Double.parseDouble(value.toString());
                    // Running mean without a stored sum. For answers 2, 4, 6 it goes 2, then
                    // 2×0.5+4/2=3, then 3×(2/3)+6/3=4.
                    mean = mean * ((answered - 1.0) / answered) + n / answered;
                    min = Math.min(min, n);
                    max = Math.max(max, n);
                } else if (value instanceof JSONArray) {
                    JSONArray selected = (JSONArray) value;
                    for (int i = 0; i < selected.length(); i++) increment(tally, selected.getString(i));
                } else {
                    increment(tally, value.toString());
                }
            }
            out.add(answered + " answered");
            // A numeric question with no answers falls to the tally branch, whose map is empty, so
            // only "0 answered" is shown.
            if (q.getInt("type") == 1 && answered > 0) {
                out.add(String.format(Locale.US, "Min %.3f · Mean %.3f · Max %.3f", min, mean, max));
            } else {
                int shown = 0;
                for (Map.Entry<String, Integer> e : tally.entrySet()) {
                    // shown++ compares before incrementing, so the first 12 entries print and the
                    // 13th is replaced by the CSV note.
                    if (shown++ == 12) { out.add("More unique answers are included in CSV."); break; }
                    out.add(shorten(e.getKey()) + " = " + e.getValue());
                }
            }
        }
        return out;
    }

    /**
     * Counts answers to one choice question across the form's responses. Every allowed choice is
     * seeded at zero, so unpicked options still appear in their defined order. Type 3 uses the
     * fixed Yes and No keys, and other types read their options array. Answers that match no seed
     * are appended after the seeds.
     */
    static Map<String, Integer> choiceCounts(FieldSurveyStore store, JSONObject form, JSONObject q)
            throws Exception {
        Map<String, Integer> tally = new LinkedHashMap<>();
        if (q.getInt("type") == 3) { tally.put("Yes", 0); tally.put("No", 0); }
        else { JSONArray options = q.getJSONArray("options"); for (int i = 0; i < options.length(); i++) tally.put(options.getString(i), 0); }
        JSONArray responses = store.list("responses");
        for (int i = 0; i < responses.length(); i++) {
            JSONObject response = responses.getJSONObject(i);
            if (!form.getString("id").equals(response.optString("form_id"))) continue;
            Object value = response.getJSONObject("answers").opt(q.getString("key"));
            if (value instanceof JSONArray) {
                JSONArray selected = (JSONArray) value;
                for (int j = 0; j < selected.length(); j++) increment(tally, selected.getString(j));
            } else if (value != null) {
                increment(tally, value.toString());
            }
        }
        return tally;
    }

    /**
     * Exports every response for a form as CSV. There are seven fixed columns and then one column
     * per question key, in question order, with rows in the store's list order.
     */
    static String responseCsv(FieldSurveyStore store, String formId) throws Exception {
        JSONObject form = store.get("forms", formId);
        FieldSurveyStore.require(form != null, "Form unavailable.");
        JSONArray questions = form.getJSONArray("questions");
        List<Object> columns = new ArrayList<>(Arrays.<Object>asList("response_id", "form_id", "project_id",
                "created_utc", "latitude", "longitude", "photo_files"));
        for (int i = 0; i < questions.length(); i++) columns.add(questions.getJSONObject(i).getString("key"));
        // The output begins with U+FEFF, the byte order mark, ahead of the header row.
        StringBuilder out = new StringBuilder("\uFEFF").append(FieldSurveyStore.csv(columns.toArray()));
        JSONArray responses = store.list("responses");
        for (int r = 0; r < responses.length(); r++) {
            JSONObject response = responses.getJSONObject(r);
            if (!formId.equals(response.optString("form_id"))) continue;
            // Row values follow the column order above. Created milliseconds become an ISO-8601
            // UTC instant, and photo names are joined with semicolons.
            List<Object> row = new ArrayList<>(Arrays.<Object>asList(response.getString("id"), formId,
                    response.optString("project_id"), Instant.ofEpochMilli(response.getLong("created")).toString(),
                    response.opt("latitude"), response.opt("longitude"),
                    join(response.optJSONArray("photos"))));
            for (int q = 0; q < questions.length(); q++) {
                Object value = response.getJSONObject("answers").opt(questions.getJSONObject(q).getString("key"));
                // Missing answers stay null, and array answers are joined with semicolons like the
                // photo column.
                row.add(value instanceof JSONArray ? join((JSONArray) value) : value);
            }
            out.append(FieldSurveyStore.csv(row.toArray()));
        }
        return out.toString();
    }

    /**
     * Exports one CSV row per traffic event, repeating the session's id, name, project and
     * location on every row.
     */
    static String trafficCsv(JSONObject session) throws Exception {
        StringBuilder out = new StringBuilder("\uFEFF").append(FieldSurveyStore.csv("session_id", "station",
                "project_id", "time_utc", "vehicle_type", "direction", "movement",
                "interval_minutes", "bin_index", "active_seconds", "latitude", "longitude"));
        JSONArray events = session.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            // bin_index uses the same formula as bins, so each row can be matched to a report
            // interval. active_ms is written as seconds, so 90500 becomes 90.5.
            out.append(FieldSurveyStore.csv(session.getString("id"), session.getString("name"),
                    session.optString("project_id"), Instant.ofEpochMilli(e.getLong("time")).toString(),
                    e.getString("type"), e.getString("direction"), e.optString("movement"),
                    session.getInt("interval"), (e.getLong("time") - session.getLong("started"))
                            / (session.getInt("interval") * 60000L),
                    e.getLong("active_ms") / 1000.0, session.opt("latitude"), session.opt("longitude")));
        }
        return out.toString();
    }

    /**
     * Writes the lines into a temporary fs-export- PDF in the app cache and returns that file.
     * Pages are 595 by 842 points, the A4 size, with a bold title clipped to 510 points. Body text
     * runs from y 70 down to 780, and a page-number footer sits below it.
     */
    static File pdf(Context context, String title, List<String> lines) throws Exception {
        File file = File.createTempFile("fs-export-", ".pdf", context.getCacheDir());
        PdfDocument document = new PdfDocument();
        try {
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK); paint.setTextSize(11);
            int line = 0, pageNumber = 0;
            // The pageNumber check means an empty list still produces one page, carrying the title
            // and footer.
            while (line < lines.size() || pageNumber == 0) {
                PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(595, 842, ++pageNumber).create());
                Canvas canvas = page.getCanvas(); canvas.drawColor(Color.WHITE);
                TextPaint header = new TextPaint(paint); header.setTextSize(16); header.setTypeface(Typeface.DEFAULT_BOLD);
                canvas.drawText(TextUtils.ellipsize(title, header, 510, TextUtils.TruncateAt.END).toString(), 40, 42, header);
                int y = 70;
                while (line < lines.size()) {
                    // Each line is collapsed and capped at 500 characters before it is wrapped to
                    // the 510-point text width.
                    String text = shorten(lines.get(line));
                    StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, 510).setIncludePad(false).build();
                    // A line that would pass the 780 limit is left for the next page; because line
                    // is not advanced, that page starts with it.
                    if (y + layout.getHeight() > 780) break;
                    // Saving and restoring around the translate makes the next layout and the
                    // footer draw from the page origin again.
                    canvas.save(); canvas.translate(40, y); layout.draw(canvas); canvas.restore();
                    y += layout.getHeight() + 10; line++;
                }
                canvas.drawText("MyayTaing GIS · " + pageNumber, 40, 810, paint);
                document.finishPage(page);
            }
            try (OutputStream output = new FileOutputStream(file)) { document.writeTo(output); }
            return file;
        } catch (Exception e) {
            file.delete();
            throw e;
        } finally {
            document.close();
        }
    }

    private static void increment(Map<String, Integer> tally, String key) {
        tally.put(key, tally.containsKey(key) ? tally.get(key) + 1 : 1);
    }

    private static void append(List<String> out, Map<String, Integer> values) {
        for (Map.Entry<String, Integer> e : values.entrySet()) out.add(shorten(e.getKey()) + " = " + e.getValue());
    }

    /**
     * Turns each run of whitespace, newlines included, into one space and trims the ends. It then
     * cuts to 500 characters plus an ellipsis, so a 600-character value becomes 500 characters and
     * "…".
     */
    private static String shorten(String value) {
        String clean = value.replaceAll("\\s+", " ").trim();
        return clean.length() > 500 ? clean.substring(0, 500) + "…" : clean;
    }

    /**
     * A null array yields an empty string, and each item is read with optString.
     */
    private static String join(JSONArray values) {
        List<String> parts = new ArrayList<>();
        if (values != null) for (int i = 0; i < values.length(); i++) parts.add(values.optString(i));
        return String.join(";", parts);
    }
}
