/*
 * STAND-IN, not part of the app: a small working replacement of the servers the app talks to,
 * for the tests and the start command. It replaces the maker's master service (identities,
 * tokens, families and invites, purchases, the apps list, events), its asset hosts (/games.txt,
 * /promotions.json, /messages.json), the SDK API that issues credentials (/v1/credentials) and
 * AWS Pinpoint (PUT /v1/apps/<appId>/endpoints). It is a JDK HttpServer on 127.0.0.1 with its
 * state in memory; the app reaches it through its custom environment (KEY_ENVIRONMENT =
 * ENV_CUSTOM, CUSTOM_ENV_URL = url()). Every answer is computed from the requests; only the apps
 * list and the asset files come from the data files in stubs/backend/data (class path backend/).
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class Backend {
    static final String FAMILY_PRODUCT = "monthly_family_subscription";
    static final String SINGLE_PRODUCT = "monthly_singleuser_subscription";
    static final int FAMILY_SLOTS = 5;
    static final long INVITE_MILLIS = 24 * 3600_000L;
    static final long MONTH_MILLIS = 30 * 24 * 3600_000L;
    static final String JSON = "application/json; charset=utf-8";
    static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    static final String KEY_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    static final String ALNUM = KEY_LETTERS + "abcdefghijklmnopqrstuvwxyz";
    /** The master-service routes that need a live bearer token. */
    static final String AUTHORIZED_ROUTES = "GET /(me|family|apps/supported2|user/valid-subscriptions)"
            + "|POST /(family/invite/|purchase/google-play|google-play/subscription)|(PUT|DELETE) /family/.+";

    private static final class Identity {
        String id, secret, familyId;
    }

    private static final class Family {
        String id, parentId;
        long createdAt, updatedAt;
        final List<Member> members = new ArrayList<>();
    }

    /** The parent, a child, or a pending invite (which has a code until it is used). */
    private static final class Member {
        String id, status, alias, code;
        long expiresAt;
    }

    private record Reply(int status, String type, byte[] body) {
    }

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Identity> identities = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Family> families = new LinkedHashMap<>();
    private final Map<String, JsonObject> purchases = new LinkedHashMap<>();
    private final Set<String> accessKeys = new HashSet<>();
    private final Map<String, JsonObject> endpoints = new LinkedHashMap<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final Map<String, String> lastBodies = new HashMap<>();
    private final Map<String, String> replacedAssets = new HashMap<>();

    private Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Binds a free port on 127.0.0.1 and starts serving; its threads do not keep the JVM alive. */
    public static Backend start() {
        try {
            Backend backend = new Backend();
            // The server's dispatcher thread takes its daemon flag from the thread that starts it.
            Thread starter = new Thread(backend.server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- What a test reads or sets up ----

    /** The bodies posted to /event, oldest first. */
    public synchronized List<JsonObject> events() {
        List<JsonObject> copy = new ArrayList<>();
        events.forEach(event -> copy.add(event.deepCopy()));
        return copy;
    }

    /** The Pinpoint endpoint items received, by their Id. */
    public synchronized Map<String, JsonObject> endpoints() {
        return copy(endpoints);
    }

    /** The registered purchases by purchase token: the receipt as sent, plus "owner" and "receipt_id". */
    public synchronized Map<String, JsonObject> purchases() {
        return copy(purchases);
    }

    /** Every identity as /me shows it ({"id","family_id","status"}), by id. */
    public synchronized Map<String, JsonObject> users() {
        Map<String, JsonObject> users = new LinkedHashMap<>();
        identities.values().forEach(identity -> users.put(identity.id, userJson(identity)));
        return users;
    }

    /** The family of that identity as /family shows it, or null when it has none. */
    public synchronized JsonObject family(String identityId) {
        Identity identity = identities.get(identityId);
        return identity == null || identity.familyId == null ? null : familyJson(families.get(identity.familyId));
    }

    /** The body of the last request to that path (without query), or null. */
    public synchronized String lastBody(String path) {
        return lastBodies.get(path);
    }

    /** From now on that asset file (e.g. "promotions.json") is answered with this text. */
    public synchronized void replaceAsset(String name, String text) {
        replacedAssets.put(name, text);
    }

    /** Every token issued so far stops working: the next authorized call gets 401. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    /** Every pending invite expires now: it stays listed with expires_in 0 and its code is refused. */
    public synchronized void expireInvites() {
        long now = System.currentTimeMillis();
        families.values().forEach(family -> family.members.forEach(member -> {
            if (member.code != null) {
                member.expiresAt = now;
            }
        }));
    }

    /** Fills the family of that identity with new child identities until no slot is free. */
    public synchronized void fillFamily(String identityId) {
        Family family = families.get(identities.get(identityId).familyId);
        if (family == null) {
            throw new IllegalStateException(identityId + " has no family");
        }
        while (family.members.size() < FAMILY_SLOTS) {
            Identity child = newIdentity();
            child.familyId = family.id;
            family.members.add(member(child.id, "CHILD", "Member " + family.members.size()));
        }
        family.updatedAt = System.currentTimeMillis();
    }

    // ---- Routing ----

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), UTF_8);
            synchronized (this) {
                lastBodies.put(exchange.getRequestURI().getPath(), body);
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI(),
                        exchange.getRequestHeaders().getFirst("Authorization"), body);
            }
        } catch (RuntimeException e) {
            reply = text(400, "Bad request: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private Reply route(String method, URI uri, String auth, String body) {
        String path = uri.getPath();
        String route = method + " " + path;
        switch (route) {
            case "POST /user/announce":
                return json(200, credentialsOf(newIdentity()));
            case "GET /authorize":
                return authorize(uri.getRawQuery());
            case "POST /event":
                events.add(JsonParser.parseString(body).getAsJsonObject());
                return json(200, new JsonObject());
            case "POST /purchase/claim-identity":
                return claim(text(parse(body).getAsJsonObject("receipt"), "purchaseToken"));
            case "POST /purchase/claim-identity-from-history":
                return claimFromHistory(JsonParser.parseString(body).getAsJsonArray());
            case "GET /games.txt":
                return new Reply(200, "text/plain; charset=utf-8", data("games.txt").getBytes(UTF_8));
            case "GET /promotions.json":
            case "GET /messages.json":
                return new Reply(200, JSON, replacedAssets.getOrDefault(path.substring(1), data(path.substring(1))).getBytes(UTF_8));
            case "GET /v1/credentials":
                String accessKey = "ASIA" + randomText(KEY_LETTERS, 16);
                accessKeys.add(accessKey);
                return json(200, obj("access_key_id", accessKey, "secret_key", randomText(ALNUM, 40),
                        "session_token", randomText(ALNUM, 64),
                        "expiry", Instant.now().plusSeconds(3600).truncatedTo(ChronoUnit.SECONDS).toString()));
            default:
        }
        if (route.matches("GET /icons/[\\w-]+\\.png")) {
            return new Reply(200, "image/png", png(path.hashCode()));
        }
        if (route.matches("PUT /v1/apps/[^/]+/endpoints")) {
            return updateEndpoints(auth, body);
        }
        if (!route.matches(AUTHORIZED_ROUTES)) {
            return text(404, "No such resource: " + route);
        }
        String callerId = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (callerId == null) {
            return text(401, "Missing, unknown or expired token");
        }
        Identity me = identities.get(callerId);
        switch (route) {
            case "GET /me":
                return json(200, userJson(me));
            case "GET /family":
                return me.familyId == null ? text(404, "Not in a family") : json(200, familyJson(families.get(me.familyId)));
            case "GET /apps/supported2":
                return new Reply(200, JSON, data("apps.json").replace("{base}", url()).getBytes(UTF_8));
            case "GET /user/valid-subscriptions":
                return validSubscriptions(me);
            case "POST /family/invite/":
                return invite(me, text(parse(body), "alias"));
            case "POST /purchase/google-play":
                return registerPurchase(me, parse(body));
            case "POST /google-play/subscription":
                return subscription(parse(body));
            default:
        }
        String[] parts = path.split("/"); // "", "family", <id or "invite">, <code, id or "alias">
        if (parts.length == 4 && parts[2].equals("invite")) {
            return method.equals("PUT") ? applyCode(me, parts[3]) : deleteMember(me, parts[3], "PENDING");
        }
        if (method.equals("PUT") && parts.length == 4 && parts[3].equals("alias")) {
            return setAlias(me, parts[2], text(parse(body), "alias"));
        }
        if (method.equals("DELETE") && parts.length == 3) {
            return deleteMember(me, parts[2], "CHILD");
        }
        return text(404, "No such resource: " + route);
    }

    // ---- Identity ----

    private Identity newIdentity() {
        Identity identity = new Identity();
        identity.id = UUID.randomUUID().toString();
        identity.secret = randomText(ALNUM, 32);
        identities.put(identity.id, identity);
        return identity;
    }

    private Reply authorize(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(keyValue[0], keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], UTF_8));
        }
        Identity identity = identities.get(params.get("client_id"));
        if (identity == null || !identity.secret.equals(params.get("client_secret"))) {
            return text(401, "Unknown client_id or wrong client_secret");
        }
        String token = randomText(ALNUM, 40);
        tokens.put(token, identity.id);
        return json(200, obj("id_token", token));
    }

    private Reply claim(String purchaseToken) {
        JsonObject purchase = purchases.get(purchaseToken);
        return purchase == null ? text(404, "No identity owns that purchase")
                : json(200, credentialsOf(identities.get(purchase.get("owner").getAsString())));
    }

    private Reply claimFromHistory(JsonArray hashes) {
        for (String token : purchases.keySet()) {
            if (hashes.contains(new JsonPrimitive(md5Hex(token)))) {
                return claim(token);
            }
        }
        return text(404, "No identity owns any of those purchases");
    }

    private JsonObject userJson(Identity identity) {
        Family family = families.get(identity.familyId);
        String status = family == null ? "SINGLE" : family.parentId.equals(identity.id) ? "PARENT" : "CHILD";
        return obj("id", identity.id, "family_id", identity.familyId, "status", status);
    }

    // ---- Family ----

    private JsonObject familyJson(Family family) {
        long now = System.currentTimeMillis();
        JsonArray members = new JsonArray();
        family.members.forEach(member -> members.add(obj("id", member.id, "status", member.status, "alias", member.alias,
                "expires_in", member.code == null ? 0 : Math.max(0, (member.expiresAt - now) / 1000))));
        return obj("id", family.id, "members", members, "created_at", family.createdAt / 1000,
                "updated_at", family.updatedAt / 1000, "free_slots", FAMILY_SLOTS - family.members.size());
    }

    /** The family the caller is parent of, or null. */
    private Family ownFamily(Identity me) {
        Family family = families.get(me.familyId);
        return family != null && family.parentId.equals(me.id) ? family : null;
    }

    /** A member of the caller's own family, or null. */
    private Member ownMember(Identity me, String id) {
        Family family = ownFamily(me);
        return family == null ? null : family.members.stream().filter(m -> m.id.equals(id)).findFirst().orElse(null);
    }

    private Reply invite(Identity me, String alias) {
        Family family = ownFamily(me);
        if (family == null) {
            return text(404, "The caller is not the parent of a family");
        }
        if (family.members.size() >= FAMILY_SLOTS) {
            return text(403, "The family has no free slot");
        }
        Member invite = member(UUID.randomUUID().toString(), "PENDING", alias);
        do {
            invite.code = randomText(CODE_LETTERS, 6);
        } while (familyOfCode(invite.code) != null);
        invite.expiresAt = System.currentTimeMillis() + INVITE_MILLIS;
        family.members.add(invite);
        family.updatedAt = System.currentTimeMillis();
        return json(200, obj("code", invite.code, "expires_in", INVITE_MILLIS / 1000));
    }

    private Family familyOfCode(String code) {
        return families.values().stream().filter(family -> family.members.stream()
                .anyMatch(member -> code.equals(member.code))).findFirst().orElse(null);
    }

    private Reply applyCode(Identity me, String rawCode) {
        String code = URLDecoder.decode(rawCode, UTF_8).trim().toUpperCase();
        Family family = familyOfCode(code);
        Member invite = family == null ? null
                : family.members.stream().filter(member -> code.equals(member.code)).findFirst().orElseThrow();
        if (invite == null || invite.expiresAt <= System.currentTimeMillis()) {
            return text(404, "Unknown or expired code");
        }
        if (ownFamily(me) != null) {
            return text(409, "The caller is the parent of a family");
        }
        leaveFamily(me);
        invite.id = me.id;
        invite.status = "CHILD";
        invite.code = null;
        me.familyId = family.id;
        family.updatedAt = System.currentTimeMillis();
        return json(200, userJson(me));
    }

    private void leaveFamily(Identity identity) {
        Family family = families.get(identity.familyId);
        if (family != null) {
            family.members.removeIf(member -> member.id.equals(identity.id));
            family.updatedAt = System.currentTimeMillis();
        }
        identity.familyId = null;
    }

    /** Removes a child (who becomes SINGLE) or a pending or expired invite from the caller's family. */
    private Reply deleteMember(Identity me, String id, String status) {
        Member member = ownMember(me, id);
        if (member == null || !member.status.equals(status)) {
            return text(404, "No such " + status + " member in the caller's family");
        }
        Family family = families.get(me.familyId);
        if (status.equals("CHILD")) {
            leaveFamily(identities.get(id));
        } else {
            family.members.remove(member);
            family.updatedAt = System.currentTimeMillis();
        }
        return json(200, familyJson(family));
    }

    private Reply setAlias(Identity me, String id, String alias) {
        Member member = ownMember(me, id);
        if (member == null) {
            return text(404, "No such member in the caller's family");
        }
        member.alias = alias;
        families.get(me.familyId).updatedAt = System.currentTimeMillis();
        return json(200, familyJson(families.get(me.familyId)));
    }

    // ---- Purchases ----

    private Reply registerPurchase(Identity me, JsonObject receipt) {
        String token = text(receipt, "purchaseToken");
        String product = text(receipt, "productId");
        if (token.isEmpty()) {
            return text(400, "The receipt has no purchaseToken");
        }
        if (!product.equals(FAMILY_PRODUCT) && !product.equals(SINGLE_PRODUCT)) {
            return text(400, "Unknown product: " + product);
        }
        JsonObject purchase = purchases.get(token);
        if (purchase == null) {
            purchase = receipt.deepCopy();
            purchase.addProperty("owner", me.id);
            purchase.addProperty("receipt_id", "receipt-" + randomText(ALNUM, 16));
            if (text(receipt, "purchaseTime").isEmpty() || receipt.get("purchaseTime").getAsLong() <= 0) {
                purchase.addProperty("purchaseTime", System.currentTimeMillis());
            }
            purchases.put(token, purchase);
            // A parent keeps its family; anyone else leaves the family it is a child of.
            if (ownFamily(me) == null) {
                leaveFamily(me);
                if (product.equals(FAMILY_PRODUCT)) {
                    Family family = new Family();
                    family.id = UUID.randomUUID().toString();
                    family.parentId = me.id;
                    family.createdAt = family.updatedAt = System.currentTimeMillis();
                    family.members.add(member(me.id, "PARENT", null));
                    families.put(family.id, family);
                    me.familyId = family.id;
                }
            }
        }
        return json(200, obj("id", purchase.get("receipt_id").getAsString()));
    }

    private Reply subscription(JsonObject request) {
        JsonObject purchase = purchases.get(text(request, "purchaseToken"));
        if (purchase == null || !purchase.get("productId").equals(request.get("productId"))) {
            return text(404, "Unknown subscription");
        }
        long start = purchase.get("purchaseTime").getAsLong();
        return json(200, obj("productId", text(purchase, "productId"), "startTimeMillis", start,
                "expiryTimeMillis", start + MONTH_MILLIS, "autoRenewing", !text(purchase, "autoRenewing").equals("false")));
    }

    /** The caller's own unexpired purchases and, for a child, its family parent's family purchases. */
    private Reply validSubscriptions(Identity me) {
        Family family = families.get(me.familyId);
        JsonArray answer = new JsonArray();
        for (JsonObject purchase : purchases.values()) {
            String owner = text(purchase, "owner");
            String product = text(purchase, "productId");
            long expiresAt = purchase.get("purchaseTime").getAsLong() + MONTH_MILLIS;
            boolean familyPurchase = family != null && owner.equals(family.parentId) && product.equals(FAMILY_PRODUCT);
            if ((owner.equals(me.id) || familyPurchase) && expiresAt > System.currentTimeMillis()) {
                answer.add(obj("productId", product, "expiresAt", expiresAt, "isCanceled", false, "subscriptionOwner", owner));
            }
        }
        return json(200, answer);
    }

    // ---- Pinpoint ----

    private Reply updateEndpoints(String auth, String body) {
        String prefix = "AWS4-HMAC-SHA256 Credential=";
        int slash = auth == null || !auth.startsWith(prefix) ? -1 : auth.indexOf('/', prefix.length());
        // Only the access key named in the Credential part of the Authorization header is checked
        // against those issued by /v1/credentials. The signature itself, its date and region
        // scope, and the session token are never verified. AWS Pinpoint, by contrast, rejects a
        // request whose Signature Version 4 signature does not match the secret key.
        if (slash < 0 || !accessKeys.contains(auth.substring(prefix.length(), slash))) {
            return text(403, "The request is not signed with an issued access key");
        }
        for (JsonElement item : parse(body).getAsJsonArray("Item")) {
            endpoints.put(item.getAsJsonObject().get("Id").getAsString(), item.getAsJsonObject());
        }
        return json(202, obj("RequestID", UUID.randomUUID().toString()));
    }

    // ---- Helpers ----

    private static Member member(String id, String status, String alias) {
        Member member = new Member();
        member.id = id;
        member.status = status;
        member.alias = alias;
        return member;
    }

    /** A JSON object from key, value pairs; values go through Gson, so null becomes JSON null. */
    private JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.add((String) pairs[i], gson.toJsonTree(pairs[i + 1]));
        }
        return object;
    }

    private JsonObject credentialsOf(Identity identity) {
        return obj("id", identity.id, "secret", identity.secret);
    }

    private static JsonObject parse(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    /** A member of a JSON object as text; "" when missing or null. */
    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private Reply json(int status, JsonElement body) {
        return new Reply(status, JSON, gson.toJson(body).getBytes(UTF_8));
    }

    private static Reply text(int status, String message) {
        return new Reply(status, "text/plain; charset=utf-8", message.getBytes(UTF_8));
    }

    private static Map<String, JsonObject> copy(Map<String, JsonObject> map) {
        Map<String, JsonObject> copy = new LinkedHashMap<>();
        map.forEach((key, value) -> copy.put(key, value.deepCopy()));
        return copy;
    }

    private String randomText(String letters, int length) {
        StringBuilder text = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            text.append(letters.charAt(random.nextInt(letters.length())));
        }
        return text.toString();
    }

    /** The hash the app sends for a purchase token: hex without leading zeros, as MasterBillingUtils.MD5_Hash. */
    static String md5Hex(String text) {
        try {
            return new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String data(String name) {
        try (InputStream in = Backend.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("Missing data file backend/" + name);
            }
            return new String(in.readAllBytes(), UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A 48x48 PNG of one colour picked from the seed. */
    private static byte[] png(int seed) {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((seed & 0xff) / 255f, 0.6f, 0.9f);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
