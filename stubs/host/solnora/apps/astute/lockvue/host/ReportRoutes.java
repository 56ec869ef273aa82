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
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the Jalvibex SDK's report server and the store its bundles are uploaded to, on
 * a given JDK HttpServer under {@value #PATH}; the SDK's base URL (system property
 * jalvibex.server) is then http://127.0.0.1:PORT/jalvibex/. It creates sessions, creates issues
 * answering an upload endpoint on the same server (error 14002 for an access token it did not
 * hand out, or the code set in {@link #errorCode}), and keeps an uploaded bundle only when its
 * MD5 matches the Content-MD5 header and the one the issue announced.
 */
public final class ReportRoutes {

    public static final String PATH = "/jalvibex/";

    /** Create-session requests received, by the access token handed out. */
    public static final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();

    /** Create-issue requests received, by issue id. */
    public static final Map<String, JsonObject> issues = new ConcurrentHashMap<>();

    /** Bundles (zip bytes) uploaded with a matching MD5, by issue id. */
    public static final Map<String, byte[]> bundles = new ConcurrentHashMap<>();

    /** When not 0, every create-issue request is answered with this error (12003, 12004, 14002, 99099). */
    public static volatile int errorCode;

    private static final Gson GSON = new Gson();

    private ReportRoutes() {
    }

    public static void register(HttpServer server) {
        server.createContext(PATH + "sessions", exchange -> {
            String accessToken = UUID.randomUUID().toString();
            sessions.put(accessToken, GSON.fromJson(new String(read(exchange), StandardCharsets.UTF_8), JsonObject.class));
            reply(exchange, 200, "{\"result\":{\"access_token\":\"" + accessToken + "\",\"isInvalid\":false}}");
        });
        server.createContext(PATH + "issues", exchange -> {
            JsonObject request = GSON.fromJson(new String(read(exchange), StandardCharsets.UTF_8), JsonObject.class);
            int code = errorCode != 0 ? errorCode : sessions.containsKey(string(request, "access_token")) ? 0 : 14002;
            if (code != 0) {
                reply(exchange, 200, "{\"ok\":false,\"error\":{\"code\":" + code + "}}");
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
