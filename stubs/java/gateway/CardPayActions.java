// Stand-in for the gateway's side of card payments: the signing service that the SDK asks before every call into the
// payment plugin (/expy_mobile_agent/sign: SHA256withRSA with the gateway's key over the posted signValue, for the
// merchants of the gateway's accounts), and the payment platform's notice of a finished card sale (/umsnotify, sent by
// the payment front stand-in), which signs the waybill for and records the sale.
package gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

public class CardPayActions {

    private final GatewayServer gateway;
    private final PrivateKey key;
    private final JsonArray accounts;

    private CardPayActions(GatewayServer gateway) throws Exception {
        this.gateway = gateway;
        accounts = JsonParser.parseString(gateway.read("accounts.json")).getAsJsonArray();
        key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(gateway.read("gateway.key").trim())));
    }

    public static void register(GatewayServer gateway, HttpServer server) throws IOException {
        final CardPayActions actions;
        try {
            actions = new CardPayActions(gateway);
        } catch (Exception e) {
            throw new IOException("gateway key: " + e, e);
        }
        server.createContext("/expy_mobile_agent/sign", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                GatewayServer.reply(exchange, actions.sign(GatewayServer.form(exchange)).toString());
            }
        });
        server.createContext("/umsnotify", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                GatewayServer.reply(exchange, actions.cardSale(GatewayServer.form(exchange)).toString());
            }
        });
    }

    /** The signature of a merchant's request: only merchants (shopid) of the gateway's accounts are signed for. */
    JsonObject sign(Map<String, String> form) {
        JsonObject reply = new JsonObject();
        String mid = form.get("billsMID");
        boolean known = false;
        for (JsonElement account : accounts) {
            JsonElement shop = account.getAsJsonObject().get("shopid");
            known |= shop != null && shop.getAsString().equals(mid);
        }
        try {
            JsonObject value = JsonParser.parseString(form.get("signValue")).getAsJsonObject();
            if (!known || !value.has("billsMID") || !value.get("billsMID").getAsString().equals(mid)) {
                reply.addProperty("errCode", 1);
                reply.addProperty("errInfo", "商户未开通收单服务：" + mid);
                return reply;
            }
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(key);
            signer.update(canonical(value).getBytes(StandardCharsets.UTF_8));
            reply.addProperty("errCode", 0);
            reply.addProperty("errInfo", "成功");
            reply.addProperty("sign", Base64.getEncoder().encodeToString(signer.sign()));
        } catch (Exception e) {
            reply.addProperty("errCode", 2);
            reply.addProperty("errInfo", "签名数据有误：" + e.getMessage());
        }
        return reply;
    }

    /** The fields of a signValue as the signature covers them: key=value pairs sorted by key, joined with '&'. */
    static String canonical(JsonObject value) {
        Map<String, String> sorted = new TreeMap<String, String>();
        for (Map.Entry<String, JsonElement> entry : value.entrySet()) {
            sorted.put(entry.getKey(), entry.getValue().getAsString());
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
        }
        return text.toString();
    }

    /** A card (or, with its wallet's targetSys, QR: pay type 88) sale finished at the payment platform: the placed waybill (by its seqno, sent as the order memo) is paid. */
    JsonObject cardSale(Map<String, String> form) {
        for (JsonObject order : gateway.getOrders().values()) {
            if (order.has("seqno") && order.get("seqno").getAsString().equals(form.get("memo"))
                    && order.get("mer_order_id").getAsString().equals(form.get("merOrderId"))
                    && "04".equals(order.get("status").getAsString())) {
                String amount = new BigDecimal(form.get("amount")).movePointLeft(2).toPlainString();
                JsonObject sale = SignForActions.pay(gateway, order, form.get("targetSys") == null ? "02" : "88", form.get("refId"), amount,
                        order.get("sign_memo").getAsString());
                sale.addProperty("vouch_no", form.get("voucherNo"));
                sale.addProperty("card_no", form.get("pAccount"));
                sale.addProperty("ums_order_id", form.get("orderId"));
                sale.addProperty("mer_id", form.get("merchantId"));
                sale.addProperty("term_id", form.get("termId"));
                return GatewayServer.result("0", "已签收");
            }
        }
        return GatewayServer.result("1", "没有待支付的运单：" + form.get("merOrderId"));
    }
}
