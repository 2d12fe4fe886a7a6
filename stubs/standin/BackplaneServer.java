// Stand-in for the download SDK's backplane (the server at the SDK's backplane URL that registers
// devices, takes their events, names their limits and remote deletes, and keeps feeds and
// subscriptions): a small HTTP server on 127.0.0.1 that checks each call's signature, keeps the
// state it is given or told, and answers each call from that state.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A backplane. Every call is a POST of a JSON body to {@code <base>/<Analytics|Subscriptions>/client/<method>?sig=<s>},
 * where s is the lower-case hex HMAC-SHA256, keyed with the application's private key, of
 * "POST\n" + Host + "\n" + the URL without its query + "\n" + body + "\n" + Base64(private key).
 * The application is found by the body's request_header.key, Base64 of its public key; an unknown
 * key or a wrong signature answers HTTP 401. Other answers are HTTP 200 with a JSON object whose
 * response_header holds response_code 0 (done) or a failure code with a response_string:
 * 2 device not registered, 3 unknown feed, 4 device of another user.
 * <p>
 * The device is request_header.device_id (its user user_id). The calls:
 * <ul>
 * <li>Subscriptions/client/validate: the signature and key only;</li>
 * <li>Analytics/client/register: action "register" records the device (user, external id, model,
 * versions, nick_name, download_settings, push_registration; a new device may download), action
 * "deregister" marks it unregistered; answers its device_information;</li>
 * <li>Analytics/client/sync: records current_assets and the sync time; answers device_information,
 * delete_asset (the assets {@link #deleteAsset} named for the device that it still holds),
 * last_event_timestamp (the newest event taken from the device), the limits given by
 * {@link #setLimit} (ead, eap, mdd, moff, mpd) and usedMddQuota (the user's registered devices
 * that may download);</li>
 * <li>Analytics/client/logevents: keeps the body's events for the device;</li>
 * <li>Analytics/client/device: sets nick_name and download_settings on the named devices of the
 * user; answers device_information and devices (all the user's registered devices);</li>
 * <li>Subscriptions/client/catalog: with filter {subscribed: true, since: s} the device's
 * subscribed feeds and the items of each that were added, or whose subscription began, at s or
 * later (seconds); without a filter every feed and item; answers last_updated (now, s),
 * subscription_rules, collections [{remoteUUID, subscribable, feed_type, contentItems}];</li>
 * <li>Subscriptions/client/subscriptions: the device's subscribed feed uuids;</li>
 * <li>Subscriptions/client/subscribe (feed, auto_delete, sequential_download, max_assets,
 * max_bitrate) and unsubscribe (feed);</li>
 * <li>Subscriptions/client/registerPush (push_registration.token) and unregisterPush.</li>
 * </ul>
 * Every call is recorded (see {@link #calls()}).
 */
public final class BackplaneServer {

    /** One call as the server saw it. */
    public static final class Call {
        public final String method;
        /** the body, null when it was not JSON */
        public final JsonObject body;
        public final int status;
        public final int responseCode;

        Call(String method, JsonObject body, int status, int responseCode) {
            this.method = method;
            this.body = body;
            this.status = status;
            this.responseCode = responseCode;
        }

        @Override
        public String toString() {
            return method + " -> " + status + "/" + responseCode;
        }
    }

    private static final class Feed {
        final String feedType;
        final Map<String, JsonObject> items = new LinkedHashMap<>();
        final Map<String, Long> added = new LinkedHashMap<>();

        Feed(String feedType) {
            this.feedType = feedType;
        }
    }

    private final Map<String, String> applications = new LinkedHashMap<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> events = new LinkedHashMap<>();
    private final Map<String, Set<String>> deletes = new LinkedHashMap<>();
    private final Map<String, Map<String, JsonObject>> subscriptions = new LinkedHashMap<>();
    private final Map<String, Feed> feeds = new LinkedHashMap<>();
    private final Map<String, Long> limits = new LinkedHashMap<>();
    private final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
    private LocalHttpServer server;

    public BackplaneServer start() throws IOException {
        return start(0);
    }

    public BackplaneServer start(int port) throws IOException {
        server = new LocalHttpServer(port, this::handle);
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /** @return the backplane URL, e.g. {@code http://127.0.0.1:40123/} */
    public String url() {
        return server.getBaseUrl() + "/";
    }

    /** An application whose calls are signed with privateKey and carry publicKey. */
    public synchronized BackplaneServer addApplication(String publicKey, String privateKey) {
        applications.put(publicKey, privateKey);
        return this;
    }

    /** A device that registered elsewhere for the user. */
    public synchronized BackplaneServer addDevice(String userId, String deviceId, String nickname) {
        JsonObject device = newDevice(deviceId, userId);
        device.addProperty("nick_name", nickname);
        devices.put(deviceId, device);
        return this;
    }

    /** A limit answered on sync: ead, eap, moff (s), mdd, mpd. */
    public synchronized BackplaneServer setLimit(String name, long value) {
        limits.put(name, value);
        return this;
    }

    public synchronized BackplaneServer addFeed(String feedUuid, String feedType) {
        feeds.put(feedUuid, new Feed(feedType));
        return this;
    }

    /** An item of the feed: media at downloadUrl, created at the given time (s). */
    public synchronized BackplaneServer addItem(String feedUuid, String itemUuid, long created, String downloadUrl, String mime, long size, String title) {
        JsonObject metadata = new JsonObject();
        metadata.addProperty("downloadURL", downloadUrl);
        metadata.addProperty("mime", mime);
        metadata.addProperty("contentSize", size);
        JsonObject assetMetaData = new JsonObject();
        assetMetaData.addProperty("title", title);
        JsonObject item = new JsonObject();
        item.addProperty("remoteUUID", itemUuid);
        item.addProperty("created", created);
        item.addProperty("assetMetaData", assetMetaData.toString());
        item.add("metadata", metadata);
        Feed feed = feeds.get(feedUuid);
        feed.items.put(itemUuid, item);
        feed.added.put(itemUuid, now());
        return this;
    }

    /** Commands the device to delete the asset on its next sync. */
    public synchronized BackplaneServer deleteAsset(String deviceId, String assetId) {
        setOf(deletes, deviceId).add(assetId);
        return this;
    }

    public List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** @return a copy of the device's record, or null */
    public synchronized JsonObject device(String deviceId) {
        JsonObject device = devices.get(deviceId);
        return device == null ? null : device.deepCopy();
    }

    /** @return the events taken from the device */
    public synchronized List<JsonObject> events(String deviceId) {
        List<JsonObject> list = events.get(deviceId);
        return list == null ? new ArrayList<JsonObject>() : new ArrayList<>(list);
    }

    /** @return the feeds the device is subscribed to */
    public synchronized List<String> subscriptions(String deviceId) {
        Map<String, JsonObject> subscribed = subscriptions.get(deviceId);
        return subscribed == null ? new ArrayList<String>() : new ArrayList<>(subscribed.keySet());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        String text = read(exchange.getRequestBody());
        JsonObject body = null;
        int status = 200;
        JsonObject answer = null;
        try {
            body = new JsonParser().parse(text).getAsJsonObject();
        } catch (RuntimeException e) {
            status = 400;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (body != null) {
            if (!signed(exchange, path, text, body)) {
                status = 401;
            } else {
                if (path.endsWith("/" + context(method) + "/client/" + method)) {
                    synchronized (this) {
                        answer = answer(method, body);
                    }
                }
                if (answer == null) {
                    status = 404;
                }
            }
        }
        int code = answer == null ? -1 : answer.getAsJsonObject("response_header").get("response_code").getAsInt();
        calls.add(new Call(method, body, status, code));
        byte[] bytes = (answer == null ? "" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean signed(HttpExchange exchange, String path, String text, JsonObject body) {
        String query = exchange.getRequestURI().getRawQuery();
        String host = exchange.getRequestHeaders().getFirst("Host");
        JsonObject header = body.getAsJsonObject("request_header");
        if (query == null || !query.startsWith("sig=") || host == null || header == null || !header.has("key")) {
            return false;
        }
        String privateKey;
        synchronized (this) {
            privateKey = applications.get(new String(Base64.getDecoder().decode(header.get("key").getAsString()), StandardCharsets.UTF_8));
        }
        if (privateKey == null) {
            return false;
        }
        String base = "POST\n" + host + "\nhttp://" + host + path + "\n" + text + "\n"
                + Base64.getEncoder().encodeToString(privateKey.getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(privateKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(base.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return MessageDigest.isEqual(hex.toString().getBytes(StandardCharsets.US_ASCII),
                    query.substring(4).getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            return false;
        }
    }

    /** @return the answer to the call, or null for an unknown method */
    private JsonObject answer(String method, JsonObject body) {
        JsonObject header = body.getAsJsonObject("request_header");
        String deviceId = string(header, "device_id");
        String userId = string(header, "user_id");
        JsonObject device = devices.get(deviceId);
        JsonObject answer;
        switch (method) {
        case "validate":
            return ok();
        case "register":
            if ("deregister".equals(string(body, "action"))) {
                if (device != null) {
                    device.addProperty("registered", false);
                }
                return ok();
            }
            if (device == null) {
                device = newDevice(deviceId, userId);
                devices.put(deviceId, device);
            }
            device.addProperty("registered", true);
            device.addProperty("user_id", userId);
            for (String key : new String[] {"external_device_id", "device_model", "protocol_version", "client_version", "device_version"}) {
                device.addProperty(key, string(header, key));
            }
            if (body.has("nick_name")) {
                device.addProperty("nick_name", string(body, "nick_name"));
            }
            applyDownloadSettings(body, userId);
            takePushToken(body, device);
            device.addProperty("last_modified", now());
            return withDevice(ok(), device);
        default:
            break;
        }
        if (!isKnownMethod(method)) {
            return null;
        }
        if (device == null || !device.get("registered").getAsBoolean() || !userId.equals(string(device, "user_id"))) {
            return failure(2, "device not registered");
        }
        switch (method) {
        case "sync":
            device.addProperty("last_sync_date", now());
            Set<String> held = new LinkedHashSet<>();
            JsonArray current = body.has("current_assets") ? body.getAsJsonArray("current_assets") : new JsonArray();
            for (JsonElement e : current) {
                held.add(e.getAsString());
            }
            Set<String> pending = setOf(deletes, deviceId);
            pending.retainAll(held);
            answer = withDevice(ok(), device);
            JsonArray delete = new JsonArray();
            for (String assetId : pending) {
                delete.add(assetId);
            }
            answer.add("delete_asset", delete);
            long newest = -1;
            for (JsonObject event : events(deviceId)) {
                newest = Math.max(newest, event.get("timestamp").getAsLong());
            }
            if (newest >= 0) {
                answer.addProperty("last_event_timestamp", newest);
            }
            for (Map.Entry<String, Long> limit : limits.entrySet()) {
                answer.addProperty(limit.getKey(), limit.getValue());
            }
            int enabled = 0;
            for (JsonObject d : userDevices(userId)) {
                enabled += d.get("download_enabled").getAsBoolean() ? 1 : 0;
            }
            answer.addProperty("usedMddQuota", enabled);
            return answer;
        case "logevents":
            List<JsonObject> list = events.get(deviceId);
            if (list == null) {
                events.put(deviceId, list = new ArrayList<>());
            }
            if (body.has("events")) {
                for (JsonElement e : body.getAsJsonArray("events")) {
                    list.add(e.getAsJsonObject());
                }
            }
            return ok();
        case "device":
            if (body.has("nick_name")) {
                device.addProperty("nick_name", string(body, "nick_name"));
                device.addProperty("last_modified", now());
            }
            applyDownloadSettings(body, userId);
            answer = withDevice(ok(), device);
            JsonArray listing = new JsonArray();
            for (JsonObject d : userDevices(userId)) {
                listing.add(d.deepCopy());
            }
            answer.add("devices", listing);
            return answer;
        case "catalog":
            return catalog(deviceId, body.getAsJsonObject("filter"));
        case "subscriptions":
            answer = ok();
            JsonArray uuids = new JsonArray();
            for (String uuid : subscriptions(deviceId)) {
                uuids.add(uuid);
            }
            answer.add("subscriptions", uuids);
            return answer;
        case "subscribe":
            String feed = string(body, "feed");
            if (!feeds.containsKey(feed)) {
                return failure(3, "unknown feed");
            }
            JsonObject rule = new JsonObject();
            for (String key : new String[] {"auto_delete", "sequential_download", "max_assets", "max_bitrate"}) {
                if (body.has(key)) {
                    rule.add(key, body.get(key));
                }
            }
            rule.addProperty("subscribed", now());
            Map<String, JsonObject> subscribed = subscriptions.get(deviceId);
            if (subscribed == null) {
                subscriptions.put(deviceId, subscribed = new LinkedHashMap<>());
            }
            subscribed.put(feed, rule);
            takePushToken(body, device);
            return ok();
        case "unsubscribe":
            if (subscriptions.containsKey(deviceId)) {
                subscriptions.get(deviceId).remove(string(body, "feed"));
            }
            return ok();
        case "registerPush":
            takePushToken(body, device);
            return ok();
        case "unregisterPush":
            device.remove("push_token");
            return ok();
        default:
            return null;
        }
    }

    /** @return the path part naming the call's service */
    private static String context(String method) {
        switch (method) {
        case "register": case "sync": case "logevents": case "device":
            return "Analytics";
        default:
            return "Subscriptions";
        }
    }

    private static boolean isKnownMethod(String method) {
        switch (method) {
        case "sync": case "logevents": case "device": case "catalog": case "subscriptions":
        case "subscribe": case "unsubscribe": case "registerPush": case "unregisterPush":
            return true;
        default:
            return false;
        }
    }

    private JsonObject catalog(String deviceId, JsonObject filter) {
        boolean subscribedOnly = filter != null && filter.has("subscribed") && filter.get("subscribed").getAsBoolean();
        long since = subscribedOnly && filter.has("since") ? filter.get("since").getAsLong() : 0;
        Map<String, JsonObject> subscribed = subscriptions.get(deviceId);
        if (subscribed == null) {
            subscribed = new LinkedHashMap<>();
        }
        JsonObject answer = ok();
        answer.addProperty("last_updated", now());
        JsonObject rules = new JsonObject();
        JsonArray collections = new JsonArray();
        for (Map.Entry<String, Feed> entry : feeds.entrySet()) {
            JsonObject rule = subscribed.get(entry.getKey());
            if (subscribedOnly && rule == null) {
                continue;
            }
            long from = 0;
            if (rule != null) {
                JsonObject copy = rule.deepCopy();
                from = copy.remove("subscribed").getAsLong();
                rules.add(entry.getKey(), copy);
            }
            JsonArray items = new JsonArray();
            for (Map.Entry<String, JsonObject> item : entry.getValue().items.entrySet()) {
                if (Math.max(from, entry.getValue().added.get(item.getKey())) >= since) {
                    items.add(item.getValue().deepCopy());
                }
            }
            JsonObject collection = new JsonObject();
            collection.addProperty("remoteUUID", entry.getKey());
            collection.addProperty("subscribable", true);
            collection.addProperty("feed_type", entry.getValue().feedType);
            collection.add("contentItems", items);
            collections.add(collection);
        }
        answer.add("subscription_rules", rules);
        answer.add("collections", collections);
        return answer;
    }

    private void applyDownloadSettings(JsonObject body, String userId) {
        JsonObject settings = body.getAsJsonObject("download_settings");
        if (settings == null) {
            return;
        }
        for (String list : new String[] {"devices_enabled", "devices_disabled"}) {
            if (settings.has(list)) {
                for (JsonElement id : settings.getAsJsonArray(list)) {
                    JsonObject device = devices.get(id.getAsString());
                    if (device != null && userId.equals(string(device, "user_id"))) {
                        device.addProperty("download_enabled", list.equals("devices_enabled"));
                        device.addProperty("last_modified", now());
                    }
                }
            }
        }
    }

    private static void takePushToken(JsonObject body, JsonObject device) {
        JsonObject push = body.getAsJsonObject("push_registration");
        if (push != null && push.has("token")) {
            device.addProperty("push_token", string(push, "token"));
        }
    }

    private List<JsonObject> userDevices(String userId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject device : devices.values()) {
            if (device.get("registered").getAsBoolean() && userId.equals(string(device, "user_id"))) {
                list.add(device);
            }
        }
        return list;
    }

    private static JsonObject newDevice(String deviceId, String userId) {
        JsonObject device = new JsonObject();
        device.addProperty("device_id", deviceId);
        device.addProperty("user_id", userId);
        device.addProperty("download_enabled", true);
        device.addProperty("registered", true);
        device.addProperty("last_modified", now());
        return device;
    }

    private static JsonObject withDevice(JsonObject answer, JsonObject device) {
        JsonObject info = device.deepCopy();
        info.remove("registered");
        info.remove("user_id");
        answer.add("device_information", info);
        return answer;
    }

    private static JsonObject ok() {
        return failure(0, "ok");
    }

    private static JsonObject failure(int code, String text) {
        JsonObject header = new JsonObject();
        header.addProperty("response_code", code);
        header.addProperty("response_string", text);
        JsonObject answer = new JsonObject();
        answer.add("response_header", header);
        return answer;
    }

    private static Set<String> setOf(Map<String, Set<String>> map, String key) {
        Set<String> set = map.get(key);
        if (set == null) {
            map.put(key, set = new LinkedHashSet<>());
        }
        return set;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
