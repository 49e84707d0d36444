// Stands in for the platform server (not served here): REST, web pages, uploads, ads and images on one local port.
package platformserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Answers the SDK's requests from platform-data.json and keeps what the requests change.
 * Maps keyed by token use "" for requests without a caldaza-token header.
 */
public class PlatformServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final String KEY = "YOUR_SECRET_KEY";

    public static final class Account {
        public final String accountId;
        public final String userId;
        public final String name;
        public volatile String platform;

        Account(String accountId, String userId, String name, String platform) {
            this.accountId = accountId;
            this.userId = userId;
            this.name = name;
            this.platform = platform;
        }
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        /** Header names in lower case, first value of each. */
        public final Map<String, String> headers;
        /** Empty for multipart bodies. */
        public final String body;

        Request(String method, String path, String query, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }
    }

    /** By sign-in key: "guest:DEVICE_ID", "google:TOKEN", "facebook:TOKEN". */
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final Map<String, Account> tokens = new ConcurrentHashMap<>();
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    /** The "data" field of each saveEventClient. */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /** Token -> roleid, areaid, rolename, areaname. */
    public final Map<String, Map<String, String>> characters = new ConcurrentHashMap<>();
    /** Token -> FCM regid. */
    public final Map<String, String> fcmTokens = new ConcurrentHashMap<>();
    /** Tokens that sent saveReaded. */
    public final Set<String> readTokens = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** Bytes of each uploaded image. */
    public final List<byte[]> uploads = Collections.synchronizedList(new ArrayList<byte[]>());
    /** The answer to each accepted Google or PayPal receipt. */
    public final List<JsonObject> receipts = Collections.synchronizedList(new ArrayList<JsonObject>());
    /** Path and query of each ads impression, postback, open and tracking request. */
    public final List<String> pings = Collections.synchronizedList(new ArrayList<String>());

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Gson pageGson = new Gson();
    private final JsonObject data;
    private final Set<String> usedPurchases = new HashSet<>();
    private final Map<String, String> paymentStates = new HashMap<>();
    private final HttpServer server;
    private int accountCount;
    private int tokenCount;

    public static PlatformServer start() throws IOException {
        return start(0);
    }

    public static PlatformServer start(int port) throws IOException {
        return new PlatformServer(port);
    }

    private PlatformServer(int port) throws IOException {
        InputStream in = PlatformServer.class.getResourceAsStream("/platformserver/platform-data.json");
        try {
            data = new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
        } finally {
            in.close();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                PlatformServer.this.handle(exchange);
            }
        });
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Changes a value of the data file in memory, e.g. set("game.logout_bt.flag", true); array indexes are numbers. */
    public synchronized void set(String path, Object value) {
        String[] keys = path.split("\\.");
        JsonElement node = data;
        for (int i = 0; i < keys.length - 1; i++) {
            node = node.isJsonArray() ? node.getAsJsonArray().get(Integer.parseInt(keys[i])) : node.getAsJsonObject().get(keys[i]);
        }
        String last = keys[keys.length - 1];
        if (node.isJsonArray()) {
            node.getAsJsonArray().set(Integer.parseInt(last), gson.toJsonTree(value));
        } else {
            node.getAsJsonObject().add(last, gson.toJsonTree(value));
        }
    }

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        Reply(int code, String type, String body) throws IOException {
            this(code, type, body.getBytes("UTF-8"));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            byte[] body = bytes.toByteArray();
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(Locale.US), h.getValue().get(0));
            }
            String type = headers.containsKey("content-type") ? headers.get("content-type") : "";
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), headers, type.startsWith("multipart/") ? "" : new String(body, "UTF-8"));
            requests.add(request);
            synchronized (this) {
                reply = answer(request, body, type.contains("x-www-form-urlencoded"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, TEXT, "error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            exchange.getResponseBody().write(reply.body);
        }
        exchange.close();
    }

    private Reply answer(Request request, byte[] body, boolean isForm) throws Exception {
        JsonObject d = (JsonObject) absolute(data);
        Map<String, String> query = parseForm(request.query);
        Map<String, String> form = isForm ? parseForm(request.body) : new LinkedHashMap<String, String>();
        String token = request.headers.containsKey("caldaza-token") ? request.headers.get("caldaza-token") : "";
        Account account = tokens.get(token);
        switch (request.path) {
            case "/plf/Oauthv3/getInfoBeforeAuthFor3.json":
                return envelope(d.get("game"));
            case "/plf/Oauthv3/getInfoAfterAuthFor3.json":
                if (account == null) {
                    return json(403, status("1", "invalid token"));
                }
                return envelope(afterAuth(d, account));
            case "/plf/Games/infocf.json":
                JsonArray items = new JsonArray();
                for (JsonElement e : d.getAsJsonArray("pay_items")) {
                    JsonObject item = new JsonObject();
                    for (String key : new String[]{"product_id", "category_item", "url_png"}) {
                        item.add(key, e.getAsJsonObject().get(key));
                    }
                    items.add(item);
                }
                return envelope(items);
            case "/plf/games/push_ms.json":
                return envelope(d.get("notices"));
            case "/plf/Oauthv3/saveEventClient.json":
                events.add(String.valueOf(form.get("data")));
                return json(200, status("0", "OK"));
            case "/plf/Oauthv2/saveFCM.json":
                fcmTokens.put(token, String.valueOf(form.get("regid")));
                return json(200, status("0", "OK"));
            case "/plf/Oauthv2/saveCharacter.json":
                characters.put(token, form);
                return json(200, status("0", "OK"));
            case "/plf/Oauthv3/saveReaded.json":
                readTokens.add(token);
                return json(200, status("0", "OK"));
            case "/plf/payments/googleRetrieveReceipt.json":
                return json(200, googleReceipt(d, form.get("transaction_receipt"), account, token, request.headers));
            case "/plf/payments/paypalRetrieveReceipt.json":
                return json(200, paypalReceipt(d, form, account, token));
            case "/plf/users/updateFromFacebookV2":
                return json(200, upgradeToFacebook(form.get("token"), account));
            case "/plf/users/reveiceMacAddress":
                return signIn("guest", query.get("device_id"), null);
            case "/plf/users/login_google":
                return signIn("google", query.get("token"), query.get("email"));
            case "/plf/users/reveiceAccessTokenV2":
                String fbToken = query.get("access_token");
                return signIn("facebook", fbToken, fbToken == null ? null : fbToken.replaceFirst("^fb-", ""));
            case "/plf/payments/pay":
                return paymentPage(d, account, token, query.get("state"));
            case "/plf/problems/uploadImageIssue.json":
                String text = new String(body, "ISO-8859-1");
                int start = text.indexOf("\r\n\r\n") + 4;
                int end = text.lastIndexOf("\r\n--");
                if (start < 4 || end < start) {
                    return json(400, status("1", "no image"));
                }
                uploads.add(Arrays.copyOfRange(body, start, end));
                JsonObject uploaded = status("0", "OK");
                uploaded.addProperty("count", uploads.size());
                return json(200, uploaded);
            case "/api/weckrj4vzep":
                return ads(d.getAsJsonObject("ads").get("popup"), query);
            case "/api/YOUR_APP_KEY":
                return ads(d.getAsJsonObject("ads").get("offerwall"), query);
        }
        if (request.path.startsWith("/img/")) {
            return image(request.path);
        }
        if (request.path.startsWith("/api/")) {
            pings.add(request.path + (request.query == null ? "" : "?" + request.query));
            JsonObject pinged = new JsonObject();
            pinged.addProperty("status", 1);
            return json(200, pinged);
        }
        JsonObject page = d.getAsJsonObject("pages").getAsJsonObject(request.path);
        if (page != null) {
            return new Reply(200, HTML, html(page));
        }
        if (request.path.startsWith("/plf/pages/")) {
            page = new JsonObject();
            page.addProperty("title", request.path.substring("/plf/pages/".length()));
            return new Reply(200, HTML, html(page));
        }
        return new Reply(404, TEXT, "not found: " + request.path);
    }

    private JsonObject afterAuth(JsonObject d, Account account) {
        JsonObject userData = d.getAsJsonObject("user");
        JsonObject user = new JsonObject();
        user.addProperty("user_id", account.userId);
        user.addProperty("account_id", account.accountId);
        user.addProperty("user_name", account.name);
        user.add("vip", userData.get("vip"));
        user.add("vip_image", userData.get("vip_image"));
        JsonObject userInfo = new JsonObject();
        userInfo.add("user", user);
        userInfo.add("title", userData.get("title"));
        userInfo.add("coin", userData.get("coin"));
        JsonObject result = new JsonObject();
        result.addProperty("saveLogin", true);
        result.add("userInfo", userInfo);
        for (Map.Entry<String, JsonElement> e : d.getAsJsonObject("after_auth").entrySet()) {
            result.add(e.getKey(), e.getValue());
        }
        long now = System.currentTimeMillis();
        JsonArray timers = new JsonArray();
        for (JsonElement e : d.getAsJsonObject("after_auth").getAsJsonArray("timer")) {
            JsonObject timer = e.getAsJsonObject();
            timer.addProperty("start_time", now + timer.get("start_time").getAsLong());
            timer.addProperty("end_time", now + timer.get("end_time").getAsLong());
            timers.add(timer);
        }
        result.add("timer", timers);
        return result;
    }

    private Reply signIn(String platform, String key, String name) throws IOException {
        JsonObject page = new JsonObject();
        if (key == null || key.isEmpty()) {
            page.addProperty("title", "Sign-in failed");
            return new Reply(400, HTML, html(page));
        }
        Account account = accounts.get(platform + ":" + key);
        boolean isNew = account == null;
        if (isNew) {
            accountCount++;
            String accountId = String.valueOf(100000 + accountCount);
            account = new Account(accountId, String.valueOf(500000 + accountCount), name == null ? "Guest" + accountId : name, platform);
            accounts.put(platform + ":" + key, account);
        }
        JsonObject params = new JsonObject();
        params.addProperty("access_token", newToken(account));
        params.addProperty("account_id", account.accountId);
        params.addProperty("platform", platform);
        params.addProperty("is_new", isNew);
        page.addProperty("title", "Signed in");
        page.add("onload", call("mobLoginSuccess", params));
        return new Reply(200, HTML, html(page));
    }

    private JsonObject upgradeToFacebook(String fbToken, Account account) {
        if (account == null) {
            return status("2", "invalid token");
        }
        if (fbToken == null || fbToken.isEmpty()) {
            return status("3", "no facebook token");
        }
        Account linked = accounts.get("facebook:" + fbToken);
        if (linked != null && linked != account) {
            return status("1", "facebook account already used");
        }
        accounts.put("facebook:" + fbToken, account);
        account.platform = "facebook";
        JsonObject result = status("0", "OK");
        result.addProperty("access_token", newToken(account));
        result.addProperty("account_id", account.accountId);
        return result;
    }

    private String newToken(Account account) {
        tokenCount++;
        String token = "tok-" + account.accountId + "-" + tokenCount;
        tokens.put(token, account);
        return token;
    }

    private Reply paymentPage(JsonObject d, Account account, String token, String state) throws IOException {
        JsonObject page = new JsonObject();
        page.addProperty("title", "Payment");
        if (account == null) {
            page.addProperty("text", "Sign in first.");
            return new Reply(403, HTML, html(page));
        }
        if (state == null) {
            paymentStates.remove(token);
        } else {
            paymentStates.put(token, state);
        }
        JsonArray buttons = new JsonArray();
        for (JsonElement e : d.getAsJsonArray("pay_items")) {
            JsonObject item = e.getAsJsonObject();
            String productId = item.get("product_id").getAsString();
            String label = item.get("name").getAsString() + " $" + item.get("price").getAsString();
            JsonObject params = new JsonObject();
            if ("xx01".equals(item.get("category_item").getAsString())) {
                params.addProperty("product_id", productId);
                buttons.add(button("iap_" + productId, label + " (Google Play)", "mobPaymentStartIAP", params));
            } else {
                params.add("amount", item.get("price"));
                params.addProperty("currency", "usd");
                params.add("description", item.get("name"));
                buttons.add(button("paypal_" + productId, label + " (PayPal)", "mobPaymentStartPayPal", params));
            }
        }
        buttons.add(button("cancel", "Cancel", "mobPaymentSuccess", status("1", "Payment cancelled")));
        page.add("buttons", buttons);
        return new Reply(200, HTML, html(page));
    }

    private JsonObject googleReceipt(JsonObject d, String receipt, Account account, String token, Map<String, String> headers) {
        JsonObject purchase;
        try {
            JsonObject r = new JsonParser().parse(receipt).getAsJsonObject();
            JsonElement p = r.has("purchaseData") ? r.get("purchaseData") : r;
            purchase = p.isJsonPrimitive() ? new JsonParser().parse(p.getAsString()).getAsJsonObject() : p.getAsJsonObject();
        } catch (Exception e) {
            return status("5", "malformed receipt");
        }
        if (!"0".equals(string(purchase, "purchaseState"))) {
            return status("6", "not purchased");
        }
        return order(d, account, token, string(purchase, "productId"), string(purchase, "purchaseToken"),
                string(purchase, "orderId"), headers.get("caldaza-area-id"), headers.get("caldaza-role-id"));
    }

    private JsonObject paypalReceipt(JsonObject d, Map<String, String> form, Account account, String token) {
        JsonObject confirmation;
        try {
            confirmation = new JsonParser().parse(form.get("transaction_receipt")).getAsJsonObject();
        } catch (Exception e) {
            return status("5", "malformed receipt");
        }
        JsonObject response = confirmation.has("response") ? confirmation.getAsJsonObject("response") : confirmation;
        JsonObject payment = confirmation.has("payment") ? confirmation.getAsJsonObject("payment") : confirmation;
        if (!"approved".equals(string(response, "state"))) {
            return status("6", "not approved");
        }
        String description = string(payment, "short_description") != null ? string(payment, "short_description") : string(payment, "description");
        String id = string(response, "id");
        return order(d, account, token, description, id == null ? null : "paypal:" + id, id,
                form.get("game_area_id"), form.get("game_role_id"));
    }

    /** Accepts a purchase of a pay item (by product id or name) once per purchase key. */
    private JsonObject order(JsonObject d, Account account, String token, String product, String purchaseKey, String orderId,
                             String areaId, String roleId) {
        if (account == null) {
            return status("2", "invalid token");
        }
        JsonObject item = null;
        for (JsonElement e : d.getAsJsonArray("pay_items")) {
            JsonObject i = e.getAsJsonObject();
            if (i.get("product_id").getAsString().equals(product) || i.get("name").getAsString().equals(product)) {
                item = i;
            }
        }
        if (item == null) {
            return status("3", "unknown product");
        }
        if (purchaseKey == null || !usedPurchases.add(purchaseKey)) {
            return status("4", "receipt already used");
        }
        JsonObject result = status("0", "OK");
        result.addProperty("user_id", account.userId);
        result.addProperty("order_id", orderId);
        result.add("order_product", item.get("product_id"));
        result.add("details", item.get("name"));
        result.addProperty("time", String.valueOf(System.currentTimeMillis() / 1000));
        result.addProperty("platform_price", String.valueOf(Math.round(item.get("price").getAsDouble() * 100)));
        result.add("game_price", item.get("game_price"));
        result.addProperty("state", paymentStates.containsKey(token) ? paymentStates.get(token) : "");
        result.addProperty("game_role_id", roleId == null ? "" : roleId);
        result.addProperty("game_area_id", areaId == null ? "" : areaId);
        receipts.add(result);
        return result;
    }

    /** Plain JSON, or NetService's hex(Base64(Blowfish)) text when the request carries NetService's sign (it then decodes). */
    private Reply ads(JsonElement answer, Map<String, String> query) throws Exception {
        String text = gson.toJson(answer);
        if (!query.containsKey("sign")) {
            return new Reply(200, JSON, text);
        }
        StringBuilder hex = new StringBuilder();
        for (char c : encrypt(text).toCharArray()) {
            hex.append(String.format("%02x", (int) c));
        }
        return new Reply(200, TEXT, hex.toString());
    }

    /** /img/NAME[-WxH].png or .gif: one solid colour from the name, 100x100 by default. */
    private Reply image(String path) throws IOException {
        Matcher m = Pattern.compile("/img/(.+?)(?:-(\\d+)x(\\d+))?\\.(png|gif)").matcher(path);
        if (!m.matches()) {
            return new Reply(404, TEXT, "not found: " + path);
        }
        int width = m.group(2) == null ? 100 : Integer.parseInt(m.group(2));
        int height = m.group(3) == null ? 100 : Integer.parseInt(m.group(3));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = m.group(1).hashCode() & 0xFFFFFF;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, m.group(4), out);
        return new Reply(200, "image/" + m.group(4), out.toByteArray());
    }

    private Reply envelope(JsonElement answer) throws Exception {
        JsonObject result = new JsonObject();
        result.addProperty("data", encrypt(gson.toJson(answer)));
        return json(200, result);
    }

    /** Base64 of Blowfish/ECB/NoPadding over the UTF-8 text padded with spaces to whole blocks. */
    private static String encrypt(String text) throws Exception {
        byte[] bytes = text.getBytes("UTF-8");
        byte[] padded = Arrays.copyOf(bytes, (bytes.length + 7) / 8 * 8);
        Arrays.fill(padded, bytes.length, padded.length, (byte) ' ');
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(), "Blowfish"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(padded));
    }

    private Reply json(int code, JsonElement answer) throws IOException {
        return new Reply(code, JSON, gson.toJson(answer));
    }

    private static JsonObject status(String status, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("status", status);
        result.addProperty("message", message);
        return result;
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonObject button(String id, String label, String command, JsonElement params) {
        JsonObject button = new JsonObject();
        button.addProperty("id", id);
        button.addProperty("label", label);
        button.addProperty("command", command);
        button.add("params", params);
        return button;
    }

    private static JsonArray call(String command, JsonElement params) {
        JsonObject call = new JsonObject();
        call.addProperty("command", command);
        call.add("params", params);
        JsonArray calls = new JsonArray();
        calls.add(call);
        return calls;
    }

    /** Page JSON {title, text, image, buttons[{id,label,command,params}], onload[{command,params}]} to HTML (CONTRACTS §3). */
    private String html(JsonObject page) {
        String title = escape(string(page, "title"));
        StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(title).append("</title></head><body>\n<h1>").append(title).append("</h1>\n");
        if (page.has("text")) {
            b.append("<p>").append(escape(string(page, "text"))).append("</p>\n");
        }
        if (page.has("image")) {
            b.append("<img src=\"").append(escape(string(page, "image"))).append("\">\n");
        }
        if (page.has("buttons")) {
            for (JsonElement e : page.getAsJsonArray("buttons")) {
                JsonObject button = e.getAsJsonObject();
                b.append("<button id=\"").append(escape(string(button, "id"))).append("\" onclick=\"")
                        .append(escape(bridge(button))).append("\">").append(escape(string(button, "label"))).append("</button>\n");
            }
        }
        if (page.has("onload")) {
            b.append("<script>window.onload = function () { ");
            for (JsonElement e : page.getAsJsonArray("onload")) {
                b.append(bridge(e.getAsJsonObject())).append("; ");
            }
            b.append("};</script>\n");
        }
        return b.append("</body></html>\n").toString();
    }

    /** Params objects become JSON text (Gson escapes ' < > & = as \\uXXXX); string params go as they are. */
    private String bridge(JsonObject call) {
        JsonElement params = call.get("params");
        String text = params == null ? "{}" : params.isJsonPrimitive() ? params.getAsString() : pageGson.toJson(params);
        return "caldaza.mobAppSDKexecute('" + string(call, "command") + "', '" + text + "')";
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A copy where every string starting with "/" gets the base URL. */
    private JsonElement absolute(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                o.add(m.getKey(), absolute(m.getValue()));
            }
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) {
                a.add(absolute(x));
            }
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("/")) {
            return new JsonPrimitive(baseUrl() + e.getAsString());
        }
        return e;
    }

    private static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            map.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return map;
    }
}
