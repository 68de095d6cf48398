/*
 * Fetches and holds monthly climatology for one coordinate: mean air temperature and corrected
 * precipitation, one value per month. fetch builds the request URL, fetchJson downloads a
 * size-capped JSON body, and the constructor reads the period label, the fill value and each
 * month's figures, turning gaps into NaN.
 */
package mm.geomap.fieldcollector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** NASA POWER monthly averages for a single coordinate. */
final class ClimateNormals {
    static final String[] MONTHS = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN",
            "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
    /**
     * Indexed like MONTHS, with 0 for January; entries are NaN where the response has no usable
     * value.
     */
    final double[] temperature = new double[MONTHS.length];
    final double[] precipitation = new double[MONTHS.length];
    final String period;

    ClimateNormals(JSONObject json) throws JSONException {
        JSONObject header = json.getJSONObject("header");
        period = header.getString("range");
        double fillValue = header.getDouble("fill_value");
        JSONObject parameters = json.getJSONObject("properties")
                .getJSONObject("parameter");
        JSONObject t2m = parameters.getJSONObject("T2M");
        JSONObject rain = parameters.getJSONObject("PRECTOTCORR");
        for (int month = 0; month < MONTHS.length; month++) {
            temperature[month] = value(t2m, MONTHS[month], fillValue);
            precipitation[month] = value(rain, MONTHS[month], fillValue);
        }
    }

    /**
     * Coordinates are written with five decimals under Locale.ROOT, so a comma-decimal device
     * locale still yields a dot.
     */
    static ClimateNormals fetch(double latitude, double longitude)
            throws IOException, JSONException {
        URL url = new URL(String.format(Locale.ROOT,
                "https://power.larc.nasa.gov/api/temporal/climatology/point"
                        + "?parameters=T2M,PRECTOTCORR&community=AG"
                        + "&longitude=%.5f&latitude=%.5f&format=JSON",
                longitude, latitude));
        return new ClimateNormals(fetchJson(url));
    }

    static JSONObject fetchJson(URL url) throws IOException, JSONException {
        return fetchJson(url, 128_000);
    }

    /**
     * Throws IOException for any status other than 200 or for a body over maxBytes; the connection
     * is released in every case.
     */
    static JSONObject fetchJson(URL url, int maxBytes)
            throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Data service error");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4_096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before writing, so the buffer never grows past maxBytes, which is
                    // 128,000 bytes by default.
                    if (output.size() + read > maxBytes) {
                        throw new IOException("Data response too large");
                    }
                    output.write(buffer, 0, read);
                }
                return new JSONObject(new String(output.toByteArray(),
                        StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * optDouble gives NaN for a missing or non-numeric key; that and the service's fill value both
     * become NaN, so callers test for one marker.
     */
    private static double value(JSONObject values, String key, double fillValue) {
        double value = values.optDouble(key);
        return !Double.isFinite(value) || value == fillValue
                ? Double.NaN : value;
    }
}
