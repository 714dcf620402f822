// Stand-in for the gateway's actions behind the SDK calls that the app's screens do not use: the return-goods
// query (returnquery) over the sales the gateway recorded, the split payment of an e-bill (P074 places the next
// part, 007 is a part's cash upload) and the batch pay result (P090) over the orders placed by the caller's shop.
// E-bills and return waybills are seeded from sdk-orders.json into the gateway's orders.
package gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class SdkActions {

    public static void register(final GatewayServer gateway) throws Exception {
        for (JsonElement e : JsonParser.parseString(gateway.read("sdk-orders.json")).getAsJsonArray()) {
            gateway.getOrders().put(e.getAsJsonObject().get("itemid").getAsString(), e.getAsJsonObject());
        }
        gateway.addAction("returnquery", new GatewayServer.Action() {
            @Override
            public JsonObject handle(Map<String, String> request) {
                return returnQuery(gateway, request);
            }
        });
        gateway.addAction("P074", new GatewayServer.Action() {
            @Override
            public JsonObject handle(Map<String, String> request) {
                return splitQuery(gateway, request);
            }
        });
        gateway.addAction("007", new GatewayServer.Action() {
            @Override
            public JsonObject handle(Map<String, String> request) {
                return splitUpload(gateway, request);
            }
        });
        gateway.addAction("P090", new GatewayServer.Action() {
            @Override
            public JsonObject handle(Map<String, String> request) {
                return batchPayResult(gateway, request);
            }
        });
    }

    /** The original sale of a return waybill, as the refund needs it (all values strings). */
    static JsonObject returnQuery(GatewayServer gateway, Map<String, String> request) {
        if (gateway.getAccountByEmployee(request.get("employeeid")) == null) {
            return GatewayServer.result("3", "请重新登录");
        }
        JsonObject ret = gateway.getOrders().get(request.get("itemid"));
        if (ret == null || !ret.has("orig_itemid")) {
            return GatewayServer.result("1", "退货单不存在：" + request.get("itemid"));
        }
        String origItemid = ret.get("orig_itemid").getAsString();
        JsonObject sale = null;
        for (JsonObject s : gateway.getSales()) {
            if (origItemid.equals(StatActions.text(s, "itemid")) && "01".equals(StatActions.text(s, "trans_type"))) {
                sale = s;
            }
        }
        if (sale == null) {
            return GatewayServer.result("2", "原运单没有支付记录：" + origItemid);
        }
        JsonObject reply = GatewayServer.result("0", "查询成功");
        String seqno = GatewayServer.now("yyyyMMdd") + String.format("%08d", SignForActions.serial.incrementAndGet());
        reply.add("itemid", ret.get("itemid"));
        reply.add("amount", sale.get("amount"));
        reply.addProperty("mer_order_id", GatewayServer.now("yyyyMMdd-") + seqno);
        reply.addProperty("seqno", seqno);
        reply.add("orig_paytype", sale.get("pay_type"));
        reply.add("ums_order_id_orig", sale.get("ums_order_id"));
        reply.add("mer_order_id_orig", sale.get("mer_order_id"));
        reply.addProperty("orig_date", StatActions.text(sale, "trans_time").substring(0, 8));
        reply.addProperty("orig_itemid", origItemid);
        reply.add("orig_cardno", sale.get("card_no"));
        reply.add("orig_refno", sale.get("ref_no"));
        reply.add("liquidate_tenantno", sale.get("mer_id"));
        reply.add("liquidate_posno", sale.get("term_id"));
        return reply;
    }

    /** Places the next part of an e-bill: the amount asked for (or what is left unpaid) under item id bill_seq. */
    static JsonObject splitQuery(GatewayServer gateway, Map<String, String> request) {
        if (gateway.getAccountByEmployee(request.get("employeeid")) == null) {
            return GatewayServer.result("3", "请重新登录");
        }
        String itemid = request.get("itemid");
        JsonObject bill = gateway.getOrders().get(itemid);
        if (bill == null || !bill.has("cansplit")) {
            return GatewayServer.result("1", "电子账单不存在：" + itemid);
        }
        BigDecimal left = new BigDecimal(bill.get("money").getAsString()).subtract(paid(gateway, bill));
        if (left.signum() <= 0) {
            return GatewayServer.result("2", "电子账单已结清：" + itemid);
        }
        String money = request.get("money");
        BigDecimal amount = StatActions.isEmpty(money) ? left : new BigDecimal(money);
        if (amount.signum() <= 0 || amount.compareTo(left) > 0) {
            return GatewayServer.result("4", "分笔金额应在0到" + left.toPlainString() + "元之间");
        }
        JsonObject memo = new JsonObject();
        memo.add("cansplit", bill.get("cansplit"));
        JsonObject reply = GatewayServer.result("0", "查询成功");
        reply.addProperty("memo", memo.toString());
        if ("true".equals(bill.get("cansplit").getAsString())) {
            if (!bill.has("parts")) {
                bill.add("parts", new JsonArray());
            }
            String billSeq = String.valueOf(bill.getAsJsonArray("parts").size() + 1);
            JsonObject part = new JsonObject();
            part.addProperty("itemid", itemid + "_" + billSeq);
            part.addProperty("status", "04");
            SignForActions.place(gateway, part, request, "04", amount.toPlainString());
            gateway.getOrders().put(part.get("itemid").getAsString(), part);
            bill.getAsJsonArray("parts").add(part.get("itemid"));
            reply.addProperty("bill_seq", billSeq);
            reply.add("mer_order_id", part.get("mer_order_id"));
            reply.add("seqno", part.get("seqno"));
            reply.add("money", part.get("amount"));
        }
        return reply;
    }

    /** The cash upload of a placed e-bill part; the e-bill is paid once its parts cover it. */
    static JsonObject splitUpload(GatewayServer gateway, Map<String, String> request) {
        if (gateway.getAccountByEmployee(request.get("employeeid")) == null) {
            return GatewayServer.result("3", "请重新登录");
        }
        JsonObject part = gateway.getOrders().get(request.get("itemid"));
        if (part == null || !"04".equals(part.get("status").getAsString()) || !part.has("seqno")
                || !part.get("seqno").getAsString().equals(request.get("seqno"))) {
            return GatewayServer.result("4", "分笔订单未下单或已支付：" + request.get("itemid"));
        }
        SignForActions.pay(gateway, part, "01", request.get("refno"), request.get("money"), request.get("memo"));
        String itemid = part.get("itemid").getAsString();
        JsonObject bill = gateway.getOrders().get(itemid.substring(0, itemid.lastIndexOf('_')));
        if (paid(gateway, bill).compareTo(new BigDecimal(bill.get("money").getAsString())) >= 0) {
            bill.addProperty("status", "03");
        }
        return GatewayServer.result("0", "支付成功");
    }

    private static BigDecimal paid(GatewayServer gateway, JsonObject bill) {
        BigDecimal paid = BigDecimal.ZERO;
        if (bill.has("parts")) {
            for (JsonElement id : bill.getAsJsonArray("parts")) {
                JsonObject part = gateway.getOrders().get(id.getAsString());
                if ("03".equals(part.get("status").getAsString())) {
                    paid = paid.add(new BigDecimal(part.get("amount").getAsString()));
                }
            }
        }
        return paid;
    }

    /**
     * The orders that the shop's employees placed between the two days (yyyyMMdd), with their pay state: 01 nothing
     * to pay, 02 unpaid, 03 paid; "status" picks one state, empty means all. Page "pageno" (from 0) of "pagesize".
     */
    static JsonObject batchPayResult(GatewayServer gateway, Map<String, String> request) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject order : gateway.getOrders().values()) {
            JsonObject account = gateway.getAccountByEmployee(StatActions.text(order, "employeeid"));
            String seqno = StatActions.text(order, "seqno");
            if (account == null || !StatActions.text(account, "shopid").equals(request.get("id_shop")) || seqno.length() < 8
                    || seqno.substring(0, 8).compareTo(request.get("start_date")) < 0
                    || seqno.substring(0, 8).compareTo(request.get("end_date")) > 0) {
                continue;
            }
            String state = "03".equals(StatActions.text(order, "status")) ? "03"
                    : new BigDecimal(order.get("amount").getAsString()).signum() == 0 ? "01" : "02";
            if (StatActions.isEmpty(request.get("status")) || state.equals(request.get("status"))) {
                JsonObject record = new JsonObject();
                record.add("itemid", order.get("itemid"));
                record.add("money", order.get("amount"));
                record.addProperty("status", state);
                record.addProperty("seqno", seqno);
                record.addProperty("refno", StatActions.text(order, "refno"));
                record.addProperty("trans_time", StatActions.text(order, "trans_time"));
                found.add(record);
            }
        }
        Collections.sort(found, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return a.get("seqno").getAsString().compareTo(b.get("seqno").getAsString());
            }
        });
        int size = Integer.parseInt(request.get("pagesize"));
        int from = Math.min(found.size(), Integer.parseInt(request.get("pageno")) * size);
        JsonArray page = new JsonArray();
        for (JsonObject record : found.subList(from, Math.min(found.size(), from + size))) {
            page.add(record);
        }
        return StatActions.reply(found.size(), page);
    }
}
