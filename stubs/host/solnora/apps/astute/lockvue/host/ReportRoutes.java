package solnora.apps.astute.lockvue.host;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the Jalvibex SDK's report server and the store its bundles are uploaded to, on
 * a given JDK HttpServer under {@value #PATH}; the SDK's base URL (system property
 * jalvibex.server) is then http://127.0.0.1:PORT/jalvibex/. It creates sessions for the app
 * tokens it is given (an invalid one for any other), creates issues answering an upload endpoint
 * on the same server (error 14002 for an access token it did not hand out), and keeps an uploaded
 * bundle only when its MD5 matches the Content-MD5 header and the one the issue announced.
 */
public final class ReportRoutes {

    public static final String PATH = "/jalvibex/";

    /** Create-session requests received, by the access token handed out. */
    public static final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();

    /** Create-issue requests received, by issue id. */
    public static final Map<String, JsonObject> issues = new ConcurrentHashMap<>();

    /** Bundles (zip bytes) uploaded with a matching MD5, by issue id. */
    public static final Map<String, byte[]> bundles = new ConcurrentHashMap<>();

    private static final Gson GSON = new Gson();

    private ReportRoutes() {
    }

    /** appTokens: the apps it knows, from the seed. */
    public static void register(HttpServer server, Collection<String> appTokens) {
        server.createContext(PATH + "sessions", exchange -> {
            JsonObject request = GSON.fromJson(new String(read(exchange), StandardCharsets.UTF_8), JsonObject.class);
            if (!appTokens.contains(string(request, "app_token"))) {
                reply(exchange, 200, "{\"result\":{\"isInvalid\":true}}");
                return;
            }
            String accessToken = UUID.randomUUID().toString();
            sessions.put(accessToken, request);
            reply(exchange, 200, "{\"result\":{\"access_token\":\"" + accessToken + "\",\"isInvalid\":false}}");
        });
        server.createContext(PATH + "issues", exchange -> {
            JsonObject request = GSON.fromJson(new String(read(exchange), StandardCharsets.UTF_8), JsonObject.class);
            String accessToken = string(request, "access_token");
            if (accessToken == null || !sessions.containsKey(accessToken)) {
                reply(exchange, 200, "{\"ok\":false,\"error\":{\"code\":14002}}");
                return;
            }
            String id = UUID.randomUUID().toString();
            issues.put(id, request);
            String endpoint = "http://" + exchange.getRequestHeaders().getFirst("Host") + PATH + "upload/" + id;
            reply(exchange, 200, "{\"ok\":true,\"result\":{\"endpoint\":\"" + endpoint + "\"}}");
        });
        server.createContext(PATH + "upload/", exchange -> {
            String id = exchange.getRequestURI().getPath().substring((PATH + "upload/").length());
            byte[] bundle = read(exchange);
            String md5 = md5(bundle);
            JsonObject issue = issues.get(id);
            if (issue == null || !md5.equals(exchange.getRequestHeaders().getFirst("Content-MD5")) || !md5.equals(string(issue, "bundle_md5"))) {
                reply(exchange, 400, "BadDigest");
                return;
            }
            bundles.put(id, bundle);
            reply(exchange, 200, "");
        });
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static String md5(byte[] data) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static byte[] read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
