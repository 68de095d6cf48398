/*
 * Connects the app to the Copernicus Data Space services with an OAuth client-credentials grant
 * and fetches Sentinel-2 L2A imagery and acquisition dates for a map area. save authenticates
 * once, then stores the client id and secret in private preferences, encrypted with an AES-GCM key
 * held in the Android keystore. Later calls go through ensureToken, which reuses the cached bearer
 * token or decrypts the stored credentials and requests a new one. process posts a Process API
 * request built by request and script and rejects images without an opaque pixel, while search
 * asks the catalog for dates and their cloud cover; all network traffic goes through post.
 */
package mm.geomap.fieldcollector;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class SentinelExploration {
    private static final String TOKEN_URL = "https://identity.dataspace.copernicus.eu/auth/realms/CDSE/protocol/openid-connect/token";
    private static final String PROCESS_URL = "https://sh.dataspace.copernicus.eu/api/v1/process";
    /**
     * Keystore alias shared by save, which may create the key, and ensureToken, which only reads
     * it.
     */
    private static final String ALIAS = "myaytaing-copernicus";

    /**
     * Holds the single "credentials" entry; its presence is all that configured reports.
     */
    private final SharedPreferences preferences;
    /**
     * Cached bearer token, null when there is none; it is cleared when authentication starts, when
     * saving fails and on disconnect, and is shared by the synchronized methods.
     */
    private String token;
    /**
     * Wall-clock milliseconds after which ensureToken requests a new token; it only matters while
     * token is non-null.
     */
    private long expiresAt;

    SentinelExploration(Context context) {
        preferences = context.getSharedPreferences("copernicus", Context.MODE_PRIVATE);
    }

    /**
     * Only checks that an entry exists; it neither decrypts it nor tests it against the server,
     * which verifyConnection does.
     */
    boolean configured() {
        return preferences.contains("credentials");
    }

    synchronized void save(String clientId, String clientSecret) throws Exception {
        JSONObject credentials = new JSONObject().put("id", clientId).put("secret", clientSecret);
        // Authenticating before encrypting means credentials the server rejects throw here and are
        // never stored; on success the token is already cached.
        authenticate(credentials);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // key(true) creates the keystore key on the first save; in encrypt mode the cipher picks
        // its own IV, which is why getIV is read back below.
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        // Stored as base64 IV, a colon, then base64 ciphertext with its GCM tag, the layout
        // ensureToken splits.
        String encryptedValue =
                Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                        + ":"
                        + Base64.encodeToString(
                                cipher.doFinal(credentials.toString().getBytes(StandardCharsets.UTF_8)),
                                Base64.NO_WRAP);
        // commit writes synchronously and returns false on failure; clearing the token then stops
        // a session from running on credentials that were not persisted.
        if (!preferences.edit().putString("credentials", encryptedValue).commit()) {
            token = null;
            throw new IOException("Could not save the configuration.");
        }
    }

    synchronized void disconnect() throws Exception {
        // The token is cleared first so no later call uses the old session even if removal fails;
        // the keystore key stays and is reused by the next save.
        token = null;
        if (!preferences.edit().remove("credentials").commit()) {
            throw new IOException("Could not remove the configuration.");
        }
    }

    /**
     * With create false it only looks the key up, so a missing alias leads to a failure when the
     * cipher is initialised.
     */
    private SecretKey key(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // load(null) is required before the AndroidKeyStore can be queried.
        store.load(null);
        if (!store.containsAlias(ALIAS) && create) {
            KeyGenerator generator =
                    KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(
                    new KeyGenParameterSpec.Builder(
                                    ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .build());
            return generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }

    private void authenticate(JSONObject credentials) throws Exception {
        // Cleared first so a failed request leaves no old token for ensureToken to accept.
        token = null;
        // Both values are URL-encoded so characters such as & or = in the secret cannot break the
        // form body.
        String form =
                "grant_type=client_credentials&client_id="
                        + URLEncoder.encode(credentials.getString("id"), "UTF-8")
                        + "&client_secret="
                        + URLEncoder.encode(credentials.getString("secret"), "UTF-8");
        JSONObject response =
                new JSONObject(
                        new String(
                                post(TOKEN_URL, "application/x-www-form-urlencoded", form, null),
                                StandardCharsets.UTF_8));
        token = response.getString("access_token");
        // The lifetime is cut by 30 s: expires_in 300 gives 270 s from now, a missing value
        // defaults to 60 and gives 30 s, and anything up to 30 gives 0, so the next ensureToken
        // call authenticates again.
        expiresAt =
                System.currentTimeMillis()
                        + Math.max(0L, response.optLong("expires_in", 60) - 30) * 1_000L;
    }

    private void ensureToken() throws Exception {
        // A cached token still inside its shortened lifetime is reused without any network call.
        if (token != null && System.currentTimeMillis() < expiresAt) return;
        String saved = preferences.getString("credentials", "");
        if (saved.isEmpty()) throw new IOException("Connect Copernicus first.");
        JSONObject credentials;
        try {
            // Limit 2 keeps everything after the first colon as ciphertext; a value without a
            // colon makes parts[1] throw, which is caught below.
            String[] parts = saved.split(":", 2);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches the cipher's GCM default used when encrypting; the
            // tag check fails if the stored value or the key changed.
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    key(false),
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            credentials =
                    new JSONObject(
                            new String(
                                    cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                                    StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // Every split, decode, decrypt or parse failure, including a missing key, is reported
            // the same way, asking the user to reconnect.
            throw new IOException("Saved credentials are unavailable. Reconnect Copernicus.");
        }
        authenticate(credentials);
    }

    /**
     * Exposes the token check so a caller can test the stored credentials without fetching
     * imagery.
     */
    synchronized void verifyConnection() throws Exception {
        ensureToken();
    }

    synchronized Bitmap process(
            double west,
            double north,
            double east,
            double south,
            LocalDate start,
            LocalDate end,
            boolean ndvi,
            int cloudCover,
            SurveyGeometry geometry)
            throws Exception {
        ensureToken();
        byte[] response =
                post(
                        PROCESS_URL,
                        "application/json",
                        request(west, north, east, south, start, end, ndvi, cloudCover, geometry).toString(),
                        token);
        // decodeByteArray returns null for bytes it cannot decode as an image.
        Bitmap image = BitmapFactory.decodeByteArray(response, 0, response.length);
        if (image == null) throw new IOException("Copernicus did not return a readable image.");
        // The image is usable only if at least one pixel is not fully transparent.
        boolean hasData = false;
        // One row buffer is reused, so the bitmap is scanned row by row instead of copying every
        // pixel at once.
        int[] pixels = new int[image.getWidth()];
        for (int y = 0; y < image.getHeight(); y++) {
            image.getPixels(pixels, 0, image.getWidth(), 0, y, image.getWidth(), 1);
            for (int pixel : pixels) {
                // pixel >>> 24 is the alpha byte; the evalscript returns [0,0,0,0] wherever no
                // sample passes, so zero alpha everywhere means nothing usable came back.
                if ((pixel >>> 24) != 0) {
                    hasData = true;
                    break;
                }
            }
            if (hasData) break;
        }
        if (!hasData) {
            // Frees the bitmap's pixel memory, since the caller never receives this image.
            image.recycle();
            throw new IOException("No clear pixels for this area and date range. Try another acquisition date.");
        }
        return image;
    }

    /**
     * Static and free of instance state, so it needs no token. Coordinates are in a 0 to 256 space
     * with y growing southward (south above north), as the bbox mapping below implies.
     */
    static JSONObject request(
            double west,
            double north,
            double east,
            double south,
            LocalDate start,
            LocalDate end,
            boolean ndvi,
            int cloudCover,
            SurveyGeometry geometry)
            throws Exception {
        // The ground scale at the box's vertical centre turns its width and height from those
        // units into meters.
        double centerLatitude = MapCoordinates.latitude((north + south) / 2.0, 0);
        double metersPerPixel = MapCoordinates.groundMetersPerPixel(centerLatitude, 0);
        double widthMeters = (east - west) * metersPerPixel;
        double heightMeters = (south - north) * metersPerPixel;
        // Maps 0 to 256 linearly onto plus or minus 20037508.342789244, the EPSG:3857 extent: x
        // 128 gives 0 and x 0 gives -20037508.34; y is flipped, so south gives the lower ordinate
        // and the array reads minX, minY, maxX, maxY.
        JSONArray bbox =
                new JSONArray()
                        .put((west / 128.0 - 1.0) * 20037508.342789244)
                        .put((1.0 - south / 128.0) * 20037508.342789244)
                        .put((east / 128.0 - 1.0) * 20037508.342789244)
                        .put((1.0 - north / 128.0) * 20037508.342789244);
        JSONObject bounds =
                new JSONObject()
                        .put("bbox", bbox)
                        .put(
                                "properties",
                                new JSONObject()
                                        .put("crs", "http://www.opengis.net/def/crs/EPSG/0/3857"));
        // Each survey vertex goes through MapCoordinates.x and y and the same mapping, in the
        // order coordinates() returns them; the polygon limits the output area inside the bbox.
        JSONArray ring = new JSONArray();
        for (SurveyGeometry.Vertex vertex : geometry.coordinates()) {
            ring.put(
                    new JSONArray()
                            .put((MapCoordinates.x(vertex.x, 0) / 128.0 - 1.0) * 20037508.342789244)
                            .put((1.0 - MapCoordinates.y(vertex.y, 0) / 128.0) * 20037508.342789244));
        }
        bounds.put("geometry", new JSONObject().put("type", "Polygon").put("coordinates", new JSONArray().put(ring)));

        // leastCC orders the samples evaluatePixel loops over from least cloudy; the range runs
        // from midnight UTC on start to the last second UTC of end.
        JSONObject dataFilter =
                new JSONObject()
                        .put("mosaickingOrder", "leastCC")
                        .put("maxCloudCoverage", cloudCover)
                        .put(
                                "timeRange",
                                new JSONObject()
                                        .put("from", start + "T00:00:00Z")
                                        .put("to", end + "T23:59:59Z"));
        JSONObject input =
                new JSONObject()
                        .put("bounds", bounds)
                        .put(
                                "data",
                                new JSONArray()
                                        .put(
                                                new JSONObject()
                                                        .put("type", "sentinel-2-l2a")
                                                        .put("dataFilter", dataFilter)));
        // Resolution is at least 10 m and coarse enough to hold the longer side near 1600 px: 8 km
        // by 4 km gives 10 m and 800 by 400 px, while 32 km wide gives 20 m and 1600 px.
        double exportResolutionMeters = Math.max(10.0, Math.max(widthMeters, heightMeters) / 1_600.0);
        // Rounding up with a floor of 1 keeps even a zero-size box at one pixel.
        int width = Math.max(1, (int) Math.ceil(widthMeters / exportResolutionMeters));
        int height = Math.max(1, (int) Math.ceil(heightMeters / exportResolutionMeters));
        JSONObject output =
                new JSONObject()
                        .put("width", width)
                        .put("height", height)
                        .put(
                                "responses",
                                new JSONArray()
                                        .put(
                                                new JSONObject()
                                                        .put("identifier", "default")
                                                        .put("format", new JSONObject().put("type", "image/png"))));
        return new JSONObject().put("input", input).put("output", output).put("evalscript", script(ndvi));
    }

    synchronized Map<LocalDate, Double> search(
            double west,
            double north,
            double east,
            double south,
            LocalDate start,
            LocalDate end,
            int cloudCover)
            throws Exception {
        ensureToken();
        // The catalog takes the bbox as longitude and latitude in west, south, east, north order,
        // filters cloud cover with CQL2 text, and returns at most 100 features from this single
        // request.
        JSONObject payload =
                new JSONObject()
                        .put(
                                "bbox",
                                new JSONArray()
                                        .put(MapCoordinates.longitude(west, 0))
                                        .put(MapCoordinates.latitude(south, 0))
                                        .put(MapCoordinates.longitude(east, 0))
                                        .put(MapCoordinates.latitude(north, 0)))
                        .put("datetime", start + "T00:00:00Z/" + end + "T23:59:59Z")
                        .put("collections", new JSONArray().put("sentinel-2-l2a"))
                        .put("limit", 100)
                        .put("filter", "eo:cloud_cover <= " + cloudCover)
                        .put("filter-lang", "cql2-text");
        JSONObject response =
                new JSONObject(
                        new String(
                                post(
                                        "https://sh.dataspace.copernicus.eu/catalog/v1/search",
                                        "application/json",
                                        payload.toString(),
                                        token),
                                StandardCharsets.UTF_8));
        // Reverse ordering puts the newest date first.
        Map<LocalDate, Double> dates = new TreeMap<>(Collections.reverseOrder());
        JSONArray features = response.getJSONArray("features");
        for (int index = 0; index < features.length(); index++) {
            JSONObject properties = features.getJSONObject(index).getJSONObject("properties");
            // Converting to a UTC date makes scenes from the same day share one key.
            LocalDate date = Instant.parse(properties.getString("datetime")).atZone(ZoneOffset.UTC).toLocalDate();
            double coverage = properties.optDouble("eo:cloud_cover", Double.NaN);
            // Features without a finite cloud cover are skipped; several scenes on one day keep
            // the smallest value through min.
            if (Double.isFinite(coverage)) dates.merge(date, coverage, Math::min);
        }
        return dates;
    }

    /**
     * Builds a version 3 evalscript with TILE mosaicking, so evaluatePixel receives every sample
     * and returns the first one with dataMask set and SCL class 4 to 7. NDVI is
     * (B08-B04)/(B08+B04), skipped when the sum is at most 0.001, and mapped to four fixed colours
     * at below 0, below 0.2, below 0.5 and above; true colour scales B04, B03 and B02 by 2.5. With
     * no usable sample the pixel is transparent.
     */
    private static String script(boolean ndvi) {
        return "//VERSION=3\nfunction setup(){return {input:['B02','B03','B04','B08','SCL','dataMask'],"
                + "output:{bands:4,sampleType:'AUTO'},mosaicking:'TILE'};}\n"
                + "function evaluatePixel(samples){for(let s of samples){if(!s.dataMask || ![4,5,6,7].includes(s.SCL)) continue;"
                + (ndvi
                        ? "let sum=s.B08+s.B04;if(sum<=0.001)continue;let v=(s.B08-s.B04)/sum;"
                                + "if(v<0)return [0.25,0.45,0.70,1];if(v<0.2)return [0.72,0.48,0.25,1];"
                                + "if(v<0.5)return [0.98,0.85,0.25,1];return [0.15,0.55,0.23,1];"
                        : "return [2.5*s.B04,2.5*s.B03,2.5*s.B02,1];")
                + "}return [0,0,0,0];}";
    }

    /**
     * Sends one HTTPS POST and returns the whole response body, throwing IOException with a
     * user-facing message on any failure.
     */
    private static byte[] post(String address, String contentType, String body, String accessToken)
            throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(address).openConnection();
        try {
            // With redirects off, a 3xx status reaches the range check below and fails instead of
            // being followed.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(45_000);
            connection.setRequestProperty("Content-Type", contentType);
            if (accessToken != null) connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            connection.setDoOutput(true);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status == 429) throw new IOException("Copernicus rate limit or quota reached. Try again later.");
            // HTTP 400 counts as refused access only for token requests, where accessToken is
            // null; with a token it falls to the generic message carrying the status.
            if (status == HttpsURLConnection.HTTP_UNAUTHORIZED || status == HttpsURLConnection.HTTP_FORBIDDEN
                    || (status == HttpsURLConnection.HTTP_BAD_REQUEST && accessToken == null)) {
                throw new IOException("Copernicus refused access. Check your OAuth client and reconnect.");
            }
            if (status < 200 || status >= 300) {
                throw new IOException("Copernicus request failed (HTTP " + status + ").");
            }
            try (InputStream stream = connection.getInputStream();
                    ByteArrayOutputStream result = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = stream.read(buffer)) != -1) {
                    // Checked before each write, so the buffered body never exceeds 20,000,000
                    // bytes.
                    if (result.size() + count > 20_000_000) throw new IOException("Copernicus response is too large.");
                    result.write(buffer, 0, count);
                }
                return result.toByteArray();
            }
        } finally {
            // Runs even when a status check throws, so the connection is always released.
            connection.disconnect();
        }
    }
}
