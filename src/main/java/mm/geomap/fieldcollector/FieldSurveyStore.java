/*
 * Keeps field survey forms, their responses, traffic count sessions and drafts in one JSON
 * document in app storage, and moves records between devices as ZIP packages with photos. Each
 * record operation reads the whole document, validates and changes it in memory, then writes it
 * back atomically. All of this runs under one process-wide lock, so read-modify-write cycles do
 * not interleave. Helper methods check ids, form definitions, answers against skip logic and
 * question types, locations and traffic sessions. canonical() gives text that ignores key order,
 * which is used to tell identical records from conflicting ones.
 */
package mm.geomap.fieldcollector;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class FieldSurveyStore {
    /**
     * Question type names, indexed by the integer "type" field. answers() treats 1 as a number, 2
     * as an ISO date, 3 as Yes/No, 4 as single choice and 5 as multiple choice, and validateForm
     * requires options for 4 and above, so reordering this array changes what stored forms mean.
     */
    static final String[] TYPES = {
            "Text", "Number", "Date", "Yes / No", "Single choice", "Multiple choice"
    };
    /**
     * Byte cap shared by the stored document, which is checked on read and on write, and by the
     * manifest entry of an imported package.
     */
    static final int MAX_BYTES = 12_000_000;

    /**
     * Static, so every instance in the process shares it; every read and read-modify-write cycle
     * on the document takes it.
     */
    private static final Object LOCK = new Object();
    /**
     * AtomicFile keeps a .bak copy while writing and restores it on the next read if a write was
     * interrupted.
     */
    private final AtomicFile file;
    /**
     * Owns the photo directory; this class only asks it for photo paths and directory setup.
     */
    private final SurveyStore observations;

    FieldSurveyStore(Context context) {
        file = new AtomicFile(new File(context.getFilesDir(), "field-surveys.json"));
        observations = new SurveyStore(context);
    }

    /**
     * Random UUID text; its lowercase 8-4-4-4-12 form passes validateId.
     */
    static String id() {
        return UUID.randomUUID().toString();
    }

    /**
     * Single failure path for validation: each broken rule becomes an IllegalArgumentException
     * carrying the given user-facing sentence.
     */
    static void require(boolean valid, String message) {
        if (!valid) throw new IllegalArgumentException(message);
    }

    /**
     * Parses the whole document fresh on each call; every caller holds LOCK.
     */
    private JSONObject read() throws Exception {
        // When neither the base file nor its backup exists, nothing was ever saved, so an empty
        // document with all four arrays is returned instead of an error. This keeps
        // getJSONArray(key) from throwing on first use.
        if (!file.getBaseFile().exists() &&
                !new File(file.getBaseFile().getPath() + ".bak").exists()) {
            return new JSONObject()
                    .put("forms", new JSONArray())
                    .put("responses", new JSONArray())
                    .put("traffic", new JSONArray())
                    .put("drafts", new JSONArray());
        }
        // Only the base file's length is checked, and this happens before its bytes are loaded
        // into memory.
        require(file.getBaseFile().length() <= MAX_BYTES,
                "Survey database is too large.");
        return new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
    }

    JSONArray list(String key) throws Exception {
        // Returns a freshly parsed copy, so changing the result has no effect on disk until it
        // goes through save(). An unknown key throws a JSONException.
        synchronized (LOCK) { return new JSONArray(read().getJSONArray(key).toString()); }
    }

    /**
     * Linear scan by id that returns null when the id is absent. It re-reads the file through
     * list(), so the result is a detached copy.
     */
    JSONObject get(String key, String id) throws Exception {
        JSONArray array = list(key);
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.getJSONObject(index);
            if (id.equals(item.getString("id"))) return item;
        }
        return null;
    }

    /**
     * Upsert under the lock: validate by collection, replace the entry with the same id or append
     * it, then write the whole document. For responses, the item's answers are rewritten in place
     * to the normalized set, so the caller's object changes too.
     */
    void save(String key, JSONObject item) throws Exception {
        synchronized (LOCK) {
            JSONObject root = read();
            validateId(item.getString("id"));
            if ("forms".equals(key)) validateForm(item);
            if ("responses".equals(key)) {
                // A response may only point at a published form already in the document.
                JSONObject form = find(root.getJSONArray("forms"), item.getString("form_id"));
                require(form != null && form.optBoolean("published"),
                        "Publish this form before collecting responses.");
                item.put("answers", answers(form, item.getJSONObject("answers"), true));
                validateLocation(item);
            }
            // Drafts get no content checks beyond the id.
            if ("traffic".equals(key)) validateTraffic(item);
            JSONArray array = root.getJSONArray(key);
            boolean replaced = false;
            // Replacing an entry keeps the record's position in the array.
            for (int index = 0; index < array.length(); index++) {
                if (item.getString("id").equals(array.getJSONObject(index).getString("id"))) {
                    array.put(index, item);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                // Caps apply only when appending: 200 forms, or 5,000 entries in any other
                // collection. Replacing an existing id is never refused for count.
                require(array.length() < ("forms".equals(key) ? 200 : 5_000),
                        "Survey storage limit reached. Export and archive data first.");
                array.put(item);
            }
            // Nothing reaches disk if any check above threw.
            write(root);
        }
    }

    /**
     * Rebuilds the array without each entry whose id matches. An unknown id leaves the data as it
     * was but still rewrites the file. Responses that belong to a removed form and photo files are
     * not touched.
     */
    void remove(String key, String id) throws Exception {
        synchronized (LOCK) {
            JSONObject root = read();
            JSONArray old = root.getJSONArray(key);
            JSONArray next = new JSONArray();
            for (int index = 0; index < old.length(); index++) {
                JSONObject item = old.getJSONObject(index);
                if (!id.equals(item.getString("id"))) next.put(item);
            }
            root.put(key, next);
            write(root);
        }
    }

    /**
     * Takes a form plus a batch of its responses and returns how many responses were new. The form
     * must be new or canonically identical to the stored one. A response whose id already exists
     * must match it exactly, or the whole import fails. Example: three incoming responses, one
     * already stored unchanged, returns 2.
     */
    int importResponses(JSONObject form, JSONArray incoming) throws Exception {
        synchronized (LOCK) {
            JSONObject root = read();
            validateForm(form);
            JSONObject local = find(root.getJSONArray("forms"), form.getString("id"));
            require(local == null || canonical(local).equals(canonical(form)),
                    "Air quality form conflict.");
            // The form joins the document only in memory; it is saved together with the responses
            // or not at all.
            if (local == null) root.getJSONArray("forms").put(form);
            JSONArray responses = root.getJSONArray("responses");
            int added = 0;
            for (int index = 0; index < incoming.length(); index++) {
                JSONObject response = incoming.getJSONObject(index);
                validateId(response.getString("id"));
                require(form.getString("id").equals(response.getString("form_id")),
                        "Wrong response form.");
                // Unlike save(), there is no published check here; answers are checked against the
                // incoming form.
                response.put("answers", answers(form, response.getJSONObject("answers"), true));
                validateLocation(response);
                JSONObject previous = find(responses, response.getString("id"));
                // Both sides are normalized answers, so extra keys or hidden answers in the
                // incoming copy do not by themselves cause a conflict.
                require(previous == null || canonical(previous).equals(canonical(response)),
                        "A different reading exists for this station, timestamp and averaging "
                                + "period. Delete it before replacing.");
                if (previous == null) {
                    responses.put(response);
                    added++;
                }
            }
            // Limits are checked once after the loop, so a batch that overflows fails as a whole
            // and nothing is written.
            require(responses.length() <= 5_000
                            && root.getJSONArray("forms").length() <= 200,
                    "Survey storage limit reached.");
            write(root);
            return added;
        }
    }

    /**
     * Serializes and checks the size before opening the file, so an oversized document never
     * replaces the previous one. On failure, failWrite discards the partial new file and keeps the
     * last good copy.
     */
    private void write(JSONObject root) throws Exception {
        byte[] bytes = root.toString().getBytes(StandardCharsets.UTF_8);
        require(bytes.length <= MAX_BYTES,
                "Survey storage is full. Export and archive older records.");
        FileOutputStream output = file.startWrite();
        try {
            output.write(bytes);
            file.finishWrite(output);
        } catch (Exception error) {
            file.failWrite(output);
            throw error;
        }
    }

    /**
     * Accepts only lowercase hex in UUID layout, so an uppercase UUID is rejected.
     */
    static void validateId(String id) {
        require(id.matches("[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}"),
                "Invalid survey ID.");
    }

    /**
     * Checks the name, question count, keys, labels, types, options and skip logic, throwing on
     * the first broken rule.
     */
    static void validateForm(JSONObject form) throws Exception {
        validateId(form.getString("id"));
        require(!form.getString("name").trim().isEmpty() && form.getString("name").length() <= 150,
                "Enter a form name up to 150 characters.");
        JSONArray questions = form.getJSONArray("questions");
        require(questions.length() <= 60, "Use up to 60 questions per form.");
        // An unpublished form may have no questions, but a published form needs at least one.
        require(!form.optBoolean("published") || questions.length() > 0,
                "Add at least one question before publishing.");
        Set<String> keys = new HashSet<>();
        for (int index = 0; index < questions.length(); index++) {
            JSONObject question = questions.getJSONObject(index);
            String key = question.getString("key");
            require(key.matches("[A-Za-z][A-Za-z0-9_]{0,39}"),
                    "Field names must start with a letter and use letters, numbers or underscores.");
            require(!keys.contains(key), "Duplicate field name: " + key);
            String label = question.getString("label");
            require(!label.trim().isEmpty() && label.length() <= 300,
                    "Enter a question label up to 300 characters.");
            int type = question.getInt("type");
            require(type >= 0 && type < TYPES.length, "Unsupported question type.");
            // Types 4 and 5 are the two choice types in TYPES.
            if (type >= 4) {
                JSONArray options = question.getJSONArray("options");
                require(options.length() >= 2 && options.length() <= 40,
                        "Choice questions need 2\u201340 options.");
                Set<String> unique = new HashSet<>();
                for (int option = 0; option < options.length(); option++) {
                    String value = options.getString(option);
                    // unique.add returns false for a repeat, so duplicate options fail here.
                    require(!value.trim().isEmpty() && value.length() <= 150 && unique.add(value),
                            "Use unique non-empty choices up to 150 characters.");
                }
            }
            // Keys are added only after this check, so "when" can name only an earlier question,
            // never itself or a later one. This order is what lets answers() evaluate skip logic
            // in a single pass.
            String dependency = question.optString("when");
            require(dependency.isEmpty() || keys.contains(dependency),
                    "Skip logic must refer to an earlier question.");
            require(dependency.isEmpty() || !question.optString("equals").isEmpty(),
                    "Enter the answer that shows this question.");
            keys.add(key);
        }
    }

    /**
     * Decides whether a question is shown, given the answers gathered so far. A question without
     * "when" is always shown, and one whose controlling answer is absent is hidden. An array
     * answer shows it if any selected value equals "equals"; other values compare by their string
     * form, so the number 3 matches "3".
     */
    static boolean visible(JSONObject question, JSONObject gathered) {
        String dependency = question.optString("when");
        if (dependency.isEmpty()) return true;
        Object value = gathered.opt(dependency);
        if (value == null) return false;
        String expected = question.optString("equals");
        if (value instanceof JSONArray selected) {
            for (int index = 0; index < selected.length(); index++)
                if (expected.equals(selected.optString(index))) return true;
            return false;
        }
        return expected.equals(String.valueOf(value));
    }

    /**
     * Builds a normalized answer object by walking the questions in order and testing visible()
     * against the result built so far, not the raw input. A question that depends on a hidden or
     * empty earlier answer is therefore hidden too. Input keys that match no question are dropped.
     * With strict false it only filters; with strict true it also enforces required answers and
     * per-type rules.
     */
    static JSONObject answers(JSONObject form, JSONObject input, boolean strict)
            throws Exception {
        JSONObject result = new JSONObject();
        JSONArray questions = form.getJSONArray("questions");
        for (int index = 0; index < questions.length(); index++) {
            JSONObject question = questions.getJSONObject(index);
            if (!visible(question, result)) continue;
            String key = question.getString("key");
            Object value = input.opt(key);
            // An empty array prints as "[]", which is not blank, so it needs its own test; a value
            // of only spaces counts as empty.
            boolean empty = value == null || value == JSONObject.NULL
                    || String.valueOf(value).trim().isEmpty()
                    || value instanceof JSONArray array && array.length() == 0;
            // A required question is enforced only while visible, because hidden questions were
            // skipped above.
            if (strict) require(!empty || !question.optBoolean("required"),
                    "Answer required: " + question.getString("label"));
            if (empty) continue;
            if (strict) {
                int type = question.getInt("type");
                // Multiple choice needs an array, the number type accepts a string or a JSON
                // number, and every other type needs a string.
                require(type == 5 ? value instanceof JSONArray :
                        value instanceof String || type == 1 && value instanceof Number,
                        "Invalid answer type: " + question.getString("label"));
                // Example: "12.5" passes; "NaN" parses but is not finite and fails; "abc" throws
                // NumberFormatException.
                if (type == 1) require(Double.isFinite(Double.parseDouble(value.toString())),
                        "Enter a valid number: " + question.getString("label"));
                // Throws DateTimeParseException unless the text is an ISO yyyy-MM-dd date.
                if (type == 2) LocalDate.parse(value.toString());
                if (type == 3) require("Yes".equals(value) || "No".equals(value),
                        "Choose Yes or No.");
                if (type == 4) require(contains(question.getJSONArray("options"),
                        value.toString()), "Choose a listed option.");
                if (type == 5) {
                    require(value instanceof JSONArray, "Choose values from the list.");
                    JSONArray selected = (JSONArray) value;
                    Set<String> seen = new HashSet<>();
                    for (int item = 0; item < selected.length(); item++)
                        require(contains(question.getJSONArray("options"),
                                        selected.getString(item)) && seen.add(selected.getString(item)),
                                "Invalid or repeated choice.");
                }
                // Length is measured on the string form, so a multiple-choice array is counted by
                // its JSON text.
                require(value.toString().length() <= 10_000, "Answer is too long.");
            }
            // The original value object is kept, so a number stays a number.
            result.put(key, value);
        }
        return result;
    }

    /**
     * Compares through optString, so non-string entries match by their string form.
     */
    static boolean contains(JSONArray array, String expected) {
        for (int index = 0; index < array.length(); index++)
            if (expected.equals(array.optString(index))) return true;
        return false;
    }

    /**
     * Shared by responses and traffic sessions. Coordinates are optional, but they must come as a
     * pair.
     */
    static void validateLocation(JSONObject object) throws Exception {
        require(object.has("latitude") == object.has("longitude"),
                "Latitude and longitude must be supplied together.");
        // Latitude is limited to ±85.05112878 degrees, the Web Mercator bound, not ±90.
        if (object.has("latitude"))
            require(Double.isFinite(object.getDouble("latitude"))
                    && Double.isFinite(object.getDouble("longitude"))
                    && Math.abs(object.getDouble("latitude")) <= 85.05112878
                    && Math.abs(object.getDouble("longitude")) <= 180,
                    "Invalid WGS 84 location.");
        // Only photo names are checked here, not the files themselves.
        JSONArray photos = object.optJSONArray("photos");
        if (photos != null) {
            require(photos.length() <= 8,
                    "Attach up to eight photos per record.");
            for (int index = 0; index < photos.length(); index++)
                require(PhotoNames.isValid(photos.getString(index)),
                        "Invalid survey photo name.");
        }
    }

    /**
     * Validates a traffic count session: its labels, its interval, every counted event and its
     * recording timers.
     */
    static void validateTraffic(JSONObject session) throws Exception {
        validateId(session.getString("id"));
        require(!session.getString("name").trim().isEmpty(), "Enter a station name.");
        JSONArray types = session.getJSONArray("types");
        JSONArray directions = session.getJSONArray("directions");
        require(types.length() > 0 && types.length() <= 16
                        && directions.length() > 0 && directions.length() <= 8,
                "Use 1\u201316 vehicle classes and 1\u20138 directions.");
        // Labels must be unique within each list, but a vehicle class may share a name with a
        // direction.
        for (JSONArray labels : new JSONArray[]{types, directions}) {
            Set<String> seen = new HashSet<>();
            for (int index = 0; index < labels.length(); index++) {
                String label = labels.getString(index);
                require(!label.trim().isEmpty() && label.length() <= 100 && seen.add(label),
                        "Use unique, non-empty class and direction names up to 100 characters.");
            }
        }
        require(session.getInt("interval") == 5 || session.getInt("interval") == 15
                || session.getInt("interval") == 60, "Use 5, 15 or 60 minute intervals.");
        JSONArray events = session.getJSONArray("events");
        require(events.length() <= 20_000,
                "A session supports 20,000 counts. Finish it and start another session.");
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.getJSONObject(index);
            require(contains(types, event.getString("type"))
                            && contains(directions, event.getString("direction")),
                    "Invalid traffic category.");
            require(Arrays.asList("All", "Straight", "Left", "Right", "U-turn")
                            .contains(event.getString("movement")),
                    "Invalid turning movement.");
            // An event may not be timed before the session start.
            require(event.getLong("time") >= session.getLong("started")
                            && event.getLong("active_ms") >= 0,
                    "Invalid traffic timestamp.");
        }
        // optLong gives 0 when a field is absent, so a session without timers passes.
        require(session.optLong("active_ms") >= 0
                        && session.optLong("running_since") >= 0,
                "Invalid recording duration.");
        validateLocation(session);
    }

    /**
     * Returns the stored object itself, not a copy, so changing it changes the array.
     */
    static JSONObject find(JSONArray array, String id) throws Exception {
        for (int index = 0; index < array.length(); index++)
            if (id.equals(array.getJSONObject(index).getString("id")))
                return array.getJSONObject(index);
        return null;
    }

    /**
     * Adds the time since running_since to the accumulated active_ms while the session is running.
     * Example: active_ms 60000, running_since 1000 and now 31000 give 90000. A running_since of 0
     * means paused; max(0, …) stops a clock that is behind running_since from subtracting time.
     */
    static long observedMillis(JSONObject session, long now) {
        return session.optLong("active_ms")
                + (session.optLong("running_since") == 0 ? 0
                : Math.max(0, now - session.optLong("running_since")));
    }

    /**
     * Produces stable JSON text with object keys sorted and array order kept, so {"b":1,"a":2} and
     * {"a":2,"b":1} both become {"a":2,"b":1}.
     */
    static String canonical(Object value) throws Exception {
        if (value instanceof JSONObject object) {
            List<String> keys = new ArrayList<>();
            object.keys().forEachRemaining(keys::add);
            Collections.sort(keys);
            List<String> values = new ArrayList<>();
            for (String key : keys)
                values.add(JSONObject.quote(key) + ":" + canonical(object.get(key)));
            return "{" + String.join(",", values) + "}";
        }
        if (value instanceof JSONArray array) {
            List<String> values = new ArrayList<>();
            for (int index = 0; index < array.length(); index++)
                values.add(canonical(array.get(index)));
            return "[" + String.join(",", values) + "]";
        }
        // Numbers as JSON text writes them, so a stored 17.0 that reads back as 17 still matches.
        if (value instanceof Number number) return JSONObject.numberToString(number);
        // Strings are quoted, so "1" and 1 stay distinct; booleans and JSONObject.NULL fall
        // through to their text.
        return value instanceof String text ? JSONObject.quote(text) : String.valueOf(value);
    }

    File photo(String name) { return observations.photo(name); }

    /**
     * mergePackage calls this before writing any photo file.
     */
    void preparePhotos() throws IOException { observations.preparePhotos(); }

    /**
     * Writes a ZIP with manifest.json, holding forms, responses and traffic, plus each referenced
     * photo under photos/. Drafts are not exported. The lock is held for the whole export, so the
     * manifest and photo set come from one state. Closing the ZipOutputStream also closes the
     * caller's stream.
     */
    void exportPackage(OutputStream output) throws Exception {
        synchronized (LOCK) {
            JSONObject root = read();
            JSONObject manifest = new JSONObject()
                    .put("format", "myaytaing-field-surveys").put("version", 1);
            // A set, so a photo referenced by several records is stored once.
            Set<String> photos = new HashSet<>();
            for (String key : new String[]{"forms", "responses", "traffic"}) {
                JSONArray values = root.getJSONArray(key);
                manifest.put(key, values);
                for (int index = 0; index < values.length(); index++) {
                    JSONArray attached = values.getJSONObject(index).optJSONArray("photos");
                    if (attached != null) for (int photo = 0; photo < attached.length(); photo++)
                        photos.add(attached.getString(photo));
                }
            }
            try (ZipOutputStream zip = new ZipOutputStream(output)) {
                zip.putNextEntry(new ZipEntry("manifest.json"));
                zip.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                for (String name : photos) {
                    File file = photo(name);
                    // A referenced photo that is not on disk aborts the export and names that
                    // photo.
                    require(file.isFile(), "Photo missing: " + name);
                    zip.putNextEntry(new ZipEntry("photos/" + name));
                    try (InputStream input = new FileInputStream(file)) {
                        // Each photo is capped at 8,000,000 bytes, the same per-photo limit
                        // mergePackage applies when reading.
                        copy(input, zip, 8_000_000);
                    }
                    zip.closeEntry();
                }
            }
        }
    }

    /**
     * Works in two phases. First it reads the whole ZIP into memory under per-entry and total size
     * caps. Then, under the lock, it validates every record, merges new ones, writes photos and
     * saves. Any failure before write(root) leaves the document unchanged and deletes the photos
     * this call created. Returns a summary of merged and skipped counts.
     */
    String mergePackage(InputStream input) throws Exception {
        Map<String, byte[]> photos = new HashMap<>();
        Set<String> entryNames = new HashSet<>();
        JSONObject manifest = null;
        int bytes = 0;
        try (ZipInputStream zip = new ZipInputStream(input)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                // Rejects folders and repeated names, so a second entry cannot replace an earlier
                // one's data.
                require(!entry.isDirectory() && entryNames.add(name),
                        "Unsupported or repeated ZIP entry.");
                // Only manifest.json and photos/ plus a valid name are accepted; substring(7)
                // strips the "photos/" prefix before the name is checked.
                require("manifest.json".equals(name)
                        || name.startsWith("photos/")
                        && PhotoNames.isValid(name.substring(7)),
                        "Unsupported ZIP path.");
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                // The manifest is capped at MAX_BYTES and each photo at 8,000,000 bytes, and the
                // running total must stay within 64,000,000 bytes.
                copy(zip, data, "manifest.json".equals(name) ? MAX_BYTES : 8_000_000);
                bytes += data.size();
                require(bytes <= 64_000_000, "Transfer package exceeds 64 MB.");
                if ("manifest.json".equals(name))
                    manifest = new JSONObject(new String(data.toByteArray(), StandardCharsets.UTF_8));
                else photos.put(name.substring(7), data.toByteArray());
            }
        }
        // Checks the format tag and version 1 before any of the manifest's arrays are read.
        require(manifest != null && "myaytaing-field-surveys".equals(manifest.optString("format"))
                && manifest.optInt("version") == 1, "Select a MyayTaing Field Survey ZIP.");
        synchronized (LOCK) {
            JSONObject root = read();
            int added = 0;
            int identical = 0;
            // Forms come first in this order, so a response in the package can refer to a form
            // merged earlier in the same loop.
            for (String key : new String[]{"forms", "responses", "traffic"}) {
                JSONArray incoming = manifest.getJSONArray(key);
                JSONArray current = root.getJSONArray(key);
                for (int index = 0; index < incoming.length(); index++) {
                    JSONObject item = incoming.getJSONObject(index);
                    validateId(item.getString("id"));
                    if ("forms".equals(key)) validateForm(item);
                    if ("traffic".equals(key)) {
                        validateTraffic(item);
                        // running_since must be 0, so observedMillis on this device adds no time
                        // measured against another device's clock.
                        require(item.optLong("running_since") == 0,
                                "Pause traffic sessions before sharing.");
                    }
                    if ("responses".equals(key)) {
                        JSONObject form = find(root.getJSONArray("forms"), item.getString("form_id"));
                        require(form != null && form.optBoolean("published"),
                                "Response form missing or unpublished.");
                        // Comparing the given answers with their normalized form rejects empty,
                        // hidden or unknown-key answers instead of quietly dropping them as save()
                        // does.
                        require(canonical(item.getJSONObject("answers")).equals(canonical(
                                        answers(form, item.getJSONObject("answers"), true))),
                                "Invalid or hidden response values.");
                        validateLocation(item);
                    }
                    JSONObject previous = find(current, item.getString("id"));
                    if (previous != null) {
                        // The same id with identical content is counted as skipped; any difference
                        // aborts the whole merge.
                        require(canonical(previous).equals(canonical(item)),
                                "Data conflict for " + item.getString("id")
                                        + ". Export local data before resolving edited copies.");
                        identical++;
                    } else {
                        current.put(item);
                        added++;
                    }
                    // Checked after each item: at most 200 forms, and at most 5,000 entries in the
                    // other collections.
                    require(current.length() <= ("forms".equals(key) ? 200 : 5_000),
                            "Transfer exceeds local record limit.");
                    JSONArray attached = item.optJSONArray("photos");
                    if (attached != null) for (int photo = 0; photo < attached.length(); photo++) {
                        String name = attached.getString(photo);
                        // Each referenced photo must already exist locally or arrive in the
                        // package.
                        require(photo(name).isFile() || photos.containsKey(name),
                                "Transfer photo missing: " + name);
                    }
                }
            }
            preparePhotos();
            List<File> created = new ArrayList<>();
            try {
                // Photos are written only after every record has passed validation.
                for (Map.Entry<String, byte[]> item : photos.entrySet()) {
                    File target = photo(item.getKey());
                    // An existing file must match byte for byte; only files created here are
                    // tracked for rollback.
                    if (target.exists()) {
                        try (InputStream existing = new FileInputStream(target)) {
                            ByteArrayOutputStream stored = new ByteArrayOutputStream();
                            copy(existing, stored, 8_000_000);
                            require(Arrays.equals(stored.toByteArray(), item.getValue()),
                                    "Conflicting photo file.");
                        }
                    } else {
                        created.add(target);
                        try (FileOutputStream out = new FileOutputStream(target)) {
                            out.write(item.getValue());
                            // sync forces the bytes to storage before the document that refers to
                            // them is written.
                            out.getFD().sync();
                        }
                    }
                }
                write(root);
            } catch (Exception error) {
                // Rolls back only newly created photo files; existing files are never modified by
                // this method.
                for (File file : created) file.delete();
                throw error;
            }
            return added + " records merged; " + identical + " identical records skipped.";
        }
    }

    /**
     * Copies in 8 KB chunks and throws IOException once the running total passes limit; chunks
     * written before that stay in output. Neither stream is closed here.
     */
    static void copy(InputStream input, OutputStream output, int limit) throws IOException {
        byte[] buffer = new byte[8192];
        int total = 0;
        for (int count; (count = input.read(buffer)) != -1; ) {
            total += count;
            if (total > limit) throw new IOException("File exceeds the supported size.");
            output.write(buffer, 0, count);
        }
    }

    /**
     * Turns stored responses or traffic sessions into SurveyRecord objects. It reads through
     * list(), so it holds the lock only during that read.
     */
    List<SurveyRecord> mapRecords(String key, String filter) throws Exception {
        List<SurveyRecord> result = new ArrayList<>();
        JSONArray values = list(key);
        for (int index = 0; index < values.length(); index++) {
            JSONObject item = values.getJSONObject(index);
            // A null filter keeps all records. Otherwise a response matches on form_id and a
            // traffic session on its own id. Records without a latitude are always skipped.
            if (filter != null && !filter.equals(item.optString("form_id"))
                    && !filter.equals(item.optString("id")) || !item.has("latitude")) continue;
            SurveyRecord record = new SurveyRecord();
            record.id = item.getString("id");
            // Responses have no name, so they become "Response n", where n is the 1-based position
            // in the full stored array, not in the filtered result.
            record.site = item.optString("name", "Response " + (index + 1));
            record.latitude = item.getDouble("latitude");
            record.longitude = item.getDouble("longitude");
            record.category = "traffic".equals(key) ? "Traffic survey" : "Questionnaire survey";
            // Traffic notes give the event count; response notes are the answers object's JSON
            // text.
            record.notes = "traffic".equals(key)
                    ? item.getJSONArray("events").length() + " vehicles counted"
                    : item.getJSONObject("answers").toString();
            // Responses use created and sessions use started; the value is 0 when neither exists.
            record.savedTime = item.optLong("created", item.optLong("started"));
            JSONArray photos = item.optJSONArray("photos");
            if (photos != null) for (int photo = 0; photo < photos.length(); photo++)
                record.photos.add(photos.getString(photo));
            result.add(record);
        }
        return result;
    }

    /**
     * Builds one CSV row: each field is quoted with inner quotes doubled, null and JSONObject.NULL
     * become empty fields, and the row ends with CRLF.
     */
    static String csv(Object... fields) {
        List<String> values = new ArrayList<>();
        for (Object value : fields) {
            String text = value == null || value == JSONObject.NULL
                    ? "" : String.valueOf(value);
            // Guard against spreadsheet formula injection unless the cell is a plain number
            if (!text.isEmpty() && "=+@-".indexOf(text.charAt(0)) >= 0)
                try {
                    // Example: "-12.5" parses and stays as it is, while "=SUM(A1)" or "-abc"
                    // throws here and gets a leading apostrophe.
                    Double.parseDouble(text);
                } catch (NumberFormatException ignored) {
                    text = "'" + text;
                }
            // Example: say "hi" is written as "say ""hi""".
            values.add("\"" + text.replace("\"", "\"\"") + "\"");
        }
        return String.join(",", values) + "\r\n";
    }
}
