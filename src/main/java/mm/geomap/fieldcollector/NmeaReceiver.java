/*
 * Parses NMEA 0183 sentences one at a time into position fixes, keeping state across calls: the
 * date from the last valid RMC, the latest GST accuracy with its time, and the last GGA fix.
 * accept checks the XOR checksum and then dispatches on type. RMC updates the date, GST stores a
 * horizontal sigma and may upgrade the previous fix, and GGA builds a new Fix. A GST carrying the
 * same time field as a GGA supplies that fix's accuracy, whether it arrives before or after;
 * otherwise HDOP × 5 m is used.
 */
package mm.geomap.fieldcollector;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Arrays;

final class NmeaReceiver {
    /**
     * time is in epoch milliseconds UTC; NaN marks an altitude, accuracy or hdop that was not
     * reported.
     */
    static final class Fix {
        long time;
        double latitude;
        double longitude;
        double altitude = Double.NaN;
        double accuracy = Double.NaN;
        double hdop = Double.NaN;
        int satellites;
        int quality;
        String accuracySource = "";
    }

    private LocalDate date;
    private String gstTime = "";
    private double gstAccuracy = Double.NaN;
    private String lastGgaTime = "";
    private Fix last;
    /**
     * Reset on every accept call. It is set only when an RMC or GGA reports no valid fix, which
     * separates that case from a null return for an unusable sentence.
     */
    boolean invalid;

    /**
     * Returns a new fix for a usable GGA, the previous fix with accuracy filled in for a matching
     * GST, and null otherwise. Any runtime exception inside the try also yields null.
     */
    Fix accept(String sentence, long received) {
        invalid = false;
        if (sentence == null || sentence.length() > 256 || !sentence.startsWith("$")) {
            return null;
        }
        int checksumAt = sentence.indexOf('*');
        // The '*' must be followed by exactly two characters that end the sentence; parseInt then
        // requires them to be hex.
        if (checksumAt < 1 || checksumAt + 3 != sentence.length()) {
            return null;
        }
        int checksum = 0;
        // The checksum is the XOR of every character between '$' and '*'.
        for (int i = 1; i < checksumAt; i++) {
            checksum ^= sentence.charAt(i);
        }
        try {
            if (checksum != Integer.parseInt(sentence.substring(checksumAt + 1), 16)) {
                return null;
            }
            String[] fields = sentence.substring(1, checksumAt).split(",", -1);
            // Only the last three letters of the address are kept, so any talker prefix maps to
            // the same type.
            String type = fields[0].substring(Math.max(0, fields[0].length() - 3));
            if (type.equals("RMC") && fields.length > 9) {
                // A status other than A also drops the last fix, so a later GST cannot attach to
                // it.
                if (!"A".equals(fields[2])) {
                    invalid = true;
                    last = null;
                    return null;
                }
                String raw = fields[9];
                if (!raw.matches("\\d{6}")) {
                    return null;
                }
                // Two-digit years 80–99 map to 1980–1999 and 00–79 to 2000–2079.
                int year = Integer.parseInt(raw.substring(4));
                date = LocalDate.of(
                        year >= 80 ? 1_900 + year : 2_000 + year,
                        Integer.parseInt(raw.substring(2, 4)),
                        Integer.parseInt(raw.substring(0, 2))
                );
                return null;
            }
            if (type.equals("GST") && fields.length > 7) {
                double latitudeSigma = Double.parseDouble(fields[6]);
                double longitudeSigma = Double.parseDouble(fields[7]);
                if (!Double.isFinite(latitudeSigma) || !Double.isFinite(longitudeSigma)
                        || latitudeSigma < 0 || longitudeSigma < 0) {
                    return null;
                }
                gstTime = fields[1];
                // The horizontal sigma combines the latitude and longitude sigmas; 3 m and 4 m
                // give 5 m.
                gstAccuracy = Math.hypot(latitudeSigma, longitudeSigma);
                // A GST for the same UTC time as the last GGA upgrades that fix and returns it
                // again.
                if (last != null && gstTime.equals(lastGgaTime) && gstAccuracy > 0) {
                    last.accuracy = gstAccuracy;
                    last.accuracySource = "Receiver GST horizontal sigma estimate";
                    return last;
                }
                return null;
            }
            if (!type.equals("GGA") || fields.length < 15) {
                return null;
            }
            int quality = Integer.parseInt(fields[6]);
            // Only qualities 1, 2, 4 and 5 count as a fix; anything else clears the last fix.
            if (!Arrays.asList(1, 2, 4, 5).contains(quality)) {
                invalid = true;
                last = null;
                return null;
            }
            Fix fix = new Fix();
            fix.quality = quality;
            fix.latitude = angle(fields[2], fields[3], true);
            fix.longitude = angle(fields[4], fields[5], false);
            fix.satellites = Integer.parseInt(fields[7]);
            if (fix.satellites < 0 || fix.satellites > 200) {
                return null;
            }
            if (!fields[8].isEmpty()) {
                fix.hdop = Double.parseDouble(fields[8]);
                if (!Double.isFinite(fix.hdop) || fix.hdop < 0) {
                    return null;
                }
            }
            String time = fields[1];
            // hhmmss.ss keeps its fraction: "123519.25" gives 12:35:19 and 250,000,000 ns.
            double seconds = Double.parseDouble(time.substring(4));
            LocalTime utc = LocalTime.of(
                    Integer.parseInt(time.substring(0, 2)),
                    Integer.parseInt(time.substring(2, 4)),
                    (int) seconds,
                    (int) ((seconds - (int) seconds) * 1_000_000_000)
            );
            // Without an RMC date, the UTC receive date is used. Either date is then shifted a day
            // when more than 12 h off. For example, a 23:59:59 fix received at 00:00:10 moves to
            // the previous day, and a 00:00:05 fix after the last RMC of the old day to the next.
            fix.time = (date == null
                    ? Instant.ofEpochMilli(received).atOffset(ZoneOffset.UTC).toLocalDate()
                    : date).atTime(utc)
                    .toInstant(ZoneOffset.UTC)
                    .toEpochMilli();
            if (fix.time - received > 43_200_000) {
                fix.time -= 86_400_000;
            }
            if (received - fix.time > 43_200_000) {
                fix.time += 86_400_000;
            }
            // After the day adjustment, fixes more than a minute from the receive time are
            // dropped.
            if (Math.abs(received - fix.time) > 60_000) {
                return null;
            }
            // Adds the altitude field to the geoid separation, but only when both are given in
            // meters.
            if ("M".equals(fields[10]) && "M".equals(fields[12])
                    && !fields[9].isEmpty() && !fields[11].isEmpty()) {
                fix.altitude = Double.parseDouble(fields[9]) + Double.parseDouble(fields[11]);
            }
            // A GST received before this GGA with the same time field takes precedence over HDOP.
            if (time.equals(gstTime) && Double.isFinite(gstAccuracy) && gstAccuracy > 0) {
                fix.accuracy = gstAccuracy;
                fix.accuracySource = "Receiver GST horizontal sigma estimate";
            } else if (Double.isFinite(fix.hdop) && fix.hdop > 0) {
                // HDOP 1.2 gives 6 m.
                fix.accuracy = 5 * fix.hdop;
                fix.accuracySource = "Estimated HDOP × 5 m; not receiver accuracy";
            }
            last = fix;
            lastGgaTime = time;
            return fix;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Converts ddmm.mmmm or dddmm.mmmm to degrees: "1647.5000" gives 16 + 47.5/60 ≈ 16.7917. The
     * hemisphere letter must match the axis, and minutes must be below 60.
     */
    private static double angle(String value, String hemisphere, boolean latitude) {
        double number = Double.parseDouble(value);
        double degrees = Math.floor(number / 100);
        double minutes = number - 100 * degrees;
        if (!Double.isFinite(number) || number < 0 || minutes >= 60
                || !Arrays.asList(latitude ? "N" : "E", latitude ? "S" : "W").contains(hemisphere)) {
            throw new IllegalArgumentException();
        }
        double result = degrees + minutes / 60;
        if (result > (latitude ? 90 : 180)) {
            throw new IllegalArgumentException();
        }
        return "S".equals(hemisphere) || "W".equals(hemisphere) ? -result : result;
    }

    static String quality(int value) {
        return value == 4 ? "RTK fixed" : value == 5 ? "RTK float"
                : value == 2 ? "Differential GNSS" : value == 1 ? "GNSS fix" : "No valid fix";
    }
}
