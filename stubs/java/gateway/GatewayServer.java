// Stand-in for the delivery gateway (FrontService) and its version-check service: a small HTTP server on
// loopback that speaks the app's key handshake (RSA + AES session key), answers the actions from in-memory
// state seeded from the data files in stubs/gateway/, and serves the version check from its settings.
package gateway;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class GatewayServer {

    /** One gateway action: the decrypted request fields in, the reply object out. */
    public interface Action {
        JsonObject handle(Map<String, String> request);
    }

    private final File dataDir;
    private final Properties settings = new Properties();
    private final RSAPrivateCrtKey privateKey;
    private final String appKey;
    private final Map<String, byte[]> sessions = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, Action> actions = new HashMap<String, Action>();
    private final Map<String, JsonObject> accounts = new LinkedHashMap<String, JsonObject>();
    private final Map<String, JsonObject> orders = new ConcurrentHashMap<String, JsonObject>();
    private final List<JsonObject> sales = new ArrayList<JsonObject>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public GatewayServer(File dataDir) throws Exception {
        this.dataDir = dataDir;
        InputStream in = new FileInputStream(new File(dataDir, "gateway.properties"));
        settings.load(in);
        in.close();
        byte[] der = Base64.getMimeDecoder().decode(read("gateway.key").trim());
        KeyFactory factory = KeyFactory.getInstance("RSA");
        privateKey = (RSAPrivateCrtKey) factory.generatePrivate(new PKCS8EncodedKeySpec(der));
        appKey = Base64.getEncoder().encodeToString(factory.generatePublic(
                new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent())).getEncoded());
        for (JsonElement e : JsonParser.parseString(read("accounts.json")).getAsJsonArray()) {
            JsonObject account = e.getAsJsonObject();
            accounts.put(account.get("account").getAsString(), account);
        }
        for (JsonElement e : JsonParser.parseString(read("orders.json")).getAsJsonArray()) {
            JsonObject order = e.getAsJsonObject();
            orders.put(order.get("itemid").getAsString(), order);
        }
        actions.put("login", new Action() {
            @Override
            public JsonObject handle(Map<String, String> request) {
                return login(request);
            }
        });
        actions.put("P098", new Action() {
            @Override
            public JsonObject handle(Map<String, String> request) {
                return queryOrder(request);
            }
        });
        StatActions.register(this);
        PrepareActions.register(this);
        SignForActions.register(this);
        SdkActions.register(this);
        CancelActions.register(this);
    }

    public String read(String name) throws IOException {
        InputStream in = new FileInputStream(new File(dataDir, name));
        String text = new String(readAll(in), StandardCharsets.UTF_8);
        in.close();
        return text;
    }

    public void addAction(String name, Action action) {
        actions.put(name, action);
    }

    public Action getAction(String name) {
        return actions.get(name);
    }

    /** The settings from gateway.properties (the version check reads them on every request). */
    public Properties getSettings() {
        return settings;
    }

    public JsonObject getAccountByEmployee(String employeeid) {
        for (JsonObject account : accounts.values()) {
            if (employeeid != null && employeeid.equals(account.get("employeeid").getAsString())) {
                return account;
            }
        }
        return null;
    }

    /** The waybills, by item id: seeded from orders.json, changed by the actions that sign for or pay them. */
    public Map<String, JsonObject> getOrders() {
        return orders;
    }

    /** Records a finished transaction (a HistoryBean-shaped record) for the history queries. */
    public void recordSale(JsonObject sale) {
        synchronized (sales) {
            sales.add(sale);
        }
    }

    public List<JsonObject> getSales() {
        synchronized (sales) {
            return new ArrayList<JsonObject>(sales);
        }
    }

    public GatewayServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/expy_mobile_agent/FrontService", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, frontService(form(exchange)));
            }
        });
        server.createContext("/cbpay", SignForActions.payEndpoint(this));
        server.createContext("/front_xgb/FrontService", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, versionCheck(form(exchange)).toString());
            }
        });
        TaskActions.register(this, server);
        LegacyActions.register(this, server);
        CardPayActions.register(this, server);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    String frontService(Map<String, String> form) {
        String token = form.get("token");
        try {
            if ("NEW".equals(token)) {
                return handshake(form);
            }
            byte[] key2 = token == null ? null : sessions.get(token);
            if (key2 == null) {
                return error("99", "会话无效，请重新初始化");
            }
            String sign = md5(token + form.get("timestamp") + form.get("params") + Base64.getEncoder().encodeToString(key2));
            if (!sign.equals(form.get("signature"))) {
                return error("98", "签名错误");
            }
            JsonObject data = JsonParser.parseString(new String(aes(Cipher.DECRYPT_MODE, key2,
                    Base64.getMimeDecoder().decode(form.get("params"))), StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, String> request = new HashMap<String, String>();
            for (Map.Entry<String, JsonElement> e : data.entrySet()) {
                request.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
            }
            Action action = actions.get(request.get("action"));
            JsonObject result = action == null ? result("97", "不支持的交易：" + request.get("action")) : action.handle(request);
            JsonObject envelope = new JsonObject();
            envelope.addProperty("code", "0");
            envelope.addProperty("params", Base64.getEncoder().encodeToString(
                    aes(Cipher.ENCRYPT_MODE, key2, result.toString().getBytes(StandardCharsets.UTF_8))));
            return envelope.toString();
        } catch (Exception e) {
            return error("96", "请求解析失败：" + e.getMessage());
        }
    }

    private String handshake(Map<String, String> form) throws Exception {
        String sign = md5(form.get("token") + form.get("timestamp") + form.get("params") + appKey);
        if (!sign.equals(form.get("signature"))) {
            return error("98", "签名错误");
        }
        byte[] encrypted = Base64.getMimeDecoder().decode(form.get("params"));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (int off = 0; off < encrypted.length; off += 128) {
            plain.write(cipher.doFinal(encrypted, off, Math.min(128, encrypted.length - off)));
        }
        String text = new String(plain.toByteArray(), StandardCharsets.UTF_8);
        if (!text.startsWith("key1=")) {
            return error("95", "密钥格式错误");
        }
        byte[] key1 = Base64.getMimeDecoder().decode(text.substring(5).trim());
        byte[] key2 = new byte[16];
        random.nextBytes(key2);
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(System.nanoTime());
        sessions.put(token, key2);
        JsonObject inner = new JsonObject();
        inner.addProperty("token", token);
        inner.addProperty("key2", Base64.getEncoder().encodeToString(key2));
        JsonObject result = new JsonObject();
        result.addProperty("code", "0");
        result.addProperty("msg", "成功");
        result.addProperty("timestamp", String.valueOf(System.currentTimeMillis()));
        result.addProperty("params", Base64.getEncoder().encodeToString(
                aes(Cipher.ENCRYPT_MODE, key1, inner.toString().getBytes(StandardCharsets.UTF_8))));
        result.addProperty("signature", md5(result.get("code").getAsString() + result.get("msg").getAsString()
                + result.get("timestamp").getAsString() + result.get("params").getAsString() + appKey));
        return result.toString();
    }

    JsonObject login(Map<String, String> request) {
        JsonObject account = accounts.get(request.get("account"));
        if (account == null || !account.get("shopname").getAsString().equals(request.get("shopname"))) {
            return result("1", "用户不存在");
        }
        if (!passwordMd5(account).equals(request.get("password"))) {
            return result("2", "密码错误");
        }
        JsonObject reply = account.deepCopy();
        reply.remove("password");
        reply.remove("password_md5");
        reply.remove("shopname");
        reply.remove("account");
        reply.addProperty("code", 0);
        reply.addProperty("msg", "登录成功");
        return reply;
    }

    /** MD5 of the account's password as the app sends it: the seeded password, or the one a password change set. */
    public static String passwordMd5(JsonObject account) {
        return account.has("password_md5") ? account.get("password_md5").getAsString()
                : md5(account.get("password").getAsString());
    }

    JsonObject queryOrder(Map<String, String> request) {
        if (getAccountByEmployee(request.get("employeeid")) == null) {
            return result("3", "请重新登录");
        }
        JsonObject order = orders.get(request.get("itemid"));
        if (order == null) {
            return result("1", "运单不存在：" + request.get("itemid"));
        }
        JsonObject reply = order.deepCopy();
        reply.addProperty("code", 0);
        reply.addProperty("msg", "查询成功");
        return reply;
    }

    JsonObject versionCheck(Map<String, String> form) {
        String secret = settings.getProperty("xgb.secret");
        JsonObject reply = new JsonObject();
        String mac = md5(form.get("request_time") + form.get("device_type") + form.get("trans_type")
                + form.get("data") + form.get("shop_name") + secret);
        if (!mac.equals(form.get("mac")) || !"VSUP".equals(form.get("trans_type"))) {
            reply.addProperty("response_code", "01");
            reply.addProperty("response_msg", "校验失败");
            reply.addProperty("data", "");
        } else {
            JsonObject data = new JsonObject();
            data.addProperty("newVersion", settings.getProperty("xgb.latestVersion"));
            reply.addProperty("response_code", "00");
            reply.addProperty("response_msg", "成功");
            reply.addProperty("data", data.toString());
        }
        reply.addProperty("mac", md5(reply.get("response_code").getAsString() + reply.get("response_msg").getAsString()
                + reply.get("data").getAsString() + secret));
        return reply;
    }

    public static JsonObject result(String code, String msg) {
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        result.addProperty("msg", msg);
        return result;
    }

    private static String error(String code, String msg) {
        return result(code, msg).toString();
    }

    public static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    public static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "stubs/gateway");
        GatewayServer gateway = new GatewayServer(dir);
        gateway.start(Integer.parseInt(gateway.settings.getProperty("port")));
        System.out.println("gateway listening on 127.0.0.1:" + gateway.getPort());
    }
}
