/*
 * Wraps Home Assistant REST calls over HTTPS, configured by a JSON object holding url, haToken,
 * clientId and clientSecret. Each public call goes through request, which validates the base URL
 * and attaches the bearer token and, if asked, the Access service-token headers. It turns bad
 * statuses and non-JSON replies into IOExceptions with Danish messages for the user, and returns
 * the body capped at 16 MiB. states, state, send and test parse or discard that body, testAccess
 * checks that the host refuses calls without the Access headers, and error turns any exception
 * into a display message.
 */
package info.velvilia.homedrive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/** HTTPS client for Home Assistant through Cloudflare Access. */
final class HaClient {
    final JSONObject config;

    HaClient(JSONObject config) {
        this.config = config;
    }

    /**
     * Accepts only a bare https origin: a host must be present, with no user info, query or
     * fragment, and a path that is empty or "/". Any longer path is rejected. Malformed syntax
     * makes URI.create throw an IllegalArgumentException of its own.
     */
    static URI validateUrl(String value) {
        URI parsed = URI.create(value);
        if (!"https".equals(parsed.getScheme()) || parsed.getHost() == null || parsed.getUserInfo() != null
                || parsed.getQuery() != null || parsed.getFragment() != null
                || !(parsed.getPath().isEmpty() || "/".equals(parsed.getPath()))) {
            throw new IllegalArgumentException("Brug HTTPS-værtsnavnet uden sti, brugeroplysninger eller parametre.");
        }
        return parsed;
    }

    /**
     * The URL is validated on every call, so a changed url setting is checked before any token is
     * sent. path is resolved against the base, so an absolute path such as "/api/states" replaces
     * the empty or "/" path. A non-null payload makes this a JSON POST, and null makes it a GET.
     * getString throws if haToken is missing, or if the client credentials are missing when
     * useAccess is set.
     */
    String request(String path, JSONObject payload, boolean useAccess) throws Exception {
        URI base = validateUrl(config.optString("url"));
        HttpURLConnection connection = (HttpURLConnection) base.resolve(path).toURL().openConnection();
        // Redirects are not followed, so any 3xx status reaches the check below and is reported as
        // an error.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setRequestProperty("Authorization", "Bearer " + config.getString("haToken"));
        if (useAccess) {
            connection.setRequestProperty("CF-Access-Client-Id", config.getString("clientId"));
            connection.setRequestProperty("CF-Access-Client-Secret", config.getString("clientSecret"));
        }
        try {
            if (payload != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] data = payload.toString().getBytes(StandardCharsets.UTF_8);
                // Fixed-length streaming sends the exact byte count as the Content-Length instead
                // of buffering the body.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(data);
                }
            }
            // The checks run in this order: 401 and 403 get specific messages, then any 3xx, then
            // anything else outside 200–299. testAccess depends on the "403:" prefix and on the
            // "Omdirigering" start of these messages.
            int status = connection.getResponseCode();
            if (status == 401) {
                throw new IOException("401: Home Assistant-tokenet blev afvist.");
            }
            if (status == 403) {
                throw new IOException("403: Adgang afvist. Kontrollér Access-politik og service-token.");
            }
            if (status >= 300 && status < 400) {
                throw new IOException("Omdirigering afvist. Kontrollér Service Auth-politik og værtsnavn.");
            }
            if (status < 200 || status >= 300) {
                throw new IOException("Serveren svarede HTTP " + status + ".");
            }
            // String.valueOf turns a missing Content-Type into "null", which then fails the JSON
            // check.
            String contentType = String.valueOf(connection.getContentType()).toLowerCase(Locale.ROOT);
            if (!contentType.contains("application/json")) {
                throw new IOException("Forventede JSON; kontrollér Access og tunnel-ruten.");
            }
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] block = new byte[8192];
                int count;
                while ((count = input.read(block)) != -1) {
                    // The check runs before each write, so the buffer never grows past 16 * 1024 *
                    // 1024 = 16,777,216 bytes. A reply that would cross the limit fails in the
                    // middle of reading.
                    if (buffer.size() + count > 16 * 1024 * 1024) {
                        throw new IOException("Serversvaret er for stort.");
                    }
                    buffer.write(block, 0, count);
                }
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // disconnect runs on success and on every thrown error.
            connection.disconnect();
        }
    }

    JSONArray states() throws Exception {
        return new JSONArray(request("/api/states", null, true));
    }

    JSONObject state(String entityId) throws Exception {
        // Only light, cover and alarm_control_panel ids pass, with lowercase letters, digits or
        // underscores after the dot. This keeps the id from adding path segments or query text to
        // the URL.
        if (!entityId.matches("(light|cover|alarm_control_panel)\\.[a-z0-9_]+")) {
            throw new IllegalArgumentException("Ugyldigt entity-id.");
        }
        return new JSONObject(request("/api/states/" + entityId, null, true));
    }

    /**
     * ActionPolicy.validateService checks the service name before any request is built, and the
     * body names the device's entity.
     */
    void send(Device device, String service) throws Exception {
        ActionPolicy.validateService(device, service);
        request("/api/services/" + service, new JSONObject().put("entity_id", device.entity), true);
    }

    /**
     * Succeeds only if /api/ answers 2xx with a JSON content type and a body that parses as a JSON
     * object. The parsed result is discarded.
     */
    void test() throws Exception {
        new JSONObject(request("/api/", null, true));
    }

    /**
     * First calls /api/ without the Access headers. A 403 or redirect error means the gate refused
     * the call, so test() repeats it with the headers and the success text is returned. Any other
     * error is rethrown, and a call that succeeds without the headers is itself reported as an
     * IOException.
     */
    String testAccess() throws Exception {
        try {
            request("/api/", null, false);
        } catch (IOException error) {
            if (error.getMessage().startsWith("403:") || error.getMessage().startsWith("Omdirigering")) {
                test();
                return "Uden Access-token: afvist. Med Access-token: HA svarer.";
            }
            throw error;
        }
        throw new IOException("Uden Access-token kunne HA nås! Kontrollér Access-politikken.");
    }

    /**
     * SSLException and SocketTimeoutException are subclasses of IOException, so they must be
     * tested before the IOException branch. IOException and IllegalArgumentException pass on their
     * own message, which includes the texts from request and validateUrl. Anything else, such as a
     * JSON parsing failure, gets the generic settings hint.
     */
    static String error(Exception failure) {
        if (failure instanceof SSLException) {
            return "TLS-fejl. Kontrollér certifikat og telefonens dato.";
        }
        if (failure instanceof SocketTimeoutException) {
            return "Timeout. Resultatet kan være ukendt; kontrollér status før nyt tryk.";
        }
        if (failure instanceof UnknownHostException) {
            return "Værtsnavnet kunne ikke findes.";
        }
        if (failure instanceof IOException || failure instanceof IllegalArgumentException) {
            return failure.getMessage();
        }
        return "Kunne ikke læse opsætning eller serversvar. Kontrollér indstillingerne.";
    }

}
