// Stand-in for the payment front (TCP): the plugin's frames and crypto on loopback, orders and merchants in memory.
// The transactions of one kind are handled in their own classes (CardActions: booking, card payment, reversal,
// vouchers and signatures; DeviceActions: readers, day totals, withdrawal, foreign cards; QrPayActions: mobile pay and
// bill QR codes; CancelActions: cancel, refund, balance and pre-authorisation), registered by function code and msgType
// with addHandler. A session (the token of the frames) belongs to the merchant its requests last named.
package com.chinaums.front;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request: [len][version 4][function code 8][token 32][len][3DES body][MAC 8 if body][len][RSA(nonce)].
 * Response: [len][version 4][function code 8][token 32][code 8][len][message][len][3DES body][MAC 8].
 * Business results travel in the body (errCode "00" or an error code with errInfo).
 */
public class PaymentFront {
    static final String OK = "00000000";

    /** The business answer to one kind of request (function code and msgType), or null when the front does not serve it. */
    public interface Handler {
        Map<String, Object> handle(JsonObject request);
    }

    private final int port;
    private final PrivateKey privateKey;
    private final Map<String, Map<String, String>> merchants = new LinkedHashMap<String, Map<String, String>>();
    private final Map<String, Map<String, String>> orders = new LinkedHashMap<String, Map<String, String>>();
    private final List<Map<String, String>> versions = new ArrayList<Map<String, String>>();
    private final Map<String, List<Map<String, String>>> data = new HashMap<String, List<Map<String, String>>>();
    private final Map<String, Handler> handlers = new HashMap<String, Handler>();
    private final Map<String, Map<String, String>> sessions = new HashMap<String, Map<String, String>>();
    private final ThreadLocal<String> session = new ThreadLocal<String>();
    private final PublicKey gatewayKey;
    /** The QR transactions and the payers' side of them (payment codes, paying a bill's QR code). */
    public final QrPayActions qrPay;
    private volatile String loseReplyTo;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private ServerSocket serverSocket;

    public PaymentFront(int port, File keyFile, File dataFile) throws Exception {
        this.port = port;
        String pem = new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        this.privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        Reader reader = new InputStreamReader(Files.newInputStream(dataFile.toPath()), StandardCharsets.UTF_8);
        try {
            JsonObject file = gson.fromJson(reader, JsonObject.class);
            gatewayKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                    Base64.getDecoder().decode(file.remove("gatewayKey").getAsString())));
            for (Map.Entry<String, JsonElement> entry : file.entrySet()) {
                List<Map<String, String>> rows = gson.fromJson(entry.getValue(), new TypeToken<List<Map<String, String>>>() {
                }.getType());
                data.put(entry.getKey(), rows);
            }
            for (Map<String, String> merchant : data.get("merchants")) {
                merchants.put(merchant.get("billsMID") + "/" + merchant.get("billsTID"), merchant);
            }
            for (Map<String, String> order : data.get("orders")) {
                orders.put(order.get("orderId"), order);
            }
            versions.addAll(data.get("versions"));
        } finally {
            reader.close();
        }
        CardActions.register(this);
        DeviceActions.register(this);
        qrPay = QrPayActions.register(this);
        CancelActions.register(this);
    }

    public void addHandler(String function, String msgType, Handler handler) {
        handlers.put(function + "/" + msgType, handler);
    }

    Handler handler(String function, String msgType) {
        return handlers.get(function + "/" + msgType);
    }

    /** The merchant of the session that sent the request being handled, or null. */
    Map<String, String> sessionMerchant() {
        synchronized (sessions) {
            return sessions.get(session.get());
        }
    }

    /** Rows of the data file by name (e.g. "accounts"): the handlers' own data. */
    List<Map<String, String>> data(String name) {
        return data.get(name);
    }

    Map<String, String> merchant(String billsMID, String billsTID) {
        return merchants.get(billsMID + "/" + billsTID);
    }

    /** The stored order (changed in place by the handlers), or null. */
    Map<String, String> order(String orderId) {
        synchronized (orders) {
            return orders.get(orderId);
        }
    }

    /** The orders by orderId: seeded from the data file, booked and paid by the transactions. */
    public Map<String, Map<String, String>> getOrders() {
        return orders;
    }

    /** The card account (pan, bank, cardType, balance in fen) of the data file, or null. */
    public Map<String, String> account(String pan) {
        for (Map<String, String> account : data.get("accounts")) {
            if (account.get("pan").equals(pan)) {
                return account;
            }
        }
        return null;
    }

    /** Like a network that drops the answer: the next request of this msgType is handled, but its reply is not sent. */
    public void loseReplyTo(String msgType) {
        loseReplyTo = msgType;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18461;
        File key = new File(args.length > 1 ? args[1] : "stubs/front/front-key.pem");
        File data = new File(args.length > 2 ? args[2] : "stubs/front/front-data.json");
        new PaymentFront(port, key, data).start();
        System.out.println("payment front listening on 127.0.0.1:" + port);
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }).start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }, "payment-front");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Records a finished order (platTime yyyyMMddHHmmss), as the pay transactions do. */
    public void addOrder(Map<String, String> order) {
        synchronized (orders) {
            orders.put(order.get("orderId"), order);
        }
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(30000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] packet = new byte[in.readInt()];
            in.readFully(packet);
            byte[] reply = handle(packet);
            if (reply == null) {
                return;
            }
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(reply.length);
            out.write(reply);
            out.flush();
        } catch (Exception e) {
            System.err.println("payment front: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    byte[] handle(byte[] packet) throws Exception {
        ByteBuffer bb = ByteBuffer.wrap(packet);
        byte[] header = new byte[44];
        bb.get(header);
        String version = new String(header, 0, 4, StandardCharsets.US_ASCII);
        String function = new String(header, 4, 8, StandardCharsets.US_ASCII).trim();
        String token = new String(header, 12, 32, StandardCharsets.US_ASCII).trim();
        if (token.isEmpty()) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        byte[] encBody = new byte[bb.getInt()];
        bb.get(encBody);
        byte[] mac = new byte[encBody.length == 0 ? 0 : 8];
        bb.get(mac);
        byte[] rsa = new byte[bb.getInt()];
        bb.get(rsa);
        String nonce = new String(rsaDecrypt(rsa), StandardCharsets.UTF_8);
        byte[] wKey = key(nonce, 0);
        byte[] mKey = key(nonce, 16);
        if (encBody.length != 0 && !Arrays.equals(mac, mac(encBody, mKey))) {
            return frame(version, function, token, "10000001", "MAC校验失败", new byte[0], mKey);
        }
        JsonObject request = encBody.length == 0 ? new JsonObject()
                : gson.fromJson(new String(trimZeros(des3(encBody, wKey, Cipher.DECRYPT_MODE)), StandardCharsets.UTF_8), JsonObject.class);
        session.set(token);
        Map<String, String> named = merchants.get(text(request, "billsMID") + "/" + text(request, "billsTID"));
        if (named != null) {
            synchronized (sessions) {
                sessions.put(token, named);
            }
        }
        Map<String, Object> answer = answer(function, request);
        if (text(request, "msgType").equals(loseReplyTo)) {
            loseReplyTo = null;
            return null;
        }
        if (answer == null) {
            return frame(version, function, token, "10000002", "不支持的交易：" + function, new byte[0], mKey);
        }
        byte[] body = des3(pad(gson.toJson(answer).getBytes(StandardCharsets.UTF_8)), wKey, Cipher.ENCRYPT_MODE);
        return frame(version, function, token, OK, "成功", body, mKey);
    }

    /** The business answer for one request, or null when the front does not serve it. */
    Map<String, Object> answer(String function, JsonObject request) {
        String msgType = text(request, "msgType");
        Handler handler = handlers.get(function + "/" + msgType);
        if (handler != null) {
            return handler.handle(request);
        }
        if ("81000001".equals(function)) {
            Map<String, Object> answer = success();
            answer.put("ServerTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            return answer;
        }
        if ("81010004".equals(function) && "11000542".equals(msgType)) {
            Map<String, String> merchant = merchants.get(text(request, "billsMID") + "/" + text(request, "billsTID"));
            if (merchant == null) {
                return error("2001", "商户或终端不存在");
            }
            if (request.has("sign") && !signedBy(text(request, "signValue"), text(request, "sign"), text(request, "billsMID"))) {
                return error("2002", "签名验证失败");
            }
            Map<String, Object> answer = success();
            answer.putAll(merchant);
            answer.put("merchantId", merchant.get("billsMID"));
            answer.put("termId", merchant.get("billsTID"));
            return answer;
        }
        if ("81010002".equals(function) && "11000025".equals(msgType)) {
            return queryOrder(request);
        }
        if ("81010004".equals(function) && "71000573".equals(msgType)) {
            return todaysOrders(request);
        }
        if ("20020001".equals(function)) {
            return checkVersion(request);
        }
        return null;
    }

    private Map<String, Object> queryOrder(JsonObject request) {
        String orderId = text(request, "orderId");
        String merOrderId = text(request, "merOrderId");
        Map<String, String> found = null;
        synchronized (orders) {
            for (Map<String, String> order : orders.values()) {
                boolean idMatches = !orderId.isEmpty() ? orderId.equals(order.get("orderId")) : merOrderId.equals(order.get("merOrderId"));
                if (idMatches && text(request, "billsMID").equals(order.get("billsMID")) && text(request, "billsTID").equals(order.get("billsTID"))) {
                    found = new LinkedHashMap<String, String>(order);
                    break;
                }
            }
        }
        if (found == null) {
            return error("1001", "订单不存在");
        }
        Map<String, Object> answer = success();
        answer.putAll(found);
        answer.put("serverTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        if (!"1".equals(text(request, "noDetailInfo"))) {
            List<Map<String, String>> resultSet = new ArrayList<Map<String, String>>();
            for (Map.Entry<String, String> entry : found.entrySet()) {
                Map<String, String> item = new HashMap<String, String>();
                item.put("key", entry.getKey());
                item.put("value", entry.getValue());
                resultSet.add(item);
            }
            answer.put("resultSet", resultSet);
        }
        return answer;
    }

    /** Today's orders of the terminal whose time of day lies in [fromTime, toTime] (HH:mm:ss), a page at a time. */
    private Map<String, Object> todaysOrders(JsonObject request) {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String from = today + text(request, "fromTime").replace(":", "");
        String to = today + text(request, "toTime").replace(":", "");
        List<Map<String, String>> matching = new ArrayList<Map<String, String>>();
        synchronized (orders) {
            for (Map<String, String> order : orders.values()) {
                String time = order.get("platTime");
                if (text(request, "billsMID").equals(order.get("billsMID")) && text(request, "billsTID").equals(order.get("billsTID"))
                        && time != null && time.compareTo(from) >= 0 && time.compareTo(to) <= 0) {
                    matching.add(order);
                }
            }
        }
        int pageIndex = Integer.parseInt(text(request, "pageIndex"));
        int pageSize = Integer.parseInt(text(request, "pageSize"));
        List<Map<String, String>> details = new ArrayList<Map<String, String>>();
        for (int i = (pageIndex - 1) * pageSize; i < Math.min(matching.size(), pageIndex * pageSize); i++) {
            Map<String, String> order = matching.get(i);
            Map<String, String> detail = new LinkedHashMap<String, String>();
            for (String key : new String[]{"orderId", "merOrderId", "billsMID", "billsTID", "merchantName", "amount", "txnType",
                    "orderState", "payState", "refId", "billNo", "operType"}) {
                detail.put(key, order.get(key));
            }
            String time = order.get("platTime");
            detail.put("orderTime", time.substring(8, 10) + ":" + time.substring(10, 12) + ":" + time.substring(12, 14));
            detail.put("bankCardNo", order.get("bankCardId"));
            detail.put("voucherNo", order.get("posSeqId"));
            detail.put("employee", order.get("operator"));
            detail.put("comments", order.get("memo"));
            details.add(detail);
        }
        Map<String, Object> answer = success();
        answer.put("pageNo", String.valueOf(pageIndex));
        answer.put("resOrderCount", String.valueOf(details.size()));
        answer.put("details", details);
        return answer;
    }

    /** The newest release of the product for the client OS and environment; status "1" when it is newer than the caller's. */
    private Map<String, Object> checkVersion(JsonObject request) {
        Map<String, String> newest = null;
        for (Map<String, String> version : versions) {
            if (version.get("productId").equals(text(request, "productId")) && version.get("clientOS").equals(text(request, "clientOS"))
                    && version.get("type").equals(text(request, "type")) && (newest == null || compare(version, newest) > 0)) {
                newest = version;
            }
        }
        Map<String, String> client = new HashMap<String, String>();
        for (String key : new String[]{"majorVersion", "subVersion", "minVersion"}) {
            client.put(key, text(request, key));
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        if (newest == null || compare(newest, client) <= 0) {
            answer.put("status", "0");
            answer.put("versionInfo", "已是最新版本");
            return answer;
        }
        answer.putAll(newest);
        answer.put("status", "1");
        return answer;
    }

    private static int compare(Map<String, String> a, Map<String, String> b) {
        for (String key : new String[]{"majorVersion", "subVersion", "minVersion"}) {
            int diff = Integer.parseInt(a.get(key)) - Integer.parseInt(b.get(key));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    /** Whether the merchant's request data (signValue, JSON) carries the gateway's signature (SHA256withRSA, Base64). */
    private boolean signedBy(String signValue, String sign, String billsMID) {
        try {
            JsonObject value = gson.fromJson(signValue, JsonObject.class);
            Map<String, String> sorted = new TreeMap<String, String>();
            for (Map.Entry<String, JsonElement> entry : value.entrySet()) {
                sorted.put(entry.getKey(), entry.getValue().getAsString());
            }
            StringBuilder canonical = new StringBuilder();
            for (Map.Entry<String, String> entry : sorted.entrySet()) {
                canonical.append(canonical.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
            }
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(gatewayKey);
            verifier.update(canonical.toString().getBytes(StandardCharsets.UTF_8));
            return billsMID.equals(sorted.get("billsMID")) && verifier.verify(Base64.getDecoder().decode(sign));
        } catch (Exception e) {
            return false;
        }
    }

    static Map<String, Object> success() {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("errCode", "00");
        answer.put("errInfo", "成功");
        return answer;
    }

    static Map<String, Object> error(String code, String info) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("errCode", code);
        answer.put("errInfo", info);
        return answer;
    }

    static String text(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : "";
    }

    private static byte[] frame(String version, String function, String token, String code, String message, byte[] body, byte[] mKey) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write(field(version, 4));
        data.write(field(function, 8));
        data.write(field(token, 32));
        data.write(field(code, 8));
        byte[] msg = message.getBytes(StandardCharsets.UTF_8);
        data.writeInt(msg.length);
        data.write(msg);
        data.writeInt(body.length);
        data.write(body);
        data.write(body.length == 0 ? new byte[8] : mac(body, mKey));
        return out.toByteArray();
    }

    private static byte[] field(String value, int length) {
        byte[] out = new byte[length];
        Arrays.fill(out, (byte) ' ');
        byte[] text = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, out, 0, Math.min(length, text.length));
        return out;
    }

    private byte[] rsaDecrypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i += 128) {
            out.write(cipher.doFinal(data, i, Math.min(128, data.length - i)));
        }
        return out.toByteArray();
    }

    static byte[] key(String nonce, int offset) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(nonce.getBytes(StandardCharsets.UTF_8));
        return Arrays.copyOfRange(digest, offset, offset + 16);
    }

    static byte[] des3(byte[] data, byte[] key, int mode) throws Exception {
        byte[] k = new byte[24];
        System.arraycopy(key, 0, k, 0, 16);
        System.arraycopy(key, 0, k, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(k, "DESede"), new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    /** CBC-MAC over the first 1024 bytes, as the plugin computes it. */
    static byte[] mac(byte[] data, byte[] key) throws Exception {
        byte[] enc = des3(pad(Arrays.copyOf(data, Math.min(1024, data.length))), key, Cipher.ENCRYPT_MODE);
        return Arrays.copyOfRange(enc, enc.length - 8, enc.length);
    }

    static byte[] pad(byte[] data) {
        return data.length % 8 == 0 ? data : Arrays.copyOf(data, (data.length / 8 + 1) * 8);
    }

    private static byte[] trimZeros(byte[] data) {
        int end = data.length;
        while (end > 0 && data[end - 1] == 0) {
            end--;
        }
        return Arrays.copyOf(data, end);
    }
}
