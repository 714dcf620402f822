// Stand-in for the delivery gateway's sign-for side: placing an order before payment (query, quickquery, the
// mergequery chain), the cash uploads (signfor, quicksignfor, mergesignfor), the receive-QR (CB) state (P094, P095)
// and the payer's side of a CB code (/cbpay?seqno=..., what the QR code points at, pays the order).
package gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class SignForActions {

    /** The serial numbers of the orders placed for payment, shared with SdkActions' return queries. */
    static final AtomicLong serial = new AtomicLong();

    public static void register(final GatewayServer gateway) {
        gateway.addAction("query", new GatewayServer.Action() {
            @Override
            public JsonObject handle(Map<String, String> request) {
                JsonObject order = gateway.getOrders().get(request.get("itemid"));
                JsonObject refused = refuse(gateway, request, order);
                if (refused != null) {
                    return refused;
                }
                String amount = isEmpty(request.get("actualmoney")) ? order.get("money").getAsString() : request.get("actualmoney");
                place(gateway, order, request, "01", amount);
                JsonObject reply = reply(order);
                if (!"CB".equals(request.get("paytype"))) {
                    reply.add("money", order.get("money"));
                }
                return reply;
            }
        });
        gateway.addAction("quickquery", new GatewayServer.Action() {
            @Override
            public JsonObject handle(Map<String, String> request) {
                JsonObject order = gateway.getOrders().get(request.get("itemid"));
                if (order == null) {
                    order = new JsonObject();
                    order.addProperty("itemid", request.get("itemid"));
                    order.addProperty("status", "04");
                    gateway.getOrders().put(request.get("itemid"), order);
                }
                JsonObject refused = refuse(gateway, request, order);
                if (refused != null) {
                    return refused;
                }
                place(gateway, order, request, "02", request.get("money"));
                return reply(order);
            }
        });
        gateway.addAction("mergequery", new GatewayServer.Action() {
            @Override
            public JsonObject handle(Map<String, String> request) {
                return mergeStep(gateway, request);
            }
        });
        GatewayServer.Action upload = new GatewayServer.Action() {
            @Override
            public JsonObject handle(Map<String, String> request) {
                JsonObject order = gateway.getOrders().get(request.get("itemid"));
                JsonObject refused = refuse(gateway, request, order);
                if (refused != null) {
                    return refused;
                }
                if (!order.has("seqno") || !order.get("seqno").getAsString().equals(request.get("seqno"))) {
                    return GatewayServer.result("4", "订单未下单：" + request.get("itemid"));
                }
                pay(gateway, order, "01", request.get("refno"), request.get("money"), request.get("memo"));
                return GatewayServer.result("0", "签收成功");
            }
        };
        gateway.addAction("signfor", upload);
        gateway.addAction("quicksignfor", upload);
        gateway.addAction("mergesignfor", upload);
        gateway.addAction("P094", new GatewayServer.Action() {
            @Override
            public JsonObject handle(Map<String, String> request) {
                JsonObject order = gateway.getOrders().get(request.get("itemid"));
                if (order == null || !order.has("seqno") || !order.get("seqno").getAsString().equals(request.get("seqno"))) {
                    return GatewayServer.result("1", "订单不存在：" + request.get("itemid"));
                }
                if (!"03".equals(order.get("status").getAsString())) {
                    return GatewayServer.result("2", "订单未支付");
                }
                JsonObject reply = GatewayServer.result("0", "支付成功");
                reply.add("itemid", order.get("itemid"));
                reply.add("refno", order.get("refno"));
                reply.add("money", order.get("amount"));
                reply.add("tracetime", order.get("trans_time"));
                return reply;
            }
        });
        gateway.addAction("P095", new GatewayServer.Action() {
            @Override
            public JsonObject handle(Map<String, String> request) {
                JsonObject order = gateway.getOrders().get(request.get("itemid"));
                if (order == null || !order.has("qrcode") || !"04".equals(order.get("status").getAsString())) {
                    return GatewayServer.result("1", "没有可作废的收款码订单：" + request.get("itemid"));
                }
                order.remove("qrcode");
                order.remove("seqno");
                return GatewayServer.result("0", "订单已作废");
            }
        });
    }

    /** The payer's side of a CB code: the QR text is this endpoint's URL; opening it pays the order. */
    public static HttpHandler payEndpoint(final GatewayServer gateway) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getQuery();
                String seqno = query == null ? "" : query.replace("seqno=", "");
                for (JsonObject order : gateway.getOrders().values()) {
                    if (order.has("qrcode") && seqno.equals(order.get("seqno").getAsString())
                            && "04".equals(order.get("status").getAsString())) {
                        pay(gateway, order, "88", GatewayServer.now("yyMMddHHmmss") + "N", order.get("amount").getAsString(),
                                order.get("sign_memo").getAsString());
                        GatewayServer.reply(exchange, GatewayServer.result("0", "支付成功").toString());
                        return;
                    }
                }
                GatewayServer.reply(exchange, GatewayServer.result("1", "订单不存在或已支付").toString());
            }
        };
    }

    private static JsonObject mergeStep(GatewayServer gateway, Map<String, String> request) {
        String itemid = request.get("itemid");
        JsonObject order = gateway.getOrders().get(itemid);
        JsonObject refused = refuse(gateway, request, order);
        if (refused != null) {
            return refused;
        }
        JsonArray childItems = JsonParser.parseString(request.get("childItems")).getAsJsonArray();
        JsonObject merge;
        if ("0".equals(request.get("flag"))) {
            merge = new JsonObject();
            merge.addProperty("itemid", "V" + GatewayServer.now("yyMMdd") + serial.incrementAndGet());
            merge.addProperty("status", "04");
            merge.addProperty("mergemoney", "0.00");
            merge.add("children", new JsonArray());
            gateway.getOrders().put(merge.get("itemid").getAsString(), merge);
        } else {
            merge = gateway.getOrders().get(request.get("vitemid"));
            if (merge == null || !merge.has("children") || merge.has("seqno")) {
                return GatewayServer.result("5", "合单不存在：" + request.get("vitemid"));
            }
        }
        JsonArray children = merge.getAsJsonArray("children");
        JsonElement child = JsonParser.parseString("\"" + itemid + "\"");
        if (!childItems.contains(child) || children.contains(child)) {
            return GatewayServer.result("6", "运单不在本次合单中或已合单：" + itemid);
        }
        children.add(child);
        BigDecimal money = new BigDecimal(merge.get("mergemoney").getAsString()).add(amount(order, "money")).add(amount(order, "carriage"));
        merge.addProperty("mergemoney", money.toPlainString());
        JsonObject reply;
        if ("2".equals(request.get("flag"))) {
            if (children.size() != childItems.size()) {
                return GatewayServer.result("7", "合单运单数不符：" + merge.get("itemid").getAsString());
            }
            place(gateway, merge, request, "03", merge.get("mergemoney").getAsString());
            reply = reply(merge);
            reply.add("mergemoney", merge.get("mergemoney"));
        } else {
            reply = GatewayServer.result("0", "合单成功");
        }
        reply.add("vitemid", merge.get("itemid"));
        return reply;
    }

    /** Refuses a request from an unknown employee, for an unknown waybill or for one that is not awaiting payment. */
    private static JsonObject refuse(GatewayServer gateway, Map<String, String> request, JsonObject order) {
        if (gateway.getAccountByEmployee(request.get("employeeid")) == null) {
            return GatewayServer.result("3", "请重新登录");
        }
        if (order == null) {
            return GatewayServer.result("1", "运单不存在：" + request.get("itemid"));
        }
        if (!"04".equals(order.get("status").getAsString())) {
            return GatewayServer.result("2", "运单已签收：" + request.get("itemid"));
        }
        return null;
    }

    /** Places the order for payment: a new serial number, the amount to collect and, for CB, the QR code. */
    static void place(GatewayServer gateway, JsonObject order, Map<String, String> request, String signType, String amount) {
        String seqno = GatewayServer.now("yyyyMMdd") + String.format("%08d", serial.incrementAndGet());
        order.addProperty("seqno", seqno);
        order.addProperty("mer_order_id", GatewayServer.now("yyyyMMdd-") + seqno);
        order.addProperty("amount", amount);
        order.addProperty("sign_type", signType);
        order.addProperty("employeeid", request.get("employeeid"));
        order.addProperty("sign_memo", isEmpty(request.get("memo")) ? "" : request.get("memo"));
        order.remove("qrcode");
        if ("CB".equals(request.get("paytype"))) {
            order.addProperty("qrcode", "http://127.0.0.1:" + gateway.getPort() + "/cbpay?seqno=" + seqno);
        }
    }

    private static JsonObject reply(JsonObject order) {
        JsonObject reply = order.deepCopy();
        reply.remove("children");
        reply.remove("amount");
        reply.add("money", order.get("amount"));
        reply.addProperty("code", 0);
        reply.addProperty("msg", "下单成功");
        return reply;
    }

    /** Marks the order (and a merge's waybills) paid and records the sale, which it returns. */
    static JsonObject pay(GatewayServer gateway, JsonObject order, String payType, String refno, String amount, String memo) {
        String time = GatewayServer.now("yyyyMMddHHmmss");
        order.addProperty("status", "03");
        order.addProperty("refno", refno);
        order.addProperty("trans_time", time);
        if (order.has("children")) {
            for (JsonElement child : order.getAsJsonArray("children")) {
                JsonObject childOrder = gateway.getOrders().get(child.getAsString());
                childOrder.addProperty("status", "03");
                childOrder.addProperty("refno", refno);
            }
        }
        JsonObject account = gateway.getAccountByEmployee(order.get("employeeid").getAsString());
        JsonObject sale = new JsonObject();
        sale.add("itemid", order.get("itemid"));
        sale.addProperty("amount", amount);
        sale.add("employeeid", order.get("employeeid"));
        sale.addProperty("pay_type", payType);
        sale.addProperty("ref_no", refno);
        sale.addProperty("vouch_no", "");
        sale.addProperty("card_no", "");
        sale.addProperty("memo", memo);
        sale.addProperty("trans_time", time);
        sale.addProperty("trans_type", "01");
        sale.add("sign_type", order.get("sign_type"));
        sale.add("seqno", order.get("seqno"));
        sale.addProperty("ums_order_id", "");
        sale.addProperty("mer_id", account.has("shopid") ? account.get("shopid").getAsString() : "");
        sale.addProperty("term_id", account.has("termid") ? account.get("termid").getAsString() : "");
        sale.add("mer_order_id", order.get("mer_order_id"));
        gateway.recordSale(sale);
        return sale;
    }

    private static BigDecimal amount(JsonObject order, String key) {
        return !order.has(key) || isEmpty(order.get(key).getAsString()) ? BigDecimal.ZERO : new BigDecimal(order.get(key).getAsString());
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
