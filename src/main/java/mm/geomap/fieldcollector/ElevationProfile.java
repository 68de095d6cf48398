/*
 * Builds an elevation profile along a surveyed line. sampleLocations spaces points evenly by
 * distance along the line's vertices, placing each one on the great circle between its two
 * neighbouring vertices. Elevations are then filled in either from a locally stored GeoTIFF
 * elevation model or from an online SRTM 30 m lookup. importDem installs that model at the path
 * demFile gives, and calculate reads it back. The private constructor derives the profile length,
 * the count of samples with an elevation and their range, and writeCsv exports one row per sample.
 */
package mm.geomap.fieldcollector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ElevationProfile {

    /**
     * One point of the profile; the boxed elevation is null when no elevation is known for that
     * position, and distance is how far along the line the point lies.
     */
    static final class Sample {
        final double distance;
        final SurveyGeometry.Vertex position;
        final Double elevation;

        Sample(final double distance, final SurveyGeometry.Vertex position,
               final Double elevation) {
            this.distance = distance;
            this.position = position;
            this.elevation = elevation;
        }

    }

    /**
     * Caps local sampling at 1200 intervals, so however long a line is, it gets at most 1201
     * samples.
     */
    private static final int MAX_SAMPLES = 1201;

    final SurveyRecord line;
    final List<Sample> samples;
    final double length;
    final boolean online;
    /**
     * Number of samples whose elevation is not null; minimum and maximum cover only those, and
     * stay at positive and negative infinity when this is zero.
     */
    final int covered;
    final double minimum;
    final double maximum;

    private ElevationProfile(final SurveyRecord line, final List<Sample> samples,
                             final boolean online) {
        this.line = line;
        this.samples = samples;
        // Samples are never empty here because sampleLocations always yields at least two, and the
        // last one lies at the full line length.
        this.length = samples.get(samples.size() - 1).distance;
        this.online = online;
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        int covered = 0;
        for (final Sample sample : samples) {
            if (sample.elevation == null) {
                continue;
            }
            covered += 1;
            min = Math.min(min, sample.elevation);
            max = Math.max(max, sample.elevation);
        }
        this.covered = covered;
        this.minimum = min;
        this.maximum = max;
    }

    static File demFile(final File directory) {
        return new File(directory, "profile-dem.tif");
    }

    /**
     * Copies the stream into a temporary file beside the target, checks it as a GeoTIFF, then
     * moves it into place, so a failed or oversized import leaves any existing model untouched.
     * The source stream is read to its end but not closed here.
     */
    static void importDem(final File target, final InputStream source) throws IOException {
        final File temporary =
            File.createTempFile("dem-", ".tmp", target.getParentFile());
        try {
            try (final FileOutputStream output = new FileOutputStream(temporary)) {
                final byte[] data = new byte[65536];
                long total = 0L;
                int count;
                while ((count = source.read(data)) != -1) {
                    total += count;
                    // GeoTiffDem.MAX_BYTES is the 512 MB (536,870,912 bytes) in the message. The
                    // check runs before the write, so no bytes past the limit are written.
                    if (total > GeoTiffDem.MAX_BYTES) {
                        throw new IOException("Choose a DEM up to 512 MB.");
                    }
                    output.write(data, 0, count);
                }
                // Forces the copied bytes to disk before the file is checked and renamed.
                output.getFD().sync();
            }
            try (final GeoTiffDem dem = new GeoTiffDem(temporary)) {
                dem.validateFirstBlock();
            }
            Files.move(temporary.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary path no longer exists, so this only removes a
            // partial or rejected copy.
            temporary.delete();
        }
    }

    /**
     * Samples the line at most MAX_SAMPLES times and swaps each placeholder for a sample carrying
     * the model's value at that position; the model file is closed before the profile is built.
     */
    static ElevationProfile calculate(final File demFile,
                                      final SurveyRecord line) throws IOException {
        final List<ElevationProfile.Sample> samples =
            sampleLocations(line, MAX_SAMPLES);
        try (final GeoTiffDem dem = new GeoTiffDem(demFile)) {
            for (int index = 0; index < samples.size(); index ++) {
                final ElevationProfile.Sample sample = samples.get(index);
                samples.set(index, new ElevationProfile.Sample(sample.distance,
                    sample.position, dem.sample(sample.position)));
            }
        }
        return new ElevationProfile(line, samples, false);
    }

    /**
     * Uses at most 100 samples, all sent in one request, and requires exactly one result per
     * sample, taken in the same order.
     */
    static ElevationProfile calculateOnline(final SurveyRecord line)
        throws IOException, JSONException {
        final List<ElevationProfile.Sample> samples = sampleLocations(line, 100);
        final JSONObject response =
            ClimateNormals.fetchJson(onlineUrl(samples));
        if (! "OK".equals(response.optString("status"))) {
            throw new IOException("Online elevation is unavailable.");
        }
        final JSONArray results = response.getJSONArray("results");
        if (results.length() != samples.size()) {
            throw new IOException("Unexpected elevation response size.");
        }
        for (int index = 0; index < samples.size(); index ++) {
            final JSONObject result = results.getJSONObject(index);
            final ElevationProfile.Sample sample = samples.get(index);
            // optDouble gives NaN for a missing or non-numeric elevation, which is stored as null
            // so the sample counts as uncovered.
            final double elevation = result.optDouble("elevation");
            samples.set(index, new ElevationProfile.Sample(sample.distance,
                sample.position, Double.isFinite(elevation) ? elevation : null));
        }
        return new ElevationProfile(line, samples, true);
    }

    /**
     * Puts latitude before longitude with five decimals each and percent-encodes the pipe
     * separator as %7C; Locale.US keeps a dot as the decimal mark whatever the device locale.
     */
    private static URL onlineUrl(final List<ElevationProfile.Sample> samples)
        throws MalformedURLException {
        final StringBuilder locations = new StringBuilder();
        for (int index = 0; index < samples.size(); index ++) {
            if (index > 0) {
                locations.append("%7C");
            }
            final SurveyGeometry.Vertex position = samples.get(index).position;
            locations.append(String.format(Locale.US,
                "%.5f,%.5f", position.y, position.x));
        }
        return new URL("https://api.opentopodata.org/v1/srtm30m"
            + "?interpolation=bilinear&locations=" + locations);
    }

    /**
     * Throws unless the record's sketch is a line with two or more vertices and a positive total
     * length; the returned samples have positions and distances but null elevations.
     */
    private static List<ElevationProfile.Sample> sampleLocations(
        final SurveyRecord line, final int limit) throws IOException {
        if (line.sketch == null
                || line.sketch.type != SurveyGeometry.Type.LINE
                || line.sketch.vertices.size() < 2) {
            throw new IOException("Choose or draw a line with at least two vertices.");
        }
        final List<SurveyGeometry.Vertex> vertices = line.sketch.vertices;
        // cumulative[i] holds the distance along the line from the first vertex to vertex i, so
        // cumulative[0] stays 0.
        final double[] cumulative = new double[vertices.size()];
        for (int index = 1; index < vertices.size(); index ++) {
            cumulative[index] = cumulative[index - 1]
                + SurveyGeometry.distance(
                    vertices.get(index - 1), vertices.get(index));
        }
        final double length = cumulative[cumulative.length - 1];
        if (length <= 0.0) {
            throw new IOException("The line has no measurable length.");
        }
        // Aims for one interval per 30 units of length, clamped to 1..limit - 1. For example, a 95
        // m line gets ceil(3.17) = 4 intervals with samples at 0, 23.75, 47.5, 71.25 and 95, while
        // a 100 km line under the local limit is capped at 1200 intervals.
        final int intervals = Math.max(1,
            (int) Math.min(limit - 1, Math.ceil(length / 30.0)));
        final List<ElevationProfile.Sample> samples = new ArrayList<>(intervals + 1);
        int segment = 1;
        for (int step = 0; step <= intervals; step += 1) {
            final double distance = length * step / intervals;
            // Distance only grows with step, so the segment index only moves forward; it stops at
            // the last segment, so the final sample lands on the last vertex.
            while (segment < cumulative.length - 1 && distance > cumulative[segment]) {
                segment += 1;
            }
            final double segmentLength = cumulative[segment] - cumulative[segment - 1];
            // A zero-length segment from repeated vertices would divide by zero, so its fraction
            // is taken as 0.
            final double fraction = segmentLength == 0.0 ? 0.0
                : (distance - cumulative[segment - 1]) / segmentLength;
            final SurveyGeometry.Vertex position =
                interpolate(vertices.get(segment - 1), vertices.get(segment), fraction);
            samples.add(new ElevationProfile.Sample(distance, position, null));
        }
        return samples;
    }

    /**
     * Writes a byte order mark, a header and CRLF-terminated rows, then flushes without closing so
     * the caller's stream stays open.
     */
    void writeCsv(final OutputStream destination) throws IOException {
        final Writer output = new OutputStreamWriter(destination, StandardCharsets.UTF_8);
        output.write("\uFEFFline_id,line_site,distance_m,longitude,latitude,elevation_m\r\n");
        for (final ElevationProfile.Sample sample : samples) {
            // Longitude comes from x and latitude from y; a null elevation leaves the last field
            // empty.
            output.write(String.join(",",
                Exports.quoted(line.id),
                Exports.spreadsheetText(line.site),
                Double.toString(sample.distance),
                Double.toString(sample.position.x),
                Double.toString(sample.position.y),
                sample.elevation == null ? "" : Double.toString(sample.elevation)));
            output.write("\r\n");
        }
        output.flush();
    }

    // Great-circle interpolation; falls back to linear for near-identical points.
    private static SurveyGeometry.Vertex interpolate(
        final SurveyGeometry.Vertex start, final SurveyGeometry.Vertex end,
        final double fraction) {
        // Fractions at or beyond either end return that endpoint itself, with no trigonometry.
        if (fraction <= 0.0) {
            return start;
        }
        if (fraction >= 1.0) {
            return end;
        }
        final double startLatitude = Math.toRadians(start.y);
        final double endLatitude = Math.toRadians(end.y);
        final double startLongitude = Math.toRadians(start.x);
        final double endLongitude = Math.toRadians(end.x);
        // Each endpoint becomes a unit vector on the sphere, and the angle between the two comes
        // from their dot product.
        final double startX = Math.cos(startLatitude) * Math.cos(startLongitude);
        final double startY = Math.cos(startLatitude) * Math.sin(startLongitude);
        final double startZ = Math.sin(startLatitude);
        final double endX = Math.cos(endLatitude) * Math.cos(endLongitude);
        final double endY = Math.cos(endLatitude) * Math.sin(endLongitude);
        final double endZ = Math.sin(endLatitude);
        // Rounding can push the dot product slightly outside -1..1, where acos would return NaN,
        // so it is clamped first.
        final double angle = Math.acos(Math.max(-1.0, Math.min(1.0,
            startX * endX + startY * endY + startZ * endZ)));
        // A tiny sine means the points nearly coincide or lie nearly opposite each other, where
        // the spherical weights below would divide by almost zero.
        if (Math.sin(angle) < 1e-7) {
            // IEEEremainder brings the longitude difference into -180..180, so going from 179 to
            // -179 moves 2 degrees east across the antimeridian rather than 358 west; the result
            // is wrapped the same way.
            final double longitude = start.x + Math.IEEEremainder(
                end.x - start.x, 360.0) * fraction;
            final double latitude = start.y + (end.y - start.y) * fraction;
            return new SurveyGeometry.Vertex(Math.IEEEremainder(longitude, 360.0),
                latitude);
        }
        // Spherical linear interpolation weights; the blended vector need not be unit length,
        // which does no harm because both atan2 calls depend only on ratios.
        final double startWeight = Math.sin((1.0 - fraction) * angle)
            / Math.sin(angle);
        final double endWeight = Math.sin(fraction * angle) / Math.sin(angle);
        final double x = startWeight * startX + endWeight * endX;
        final double y = startWeight * startY + endWeight * endY;
        final double longitude = Math.toDegrees(Math.atan2(y, x));
        final double latitude = Math.toDegrees(Math.atan2(
            startWeight * startZ + endWeight * endZ, Math.hypot(x, y)));
        return new SurveyGeometry.Vertex(longitude, latitude);
    }

}
