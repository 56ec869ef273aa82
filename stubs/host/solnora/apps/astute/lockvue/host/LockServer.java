/*
 * Stands in for the LockVue lock server and its account server, which cannot be reached here: every
 * AccountApi and LockApi route under /api/ (JDK HttpServer and Gson on 127.0.0.1). It keeps accounts,
 * locks, shares, permissions, events and registered apps, starting from stubs/host/seed.json, and
 * answers from what it is sent: unlock routes hand out the unlock material of the lock's stand-in,
 * Offline/Locks wraps it for the app's RSA key. In place of Firebase Cloud Messaging, GET /push?token=
 * hands the phone stand-in the pushes queued for an FCM token. It also serves the SDK report routes
 * (ReportRoutes).
 */
package solnora.apps.astute.lockvue.host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LockServer {

    private static final String SEED = "stubs/host/seed.json";

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final List<User> users;
    private final List<Lock> locks;
    /** Bearer token to e-mail. */
    private final Map<String, String> tokens = new HashMap<>();
    /** App GUID to app. */
    private final Map<String, App> apps = new HashMap<>();
    /** FCM token to the pushes not yet handed over. */
    private final Map<String, JsonArray> pushes = new HashMap<>();
    private final List<Event> events = new ArrayList<>();
    private final Set<String> telemetryGuids = new HashSet<>();

    public static void main(String[] args) throws IOException {
        System.out.println("Lock server at " + start(Integer.parseInt(args[0])).url());
    }

    /** Port 0 takes a free port. */
    public static LockServer start(int port) throws IOException {
        return new LockServer(port);
    }

    private LockServer(int port) throws IOException {
        Seed seed;
        try (Reader reader = Files.newBufferedReader(Paths.get(SEED))) {
            seed = gson.fromJson(reader, Seed.class);
        }
        users = seed.users;
        locks = seed.locks;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/api/", this::handle);
        server.createContext("/push", this::handle);
        ReportRoutes.register(server, seed.appTokens);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    /** For tests: the user may no longer open the lock (not shared with, no permission). */
    public synchronized void revoke(String lockId, String email) {
        Lock l = lock(lockId);
        l.sharedWith.remove(email);
        l.permissions.removeIf(p -> p.user.equals(email));
    }

    /** For tests: the lock's events, as "activity:value" in the order they came. */
    public synchronized String events(String lockId) {
        StringBuilder found = new StringBuilder();
        for (Event event : events) {
            if (event.lock.id.equals(lockId)) found.append(event.activity).append(':').append(event.value).append(' ');
        }
        return found.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            URI uri = exchange.getRequestURI();
            synchronized (this) {
                answer = route(exchange.getRequestMethod() + " " + uri.getPath(), query(uri), exchange.getRequestHeaders(), body);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = message(refusal.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = message("Bad request: " + e.getMessage());
        }
        // A String answer goes out as a JSON string literal, as the app's Gson converter reads Call<String>.
        byte[] out = answer == null ? new byte[0] : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private Object route(String route, Map<String, String> query, Headers headers, String body) {
        switch (route) {
            case "GET /push":
                JsonArray queued = pushes.remove(query.get("token"));
                return queued == null ? new JsonArray() : queued;
            case "POST /api/Account/register":
                return register(query.get("clientId"), json(body));
            case "POST /api/Account/login":
                return login(json(body));
            case "POST /api/partners/codes/login":
                return loginByCode(json(body));
            case "POST /api/Account/forgot-password":
                User known = user(str(json(body), "email"));
                if (known == null) throw new Refusal(404, "No account with this e-mail");
                return "Password reset instructions sent to " + known.email;
            // The app registers itself at start, before anyone signs in, so these take no user.
            case "POST /api/Apps/Register":
                return registerApp(json(body));
            case "POST /api/Apps/Verify":
                return verifyApp(json(body));
        }
        String authorization = headers.getFirst("Authorization");
        String user = authorization == null || !authorization.startsWith("Bearer ") ? null : tokens.get(authorization.substring(7));
        if (user == null) throw new Refusal(401, "Unauthorized");
        String place = headers.getFirst("X-Astute-Location");
        Lock lock;
        switch (route) {
            case "GET /api/Locks/Own":
                JsonArray owned = new JsonArray();
                for (Lock l : locks) {
                    if (l.owner.equals(user)) owned.add(lockInfo(l));
                }
                return owned;
            case "GET /api/Locks/SharedWithMe":
                return sharedWith(user);
            case "GET /api/LockPermissions/MyUpcoming":
                return upcoming(user);
            case "POST /api/NokeLocks/Unlock":
                return unlockNoke(user, json(body), place);
            case "POST /api/AirBoltLocks/Unlock":
                lock = unlock(user, json(body), "AirBolt", place);
                return lock.material.get("code");
            case "POST /api/SmartArmorLocks/Unlock":
                lock = unlock(user, json(body), "Smart Armor", place);
                return object("AESKey", lock.material.get("aesKey"), "IV", lock.material.get("iv"));
            case "POST /api/CorvanAccessLocks/Unlock":
                lock = unlock(user, json(body), "Astute Access", place);
                return object("AESKey", lock.material.get("aesKey"), "EKey", lock.material.get("eKey"));
            case "POST /api/AirBoltLocks/Unlocked":
                return unlocked(user, query, "AirBolt", place);
            case "POST /api/SmartArmorLocks/Unlocked":
                return unlocked(user, query, "Smart Armor", place);
            case "POST /api/CorvanAccessLocks/Unlocked":
                return unlocked(user, query, "Astute Access", place);
            case "POST /api/Locks/Locked":
                record(user, openable(user, query.get("id"), null), "Locked", place, Instant.now());
                return null;
            case "POST /api/Offline/Telemetry":
                return offlineTelemetry(user, json(body));
            case "GET /api/Telemetry/All":
                return telemetry(user, Instant.parse(query.get("startTimeUTC")), Instant.parse(query.get("endTimeUTC")));
            case "GET /api/Offline/Locks":
                return offlineLocks(user, query.get("appId"));
            default:
                throw new Refusal(404, "No route " + route);
        }
    }

    // Accounts

    private String register(String tenant, JsonObject request) {
        String email = need(request, "email");
        if (user(email) != null) throw new Refusal(409, "An account with this e-mail already exists");
        User user = new User();
        user.email = email;
        user.password = need(request, "password");
        user.name = str(request, "name");
        user.tenant = tenant;
        users.add(user);
        return "Account created for " + email;
    }

    private JsonObject login(JsonObject request) {
        User user = user(str(request, "email"));
        if (user == null || !user.password.equals(str(request, "password"))) {
            throw new Refusal(401, "Wrong e-mail or password");
        }
        return session(user);
    }

    private JsonObject loginByCode(JsonObject request) {
        String code = need(request, "code");
        for (User user : users) {
            if (code.equals(user.code)) return session(user);
        }
        throw new Refusal(401, "Unknown code");
    }

    /** LoginResponse {token, account: {name, email}} with a new token. */
    private JsonObject session(User user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.email);
        JsonObject account = new JsonObject();
        account.addProperty("name", user.name);
        account.addProperty("email", user.email);
        JsonObject response = new JsonObject();
        response.addProperty("token", token);
        response.add("account", account);
        return response;
    }

    private User user(String email) {
        for (User user : users) {
            if (user.email.equalsIgnoreCase(email)) return user;
        }
        return null;
    }

    // Locks, shares and permissions

    private JsonArray sharedWith(String user) {
        // one SharedLock per owner, holding the locks the user may open now
        Map<String, JsonArray> byOwner = new LinkedHashMap<>();
        for (Lock l : locks) {
            if (!l.owner.equals(user) && access(user, l) != null) {
                byOwner.computeIfAbsent(l.owner, owner -> new JsonArray()).add(lockInfo(l));
            }
        }
        JsonArray shared = new JsonArray();
        for (JsonArray group : byOwner.values()) {
            JsonObject sharedLock = new JsonObject();
            sharedLock.add("locks", group);
            shared.add(sharedLock);
        }
        return shared;
    }

    /** The user's permissions that have not ended, active or still to come. */
    private JsonArray upcoming(String user) {
        JsonArray upcoming = new JsonArray();
        for (Lock l : locks) {
            for (Permission p : l.permissions) {
                if (p.user.equals(user) && !ended(p)) {
                    JsonObject permission = new JsonObject();
                    permission.add("lockInfo", lockInfo(l));
                    permission.addProperty("activeFrom", p.activeFrom);
                    permission.addProperty("activeTo", p.activeTo);
                    permission.addProperty("permissionType", p.permissionType);
                    upcoming.add(permission);
                }
            }
        }
        return upcoming;
    }

    /** How the user may open the lock now: as owner, shared, or by an active permission; else null. */
    private static Permission access(String user, Lock l) {
        if (l.owner.equals(user)) return permission("Owner", "indefinite", "indefinite");
        if (l.sharedWith.contains(user)) return permission("Shared", "indefinite", "indefinite");
        for (Permission p : l.permissions) {
            if (p.user.equals(user) && !ended(p) && (indefinite(p.activeFrom) || !Instant.parse(p.activeFrom).isAfter(Instant.now()))) {
                return p;
            }
        }
        return null;
    }

    private static Permission permission(String type, String from, String to) {
        Permission p = new Permission();
        p.permissionType = type;
        p.activeFrom = from;
        p.activeTo = to;
        return p;
    }

    private static boolean ended(Permission p) {
        return !indefinite(p.activeTo) && Instant.parse(p.activeTo).isBefore(Instant.now());
    }

    private static boolean indefinite(String date) {
        return date.toLowerCase(Locale.ROOT).contains("indefinite");
    }

    /** The lock of that id and make (any make when null) that the user may open now. */
    private Lock openable(String user, String id, String make) {
        Lock l = lock(id);
        if (l == null || make != null && !make.equals(l.manufacturer)) {
            throw new Refusal(404, "No " + (make == null ? "" : make + " ") + "lock " + id);
        }
        if (access(user, l) == null) throw new Refusal(403, "You may not open " + l.name + " now");
        return l;
    }

    private Lock lock(String id) {
        for (Lock l : locks) {
            if (l.id.equals(id)) return l;
        }
        return null;
    }

    private static JsonObject lockInfo(Lock l) {
        JsonObject info = new JsonObject();
        info.addProperty("id", l.id);
        info.addProperty("name", l.name);
        info.addProperty("details", l.details);
        info.addProperty("manufacturer", l.manufacturer);
        info.addProperty("model", l.model);
        info.addProperty("macAddress", l.macAddress);
        info.addProperty("battery", l.battery);
        return info;
    }

    // Unlocking and events

    /**
     * The unlock command for the session the lock sent: session || command || 4-byte tag, as the
     * lock's stand-in makes it (NokeLock.unlockCommand). Nothing reports a Noke unlock afterwards,
     * so handing it out records the Unlocked event.
     */
    private String unlockNoke(String user, JsonObject request, String place) {
        Lock lock = openable(user, str(request, "lockId"), "Noke");
        String session = str(request, "session");
        if (session == null || !session.matches("[0-9A-Fa-f]{16}")) throw new Refusal(400, "Bad session");
        byte[] command;
        try {
            command = NokeLock.unlockCommand(lock.material.get("key"), session, lock.material.get("command"));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        record(user, lock, "Unlocked", place, Instant.now());
        return HexFormat.of().withUpperCase().formatHex(command);
    }

    /** Hands out an AirBolt, Smart Armor or Astute Access key; its Unlocked call follows. */
    private Lock unlock(String user, JsonObject request, String make, String place) {
        Lock lock = openable(user, str(request, "lockId"), make);
        record(user, lock, "Unlock", place, Instant.now());
        return lock;
    }

    private Object unlocked(String user, Map<String, String> query, String make, String place) {
        Lock lock = openable(user, query.get("lockId"), make);
        lock.battery = String.format(Locale.ROOT, "%.2f%%", (double) Integer.parseInt(query.get("batteryLevelPercentage")));
        record(user, lock, "Unlocked", place, Instant.now());
        record(user, lock, "Battery", lock.battery, Instant.now());
        return null;
    }

    private Object offlineTelemetry(String user, JsonObject request) {
        Lock lock = lock(str(request, "lockId"));
        if (lock == null) throw new Refusal(404, "No lock " + str(request, "lockId"));
        String type = str(request, "eventType");
        String activity = "UNLOCK".equals(type) ? "Unlocked" : "LOCK".equals(type) ? "Locked" : null;
        if (activity == null) throw new Refusal(400, "Bad eventType " + type);
        Instant date = Instant.parse(need(request, "timestamp"));
        JsonObject location = request.has("location") && request.get("location").isJsonObject() ? request.getAsJsonObject("location") : null;
        String place = location == null ? null : location.get("latitude").getAsDouble() + "," + location.get("longitude").getAsDouble();
        // the app sends a record again when it did not get a 2xx for it
        String guid = str(request, "guid");
        if (guid == null || telemetryGuids.add(guid)) record(user, lock, activity, place, date);
        return null;
    }

    private void record(String user, Lock lock, String activity, String value, Instant date) {
        Event event = new Event();
        event.category = "Locks";
        event.activity = activity;
        event.date = date.truncatedTo(ChronoUnit.SECONDS).toString();
        event.lock = lock;
        event.lockId = lock.macAddress;
        event.value = value == null ? "" : value;
        event.user = user;
        events.add(event);
    }

    /** The user's own events and those on the user's locks, from start to end. */
    private List<Event> telemetry(String user, Instant start, Instant end) {
        List<Event> found = new ArrayList<>();
        for (Event event : events) {
            Instant date = Instant.parse(event.date);
            boolean mine = event.user.equals(user) || event.lock.owner.equals(user);
            if (mine && !date.isBefore(start) && !date.isAfter(end)) found.add(event);
        }
        return found;
    }

    // Offline registration and the offline bundle

    private String registerApp(JsonObject request) {
        App app = new App();
        app.guid = UUID.randomUUID().toString();
        app.fcmToken = need(request, "fcmToken");
        app.verificationToken = UUID.randomUUID().toString();
        apps.put(app.guid, app);
        JsonObject notification = new JsonObject();
        notification.addProperty("body", app.verificationToken);
        JsonObject push = new JsonObject();
        push.addProperty("from", "lockvue-server");
        push.add("data", new JsonObject());
        push.add("notification", notification);
        pushes.computeIfAbsent(app.fcmToken, token -> new JsonArray()).add(push);
        return app.guid;
    }

    private String verifyApp(JsonObject request) {
        App app = apps.get(str(request, "appGuid"));
        if (app == null || !app.verificationToken.equals(str(request, "verificationToken"))) {
            throw new Refusal(403, "Unknown app or verification token");
        }
        String xml = need(request, "publicKey");
        try {
            app.publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(xmlNumber(xml, "Modulus"), xmlNumber(xml, "Exponent")));
        } catch (GeneralSecurityException e) {
            throw new Refusal(400, "Bad public key");
        }
        return "true";
    }

    /** A Base64 number of an RSAKeyValue; the Base64 may hold line breaks. */
    private static BigInteger xmlNumber(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
        if (!m.find()) throw new Refusal(400, "No " + tag + " in the public key");
        return new BigInteger(1, Base64.getMimeDecoder().decode(m.group(1)));
    }

    /**
     * OfflineData for the app's user: a new AES key and IV, each RSA-encrypted for the app, and the
     * locks the user may open now with the window of that access, each carrying its unlock material
     * AES-encrypted as the packets.
     */
    private JsonObject offlineLocks(String user, String appGuid) {
        App app = apps.get(appGuid);
        if (app == null || app.publicKey == null) throw new Refusal(404, "No verified app " + appGuid);
        byte[] aesKey = new byte[16];
        byte[] iv = new byte[16];
        random.nextBytes(aesKey);
        random.nextBytes(iv);
        try {
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
            JsonArray offline = new JsonArray();
            for (Lock l : locks) {
                Permission access = access(user, l);
                if (access == null) continue;
                JsonObject info = lockInfo(l);
                info.addProperty("packets", Base64.getEncoder().encodeToString(aes.doFinal(packet(l).getBytes(StandardCharsets.UTF_8))));
                info.addProperty("activeFrom", access.activeFrom);
                info.addProperty("activeTo", access.activeTo);
                info.addProperty("permissionType", access.permissionType);
                offline.add(info);
            }
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, app.publicKey);
            JsonObject key = new JsonObject();
            key.addProperty("key", Base64.getEncoder().encodeToString(rsa.doFinal(aesKey)));
            key.addProperty("iv", Base64.getEncoder().encodeToString(rsa.doFinal(iv)));
            JsonObject data = new JsonObject();
            data.add("key", key);
            data.add("locks", offline);
            return data;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plaintext of a lock's offline packet, as OfflineLockActivity reads it for the make. */
    private static String packet(Lock l) {
        Map<String, String> m = l.material;
        switch (l.manufacturer) {
            case "Noke":
                return object("key", m.get("key"), "command", m.get("command"));
            case "AirBolt":
                return m.get("code");
            case "Smart Armor":
                return object("aesKey", m.get("aesKey"), "iv", m.get("iv"));
            default:
                // Astute Access: OfflineLockActivity passes getIv() where the EKey goes
                return object("aesKey", m.get("aesKey"), "iv", m.get("eKey"));
        }
    }

    // JSON and query helpers

    private static String object(String name1, String value1, String name2, String value2) {
        JsonObject o = new JsonObject();
        o.addProperty(name1, value1);
        o.addProperty(name2, value2);
        return o.toString();
    }

    private JsonObject json(String body) {
        JsonObject o = gson.fromJson(body, JsonObject.class);
        if (o == null) throw new Refusal(400, "No body");
        return o;
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private static String need(JsonObject o, String name) {
        String value = str(o, name);
        if (value == null || value.isEmpty()) throw new Refusal(400, "Missing " + name);
        return value;
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    // State; the seed file has the fields of Seed, User, Lock and Permission

    private static class Seed {
        List<User> users;
        List<Lock> locks;
        /** The apps the SDK report routes know. */
        List<String> appTokens;
    }

    private static class User {
        String email;
        String password;
        String name;
        String tenant;
        /** Partner code for partners/codes/login, or null. */
        String code;
    }

    private static class Lock {
        String id;
        String name;
        String details;
        String macAddress;
        String manufacturer;
        String model;
        String battery;
        /** E-mails. */
        String owner;
        List<String> sharedWith;
        List<Permission> permissions;
        /** The unlock material of the lock's stand-in: key and command, code, aesKey and iv, or aesKey and eKey. */
        Map<String, String> material;
    }

    private static class Permission {
        String user;
        String permissionType;
        /** ISO-8601 or "indefinite". */
        String activeFrom;
        String activeTo;
    }

    /** An app installation registered for offline keys. */
    private static class App {
        String guid;
        String fcmToken;
        String verificationToken;
        PublicKey publicKey;
    }

    /** An event, with the fields of TelemetryData. */
    private static class Event {
        String category;
        String activity;
        String date;
        /** The lock's MAC address. */
        String lockId;
        transient Lock lock;
        String value;
        String user;
    }
}
