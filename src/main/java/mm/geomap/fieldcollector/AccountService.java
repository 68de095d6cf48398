/*
 * Signs users in, registers them and keeps sessions going through Google's Identity Toolkit and
 * Secure Token REST endpoints, using a web API key read once from an app asset. Public methods
 * build a JSON or form body and send it through request and post; a successful sign-in or refresh
 * becomes an Account by decoding the claims inside the returned ID token. Failures arrive as
 * IOException carrying a user-facing text chosen by errorMessage, or as JSONException for
 * malformed replies. Every call does blocking network I/O.
 */
package mm.geomap.fieldcollector;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

final class AccountService {
    /**
     * Holds the claims read from an ID token together with both tokens; refreshToken is private,
     * so only refresh in the enclosing class reads it.
     */
    static final class Account {
        final String email;
        final String idToken;
        final boolean verified;
        /**
         * Epoch seconds, as hasPro compares it with currentTimeMillis divided by 1000; 0 when the
         * claim is absent.
         */
        final long proUntil;
        private final String refreshToken;
        private final long issuedAt;

        Account(JSONObject payload, String refreshToken, String idToken) throws JSONException {
            this.refreshToken = refreshToken;
            this.idToken = idToken;
            email = payload.getString("email");
            verified = payload.optBoolean("email_verified");
            // Checking for Number means a missing or string-typed pro_until gives 0 rather than
            // throwing, which makes hasPro false.
            long value = payload.opt("pro_until") instanceof Number
                    ? ((Number) payload.opt("pro_until")).longValue() : 0;
            proUntil = value;
            // The token's issue time in epoch seconds, 0 when absent; hasPro uses it as a floor
            // for the current time.
            issuedAt = payload.optLong("iat");
        }

        boolean hasPro() {
            // A device clock behind the issue time cannot stretch the pro period: with iat 1000,
            // clock 900 and pro_until 950, now becomes 1000 and hasPro returns false.
            long now = Math.max(issuedAt, System.currentTimeMillis() / 1000);
            return verified && proUntil > now;
        }
    }

    /**
     * Empty when the asset is missing, unreadable or badly shaped; request refuses to send while
     * it is empty.
     */
    private final String key;

    AccountService(Context context) {
        String configured;
        try (InputStream input = context.getAssets().open("firebase-web-api-key.txt")) {
            // An asset longer than 1024 bytes makes read throw, which the catch turns into an
            // empty key.
            configured = read(input, 1024).trim();
        } catch (IOException exception) {
            configured = "";
        }
        // Only accept values shaped like a web API key; anything else leaves the service unconfigured.
        key = configured.matches("AIza[A-Za-z0-9_-]{30,60}") ? configured : "";
    }

    boolean configured() {
        return !key.isEmpty();
    }

    Account login(String email, String password) throws IOException, JSONException {
        JSONObject response = credentials("signInWithPassword", email, password);
        return readAccount(response.getString("idToken"), response.getString("refreshToken"));
    }

    Account refresh(Account account) throws IOException, JSONException {
        // The token endpoint takes a form-encoded body and replies with snake_case names, unlike
        // the camelCase fields of the accounts endpoints; the result is a new Account with the
        // rotated refresh token.
        JSONObject response = post(new URL("https://securetoken.googleapis.com/v1/token?key=" + key),
                "application/x-www-form-urlencoded",
                "grant_type=refresh_token&refresh_token="
                        + URLEncoder.encode(account.refreshToken, "UTF-8"));
        return readAccount(response.getString("id_token"), response.getString("refresh_token"));
    }

    private static Account readAccount(String idToken, String refreshToken) throws JSONException {
        // The limit of -1 keeps empty trailing segments, so "a.b." still counts as three parts;
        // the middle one holds the claims.
        String[] parts = idToken.split("\\.", -1);
        if (parts.length != 3) throw new JSONException("Invalid Firebase token");
        try {
            // ID token segments use base64url, hence the URL decoder; a bad character throws
            // IllegalArgumentException, which becomes JSONException so callers handle one error
            // type.
            return new Account(new JSONObject(new String(Base64.getUrlDecoder().decode(
                    parts[1]), StandardCharsets.UTF_8)), refreshToken, idToken);
        } catch (IllegalArgumentException exception) {
            throw new JSONException("Invalid Firebase token payload");
        }
    }

    void register(String email, String password) throws IOException, JSONException {
        JSONObject response = credentials("signUp", email, password);
        // The account already exists at this point, so a failed verification send is reworded to
        // point the user at resending rather than registering again, which would fail with
        // EMAIL_EXISTS.
        sendVerification(response.getString("idToken"));
    }

    void resendVerification(String email, String password) throws IOException, JSONException {
        // Signs in only to get a fresh ID token, which the VERIFY_EMAIL request needs.
        JSONObject response = credentials("signInWithPassword", email, password);
        sendVerification(response.getString("idToken"));
    }

    void resetPassword(String email) throws IOException, JSONException {
        request("sendOobCode", new JSONObject()
                .put("requestType", "PASSWORD_RESET")
                .put("email", email));
    }

    private void sendVerification(String idToken) throws IOException, JSONException {
        try {
            request("sendOobCode", new JSONObject()
                    .put("requestType", "VERIFY_EMAIL")
                    .put("idToken", idToken));
        } catch (IOException | JSONException exception) {
            throw new IOException("Could not send the verification email. Try Resend verification.",
                    exception);
        }
    }

    private JSONObject credentials(String action, String email, String password)
            throws IOException, JSONException {
        return request(action, new JSONObject()
                .put("email", email)
                .put("password", password)
                .put("returnSecureToken", true));
    }

    private JSONObject request(String action, JSONObject payload) throws IOException, JSONException {
        if (!configured()) throw new IOException("Account service is not configured.");
        return post(new URL("https://identitytoolkit.googleapis.com/v1/accounts:" + action
                + "?key=" + key), "application/json; charset=utf-8", payload.toString());
    }

    private static JSONObject post(URL url, String type, String payload)
            throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(12000);
        // A redirect response is not followed and so falls to the error path below with the
        // generic message.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", type);
        byte[] body = payload.getBytes(StandardCharsets.UTF_8);
        // Declares the exact body length up front so the connection streams the body instead of
        // buffering it.
        connection.setFixedLengthStreamingMode(body.length);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream input = connection.getInputStream()) {
                    return new JSONObject(read(input, 65536));
                }
            }
            // The error stream may be null, giving an empty code and the generic message; a body
            // without an error object throws JSONException here.
            try (InputStream error = connection.getErrorStream()) {
                JSONObject response = error == null ? null : new JSONObject(read(error, 65536));
                String code = response == null ? "" : response.getJSONObject("error").optString("message");
                throw new IOException(errorMessage(code));
            }
        } finally {
            // Runs on success, error and exception paths alike, releasing the connection.
            connection.disconnect();
        }
    }

    private static String errorMessage(String code) {
        if (code.equals("INVALID_LOGIN_CREDENTIALS") || code.equals("INVALID_PASSWORD")
                || code.equals("EMAIL_NOT_FOUND")) return "Check your email and password.";
        if (code.equals("TOKEN_EXPIRED") || code.equals("INVALID_ID_TOKEN")
                || code.equals("INVALID_REFRESH_TOKEN") || code.equals("USER_DISABLED")) {
            return "Session unavailable. Log out and log in again.";
        }
        if (code.equals("EMAIL_EXISTS")) return "An account already exists for this email. Use Login.";
        // Prefix matches let codes that carry extra text after the name still map to the same
        // message.
        if (code.startsWith("WEAK_PASSWORD")) return "Choose a stronger password.";
        if (code.startsWith("TOO_MANY_ATTEMPTS")) return "Too many attempts. Try again later.";
        return "Account request failed. Check your connection or contact support.";
    }

    private static String read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int count; (count = input.read(chunk)) != -1; ) {
            // The check runs before writing, so with limit 1024 a first read of 1500 bytes throws
            // without buffering anything.
            if (buffer.size() + count > limit) {
                throw new IOException("Account response is too large.");
            }
            buffer.write(chunk, 0, count);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
