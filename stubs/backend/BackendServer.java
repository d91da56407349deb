// Replacement for the app's backend (its maker's servers can't be had here): one small HTTP server on this
// machine that answers every request the app sends, in the forms its parsers read. State (devices, payments,
// push, message confirmations, accounts, sessions, logins) is kept in memory; the catalogue (config, products,
// parameters, legal pages, hello and in-app messages) comes from catalog.json beside this file.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
    private static final SimpleDateFormat ACCOUNT_DATE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    private final HttpServer server;
    private String catalog;

    static class Device {
        String appId;
        boolean reset;
        String pushToken;
        boolean pushOn = true;
        final Set<Integer> confirmed = new HashSet<>();
    }

    static class Account {
        final JSONObject user = new JSONObject();
        String password;
    }

    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, List<JSONObject>> payments = new HashMap<>();
    private final Map<String, String> receiptOwners = new HashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /** device id, then user id, to whether that session is active */
    private final Map<String, Map<String, Boolean>> sessions = new HashMap<>();
    private final Map<String, String> logins = new HashMap<>();
    private int nextId = 1;
    /** Every request's path and query, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private BackendServer(int port, String catalog) throws IOException {
        this.catalog = catalog;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the port of the app's liveBaseUrl setting, with catalog.json from this folder. */
    public static BackendServer start() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = BackendServer.class.getResourceAsStream("/settings.properties")) {
            settings.load(in);
        }
        String data = new String(Files.readAllBytes(Paths.get("stubs/backend/catalog.json")), StandardCharsets.UTF_8);
        return new BackendServer(URI.create(settings.getProperty("liveBaseUrl")).getPort(), data);
    }

    public void stop() {
        server.stop(0);
    }

    /** An operator's reset of a device's registration: its next register answers reset with a new app id. */
    public synchronized void resetDevice(String udid) {
        devices.get(udid).reset = true;
    }

    /** An operator's change of the published config, e.g. a new minimum app version. */
    public synchronized void setConfigValue(String key, Object value) throws JSONException {
        JSONObject cat = new JSONObject(catalog);
        cat.getJSONObject("config").put(key, value);
        catalog = cat.toString();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            requests.add(ex.getRequestURI().toString());
            String host = ex.getRequestHeaders().getFirst("Host");
            JSONObject cat = new JSONObject(catalog.replace("{base}", "http://" + host).replace("{host}", host));
            Map<String, String> p = params(ex);
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/sta/"))
                path = path.substring(4);
            if (path.startsWith("/account/")) {
                account(ex, path.substring("/account/".length()), p, cat);
                return;
            }
            switch (path) {
                case "/appconfig": {
                    JSONObject config = cat.getJSONObject("config");
                    if (!config.getString("applicationId").equals(p.get("applicationId"))) {
                        send(ex, 404, "unknown application");
                        return;
                    }
                    config.put("currentDate", new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
                    send(ex, 200, config.toString());
                    return;
                }
                case "/device/register":
                    send(ex, 200, register(p, cat.getJSONObject("config")).toString());
                    return;
                case "/device/activate": {
                    Device d = devices.get(p.get("udid"));
                    boolean ok = d != null && d.appId.equals(p.get("appid"));
                    if (ok)
                        d.reset = false;
                    send(ex, 200, array(ok ? status("ok") : status("error").put("error", "APP_NOT_FOUND")));
                    return;
                }
                case "/payments/buy":
                    send(ex, 200, array(buy(p)));
                    return;
                case "/payments/list": {
                    JSONArray list = new JSONArray();
                    for (JSONObject pay : payments.getOrDefault(p.get("appId"), new ArrayList<JSONObject>()))
                        list.put(pay);
                    send(ex, 200, array(status("ok").put("payments", list)));
                    return;
                }
                case "/push":
                    send(ex, 200, push(p).toString());
                    return;
                case "/inapp/get": {
                    Device d = devices.get(p.get("udid"));
                    JSONArray list = new JSONArray();
                    JSONArray all = cat.getJSONArray("messages");
                    for (int i = 0; d != null && i < all.length(); i++)
                        if (!d.confirmed.contains(all.getJSONObject(i).getInt("id")))
                            list.put(all.getJSONObject(i));
                    send(ex, 200, array(d == null ? status("error").put("error", "UNKNOWN_DEVICE") : status("ok").put("messages", list)));
                    return;
                }
                case "/inapp/confirm": {
                    Device d = devices.get(p.get("udid"));
                    if (d == null) {
                        send(ex, 200, array(status("error").put("error", "UNKNOWN_DEVICE")));
                        return;
                    }
                    d.confirmed.add(Integer.parseInt(p.get("msgId")));
                    send(ex, 200, array(status("ok")));
                    return;
                }
                default:
                    String page = cat.getJSONObject("pages").optString(path, null);
                    send(ex, page == null ? 404 : 200, page == null ? "not found" : page);
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e));
        }
    }

    private JSONArray register(Map<String, String> p, JSONObject config) throws JSONException {
        if (!config.getString("applicationId").equals(p.get("applicationId")))
            return new JSONArray().put(status("error").put("error", "APP_NOT_FOUND"));
        Device d = devices.get(p.get("udid"));
        boolean isNew = d == null;
        boolean reset = !isNew && d.reset;
        if (isNew) {
            d = new Device();
            devices.put(p.get("udid"), d);
        }
        if (isNew || reset)
            d.appId = "APP" + (nextId++);
        return new JSONArray().put(status("ok").put("appId", d.appId).put("new", isNew ? 1 : 0).put("reset", reset ? 1 : 0));
    }

    /** A receipt counts once: another app id that sends it again is answered verify "failed". */
    private JSONObject buy(Map<String, String> p) throws JSONException {
        String receipt = p.get("receipt");
        String appId = p.get("appId");
        String owner = receiptOwners.get(receipt);
        boolean verified = receipt != null && !receipt.isEmpty() && (owner == null || owner.equals(appId));
        if (verified && owner == null) {
            receiptOwners.put(receipt, appId);
            payments.computeIfAbsent(appId, k -> new ArrayList<>()).add(new JSONObject()
                    .put("days", p.get("days")).put("productId", p.get("productId"))
                    .put("appId", 4711).put("appCompId", p.containsKey("appCompId") ? Integer.parseInt(p.get("appCompId")) : 0)
                    .put("itemId", p.get("itemId")).put("purchaseDate", p.get("startDate")));
        }
        return status("ok").put("currentDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .put("startDate", p.get("startDate")).put("days", Integer.parseInt(p.get("days")))
                .put("verify", verified ? "ok" : "failed");
    }

    private JSONObject push(Map<String, String> p) throws JSONException {
        Device d = devices.get(p.get("udid"));
        String opcode = p.get("opcode");
        if (d == null)
            return new JSONObject().put("errorCode", "UNKNOWN_DEVICE");
        if ("register".equals(opcode))
            d.pushToken = p.get("token");
        else if ("setpushstateon".equals(opcode) || "setpushstateoff".equals(opcode))
            d.pushOn = "setpushstateon".equals(opcode);
        else if (!"getpushstate".equals(opcode))
            return new JSONObject().put("errorCode", "UNKNOWN_OPCODE");
        if (d.pushToken == null)
            return new JSONObject().put("errorCode", "NOT_REGISTERED");
        return new JSONObject().put("errorCode", "OK").put("state", String.valueOf(d.pushOn));
    }

    private void account(HttpExchange ex, String call, Map<String, String> p, JSONObject cat) throws Exception {
        if (call.startsWith("deleteAccount/")) {
            boolean found = accounts.remove(call.substring("deleteAccount/".length())) != null;
            send(ex, found ? 200 : 404, "");
            return;
        }
        Account acc = accounts.get(p.get("user_id"));
        JSONObject res = status("ok");
        switch (call) {
            case "getAccountId": {
                acc = null;
                for (Account a : accounts.values())
                    if (a.user.optString("email").equalsIgnoreCase(p.get("email")) && a.password != null
                            && a.password.equals(p.get("password")))
                        acc = a;
                if (acc == null)
                    res = status("error").put("msg", "E-mail or password is wrong.");
                break;
            }
            case "getAccountsByPurchase": {
                JSONArray users = new JSONArray();
                for (Account a : accounts.values()) {
                    JSONObject order = a.user.optJSONObject("active_order");
                    if (order != null && order.optString("app_subscription_guid").equals(p.get("subscription_id")))
                        users.put(a.user);
                }
                send(ex, 200, res.put("users", users).toString());
                return;
            }
            case "registerNewAccount": {
                acc = new Account();
                String id = "U" + (nextId++);
                acc.user.put("id", id).put("is_anonymous", true).put("is_created_via_app", true)
                        .put("created_at", ACCOUNT_DATE.format(new Date()))
                        .put("salutation_trans_keys", new JSONObject().put("11", "Mr").put("22", "Ms").put("21", "Mx"));
                accounts.put(id, acc);
                res.put("confirm_msg", "Your account has been created.");
                break;
            }
            case "registerNewPurchase":
                if (acc != null) {
                    acc.user.put("active_order", new JSONObject().put("app_subscription_guid", p.get("subscription_id"))
                            .put("start_date", p.get("start_date")).put("end_date", p.get("end_date"))
                            .put("device_id", p.get("device_id")));
                    acc.user.put("end_of_subscription", p.get("end_date"));
                }
                break;
            case "login":
                if (acc == null) {
                    send(ex, 403, "");
                    return;
                }
                String token = UUID.randomUUID().toString();
                logins.put(token, acc.user.getString("id"));
                ex.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
                ex.getResponseHeaders().add("Location", cat.getJSONObject("config").getJSONObject("parameters").getString("homeURL"));
                send(ex, 302, "");
                return;
            case "logout":
                if (acc != null)
                    logins.values().removeIf(id -> id.equals(p.get("user_id")));
                send(ex, acc == null ? 404 : 200, "");
                return;
            case "activateWebAccount":
                for (Account a : accounts.values())
                    if (a != acc && a.user.optString("email").equalsIgnoreCase(p.get("email")))
                        res = status("error").put("msg", "This e-mail address is already registered.");
                if (acc != null && res.getString("status").equals("ok")) {
                    acc.password = p.get("password");
                    acc.user.put("email", p.get("email")).put("first_name", p.get("first_name"))
                            .put("last_name", p.get("last_name")).put("salutation", p.get("salutation"))
                            .put("company", p.get("company")).put("is_anonymous", false);
                    res.put("confirm_msg", "We have sent a confirmation to " + p.get("email") + ".");
                }
                break;
            case "getSessions": {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, Boolean> s : sessions.getOrDefault(p.get("device_id"), new HashMap<String, Boolean>()).entrySet())
                    if (accounts.containsKey(s.getKey()))
                        list.put(session(p.get("device_id"), s.getKey(), s.getValue()));
                send(ex, 200, res.put("sessions", list).toString());
                return;
            }
            case "registerSession":
                if (acc != null) {
                    Map<String, Boolean> onDevice = sessions.computeIfAbsent(p.get("device_id"), k -> new LinkedHashMap<>());
                    onDevice.replaceAll((user, active) -> false);
                    onDevice.put(p.get("user_id"), true);
                    res.put("session", session(p.get("device_id"), p.get("user_id"), true));
                }
                break;
            case "unregisterSession": {
                Map<String, Boolean> onDevice = sessions.get(p.get("device_id"));
                if (onDevice == null || onDevice.remove(p.get("user_id")) == null)
                    res = status("error").put("msg", "No such session.");
                send(ex, 200, res.toString());
                return;
            }
            case "getAccountDetails":
                break;
            default:
                send(ex, 404, "not found");
                return;
        }
        if (acc == null && res.getString("status").equals("ok"))
            res = status("error").put("msg", "No such account.");
        if (acc != null && res.getString("status").equals("ok"))
            res.put("id", acc.user.getString("id")).put("user", acc.user);
        send(ex, 200, res.toString());
    }

    private JSONObject session(String deviceId, String userId, boolean active) throws JSONException {
        return new JSONObject().put("device_id", deviceId).put("active", active).put("user", accounts.get(userId).user);
    }

    private static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private static String array(JSONObject o) {
        return new JSONArray().put(o).toString();
    }

    /** The query's parameters, then the form body's. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        byte[] body = ex.getRequestBody().readAllBytes();
        parse(new String(body, StandardCharsets.UTF_8), p);
        return p;
    }

    private static void parse(String form, Map<String, String> into) {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        boolean noBody = bytes.length == 0 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, noBody ? -1 : bytes.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }
}
