/*
 * Describes one land-cover layer in one of two modes, chosen by whether a month is given: a
 * monthly dataset served by an authenticated API, or a fixed dataset fetched as plain WMS images.
 * The legend methods share one index into parallel arrays for the active mode. title and
 * attribution label the layer, and allowed gates the monthly mode on a verified account. tile and
 * query both go through connection, which attaches the token of the account held in a volatile
 * field that refreshAccess may replace between calls. query posts JSON and turns each failing
 * status into an IOException with a message for the user.
 */
package mm.geomap.fieldcollector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class LandCover {
    private static final String API = "https://land-cover.example/api/land-cover";
    static final String DYNAMIC_WORLD_EXPLORER = "https://earthoutreach.users.earthengine.app/view/dynamicworld";
    /**
     * Half the width of the EPSG:3857 square in meters; worldCoverUrl divides twice this value
     * into 2^z tiles per side.
     */
    private static final double MERCATOR_LIMIT = 20037508.342789244D;
    private static final String[] ESA_NAMES = {"Trees","Shrubland","Grassland","Cropland","Built-up",
            "Bare / sparse vegetation","Snow and ice","Permanent water","Herbaceous wetland",
            "Mangroves","Moss and lichen"};
    private static final String[] ESA_COLORS = {"006400","ffbb22","ffff4c","f096ff","fa0000",
            "b4b4b4","f0f0f0","0064c8","0096a0","00cf75","fae6a0"};
    /**
     * Parallel to ESA_NAMES and ESA_COLORS, so code(3) returns 40 for the fourth class, while the
     * monthly mode uses the index itself as its code.
     */
    private static final int[] ESA_CODES = {10,20,30,40,50,60,70,80,90,95,100};
    private static final String[] DW_NAMES = {"Water","Trees","Grass","Flooded vegetation","Crops",
            "Shrub and scrub","Built area","Bare ground","Snow and ice"};
    private static final String[] DW_COLORS = {"419bdf","397d49","88b053","7a87c6","e49635",
            "dfc35a","c4281b","a59b8f","b39fe1"};

    final String month;
    /**
     * Volatile so that a token swapped in by refreshAccess on one thread is seen by the next
     * connection built on another; a null account leaves the monthly mode disallowed.
     */
    private volatile AccountService.Account account;
    LandCover(String month, AccountService.Account account) {
        this.month = month;
        this.account = account;
    }
    void refreshAccess(AccountService.Account next) { account = next; }
    boolean dynamic() { return month != null; }
    /**
     * The fixed dataset needs no account; the monthly one needs a non-null account whose verified
     * flag is set.
     */
    boolean allowed() { return !dynamic() || (account != null && account.verified); }
    String title() { return dynamic() ? "Dynamic World · " + month : "ESA WorldCover 2021"; }
    String attribution() {
        return dynamic() ? "Dynamic World · Google / WRI · " + month : "© ESA WorldCover 2021";
    }
    String[] names() { return dynamic() ? DW_NAMES : ESA_NAMES; }
    int code(int index) { return dynamic() ? index : ESA_CODES[index]; }
    int color(int index) {
        long rgb = Long.parseLong((dynamic() ? DW_COLORS : ESA_COLORS)[index], 16);
        // Turns the hex string into opaque ARGB: "006400" parses to 0x006400, and OR-ing in the
        // alpha gives 0xFF006400.
        return (int)(0xFF000000L | rgb);
    }
    /**
     * path is a "z/x/y.png" path. Dynamic World passes it unchanged to the API with the bearer token.
     * WorldCover drops the last four characters and builds a WMS request without a token, so any
     * other suffix length breaks parseInt.
     */
    HttpURLConnection tile(String path) throws IOException {
        if (dynamic()) return connection(API + "/tile/" + month + "/" + path, true);
        // "z/x/y.png" without the extension
        String[] parts = path.substring(0,path.length()-4).split("/");
        return connection(worldCoverUrl(Integer.parseInt(parts[0]),Integer.parseInt(parts[1]),
                Integer.parseInt(parts[2])), false);
    }
    static String worldCoverUrl(int z,int x,int y) {
        // At z=1 the step equals MERCATOR_LIMIT, so tile x=1, y=0 gets left 0 and top
        // MERCATOR_LIMIT, and its BBOX (minx,miny,maxx,maxy) is the north-east quadrant 0,0,L,L.
        double step = 2*MERCATOR_LIMIT/(1 << z), left = -MERCATOR_LIMIT + x*step;
        double top = MERCATOR_LIMIT - y*step;
        return "https://mapproxy.terrascope.be/mapproxy/service?SERVICE=WMS&REQUEST=GetMap"
                + "&VERSION=1.1.1&LAYERS=esa-worldcover-map-10m-2021-v2_map&STYLES="
                + "&FORMAT=image/png&TRANSPARENT=TRUE&WIDTH=256&HEIGHT=256&SRS=EPSG:3857&BBOX="
                + left + "," + (top - step) + "," + (left + step) + "," + top;
    }
    JSONObject query(String path, JSONObject request) throws IOException, JSONException {
        // The caller's request object is changed in place to name the dataset, and in the monthly
        // mode its month, before it is sent.
        request.put("dataset", dynamic() ? "dynamic" : "worldcover");
        if (dynamic()) request.put("month", month);
        HttpURLConnection connection = connection(API + "/" + path, true);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count, not the character count, so multi-byte
            // text still matches the streamed body.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            int status = connection.getResponseCode();
            // Statuses are checked in a fixed order: missing endpoint first, then rejected
            // credentials, then any other non-200, where a JSON body's non-empty "error" field is
            // used as the message before falling back to the generic one.
            if (status == HttpURLConnection.HTTP_NOT_FOUND
                    || status == HttpURLConnection.HTTP_BAD_METHOD) throw new IOException(
                    "The Land Cover analysis service is not connected.");
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED
                    || status == HttpURLConnection.HTTP_FORBIDDEN) throw new IOException(
                    "Sign in with a verified account and try again. The service may need an update.");
            if (status != HttpURLConnection.HTTP_OK) {
                try (InputStream error = connection.getErrorStream()) {
                    if (error != null && connection.getContentType() != null
                            && connection.getContentType().startsWith("application/json")) {
                        String message = new JSONObject(read(error)).optString("error");
                        if (!message.isEmpty()) throw new IOException(message);
                    }
                }
                throw new IOException("Land Cover service is unavailable.");
            }
            // A 200 response that is not declared as JSON is refused rather than handed to the
            // JSONObject parser.
            if (connection.getContentType() == null
                    || !connection.getContentType().startsWith("application/json"))
                throw new IOException("The Land Cover service returned an unexpected response.");
            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(read(input));
            }
        } finally { connection.disconnect(); }
    }
    private static String read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048]; int count;
        while ((count = input.read(buffer)) != -1) {
            // Caps a body at 32768 bytes; the check runs before each write, so the chunk that
            // would cross the cap throws and is never stored.
            if (output.size() + count > 32768) throw new IOException("Unexpected Land Cover response.");
            output.write(buffer, 0, count);
        }
        return output.toString("UTF-8");
    }
    private HttpURLConnection connection(String address, boolean member) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // A redirect is not followed; it reaches query as a non-200 status.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(7000);
        // Authenticated API calls get 55 s to read and image requests get 12 s; both get 7 s to
        // connect.
        connection.setReadTimeout(member ? 55000 : 12000);
        if (member) {
            connection.setUseCaches(false);
            // account is read when the connection is built, so a token set by refreshAccess
            // applies to every connection opened after it.
            connection.setRequestProperty("Authorization", "Bearer " + account.idToken);
        }
        return connection;
    }
}
