/*
 * Builds an elevation profile from a recorded GPS track: cumulative distance, raw and smoothed
 * altitude per sample, range, and total ascent and descent. The constructor does all the work in
 * two passes. summary and csv only format the results, and csv must get the same track because it
 * reads samples by the same indices.
 */
package mm.geomap.fieldcollector;

import java.util.Arrays;
import java.util.Locale;

final class TrackElevation {
    /**
     * A sample not connected to the one before adds nothing to the running distance.
     */
    final double[] distance;
    final double[] raw;
    final double[] height;
    /**
     * Whether a sample links to the previous one; always false at index 0.
     */
    final boolean[] connected;
    /**
     * Count of samples with a finite raw altitude, each of which gets a smoothed height.
     */
    int valid;
    double ascent;
    double descent;
    /**
     * Remain infinite when valid is 0; summary checks for that first.
     */
    double minimum = Double.POSITIVE_INFINITY;
    double maximum = Double.NEGATIVE_INFINITY;

    TrackElevation(GpsTrackSession track) {
        distance = new double[track.samples.size()];
        raw = new double[distance.length];
        height = new double[distance.length];
        connected = new boolean[distance.length];
        for (int index = 0; index < distance.length; index++) {
            GpsTrackSession.Sample sample = track.samples.get(index);
            distance[index] = index == 0 ? 0 : distance[index - 1] + (sample.connected
                    ? SurveyGeometry.distance(track.samples.get(index - 1).point, sample.point) : 0);
            raw[index] = sample.altitude;
            connected[index] = index > 0 && sample.connected;
        }
        double previous = Double.NaN;
        for (int index = 0; index < height.length; index++) {
            height[index] = Double.NaN;
            if (!Double.isFinite(raw[index])) {
                // A missing altitude clears the reference, so no climb is counted across the gap.
                previous = Double.NaN;
                continue;
            }
            // Median of the sample and up to two neighbors each side, stopping at a break or a
            // missing altitude. Raw 100, 101, 130, 102, 103 sort to give 102 for the middle
            // sample, removing the spike. An even count averages the two middle values.
            double[] window = new double[5];
            int windowSize = 0;
            window[windowSize++] = raw[index];
            for (int neighbor = index - 1;
                 neighbor >= Math.max(0, index - 2) && connected[neighbor + 1]
                         && Double.isFinite(raw[neighbor]); neighbor--) {
                window[windowSize++] = raw[neighbor];
            }
            for (int neighbor = index + 1;
                 neighbor <= Math.min(height.length - 1, index + 2) && connected[neighbor]
                         && Double.isFinite(raw[neighbor]); neighbor++) {
                window[windowSize++] = raw[neighbor];
            }
            Arrays.sort(window, 0, windowSize);
            double smoothed = windowSize % 2 == 1 ? window[windowSize / 2]
                    : (window[windowSize / 2 - 1] + window[windowSize / 2]) / 2;
            height[index] = smoothed;
            valid++;
            minimum = Math.min(minimum, smoothed);
            maximum = Math.max(maximum, smoothed);
            // Ascent and descent are counted only within a connected stretch; otherwise this
            // height becomes the new reference. From reference 100, heights 101 and 102.5 add
            // nothing, while 103.2 adds 3.2 and becomes the reference.
            if (connected[index] && index != 0 && Double.isFinite(height[index - 1])) {
                // Changes under 3 m keep the last counted height as the reference.
                if (!Double.isFinite(previous) || Math.abs(smoothed - previous) < 3) {
                    continue;
                }
                if (smoothed > previous) {
                    ascent += smoothed - previous;
                } else {
                    descent += previous - smoothed;
                }
            }
            previous = smoothed;
        }
    }

    String summary() {
        if (valid == 0) {
            return "No GPS altitude recorded. Old tracks retain their routes but have no "
                    + "elevation profile.";
        }
        return String.format(Locale.US,
                "Elevation %.1f\u2013%.1f m \u00b7 ascent ~%.1f m \u00b7 descent ~%.1f m\n"
                        + "%d/%d fixes with altitude", minimum, maximum, ascent, descent, valid,
                height.length);
    }

    String csv(GpsTrackSession track) {
        StringBuilder text = new StringBuilder("longitude,latitude,elapsed_seconds,distance_m," +
                "raw_gps_altitude_m,smoothed_altitude_m,connected\n");
        for (int index = 0; index < height.length; index++) {
            GpsTrackSession.Sample sample = track.samples.get(index);
            text.append(String.format(Locale.US, "%.8f,%.8f,%.3f,%.3f,%s,%s,%s%n",
                    sample.point.x, sample.point.y,
                    (sample.elapsed - track.startedElapsed) / 1000.0, distance[index],
                    number(raw[index]), number(height[index]), connected[index]));
        }
        return text.toString();
    }

    /**
     * Missing altitudes become empty cells rather than NaN.
     */
    private static String number(double value) {
        return Double.isFinite(value)
                ? String.format(Locale.US, "%.3f", value) : "";
    }
}
