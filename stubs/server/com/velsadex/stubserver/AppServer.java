/*
 * Stand-in for the app's server, for tests and local runs: plain HTTP on 127.0.0.1, everything
 * kept in memory for as long as it runs. It answers the paths the app posts to (accounts under
 * groups/ and users/, params sync, check-ins, verification codes, shop items, prices and orders,
 * the product list and group assets, the usage report and the SCoreApi calls) in the reply shape
 * the app parses, {"code": 0, "error": "", "body": ...}, with the app's own error codes. By GET it
 * serves the terms and privacy pages (api/groups/web?page=tos|privacy), uploaded avatars and one
 * plain placeholder image for the logos its answers list.
 *
 * Point the app at it with the system property slib.server = AppServer.url().
 */
package com.velsadex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Runs an in-memory HTTP server on the loopback address; one instance sits in the static field
 * sServer and is driven by static control methods, which take the class lock and then the instance
 * lock. A GET is answered from mFiles or with a page built from PAGES. A POST under /api/ is read
 * whole, its urlencoded or multipart form is turned into one JSON object by parseForm, and the
 * request is added to the list for its path before handle dispatches it to the method for that
 * path. An ApiError thrown there becomes the reply's code and error with no body, while any other
 * runtime failure gets a 500. Calls that need a signed-in account go through auth, which matches
 * the id and token set by login or signIn and cleared by logout. Verification codes are kept one
 * per email (a new one replaces the old), are used up once accepted, and last ten minutes.
 */
public final class AppServer {
    // The app's error codes (SHttpApi.ERR_*).
    static final int ERR_REQUEST_FORMAT_ERROR = 100001;
    static final int ERR_REQUEST_PARAM_ERROR = 100002;
    static final int ERR_DATA_DO_NOT_EXIST = 100003;
    static final int ERR_UPLOAD_FAILED = 100005;
    static final int ERR_VERIFY_CODE_EXPIRED = 200002;
    static final int ERR_WRONG_VERIFY_CODE = 200003;
    static final int ERR_ACCOUNT_ALREADY_EXISTS = 200004;
    static final int ERR_AUTH_FAILED = 200005;
    static final int ERR_ACCOUNT_NOT_EXIST = 200006;

    /** The app's "no birthday" day number (STimestamp.depNull()). */
    static final int DEPOCH_NULL = -16777216;
    static final long VCODE_LIFETIME = 10 * 60;

    /**
     * What the stat check-in (core/ckn) answers; tests may change the fields while it runs.
     * Times are epoch seconds, ad intervals seconds.
     */
    public static final class Settings {
        public String flags = "T";
        public long privacyTimestamp = 1704067200L;
        public int storeVerNo = 0;
        public long storeVerTime = 0;
        public int actAdInterval = 900;
        public int openAdInterval = 300;
        public int popAdInterval = 600;
    }

    static final class Account {
        long id;
        String token = "";
        String type = "em";
        String siid = "";
        String sitoken = "";
        String uname = "";
        String email = "";
        String phone = "";
        String pwd = "";
        long loginAt;
        long lastSync;
        int gender;
        int birthday = DEPOCH_NULL;
        String signature = "";
        String avatar = "";
        String scode = "";
        String params = "";
        boolean emailVerified;
        final List<String[]> assets = new ArrayList<>(); // {pkg, begin, end, level}
    }

    static final class Vcode {
        String code;
        String usage;
        long expiresAt;
    }

    static final class ShopItem {
        final int id;
        final String usage;
        final String sku;
        final long price;
        final String name;
        final String desc;
        final String label;
        final int days;

        ShopItem(int id, String usage, String sku, long price, String name, String desc, String label, int days) {
            this.id = id;
            this.usage = usage;
            this.sku = sku;
            this.price = price;
            this.name = name;
            this.desc = desc;
            this.label = label;
            this.days = days;
        }
    }

    static final class Order {
        int id;
        long accountId;
        String pkg;
        ShopItem item;
        long timestamp;
        boolean paid;
        String reportedStatus = "";
    }

    static final class ApiError extends Exception {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static final ShopItem[] SHOP_ITEMS = {
            new ShopItem(1, "members", "member_week", 99, "Week member", "7 days without ads", "trial", 7),
            new ShopItem(2, "members", "member_year", 1299, "Annual member", "365 days without ads", "best", 365),
            new ShopItem(11, "donates", "donate_small", 199, "Coffee", "A small thank-you", "", 0),
            new ShopItem(12, "donates", "donate_large", 999, "Dinner", "A big thank-you", "", 0),
    };

    private static final String[][] PRODUCTS = {
            {"1", "com.example.stand.notes", "products/1.png", "Notes", "Quick notes", ""},
            {"2", "com.example.stand.timer", "products/2.png", "Timer", "Kitchen timer", "New"},
    };

    /** The pages api/groups/web serves, by its page parameter: {page, title, text}. */
    private static final String[][] PAGES = {
            {"tos", "Terms of use", "Stand-in Studio's apps are given as they are, without warranty."},
            {"privacy", "Privacy policy", "Stand-in Studio keeps your account, its settings and your orders"
                    + " to sign you in and sync them, and shares them with no one."},
    };

    /** A 48 x 48 solid grey PNG, served for every logo. */
    private static final byte[] LOGO_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAIAAADYYG7QAAAANklEQVR42u3OQREAAAwCIPuHMKstdntAAtJnIiQkJCQkJCQkJCQkJCQkJCQkJCQkJCQkJCR0Z1HcqvEgDk92AAAAAElFTkSuQmCC");

    private static AppServer sServer;

    private final HttpServer mHttp;
    private final Settings mSettings = new Settings();
    private final Map<Long, Account> mAccounts = new LinkedHashMap<>();
    private final Map<String, Vcode> mVcodes = new HashMap<>();
    private final Map<Integer, Order> mOrders = new LinkedHashMap<>();
    private final Map<String, byte[]> mFiles = new HashMap<>();
    private final Map<String, List<String>> mRequests = new HashMap<>();
    private final Map<Integer, String> mDevices = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private String mQcode;
    private String mAppSecret = "";
    private boolean mVerbose;
    private long mNextAccountId = 10001;
    private int mNextOrderId = 1;
    private int mNextDeviceId = 501;
    private int mNextAnonymousId = 90001;
    private int mNextFileNo = 1;

    private AppServer(int port) throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (String[] p : PRODUCTS) mFiles.put(p[2], LOGO_PNG);
        mFiles.put("assets/logo.png", LOGO_PNG);
        mHttp.createContext("/", this::exchange);
        mHttp.start();
    }

    // ---- control, for tests and main() ----

    /**
     * Starts a fresh server (no accounts, default settings) on 127.0.0.1, replacing a running one.
     * Port 0 picks a free port. Returns the port.
     */
    public static synchronized int start(int port) throws IOException {
        stop();
        sServer = new AppServer(port);
        return sServer.mHttp.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.mHttp.stop(0);
            sServer = null;
        }
    }

    /**
     * Base URL of the running server, e.g. "http://127.0.0.1:8090/": the value for slib.server.
     */
    public static synchronized String url() {
        return "http://127.0.0.1:" + running().mHttp.getAddress().getPort() + "/";
    }

    /** Key of the usage report encryption: the app's meta-data qanalyse.QCODE. */
    public static synchronized void setQcode(String qcode) {
        AppServer s = running();
        synchronized (s) {
            s.mQcode = qcode;
        }
    }

    /** Salt of the groups/cmd answer: the app's meta-data slightfun.APP_SECRET ("" when unset). */
    public static synchronized void setAppSecret(String appSecret) {
        AppServer s = running();
        synchronized (s) {
            s.mAppSecret = appSecret != null ? appSecret : "";
        }
    }

    public static synchronized Settings settings() {
        return running().mSettings;
    }

    /**
     * The verification code last issued by groups/gvc for this email (the real server mails it),
     * or null.
     */
    public static synchronized String lastVcode(String email) {
        AppServer s = running();
        synchronized (s) {
            Vcode v = s.mVcodes.get(key(email));
            return v != null ? v.code : null;
        }
    }

    /**
     * Orders stay unpaid whatever the app reports; this marks one paid, as the payment provider
     * would, and gives its account the member (or donor) asset of the order's app.
     */
    public static synchronized void setOrderPaid(int orderId) {
        AppServer s = running();
        synchronized (s) {
            Order order = s.mOrders.get(orderId);
            if (order == null) throw new IllegalArgumentException("no order " + orderId);
            order.paid = true;
            Account acc = s.mAccounts.get(order.accountId);
            if (acc == null) return;
            long now = now();
            if (order.item.usage.equals("donates")) {
                acc.assets.add(new String[]{order.pkg, iso(now), iso(now + 3650L * 86400L), "donor"});
            } else {
                acc.assets.add(new String[]{order.pkg, iso(now), iso(now + order.item.days * 86400L), "member"});
            }
        }
    }

    /**
     * Every request received on this path (e.g. "core/wlg"), oldest first, each as the JSON of its
     * form fields with the fields of its "data" JSON merged in.
     */
    public static synchronized List<String> requests(String path) {
        AppServer s = running();
        synchronized (s) {
            List<String> list = s.mRequests.get(path);
            return list != null ? new ArrayList<>(list) : new ArrayList<>();
        }
    }

    private static AppServer running() {
        if (sServer == null) throw new IllegalStateException("AppServer is not running");
        return sServer;
    }

    /**
     * Runs until killed: java ... com.velsadex.stubserver.AppServer [port [qcode [appSecret]]].
     * Port defaults to 8090. Issued verification codes are printed.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        start(port);
        if (args.length > 1) setQcode(args[1]);
        if (args.length > 2) setAppSecret(args[2]);
        sServer.mVerbose = true;
        System.out.println("AppServer listening on " + url() + " (API at " + url() + "api/)");
    }

    // ---- HTTP ----

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestMethod().equals("GET")) {
                boolean web = path.equals("/api/groups/web");
                String type = web ? "text/html; charset=utf-8"
                        : path.endsWith(".png") ? "image/png" : "application/octet-stream";
                byte[] file;
                synchronized (this) {
                    file = web ? page(ex.getRequestURI().getQuery()) : mFiles.get(path.substring(1));
                }
                if (file == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, type, file);
                }
                return;
            }
            if (!ex.getRequestMethod().equals("POST") || !path.startsWith("/api/")) {
                send(ex, 405, "text/plain", "POST /api/... only".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String api = path.substring("/api/".length());
            byte[] raw = readAll(ex.getRequestBody());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, byte[]> files = new HashMap<>();
            JsonObject in = parseForm(contentType, raw, files);

            JsonObject reply = new JsonObject();
            synchronized (this) {
                mRequests.computeIfAbsent(api, k -> new ArrayList<>()).add(in.toString());
                try {
                    JsonElement body = handle(api, in, files);
                    reply.addProperty("code", 0);
                    reply.addProperty("error", "");
                    reply.add("body", body);
                } catch (ApiError e) {
                    reply.addProperty("code", e.code);
                    reply.addProperty("error", e.getMessage());
                }
            }
            if (mVerbose) System.out.println(api + " " + in + " -> " + reply);
            send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The PAGES entry the query's page parameter names, as a plain HTML page, or null. */
    private static byte[] page(String query) {
        for (String pair : String.valueOf(query).split("&")) {
            for (String[] p : PAGES) {
                if (pair.equals("page=" + p[0])) {
                    return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + p[1] + "</title></head>"
                            + "<body><h1>" + p[1] + "</h1><p>" + p[2] + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * Form fields of a urlencoded or multipart body as one JSON object; a "data" field holding a
     * JSON object (SApi's requests) is merged in. Multipart file parts go to files.
     */
    private JsonObject parseForm(String contentType, byte[] raw, Map<String, byte[]> files) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
            if (boundary.startsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
            // ISO-8859-1 maps bytes 1:1 to chars, so the parts can be cut as text and turned back.
            String body = new String(raw, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + boundary;
            int pos = body.indexOf(delimiter);
            while (pos >= 0) {
                int start = pos + delimiter.length();
                if (body.startsWith("--", start)) break;
                int next = body.indexOf("\r\n" + delimiter, start);
                if (next < 0) break;
                String part = body.substring(start + 2, next);
                int headerEnd = part.indexOf("\r\n\r\n");
                String headers = part.substring(0, headerEnd);
                String content = part.substring(headerEnd + 4);
                String name = headerParam(headers, "name");
                if (headerParam(headers, "filename") != null) {
                    files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
                } else if (name != null) {
                    fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
                pos = next + 2;
            }
        } else {
            String body = new String(raw, StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        JsonObject in = new JsonObject();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (!e.getKey().equals("data")) in.addProperty(e.getKey(), e.getValue());
        }
        String data = fields.get("data");
        if (data != null) {
            JsonElement json;
            try {
                json = JsonParser.parseString(data);
            } catch (RuntimeException e) {
                json = null;
            }
            if (json != null && json.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                    in.add(e.getKey(), e.getValue());
                }
            } else {
                in.addProperty("data", data);
            }
        }
        return in;
    }

    private static String headerParam(String headers, String param) {
        String marker = " " + param + "=\"";
        int i = headers.indexOf(marker);
        if (i < 0) marker = ";" + param + "=\"";
        i = headers.indexOf(marker);
        if (i < 0) return null;
        int start = i + marker.length();
        return headers.substring(start, headers.indexOf('"', start));
    }

    // ---- the API ----

    private JsonElement handle(String api, JsonObject in, Map<String, byte[]> files) throws ApiError {
        switch (api) {
            case "groups/gvc": return getVcode(in);
            case "groups/reg": return register(in);
            case "groups/lgi": return login(in);
            case "groups/sgi": return signIn(in);
            case "groups/lgo":
            case "groups/sgo": return logout(in);
            case "groups/cmd": return remoteCommand(in);
            case "groups/spm": return setParams(in);
            case "groups/ckn":
            case "users/inf": return accountJson(auth(in));
            case "groups/assets": return groupAssets(in);
            case "users/vml": return verifyEmail(in);
            case "users/sif": return setUserInfo(in);
            case "users/mml": return modifyEmail(in);
            case "users/psw": return setPassword(in);
            case "users/avt": return uploadAvatar(in, files);
            case "users/ccl": return cancelAccount(in);
            case "shop/items": return shopItems(in);
            case "shop/prices": return prices();
            case "shop/ano": return anonymous();
            case "shop/neworder": return newOrder(in);
            case "shop/setstatus": return setOrderStatus(in);
            case "shop/asyncstatus": auth(in); return new JsonObject();
            case "shop/chkwfp": return checkWaitForPay(in);
            case "products/pdtlist": return productList(in);
            case "qanalyse/rpt": return usageReport(in);
            case "core/ckn": return statCheckIn();
            case "core/wlg":
            case "core/slg":
            case "core/rwd": return new JsonObject();
            case "core/tst": {
                JsonObject body = new JsonObject();
                body.addProperty("time", now());
                return body;
            }
            default:
                throw new ApiError(ERR_REQUEST_FORMAT_ERROR, "unknown path " + api);
        }
    }

    private JsonElement getVcode(JsonObject in) throws ApiError {
        String email = need(in, "email");
        String usage = str(in, "usage");
        Account acc = byEmail(email);
        if (usage.equals("register")) {
            if (acc != null) throw new ApiError(ERR_ACCOUNT_ALREADY_EXISTS, "account already exists");
        } else if (usage.equals("login")) {
            if (acc == null) throw new ApiError(ERR_ACCOUNT_NOT_EXIST, "account does not exist");
        } else {
            throw new ApiError(ERR_REQUEST_PARAM_ERROR, "bad usage");
        }
        Vcode v = new Vcode();
        v.code = String.format(Locale.ROOT, "%06d", mRandom.nextInt(1000000));
        v.usage = usage;
        v.expiresAt = now() + VCODE_LIFETIME;
        mVcodes.put(key(email), v);
        if (mVerbose) System.out.println("verification code for " + email + ": " + v.code);
        return new JsonObject();
    }

    /**
     * A code is good once, for the email and usage it was issued for, until it expires.
     */
    private void useVcode(String email, String code, String usage) throws ApiError {
        Vcode v = mVcodes.get(key(email));
        if (v == null || !v.code.equals(code) || !v.usage.equals(usage)) {
            throw new ApiError(ERR_WRONG_VERIFY_CODE, "wrong verification code");
        }
        if (now() > v.expiresAt) {
            mVcodes.remove(key(email));
            throw new ApiError(ERR_VERIFY_CODE_EXPIRED, "verification code expired");
        }
        mVcodes.remove(key(email));
    }

    private JsonElement register(JsonObject in) throws ApiError {
        String email = need(in, "email");
        String pwd = need(in, "pwd");
        if (byEmail(email) != null) throw new ApiError(ERR_ACCOUNT_ALREADY_EXISTS, "account already exists");
        useVcode(email, need(in, "vcode"), "register");
        Account acc = new Account();
        acc.id = mNextAccountId++;
        acc.email = email;
        acc.pwd = pwd;
        acc.uname = str(in, "uname");
        acc.emailVerified = true;
        mAccounts.put(acc.id, acc);
        JsonObject body = new JsonObject();
        body.addProperty("id", acc.id);
        return body;
    }

    private JsonElement login(JsonObject in) throws ApiError {
        Account acc = byEmail(need(in, "email"));
        if (acc == null) throw new ApiError(ERR_ACCOUNT_NOT_EXIST, "account does not exist");
        if (!acc.pwd.equals(str(in, "pwd"))) throw new ApiError(ERR_AUTH_FAILED, "wrong password");
        acc.token = newToken();
        acc.loginAt = now();
        return accountJson(acc);
    }

    /**
     * Third-party sign-in: the account is found by type and siid, or made. A WeChat sign-in brings
     * only the OAuth code, which the real server redeems at WeChat; here the code stands in for
     * the WeChat user id.
     */
    private JsonElement signIn(JsonObject in) throws ApiError {
        String type = need(in, "type");
        if (!type.equals("gg") && !type.equals("wx")) throw new ApiError(ERR_REQUEST_PARAM_ERROR, "bad type");
        String siid = str(in, "siid");
        if (siid.isEmpty() && type.equals("wx")) siid = str(in, "sitoken");
        if (siid.isEmpty()) throw new ApiError(ERR_REQUEST_PARAM_ERROR, "no siid");
        Account acc = null;
        for (Account a : mAccounts.values()) {
            if (a.type.equals(type) && a.siid.equals(siid)) acc = a;
        }
        if (acc == null) {
            acc = new Account();
            acc.id = mNextAccountId++;
            acc.type = type;
            acc.siid = siid;
            acc.uname = str(in, "uname");
            acc.email = str(in, "email");
            acc.avatar = str(in, "avatar");
            acc.gender = num(in, "gender");
            mAccounts.put(acc.id, acc);
        }
        acc.sitoken = str(in, "sitoken");
        acc.token = newToken();
        acc.loginAt = now();
        return accountJson(acc);
    }

    private JsonElement logout(JsonObject in) throws ApiError {
        auth(in).token = "";
        return new JsonObject();
    }

    /**
     * Answers the MD5 of phr + app secret + cmd, which the app checks, once the emailed code is
     * shown.
     */
    private JsonElement remoteCommand(JsonObject in) throws ApiError {
        String email = need(in, "email");
        String cmd = need(in, "cmd");
        if (byEmail(email) == null) throw new ApiError(ERR_ACCOUNT_NOT_EXIST, "account does not exist");
        useVcode(email, need(in, "vcode"), "login");
        JsonObject body = new JsonObject();
        body.addProperty("result", md5(str(in, "phr") + mAppSecret + cmd));
        return body;
    }

    private JsonElement setParams(JsonObject in) throws ApiError {
        Account acc = auth(in);
        acc.params = str(in, "params");
        acc.lastSync = now();
        return new JsonObject();
    }

    private JsonElement verifyEmail(JsonObject in) throws ApiError {
        Account acc = auth(in);
        useVcode(acc.email, need(in, "vcode"), "login");
        acc.emailVerified = true;
        return new JsonObject();
    }

    private JsonElement setUserInfo(JsonObject in) throws ApiError {
        Account acc = auth(in);
        if (in.has("uname")) acc.uname = str(in, "uname");
        if (in.has("gender")) acc.gender = num(in, "gender");
        if (in.has("birthday")) acc.birthday = num(in, "birthday");
        if (in.has("signature")) acc.signature = str(in, "signature");
        return new JsonObject();
    }

    private JsonElement modifyEmail(JsonObject in) throws ApiError {
        Account acc = auth(in);
        String email = need(in, "email");
        if (byEmail(email) != null) throw new ApiError(ERR_ACCOUNT_ALREADY_EXISTS, "account already exists");
        useVcode(email, need(in, "vcode"), "register");
        acc.email = email;
        acc.emailVerified = true;
        return new JsonObject();
    }

    /**
     * Password reset and change alike: the code mailed to the account's email is the proof.
     */
    private JsonElement setPassword(JsonObject in) throws ApiError {
        String email = need(in, "email");
        String pwd = need(in, "pwd");
        Account acc = byEmail(email);
        if (acc == null) throw new ApiError(ERR_ACCOUNT_NOT_EXIST, "account does not exist");
        useVcode(email, need(in, "vcode"), "login");
        acc.pwd = pwd;
        return new JsonObject();
    }

    /**
     * Keeps the file and serves it back by GET at the returned relative URL (the app puts its
     * resource URL in front).
     */
    private JsonElement uploadAvatar(JsonObject in, Map<String, byte[]> files) throws ApiError {
        Account acc = auth(in);
        byte[] file = files.get("file");
        if (file == null || file.length == 0) throw new ApiError(ERR_UPLOAD_FAILED, "no file");
        String url = "avatars/" + acc.id + "_" + (mNextFileNo++) + ".png";
        mFiles.put(url, file);
        acc.avatar = url;
        JsonObject body = new JsonObject();
        body.addProperty("id", acc.id);
        body.addProperty("url", url);
        return body;
    }

    private JsonElement cancelAccount(JsonObject in) throws ApiError {
        Account acc = auth(in);
        useVcode(acc.email, need(in, "vcode"), "login");
        mAccounts.remove(acc.id);
        return new JsonObject();
    }

    private JsonElement groupAssets(JsonObject in) {
        Map<String, String> content = new LinkedHashMap<>();
        content.put("NAME", "Stand-in Studio");
        content.put("WEBSITE", "http://127.0.0.1/");
        content.put("LOGO", "assets/logo.png");
        content.put("SLOGAN", "Small apps for every day");
        List<String> types = new ArrayList<>(content.keySet());
        String wanted = str(in, "types");
        if (!wanted.isEmpty()) {
            types.clear();
            for (JsonElement t : JsonParser.parseString(wanted).getAsJsonArray()) types.add(t.getAsString());
        }
        JsonArray body = new JsonArray();
        for (String type : types) {
            if (!content.containsKey(type)) continue;
            JsonObject a = new JsonObject();
            a.addProperty("type", type);
            a.addProperty("content", content.get(type));
            a.addProperty("value", 0);
            a.addProperty("epoch", 1704067200L);
            body.add(a);
        }
        return body;
    }

    private JsonElement productList(JsonObject in) {
        JsonArray list = new JsonArray();
        for (String[] p : PRODUCTS) {
            if (p[1].equals(str(in, "pkg"))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", Integer.parseInt(p[0]));
            o.addProperty("pkg", p[1]);
            o.addProperty("logo", p[2]);
            o.addProperty("name", p[3]);
            o.addProperty("brief", p[4]);
            o.addProperty("promotion", p[5]);
            o.addProperty("sn", list.size() + 1);
            list.add(o);
        }
        JsonObject body = new JsonObject();
        body.addProperty("lang", str(in, "lang"));
        body.addProperty("gid", num(in, "gid"));
        body.add("list", list);
        return body;
    }

    private JsonElement shopItems(JsonObject in) throws ApiError {
        String usage = need(in, "usage");
        JsonArray items = new JsonArray();
        for (ShopItem s : SHOP_ITEMS) {
            if (!s.usage.equals(usage)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", s.id);
            o.addProperty("sku", s.sku);
            o.addProperty("price", s.price);
            o.addProperty("currency_code", "usd");
            o.addProperty("rate", 100);
            o.addProperty("desc", s.desc);
            o.addProperty("name", s.name);
            o.addProperty("label", s.label);
            o.addProperty("need_read_platform_price", false);
            items.add(o);
        }
        if (items.size() == 0) throw new ApiError(ERR_REQUEST_PARAM_ERROR, "bad usage");
        JsonObject body = new JsonObject();
        body.add("items", items);
        body.addProperty("lang", str(in, "lang").isEmpty() ? "en-us" : str(in, "lang"));
        return body;
    }

    /**
     * The shop items' prices in the fields SMemberPrices reads. The items are priced in USD only,
     * so the RMB fields are left out and the app keeps its own.
     */
    private JsonElement prices() {
        String[][] fields = {{"member_week", "usdWeekTrial"}, {"member_year", "usdAnnualMember"},
                {"donate_small", "usdDonateA"}, {"donate_large", "usdDonateB"}};
        JsonObject body = new JsonObject();
        for (ShopItem s : SHOP_ITEMS) {
            for (String[] f : fields) {
                if (f[0].equals(s.sku)) body.addProperty(f[1], s.price);
            }
        }
        return body;
    }

    private JsonElement anonymous() {
        JsonObject body = new JsonObject();
        body.addProperty("id", mNextAnonymousId++);
        body.addProperty("token", newToken());
        return body;
    }

    private JsonElement newOrder(JsonObject in) throws ApiError {
        Account acc = auth(in);
        String sku = need(in, "sku");
        ShopItem item = null;
        for (ShopItem s : SHOP_ITEMS) {
            if (s.sku.equals(sku)) item = s;
        }
        if (item == null) throw new ApiError(ERR_DATA_DO_NOT_EXIST, "no such item");
        Order order = new Order();
        order.id = mNextOrderId++;
        order.accountId = acc.id;
        order.pkg = str(in, "pkg");
        order.item = item;
        order.timestamp = now();
        mOrders.put(order.id, order);
        JsonObject body = new JsonObject();
        body.addProperty("id", order.id);
        body.addProperty("timestamp", order.timestamp);
        body.addProperty("siid", item.id);
        return body;
    }

    /**
     * The app's report is kept but does not make the order paid: only setOrderPaid does.
     */
    private JsonElement setOrderStatus(JsonObject in) throws ApiError {
        Account acc = auth(in);
        Order order = mOrders.get(num(in, "odr_id"));
        if (order == null || order.accountId != acc.id) throw new ApiError(ERR_DATA_DO_NOT_EXIST, "no such order");
        order.reportedStatus = need(in, "status");
        return new JsonObject();
    }

    private JsonElement checkWaitForPay(JsonObject in) throws ApiError {
        Account acc = auth(in);
        int siid = num(in, "siid");
        int odrId = 0;
        for (Order o : mOrders.values()) {
            if (o.accountId == acc.id && o.item.id == siid && !o.paid) odrId = o.id;
        }
        JsonObject body = new JsonObject();
        body.addProperty("odrId", odrId);
        return body;
    }

    /**
     * The report is the device JSON encrypted with the qcode (AES-GCM, IV first, Base64); the
     * answer is the device id, encrypted the same way. A new device gets a new id.
     */
    private JsonElement usageReport(JsonObject in) throws ApiError {
        if (mQcode == null) throw new ApiError(ERR_REQUEST_PARAM_ERROR, "no qcode set");
        String report;
        try {
            report = new String(crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(need(in, "report"))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new ApiError(ERR_REQUEST_PARAM_ERROR, "report not readable");
        }
        JsonObject device = JsonParser.parseString(report).getAsJsonObject();
        int devid = device.has("devid") ? device.get("devid").getAsInt() : 0;
        if (devid <= 0 || !mDevices.containsKey(devid)) devid = mNextDeviceId++;
        mDevices.put(devid, report);
        JsonObject body = new JsonObject();
        try {
            body.addProperty("res", Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, ("" + devid).getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new ApiError(ERR_REQUEST_PARAM_ERROR, "bad qcode");
        }
        return body;
    }

    private byte[] crypt(int mode, byte[] data) throws Exception {
        SecretKeySpec key = new SecretKeySpec(mQcode.getBytes(StandardCharsets.UTF_8), "AES");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        if (mode == Cipher.DECRYPT_MODE) {
            cipher.init(mode, key, new GCMParameterSpec(128, data, 0, 12));
            return cipher.doFinal(data, 12, data.length - 12);
        }
        byte[] iv = new byte[12];
        mRandom.nextBytes(iv);
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        byte[] out = cipher.doFinal(data);
        byte[] result = new byte[iv.length + out.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(out, 0, result, iv.length, out.length);
        return result;
    }

    private JsonElement statCheckIn() {
        JsonObject body = new JsonObject();
        body.addProperty("flags", mSettings.flags);
        body.addProperty("privacy_ts", mSettings.privacyTimestamp);
        body.addProperty("store_ver", mSettings.storeVerNo);
        body.addProperty("store_ts", mSettings.storeVerTime);
        body.addProperty("act_ad_itv", mSettings.actAdInterval);
        body.addProperty("open_ad_itv", mSettings.openAdInterval);
        body.addProperty("pop_ad_itv", mSettings.popAdInterval);
        return body;
    }

    // ---- helpers ----

    /** The account whose id and token the request carries. */
    private Account auth(JsonObject in) throws ApiError {
        Account acc = mAccounts.get((long) num(in, "id"));
        String token = str(in, "token");
        if (acc == null || token.isEmpty() || !token.equals(acc.token)) {
            throw new ApiError(ERR_AUTH_FAILED, "not signed in");
        }
        return acc;
    }

    /** Email accounts only: third-party accounts sign in by type and siid. */
    private Account byEmail(String email) {
        for (Account a : mAccounts.values()) {
            if (a.type.equals("em") && key(a.email).equals(key(email))) return a;
        }
        return null;
    }

    private JsonObject accountJson(Account acc) {
        JsonObject o = new JsonObject();
        o.addProperty("id", acc.id);
        o.addProperty("token", acc.token);
        o.addProperty("type", acc.type);
        o.addProperty("siid", acc.siid);
        o.addProperty("sitoken", acc.sitoken);
        o.addProperty("uname", acc.uname);
        o.addProperty("email", acc.email);
        o.addProperty("phone", acc.phone);
        o.addProperty("loginAt", acc.loginAt);
        o.addProperty("lastSync", acc.lastSync);
        o.addProperty("gender", acc.gender);
        o.addProperty("birthday", acc.birthday);
        o.addProperty("signature", acc.signature);
        o.addProperty("avatar", acc.avatar);
        o.addProperty("scode", acc.scode);
        o.addProperty("params", acc.params);
        JsonArray assets = new JsonArray();
        for (String[] a : acc.assets) {
            JsonObject asset = new JsonObject();
            asset.addProperty("p", a[0]);
            asset.addProperty("j", a[1]);
            asset.addProperty("e", a[2]);
            asset.addProperty("s", a[3]);
            assets.add(asset);
        }
        o.add("assets", assets);
        return o;
    }

    private static String str(JsonObject in, String name) {
        JsonElement e = in.get(name);
        return (e == null || e.isJsonNull()) ? "" : e.getAsString();
    }

    private static String need(JsonObject in, String name) throws ApiError {
        String v = str(in, name);
        if (v.isEmpty()) throw new ApiError(ERR_REQUEST_PARAM_ERROR, "missing " + name);
        return v;
    }

    private static int num(JsonObject in, String name) {
        JsonElement e = in.get(name);
        if (e == null || e.isJsonNull()) return 0;
        try {
            return e.getAsJsonPrimitive().isNumber() ? e.getAsInt() : Integer.parseInt(e.getAsString().trim());
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private String newToken() {
        byte[] b = new byte[16];
        mRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x));
        return sb.toString();
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format(Locale.ROOT, "%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String iso(long epoch) {
        return Instant.ofEpochSecond(epoch).toString();
    }
}
