// A stand-in (see README): Home Assistant's REST API behind Cloudflare Access, on this machine.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Home Assistant's REST API behind Cloudflare Access, over HTTPS on 127.0.0.1. Its
 * certificate is the PKCS12 file named by javax.net.ssl.keyStore (password javax.net.ssl.keyStorePassword).
 * Access refuses a request without the given service-token headers (403) unless clientId is null;
 * HA refuses a wrong bearer token (401). Services change the entities for real.
 */
public final class HomeAssistant implements AutoCloseable {
    final Map<String, JSONObject> entities = new LinkedHashMap<>();
    final String token, clientId, clientSecret;
    final HttpsServer server;

    /** A null clientId puts no Access in front of HA. */
    public HomeAssistant(JSONArray states, String token, String clientId, String clientSecret) throws Exception {
        for (int i = 0; i < states.length(); i++) {
            JSONObject state = states.getJSONObject(i);
            entities.put(state.getString("entity_id"), state);
        }
        this.token = token;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public synchronized JSONObject state(String entityId) {
        return entities.get(entityId);
    }

    @Override public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (clientId != null && !(clientId.equals(exchange.getRequestHeaders().getFirst("CF-Access-Client-Id"))
                    && clientSecret.equals(exchange.getRequestHeaders().getFirst("CF-Access-Client-Secret")))) {
                answer(exchange, 403, "{\"message\": \"Forbidden by Access.\"}");
            } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, "{\"message\": \"Unauthorized\"}");
            } else if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("/api/services/")) {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject changed = call(path.substring("/api/services/".length()), body.optString("entity_id"));
                answer(exchange, changed == null ? 400 : 200, changed == null
                        ? "{\"message\": \"Service or entity not found.\"}" : new JSONArray().put(changed).toString());
            } else if (path.equals("/api/")) {
                answer(exchange, 200, "{\"message\": \"API running.\"}");
            } else if (path.equals("/api/states")) {
                synchronized (this) {
                    answer(exchange, 200, new JSONArray(entities.values()).toString());
                }
            } else if (path.startsWith("/api/states/") && state(path.substring(12)) != null) {
                answer(exchange, 200, state(path.substring(12)).toString());
            } else {
                answer(exchange, 404, "{\"message\": \"Entity not found.\"}");
            }
        } catch (Exception error) {
            throw new IOException(error);
        }
    }

    /** Returns the changed state, or null when the entity or service does not exist. */
    private synchronized JSONObject call(String service, String entityId) throws Exception {
        JSONObject entity = entities.get(entityId);
        // A service whose domain differs from the entity's, such as homeassistant/turn_on on a
        // light, gets null and so 400 here, while Home Assistant applies such cross-domain
        // services to entities of any domain.
        if (entity == null || !entityId.startsWith(service.substring(0, service.indexOf('/')) + ".")) {
            return null;
        }
        // Only the "state" field (and, for covers, current_position) is rewritten; last_changed
        // and last_updated stay as loaded, whereas Home Assistant updates them when a state
        // changes.
        String current = entity.getString("state");
        switch (service) {
            case "light/turn_on" -> entity.put("state", "on");
            case "light/turn_off" -> entity.put("state", "off");
            case "alarm_control_panel/alarm_disarm" -> entity.put("state", "disarmed");
            case "alarm_control_panel/alarm_arm_home", "alarm_control_panel/alarm_arm_away",
                    "alarm_control_panel/alarm_arm_night" -> entity.put("state", "armed_" + service.substring(30));
            case "cover/open_cover" -> {
                // A garage opener's pulse: the door moves, then stands at its other end.
                boolean opening = !current.equals("open");
                entity.put("state", opening ? "opening" : "closing");
                CompletableFuture.delayedExecutor(10, TimeUnit.SECONDS).execute(() -> finish(entity, opening));
            }
            default -> {
                return null;
            }
        }
        return entity;
    }

    private synchronized void finish(JSONObject entity, boolean opened) {
        try {
            entity.put("state", opened ? "open" : "closed");
            entity.optJSONObject("attributes").put("current_position", opened ? 100 : 0);
        } catch (Exception ignored) {
            // Every sample cover has attributes.
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
