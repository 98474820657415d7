/*
 * Stand-in for the servers that the app calls and that can't be had here: the vendor's web service
 * (users, buttons, mappings, setup logs, firmware and its files, pedometers, the button gallery and
 * the IFTTT bridge), the Harmony cloud and Yo. It is one HTTP server (com.sun.net.httpserver) on a
 * free loopback port. It keeps their state in memory and computes each reply from the request and
 * that state, in the shape that the app's response classes parse. The app reaches it when the
 * system property evlaria.server is set to url().
 */
package com.evlaria.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

    /** Where the firmware records say their files are; the app's setting points it here. */
    public static final String FILE_HOST = "https://home.vendor.example";
    static final long TOKEN_LIFE_MS = 30L * 24 * 3600 * 1000;

    public static final class User {
        public final String id, email;
        public String password;
        public boolean iftttConnected;
        public final List<JSONObject> logs = new ArrayList<>(), iftttEvents = new ArrayList<>();

        User(String id, String email, String password) {
            this.id = id;
            this.email = email;
            this.password = password;
        }
    }

    /** A button: its B object as the list replies carry it, and the accounts that linked it. */
    public static final class Button {
        public final JSONObject json = new JSONObject();
        public final Set<User> owners = new LinkedHashSet<>();
    }

    public static final class Hub {
        public final String name;
        public final Map<String, String> activities = new LinkedHashMap<>();
        public final List<String> current = new ArrayList<>();

        Hub(String name) {
            this.name = name;
        }
    }

    public static final class YoUser {
        public final String password;
        public final List<String> contacts = new ArrayList<>(), received = new ArrayList<>();

        YoUser(String password) {
            this.password = password;
        }
    }

    public final Map<String, User> users = new HashMap<>();
    public final Map<String, User> sessions = new HashMap<>();
    final Map<String, Long> expiry = new HashMap<>();
    public final Map<String, String> thirdPartyLogins = new HashMap<>();
    public final List<String> resetMails = new ArrayList<>();
    public final Map<String, Button> buttons = new LinkedHashMap<>();
    final Map<String, JSONObject> firmwares = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    public final Map<Integer, JSONObject> gallery = new LinkedHashMap<>();
    final Map<Integer, String> galleryKeys = new HashMap<>();
    public final Map<String, Map<String, Hub>> harmony = new HashMap<>();
    public final Map<String, YoUser> yo = new HashMap<>();
    final Map<String, String> yoSessions = new HashMap<>();

    private final HttpServer http;
    private long clock, ids;

    public StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The value for the app's evlaria.server setting. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized User addUser(String email, String password) {
        User user = new User("u" + (++ids), email, password);
        users.put(email, user);
        return user;
    }

    /** Signs a user in as the app would, returning the new token. */
    public synchronized String tokenFor(String email) {
        String token = "t" + Long.toHexString(now()) + (++ids);
        sessions.put(token, users.get(email));
        expiry.put(token, System.currentTimeMillis() + TOKEN_LIFE_MS);
        return token;
    }

    public synchronized void expire(String token) {
        expiry.put(token, 0L);
    }

    /** A button linked to the given accounts, with the fields the server sets on a link. */
    public synchronized Button addButton(String serial, int mode, String... ownerEmails) throws JSONException {
        Button b = newButton(serial);
        b.json.put("mode", mode);
        for (String email : ownerEmails) b.owners.add(users.get(email));
        b.json.put("link_status", b.owners.isEmpty() ? 0 : 1);
        return b;
    }

    /** Publishes a firmware file as the latest for a model. */
    public synchronized void addFirmware(String model, String version, byte[] file) throws JSONException {
        String path = "/firmwares/" + model + "/" + version;
        files.put(path, file);
        String date = utc(new Date());
        JSONObject fw = new JSONObject().put("change_log", "Version " + version + " for " + model)
                .put("checksum", md5(file)).put("device_model", model).put("download_url", FILE_HOST + path)
                .put("version_number", version).put("is_latest", true).put("created_at", date).put("updated_at", date);
        firmwares.put(model, fw);
    }

    /** A gallery app; its key is what a satellite app holds, md5(key) its secret. */
    public synchronized JSONObject addGalleryApp(int appId, String name, String packageName, String key,
                                                 String... gestureDescriptions) throws JSONException {
        JSONArray mappings = new JSONArray();
        for (int i = 0; i < gestureDescriptions.length; i++) {
            mappings.put(new JSONObject().put("gesture", i + 1).put("description", gestureDescriptions[i]));
        }
        JSONObject app = new JSONObject().put("appId", appId).put("appName", name).put("packageName", packageName)
                .put("logoUrl", FILE_HOST + "/logos/" + appId + ".png").put("description", name + " for the button")
                .put("themeColor", String.format("#%06X", (appId * 0x3F6B27) & 0xFFFFFF)).put("mappings", mappings);
        gallery.put(appId, app);
        galleryKeys.put(appId, key);
        return app;
    }

    public synchronized Hub addHarmonyHub(String harmonyToken, String hubId, String name, String... activities) {
        Hub hub = new Hub(name);
        for (int i = 0; i < activities.length; i++) hub.activities.put(hubId + "-a" + (i + 1), activities[i]);
        harmony.computeIfAbsent(harmonyToken, k -> new LinkedHashMap<>()).put(hubId, hub);
        return hub;
    }

    public synchronized YoUser addYoUser(String username, String password, String... contacts) {
        YoUser user = new YoUser(password);
        for (String c : contacts) user.contacts.add(c);
        yo.put(username, user);
        return user;
    }

    // ---- HTTP ----

    private static final class Req {
        String method, path;
        JSONObject in;
        HttpExchange ex;

        List<String> header(String name) {
            List<String> values = ex.getRequestHeaders().get(name);
            return values == null ? new ArrayList<>() : values;
        }
    }

    private static final class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req();
            r.ex = ex;
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath();
            r.in = new JSONObject();
            readForm(ex.getRequestURI().getRawQuery(), r.in);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (body.startsWith("{")) {
                JSONObject json = new JSONObject(body);
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String k = it.next();
                    r.in.put(k, json.get(k));
                }
            } else {
                readForm(body, r.in);
            }
            synchronized (this) {
                reply = route(r);
            }
        } catch (Exception e) {
            String message = JSONObject.quote("bad request: " + e);
            reply = new Reply(400, ("{\"code\":400,\"message\":" + message + "}").getBytes(StandardCharsets.UTF_8), "application/json");
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static final Pattern GALLERY = Pattern.compile("/buttongallery/(validate/)?(\\d+)");
    private static final Pattern HUB = Pattern.compile("/cloudapi/hub/([^/]+)/(state|activity/([^/]+)/(start|end))");

    private Reply route(Req r) throws Exception {
        String p = r.path.endsWith("/") && r.path.length() > 1 ? r.path.substring(0, r.path.length() - 1) : r.path;
        Matcher m;
        if (p.startsWith("/flash-button/v1/")) {
            String op = p.substring("/flash-button/v1".length());
            switch (op) {
                case "/users/login": return ok(login(r.in));
                case "/users/signup": return ok(signUp(r.in));
                case "/users/connect_third_party": return ok(thirdParty(r.in));
                case "/passwords/send_reset_password_mail": return ok(resetPassword(r.in));
                case "/firmware/latest": return ok(latestFirmware(r.in.optString("device_model"), true));
            }
            User user = user(r);
            if (user == null) return ok(reply(1103, "token invalid or expired"));
            switch (op) {
                case "/users/logout": return ok(logout(r));
                case "/button/list": return ok(list(user));
                case "/button/get_by_serial_number": return ok(buttonBySerial(user, r.in.optString("serial_number")));
                case "/button/link": return ok(edit(user, r.in.getJSONObject("button"), true));
                case "/button/edit": return ok(edit(user, r.in.getJSONObject("button"), false));
                case "/button/unlink": return ok(unlink(user, button(r.in).optString("serial_number")));
                case "/button/mappings": return ok(mappings(user, r.in.getJSONObject("button")));
                case "/button/check_ownership": return ok(ownership(user, r.in.optString("serial_number")));
                case "/button/log": return ok(addLog(user, r.in));
            }
        } else if (p.equals("/shine/v8/shine_firmwares/get_latest")) {
            return ok(latestFirmware(r.in.optString("deviceModel"), false));
        } else if (p.startsWith("/shine/v8/pedometers/")) {
            User user = user(r);
            if (user == null) return ok(reply(1103, "token invalid or expired"));
            switch (p.substring("/shine/v8/pedometers".length())) {
                case "/list_all": return ok(pedometers(user));
                case "/device_linking_status": return ok(linkingStatus(user, r.in.optString("serial_number_string")));
                case "/unlink_device": return ok(unlinkPedometer(user, r.in));
            }
        } else if (files.containsKey(p)) {
            return new Reply(200, files.get(p), "application/octet-stream");
        } else if (p.startsWith("/logos/")) {
            return new Reply(200, logo(p), "image/png");
        } else if (p.equals("/buttongallery/list")) {
            return ok(new JSONObject().put("data", new JSONArray(gallery.values())));
        } else if ((m = GALLERY.matcher(p)).matches()) {
            int appId = Integer.parseInt(m.group(2));
            if (m.group(1) != null) return ok(validate(appId, r.in.optString("app_secret")));
            return gallery.containsKey(appId) ? ok(gallery.get(appId)) : json(404, new JSONObject().put("message", "no app " + appId));
        } else if (p.equals("/appgallery/ifttt/isConnected")) {
            User user = user(r);
            return ok(user == null ? reply(1103, "token invalid or expired") : new JSONObject().put("connected", user.iftttConnected));
        } else if (p.startsWith("/datarouter/custom_api/ifttt/v1/")) {
            return iftttEvent(r);
        } else if (p.equals("/cloudapi/activity/all") || (m = HUB.matcher(p)).matches()) {
            return harmony(r, p.equals("/cloudapi/activity/all") ? null : m);
        } else if (p.startsWith("/rpc/")) {
            return yo(p.substring(5), r.in);
        }
        return json(404, reply(404, "no such endpoint: " + r.method + " " + r.path));
    }

    // ---- users ----

    private JSONObject session(User user) throws JSONException {
        return new JSONObject().put("code", 1000).put("user_id", user.id).put("auth_token", tokenFor(user.email));
    }

    private static int checkFormat(String email, String password) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return 2504;
        return password.length() < 6 ? 2505 : 0;
    }

    private JSONObject login(JSONObject in) throws JSONException {
        String email = in.optString("email"), password = in.optString("password");
        int format = checkFormat(email, password);
        if (format != 0) return reply(format, format == 2504 ? "e-mail format" : "password format");
        User user = users.get(email);
        if (user == null || !user.password.equals(password)) return reply(2501, "wrong e-mail or password");
        return session(user);
    }

    private JSONObject signUp(JSONObject in) throws JSONException {
        String email = in.optString("email"), password = in.optString("password");
        int format = checkFormat(email, password);
        if (format != 0) return reply(format, format == 2504 ? "e-mail format" : "password format");
        if (users.containsKey(email)) return reply(2500, "e-mail exists");
        return session(addUser(email, password));
    }

    private JSONObject thirdParty(JSONObject in) throws JSONException {
        String service = in.optString("service");
        if (!service.matches("facebook|weibo|line")) return reply(2504, "unknown service " + service);
        String email = thirdPartyLogins.get(service + ":" + in.optString("access_token"));
        if (email == null) return reply(2502, "access token refused by " + service);
        if (!users.containsKey(email)) addUser(email, "");
        return session(users.get(email));
    }

    private JSONObject resetPassword(JSONObject in) throws JSONException {
        String email = in.optString("email");
        if (!users.containsKey(email)) return reply(2300, "e-mail unknown");
        resetMails.add(email);
        return reply(1000, "mail sent");
    }

    private User user(Req r) {
        List<String> tokens = new ArrayList<>(r.header("auth_token"));
        for (String a : r.header("authorization")) tokens.add(a.replaceFirst("^Bearer ", ""));
        for (String token : tokens) {
            Long until = expiry.get(token);
            if (until != null && until > System.currentTimeMillis()) return sessions.get(token);
        }
        return null;
    }

    private JSONObject logout(Req r) throws JSONException {
        for (String token : r.header("auth_token")) {
            sessions.remove(token);
            expiry.remove(token);
        }
        return reply(1000, "signed out");
    }

    // ---- buttons ----

    private long now() {
        return clock = Math.max(System.currentTimeMillis(), clock + 1);
    }

    private Button newButton(String serial) throws JSONException {
        Button b = new Button();
        long now = now();
        b.json.put("id", "b" + (++ids)).put("serial_number", serial).put("created_at", now).put("updated_at", now)
                .put("last_time_connected", 0).put("is_activity_tracker_enabled", false).put("link_status", 0)
                .put("mode", 0).put("extra_infos", new JSONObject()).put("firmware_version", "").put("device_model", "FL.2.1");
        buttons.put(serial, b);
        return b;
    }

    private static JSONObject button(JSONObject in) {
        JSONObject b = in.optJSONObject("button");
        return b != null ? b : in;
    }

    /** 1207: linked by no account; 1208: by this account only; 1209: by another account. */
    private static int ownershipCode(Button b, User user) {
        if (b == null || b.owners.isEmpty()) return 1207;
        return b.owners.size() == 1 && b.owners.contains(user) ? 1208 : 1209;
    }

    /** The error for a button that this account has not linked, or null when it has. */
    private JSONObject notOwned(Button b, User user) throws JSONException {
        if (b != null && b.owners.contains(user)) return null;
        int code = ownershipCode(b, user);
        return reply(code, code == 1209 ? "button linked to another account" : "button not linked");
    }

    private JSONObject list(User user) throws JSONException {
        JSONArray list = new JSONArray();
        for (Button b : buttons.values()) if (b.owners.contains(user)) list.put(b.json);
        return reply(1000, "ok").put("buttons", list);
    }

    private JSONObject buttonBySerial(User user, String serial) throws JSONException {
        Button b = buttons.get(serial);
        JSONObject refused = notOwned(b, user);
        return refused != null ? refused : reply(1000, "ok").put("button", b.json);
    }

    private static final String[] EDITABLE = {"mode", "link_status", "battery", "firmware_version", "device_model",
            "clock_state", "is_activity_tracker_enabled", "last_time_connected", "last_location", "extra_infos"};

    private JSONObject edit(User user, JSONObject in, boolean link) throws JSONException {
        String serial = in.optString("serial_number");
        if (serial.isEmpty()) return reply(400, "serial_number missing");
        Button b = buttons.get(serial);
        if (link) {
            if (b == null) b = newButton(serial);
            b.owners.add(user);
            b.json.put("link_status", 1);
        } else {
            JSONObject refused = notOwned(b, user);
            if (refused != null) return refused;
        }
        for (String key : EDITABLE) {
            if (in.has(key) && !(link && key.equals("link_status"))) b.json.put(key, in.get(key));
        }
        b.json.put("updated_at", now());
        return reply(1000, "ok").put("button", new JSONObject().put("id", b.json.get("id")).put("updated_at", b.json.get("updated_at")));
    }

    private JSONObject unlink(User user, String serial) throws JSONException {
        Button b = buttons.get(serial);
        JSONObject refused = notOwned(b, user);
        if (refused != null) return refused;
        b.owners.remove(user);
        b.json.put("link_status", b.owners.isEmpty() ? 0 : 1).put("updated_at", now());
        return reply(1000, "ok").put("updated_at", b.json.getLong("updated_at"));
    }

    private JSONObject mappings(User user, JSONObject in) throws JSONException {
        Button b = buttons.get(in.optString("serial_number"));
        JSONObject refused = notOwned(b, user);
        if (refused != null) return refused;
        long now = now();
        if (in.has("mode")) b.json.put("mode", in.getInt("mode"));
        if (in.has("mappings")) {
            JSONObject old = b.json.optJSONObject("mappings");
            b.json.put("mappings", new JSONObject().put("data", in.getJSONObject("mappings").getJSONArray("data"))
                    .put("created_at", old != null ? old.getLong("created_at") : now).put("updated_at", now));
        }
        b.json.put("updated_at", now);
        return reply(1000, "ok").put("mappings", new JSONObject().put("updated_at", now));
    }

    private JSONObject ownership(User user, String serial) throws JSONException {
        Button b = buttons.get(serial);
        int code = ownershipCode(b, user);
        String[] messages = {"not linked", "linked to this account only", "linked to another account"};
        return reply(1000, "ok").put("ownership_code", code).put("ownership_message", messages[code - 1207])
                .put("mode", b == null ? 0 : b.json.getInt("mode"));
    }

    private JSONObject addLog(User user, JSONObject in) throws JSONException {
        JSONObject log = in.has("log") ? in.getJSONObject("log") : in;
        if (!log.has("start_time")) return reply(400, "start_time missing");
        user.logs.add(log);
        return reply(1000, "log stored");
    }

    private JSONObject latestFirmware(String model, boolean nested) throws JSONException {
        JSONObject fw = firmwares.get(model);
        if (fw == null) return reply(404, "no firmware for " + model);
        if (nested) return reply(1000, "ok").put("firmware", fw);
        JSONObject flat = new JSONObject(fw.toString());
        return flat.put("code", 1000);
    }

    // ---- pedometers: the accounts' buttons that track activity ----

    private JSONObject pedometers(User user) throws JSONException {
        JSONArray devices = new JSONArray();
        for (Button b : buttons.values()) {
            if (!b.owners.contains(user) || !b.json.getBoolean("is_activity_tracker_enabled")) continue;
            devices.put(new JSONObject().put("deviceModel", b.json.getString("device_model"))
                    .put("serialNumberString", b.json.getString("serial_number"))
                    .put("firmwareRevisionString", b.json.getString("firmware_version"))
                    .put("updatedAt", b.json.getLong("updated_at")).put("serverId", b.json.getString("id"))
                    .put("isCurrent", true));
        }
        return reply(1000, "ok").put("devices", devices);
    }

    /** result: 0 linked to this account, 1 to another account, 2 to none. */
    private JSONObject linkingStatus(User user, String serial) throws JSONException {
        Button b = buttons.get(serial);
        boolean tracking = b != null && b.json.getBoolean("is_activity_tracker_enabled");
        int result = !tracking ? 2 : b.owners.contains(user) ? 0 : 1;
        String[] messages = {"linked to this account", "linked to another account", "not linked"};
        return reply(1000, "ok").put("result", result).put("message", messages[result]);
    }

    private JSONObject unlinkPedometer(User user, JSONObject in) throws JSONException {
        for (Button b : buttons.values()) {
            if (b.json.getString("id").equals(in.optString("serverId"))
                    || b.json.getString("serial_number").equals(in.optString("serial_number"))) {
                JSONObject refused = notOwned(b, user);
                if (refused != null) return refused;
                b.json.put("is_activity_tracker_enabled", false).put("updated_at", now());
                return reply(1000, "unlinked");
            }
        }
        return reply(404, "no such device");
    }

    // ---- button gallery ----

    private JSONObject validate(int appId, String secret) throws JSONException {
        String key = galleryKeys.get(appId);
        if (key == null) return new JSONObject().put("message", "no app " + appId);
        if (!md5(key.getBytes(StandardCharsets.UTF_8)).equalsIgnoreCase(secret)) {
            return new JSONObject().put("message", "app secret does not match");
        }
        return new JSONObject().put("accessToken", md5((appId + ":" + key + ":" + now()).getBytes(StandardCharsets.UTF_8)))
                .put("message", "verified");
    }

    private static byte[] logo(String path) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, path.hashCode() & 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- IFTTT bridge ----

    private Reply iftttEvent(Req r) throws JSONException {
        User user = user(r);
        if (user == null) return json(401, new JSONObject().put("error", "unauthorized"));
        if (!user.iftttConnected) return json(403, new JSONObject().put("error", "IFTTT channel not connected"));
        if (!r.in.optString("EventType").matches("single|double|triple|long")) {
            return json(400, new JSONObject().put("error", "unknown EventType"));
        }
        user.iftttEvents.add(r.in);
        return ok(new JSONObject().put("success", true).put("events", user.iftttEvents.size()));
    }

    // ---- Harmony cloud ----

    private Reply harmony(Req r, Matcher hubPath) throws JSONException {
        Map<String, Hub> hubs = null;
        for (String a : r.header("Authorization")) if (hubs == null) hubs = harmony.get(a.replaceFirst("^Bearer ", ""));
        if (hubs == null) return json(401, new JSONObject().put("error", "invalid harmony token"));
        if (hubPath == null) {
            JSONObject all = new JSONObject();
            for (Map.Entry<String, Hub> e : hubs.entrySet()) {
                JSONObject activities = new JSONObject();
                for (Map.Entry<String, String> a : e.getValue().activities.entrySet()) {
                    activities.put(a.getKey(), new JSONObject().put("name", a.getValue()));
                }
                all.put(e.getKey(), new JSONObject().put("name", e.getValue().name).put("response",
                        new JSONObject().put("data", new JSONObject().put("activities", activities))));
            }
            return ok(new JSONObject().put("hubs", all));
        }
        Hub hub = hubs.get(hubPath.group(1));
        String activity = hubPath.group(3);
        if (hub == null) return json(404, new JSONObject().put("error", "no hub " + hubPath.group(1)));
        if (activity != null) {
            if (!hub.activities.containsKey(activity)) return json(404, new JSONObject().put("error", "no activity " + activity));
            hub.current.remove(activity);
            if (hubPath.group(4).equals("start")) {
                hub.current.clear();
                hub.current.add(activity);
            }
        }
        return ok(new JSONObject().put("data", new JSONObject().put("currentActivities", new JSONArray(hub.current))));
    }

    // ---- Yo ----

    private Reply yo(String call, JSONObject in) throws JSONException {
        if (call.equals("login")) {
            YoUser user = yo.get(in.optString("username"));
            if (user == null || !user.password.equals(in.optString("password"))) {
                return json(401, new JSONObject().put("error", "wrong username or password"));
            }
            String tok = md5((in.optString("username") + now()).getBytes(StandardCharsets.UTF_8));
            yoSessions.put(tok, in.optString("username"));
            return ok(new JSONObject().put("tok", tok));
        }
        String sender = yoSessions.get(in.optString("tok"));
        if (sender == null) return json(401, new JSONObject().put("error", "invalid token"));
        if (call.equals("get_contacts")) return ok(new JSONObject().put("contacts", new JSONArray(yo.get(sender).contacts)));
        if (call.equals("yo")) {
            YoUser to = yo.get(in.optString("to"));
            if (to == null) return json(404, new JSONObject().put("error", "no such user"));
            to.received.add(sender);
            return ok(new JSONObject().put("success", true).put("yo_id", md5((sender + now()).getBytes(StandardCharsets.UTF_8))));
        }
        return json(404, new JSONObject().put("error", "no such call"));
    }

    // ---- helpers ----

    private static JSONObject reply(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static Reply ok(JSONObject json) {
        return json(200, json);
    }

    private static Reply json(int status, JSONObject json) {
        return new Reply(status, json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void readForm(String form, JSONObject into) throws JSONException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String utc(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
