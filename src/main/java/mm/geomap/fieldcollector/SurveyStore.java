/*
 * Stores survey records as one UTF-8 JSON file per record id in an app-private records folder,
 * next to photo files, a survey-target list and a single draft, all written through AtomicFile.
 * Record operations hold both the instance monitor and a static lock, and each runs
 * recoverStructuralImport, directly or through list(), before it reads or changes records, so a
 * structural import that stopped midway is undone first. Saves and imports check that sample,
 * parcel and structural site keys are unique within a project before anything is written.
 * Structural imports write a journal of their ids before their records and delete that journal as
 * the commit step.
 */
package mm.geomap.fieldcollector;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SurveyStore {
    /**
     * Static, so record access is serialized across every SurveyStore instance, not only within
     * one; both locks are reentrant, so methods can call list() while holding them.
     */
    private static final Object RECORD_LOCK = new Object();
    private final AtomicFile structuralImport;
    private final File records;
    private final File photos;
    private final AtomicFile targets;
    private final AtomicFile draft;

    SurveyStore(Context context) {
        structuralImport = new AtomicFile(new File(context.getFilesDir(), "structural-import.pending"));
        records = new File(context.getFilesDir(), "records");
        photos = new File(context.getFilesDir(), "photos");
        targets = new AtomicFile(new File(context.getFilesDir(), "survey_targets.json"));
        draft = new AtomicFile(new File(context.getFilesDir(), "draft.json"));
    }

    /**
     * Returns an empty list when the targets file is absent; otherwise parses the "targets" array
     * in stored order, and one bad entry fails the whole call.
     */
    List<SurveyRecord> surveyTargets() throws IOException, JSONException {
        List<SurveyRecord> result = new ArrayList<>();
        if (!targets.getBaseFile().exists()) return result;
        JSONArray array = read(targets).getJSONArray("targets");
        for (int index = 0; index < array.length(); index++) result.add(SurveyRecord.fromJson(array.getJSONObject(index)));
        return result;
    }

    /**
     * Replaces the whole list in one atomic write; an empty replacement stores an empty array
     * rather than removing the file.
     */
    void replaceSurveyTargets(List<SurveyRecord> replacement) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (SurveyRecord record : replacement) {
            array.put(record.toJson());
        }
        write(targets, new JSONObject().put("targets", array));
    }

    synchronized List<SurveyRecord> list() throws IOException, JSONException {
        synchronized (RECORD_LOCK) {
            recoverStructuralImport();
            List<SurveyRecord> records = new ArrayList<>();
            if (!this.records.exists()) return records;
            // listFiles returns null when the folder cannot be read, which is reported rather than
            // treated as having no records.
            File[] files = this.records.listFiles((dir, name) -> name.endsWith(".json"));
            if (files == null) throw new IOException("Could not read the records folder");
            for (File file : files) {
                records.add(SurveyRecord.fromJson(read(new AtomicFile(file))));
            }
            // Newest first: savedTime values 300, 100 and 200 come back as 300, 200, 100.
            records.sort(Comparator.comparingLong((SurveyRecord r) -> r.savedTime).reversed());
            return records;
        }
    }

    synchronized void save(SurveyRecord record) throws IOException, JSONException {
        synchronized (RECORD_LOCK) {
            recoverStructuralImport();
            // Only samples and parcels are checked. A clash needs the same kind, an equal
            // projectId (two nulls count as equal) and an equal site key; a record with the same
            // id is skipped, so re-saving an edited record does not clash with its own earlier
            // copy.
            if (record.mining == Mining.SAMPLE || record.mining == Mining.PARCEL) {
                for (SurveyRecord existing : list()) {
                    if (existing.mining == record.mining
                            && Objects.equals(existing.projectId, record.projectId)
                            && !existing.id.equals(record.id)
                            && Mining.key(existing.site).equals(Mining.key(record.site))) {
                        throw new IllegalArgumentException(
                                record.mining == Mining.PARCEL
                                        ? "This parcel ID already exists in the project."
                                        : "This sample ID already exists in the project."
                        );
                    }
                }
            }
            writeRecord(record);
        }
    }

    synchronized void importSamples(String projectId, List<SurveyRecord> samples) throws IOException, JSONException {
        synchronized (RECORD_LOCK) {
            Set<String> ids = new HashSet<>();
            for (SurveyRecord existing : list()) {
                if (existing.mining == Mining.SAMPLE && projectId.equals(existing.projectId)) {
                    ids.add(Mining.key(existing.site));
                }
            }
            // Because ids.add returns false for a key already present, this catches a clash with
            // an existing sample and also two rows in the same batch sharing a key; nothing is
            // written unless every sample passes.
            for (SurveyRecord sample : samples) {
                if (!ids.add(Mining.key(sample.site))) {
                    throw new IllegalArgumentException("Sample ID already exists: " + sample.site);
                }
            }
        // Taken once, so every sample in the batch gets the same savedTime and date.
        long timestamp = System.currentTimeMillis();
        String date = LocalDate.now().toString();
        List<SurveyRecord> written = new ArrayList<>();
        try {
            for (SurveyRecord sample : samples) {
                // The caller's objects are changed in place before being written.
                sample.projectId = projectId;
                sample.mining = Mining.SAMPLE;
                sample.category = "Imported sample";
                sample.miningDetails.put("Date (YYYY-MM-DD)", date);
                sample.savedTime = timestamp;
                written.add(sample);
                writeRecord(sample);
            }
        } catch (IOException | JSONException error) {
            // Roll back the samples already written so the import is all-or-nothing.
            for (SurveyRecord sample : written) {
                try {
                    // delete also removes each photo file the sample lists.
                    delete(sample);
                } catch (IOException cleanupError) {
                    error.addSuppressed(cleanupError);
                }
            }
            throw error;
        }
        }
    }

    /**
     * The file name is the record id, so writing a record whose id already exists overwrites that
     * file.
     */
    private void writeRecord(SurveyRecord record) throws IOException, JSONException {
        ensureDirectory(records);
        write(new AtomicFile(new File(records, record.id + ".json")), record.toJson());
    }

    synchronized void importStructures(String projectId, List<SurveyRecord> measurements)
            throws IOException, JSONException {
        synchronized (RECORD_LOCK) {
            List<SurveyRecord> existing = list();
            Set<String> siteKeys = new HashSet<>();
            Set<String> ids = new HashSet<>();
            for (SurveyRecord record : existing) {
                ids.add(record.id);
                // Site keys come only from records that have a plane and belong to this project,
                // while ids are collected across all records, so an imported id must be new
                // store-wide.
                if (record.plane != null && Objects.equals(projectId, record.projectId)) {
                    siteKeys.add(Mining.key(record.site));
                }
            }
            if (measurements.isEmpty()) throw new IllegalArgumentException("No structural measurements to import.");
            JSONArray journalIds = new JSONArray();
            long savedTime = System.currentTimeMillis();
            for (SurveyRecord record : measurements) {
                // An id must be exactly 36 hexadecimal digits or hyphens, the UUID shape, and must
                // not repeat an existing id or one earlier in the batch.
                if (record.plane == null || record.planeType == null
                        || !record.id.matches("[0-9a-fA-F-]{36}") || !ids.add(record.id)) {
                    throw new IllegalArgumentException("Invalid imported structural record.");
                }
                if (!siteKeys.add(Mining.key(record.site))) {
                    throw new IllegalArgumentException(
                            "Structural sample ID already exists in this project: " + record.site);
                }
                record.projectId = projectId;
                record.savedTime = savedTime;
                // The result is discarded; a record that cannot be serialized throws here, before
                // the journal or any record file is written.
                record.toJson();
                journalIds.put(record.id);
            }
            // Journal the ids first so an interrupted import can be undone on the next access.
            write(structuralImport, new JSONObject().put("ids", journalIds));
            try {
                for (SurveyRecord record : measurements) {
                    writeRecord(record);
                }
                // Removing the journal is the commit; if it survives, the failure path below
                // deletes every journaled record.
                structuralImport.delete();
                if (structuralImport.getBaseFile().exists()) {
                    throw new IOException("Could not commit structural import.");
                }
            } catch (IOException | JSONException | RuntimeException error) {
                try {
                    recoverStructuralImport();
                } catch (IOException | JSONException cleanupError) {
                    error.addSuppressed(cleanupError);
                }
                throw error;
            }
        }
    }

    private void recoverStructuralImport() throws IOException, JSONException {
        File journal = structuralImport.getBaseFile();
        // AtomicFile may leave its backup copy behind after an interrupted write.
        File fallback = new File(journal.getPath() + ".bak");
        if (!journal.exists() && !fallback.exists()) return;
        // Reading through AtomicFile falls back to the backup copy when only that exists.
        JSONArray ids = read(structuralImport).getJSONArray("ids");
        for (int index = 0; index < ids.length(); index++) {
            String id = ids.getString(index);
            // Ids are checked again because the journal is read from disk; only UUID-shaped names
            // are joined to the records folder.
            if (!id.matches("[0-9a-fA-F-]{36}")) {
                throw new IOException("Invalid structural import journal.");
            }
            AtomicFile record = new AtomicFile(new File(records, id + ".json"));
            record.delete();
            if (record.getBaseFile().exists()) {
                throw new IOException("Could not recover interrupted structural import.");
            }
        }
        // The journal is cleared only after every listed record is gone, so a failed deletion
        // leaves it in place and the next access tries again.
        structuralImport.delete();
        if (journal.exists()) throw new IOException("Could not clear structural import journal.");
    }

    synchronized void delete(SurveyRecord record) throws IOException {
        synchronized (RECORD_LOCK) {
            try {
                recoverStructuralImport();
            } catch (JSONException error) {
                // The journal can raise JSONException, but this method declares only IOException,
                // so the error is wrapped.
                throw new IOException("Could not recover structural import.", error);
            }
            AtomicFile file = new AtomicFile(new File(records, record.id + ".json"));
            file.delete();
            if (file.getBaseFile().exists()) throw new IOException("Could not delete record");
            // Photo deletions run only after the record file is gone, and their results are
            // ignored.
            for (String photo : record.photos) {
                photo(photo).delete();
            }
        }
    }

    JSONObject readDraft() throws IOException, JSONException {
        // Returns null when no draft has been saved.
        return draft.getBaseFile().exists() ? read(draft) : null;
    }

    void saveDraft(JSONObject value) throws IOException {
        write(draft, value);
    }

    void clearDraft() {
        draft.delete();
    }

    File photo(String name) {
        // Names are checked with PhotoNames before being joined to the photos folder.
        if (!PhotoNames.isValid(name)) throw new IllegalArgumentException("Invalid photo filename");
        return new File(photos, name);
    }

    void preparePhotos() throws IOException {
        ensureDirectory(photos);
    }

    private static void ensureDirectory(File directory) throws IOException {
        // An existing folder passes; otherwise a failed mkdirs is reported.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create folder");
        }
    }

    private static JSONObject read(AtomicFile file) throws IOException, JSONException {
        return new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
    }

    private static void write(AtomicFile file, JSONObject value) throws IOException {
        // finishWrite commits the new content; on failure failWrite discards the partial write and
        // the previous content stays.
        FileOutputStream output = file.startWrite();
        try {
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (IOException | RuntimeException error) {
            file.failWrite(output);
            throw error;
        }
    }
}
