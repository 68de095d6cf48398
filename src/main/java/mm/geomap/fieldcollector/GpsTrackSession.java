/*
 * Records a GPS track as an append-only binary file and rebuilds the in-memory session from such a
 * file. create writes a header of magic int, mode, project and start elapsed time. writeFix and
 * writeStop append records, and read replays them, both feeding the same add step, so distance,
 * moving time, kilometre splits and last accuracy come out identical whether recorded live or
 * reloaded. read also cuts off a trailing partial record. summary, splitText, splitCsv and route
 * turn the accumulated state into display text, CSV and thinned map lines.
 */
package mm.geomap.fieldcollector;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

final class GpsTrackSession {
    /**
     * Header marker checked by read; a file beginning with any other int is rejected as
     * unrecognized.
     */
    private static final int MAGIC = 1297368833;
    /**
     * Record type bytes: FIX has no altitude, FIX_ALT adds a trailing altitude double, and STOP
     * carries only the stop time and ends replay.
     */
    private static final int FIX = 1;
    private static final int STOP = 2;
    private static final int FIX_ALT = 3;
    final String id, mode, project;
    final long startedAt, startedElapsed;
    /**
     * Zero means no STOP record has been written or read; duration then falls back to the last
     * sample's time.
     */
    long stoppedElapsed;
    final List<Sample> samples = new ArrayList<>();
    /**
     * Cumulative milliseconds after startedElapsed at which each full kilometre was reached, in
     * order, so index 0 is kilometre 1.
     */
    final List<Long> splits = new ArrayList<>();
    double distance;
    /**
     * Sum of time gaps between consecutive samples where the later one is connected; disconnected
     * gaps add nothing.
     */
    long movingMillis;
    /**
     * Accuracy of the most recently added sample.
     */
    float accuracy;
    String status = "";
    private GpsTrackSession(String id, String mode, String project,
                            long startedAt, long elapsed) {
        this.id = id;
        this.mode = mode;
        this.project = project;
        this.startedAt = startedAt;
        startedElapsed = elapsed;
    }
    private static File directory(Context context) {
        return new File(context.getFilesDir(), "gps-tracks");
    }
    static List<File> files(Context context) {
        // Accepts only names built by file(): 13 digits, an underscore, a 36-character id and the
        // .track suffix.
        File[] files = directory(context).listFiles((dir, name) ->
                name.matches("[0-9]{13}_[a-f0-9-]{36}\\.track"));
        // listFiles returns null when the folder is missing or unreadable, which is treated as
        // having no tracks.
        if (files == null) return Collections.emptyList();
        // Descending name order; because every accepted name starts with a 13-digit start time,
        // the latest track comes first.
        Arrays.sort(files, Comparator.comparing(File::getName).reversed());
        return Arrays.asList(files);
    }
    static GpsTrackSession create(Context context, String mode, String project,
                                  long startedAt, long elapsed) throws IOException {
        GpsTrackSession session = new GpsTrackSession(UUID.randomUUID().toString(),
                mode, project, startedAt, elapsed);
        File directory = directory(context);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create track folder.");
        }
        try (DataOutputStream out = new DataOutputStream(
                new FileOutputStream(session.file(context)))) {
            out.writeInt(MAGIC);
            out.writeUTF(mode);
            // A null project is stored as an empty string, and read turns an empty string back
            // into null.
            out.writeUTF(project == null ? "" : project);
            out.writeLong(elapsed);
        }
        return session;
    }
    File file(Context context) {
        return new File(directory(context), startedAt + "_" + id + ".track");
    }
    static GpsTrackSession read(File file) throws IOException {
        String name = file.getName();
        // Name layout is 13 digits, underscore at index 13, then the id up to the 6-character
        // .track suffix; UUID.fromString throws on a malformed id.
        long startedAt = Long.parseLong(name.substring(0, 13));
        String id = UUID.fromString(name.substring(14, name.length() - 6)).toString();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new FileInputStream(file)))) {
            if (in.readInt() != MAGIC) throw new IOException("Unrecognized track.");
            String mode = in.readUTF(), project = in.readUTF();
            GpsTrackSession session = new GpsTrackSession(id, mode,
                    project.isEmpty() ? null : project, startedAt, in.readLong());
            // Starts as the whole file length so nothing is truncated unless a record turns out to
            // be cut short.
            long good = file.length();
            // Re-encodes the two strings with writeUTF to learn their exact on-disk size, since
            // DataInputStream does not report how many bytes it consumed.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(mode);
            out.writeUTF(project);
            // Header: magic int, two UTF strings and the start time long.
            long parsed = 12 + bytes.size();
            try {
                while (true) {
                    int type = in.read();
                    if (type == -1) break;
                    if (type == STOP) {
                        // A complete STOP record ends replay and leaves good at the full length,
                        // so bytes after it are not truncated.
                        session.stoppedElapsed = in.readLong();
                        break;
                    }
                    if (type != FIX && type != FIX_ALT) {
                        throw new IOException("Unrecognized track sample.");
                    }
                    long elapsed = in.readLong();
                    SurveyGeometry.Vertex point =
                            new SurveyGeometry.Vertex(in.readDouble(), in.readDouble());
                    float accuracy = in.readFloat();
                    boolean connected = in.readBoolean();
                    double altitude = type == FIX_ALT ? in.readDouble() : Double.NaN;
                    session.add(new Sample(point, elapsed, accuracy, connected, altitude));
                    // 1 type byte, 8 elapsed, 16 coordinates, 4 accuracy and 1 connected flag make
                    // 30 bytes, plus 8 for altitude in FIX_ALT; counted only once the whole record
                    // was read.
                    parsed += type == FIX_ALT ? 38 : 30;
                }
            } catch (EOFException e) {
                // A partially written record ends the track; it is cut off below.
                good = parsed;
            }
            // Example: a 20-byte header, one full 38-byte fix and 10 stray bytes give good 58,
            // shrinking the file from 68 so it again ends on a record boundary.
            if (good < file.length()) {
                try (RandomAccessFile truncator = new RandomAccessFile(file, "rw")) {
                    truncator.setLength(good);
                }
            }
            return session;
        }
    }
    /**
     * Always writes the FIX_ALT layout, altitude possibly NaN, and flushes before add; if any
     * write throws, add is skipped and the in-memory state is unchanged.
     */
    void writeFix(DataOutputStream out, Sample sample) throws IOException {
        out.writeByte(FIX_ALT);
        out.writeLong(sample.elapsed);
        out.writeDouble(sample.point.x);
        out.writeDouble(sample.point.y);
        out.writeFloat(sample.accuracy);
        out.writeBoolean(sample.connected);
        out.writeDouble(sample.altitude);
        out.flush();
        add(sample);
    }
    /**
     * Flushes before recording stoppedElapsed, so a throwing write leaves the session unstopped.
     */
    void writeStop(DataOutputStream out, long elapsed) throws IOException {
        out.writeByte(STOP);
        out.writeLong(elapsed);
        out.flush();
        stoppedElapsed = elapsed;
    }
    private void add(Sample sample) {
        Sample before = last();
        // Only a connected sample with a predecessor adds distance, moving time and splits; a
        // disconnected one starts a gap.
        if (before != null && sample.connected) {
            double increment = SurveyGeometry.distance(before.point, sample.point);
            long movingDelta = sample.elapsed - before.elapsed;
            double newDistance = distance + increment;
            // One step may cross several kilometres, each crossing time interpolated linearly
            // within the step. Example: distance 950, increment 100, predecessor 60000 ms after
            // start, movingDelta 20000: needed 50, ratio 0.5, split 70000. increment > 0 keeps the
            // ratio from dividing by zero.
            while ((splits.size() + 1) * 1000.0 <= newDistance && increment > 0) {
                double needed = (splits.size() + 1) * 1000.0 - distance;
                double ratio = needed / increment;
                splits.add(before.elapsed - startedElapsed + Math.round(ratio * movingDelta));
            }
            distance = newDistance;
            movingMillis += movingDelta;
        }
        accuracy = sample.accuracy;
        samples.add(sample);
    }
    Sample last() {
        return samples.isEmpty() ? null : samples.get(samples.size() - 1);
    }
    /**
     * Recording uses now; otherwise the STOP time, else the last sample, else the start itself,
     * giving 0. Negative results are clamped to 0.
     */
    long duration(long nowElapsed, boolean recording) {
        long end = !recording
                ? stoppedElapsed != 0 ? stoppedElapsed
                : last() == null ? startedElapsed : last().elapsed
                : nowElapsed;
        return Math.max(0, end - startedElapsed);
    }
    String summary(long nowElapsed, boolean recording) {
        long elapsed = duration(nowElapsed, recording);
        // Below 10 m a dash replaces pace. Pace is milliseconds per kilometre: 1800000 ms over
        // 5000 m gives 360000, shown 6:00 /km.
        String average = distance < 10 ? "—" : clock(Math.round(elapsed / (distance / 1000.0))) + " /km";
        String moving = distance < 10 ? "—" : clock(Math.round(movingMillis / (distance / 1000.0))) + " /km";
        // Metres per millisecond times 3600 is km/h: 5000 m over 1800000 ms gives 10.0.
        double kilometresPerHour = elapsed == 0 ? 0 : distance * 3600.0 / elapsed;
        return String.format(Locale.US,
                "%s · %s elapsed\nAverage pace %s · %.1f km/h\nEstimated moving time %s · moving pace %s\n%d GPS points",
                DisplayUnits.current.length(distance), clock(elapsed), average, kilometresPerHour,
                clock(movingMillis), moving, samples.size());
    }
    String splitText() {
        if (splits.isEmpty()) return "No full kilometre splits yet.";
        StringBuilder text = new StringBuilder();
        // Splits are cumulative, so each line shows the difference from the previous kilometre's
        // time.
        long previous = 0;
        for (int index = 0; index < splits.size(); index++) {
            long time = splits.get(index);
            if (index > 0) text.append('\n');
            text.append("Km ").append(index + 1).append("   ")
                    .append(clock(time - previous)).append(" /km");
            previous = time;
        }
        return text.toString();
    }
    String splitCsv() {
        StringBuilder csv = new StringBuilder("kilometre,split_seconds,elapsed_seconds\n");
        long previous = 0;
        for (int index = 0; index < splits.size(); index++) {
            long time = splits.get(index);
            csv.append(String.format(Locale.US, "%d,%.3f,%.3f%n", index + 1,
                    (time - previous) / 1000.0, time / 1000.0));
            previous = time;
        }
        return csv.toString();
    }
    List<SurveyGeometry> route() {
        List<SurveyGeometry> routes = new ArrayList<>();
        SurveyGeometry current = null;
        // Ceiling of size/1600 keeps roughly 1600 vertices; 4000 samples give step 3.
        int step = Math.max(1, (samples.size() + 1599) / 1600);
        for (int index = 0; index < samples.size(); index++) {
            Sample sample = samples.get(index);
            // Each disconnected sample opens a new line, so gaps show as breaks in the route.
            if (!sample.connected || current == null) {
                current = new SurveyGeometry(SurveyGeometry.Type.LINE);
                routes.add(current);
            }
            // Keeps each line's first vertex, every step-th index, the final sample and the sample
            // before a disconnection, preserving line ends; the last-index check runs first, so
            // index + 1 stays in bounds.
            if (current.vertices.isEmpty() || index % step == 0
                    || index == samples.size() - 1 || !samples.get(index + 1).connected) {
                current.append(sample.point);
            }
        }
        return routes;
    }
    static String clock(long milliseconds) {
        // Negative input shows as 0:00; 65000 gives 1:05 and 3725000 gives 1:02:05.
        long seconds = Math.max(0, milliseconds) / 1000;
        return seconds >= 3600 ? String.format(Locale.US, "%d:%02d:%02d",
                seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
    static final class Sample {
        final SurveyGeometry.Vertex point;
        final long elapsed;
        final float accuracy;
        final boolean connected;
        final double altitude;
        Sample(SurveyGeometry.Vertex point, long elapsed, float accuracy,
               boolean connected) {
            this(point, elapsed, accuracy, connected, Double.NaN);
        }
        Sample(SurveyGeometry.Vertex point, long elapsed, float accuracy,
               boolean connected, double altitude) {
            // Infinite altitudes are stored as NaN, leaving NaN as the only no-altitude value.
            this.altitude = Double.isFinite(altitude) ? altitude : Double.NaN;
            this.point = point;
            this.elapsed = elapsed;
            this.accuracy = accuracy;
            this.connected = connected;
        }
    }
}
