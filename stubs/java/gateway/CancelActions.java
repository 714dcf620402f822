// Stand-in for the gateway's record of cancelled sales: the app's cancel upload after the payment plugin cancelled a
// card or QR sale (cancel, quickcancel, mergecancel; with the cancel's reference and voucher numbers), which the SDK's
// quick cancel query also asks with the waybill alone. The waybill's last sale gets its cancel record (trans_type 02)
// and the waybill is unpaid again.
package gateway;

import com.google.gson.JsonObject;

import java.util.Map;

public class CancelActions {

    public static void register(final GatewayServer gateway) {
        GatewayServer.Action cancel = new GatewayServer.Action() {
            @Override
            public JsonObject handle(Map<String, String> request) {
                return cancel(gateway, request);
            }
        };
        gateway.addAction("cancel", cancel);
        gateway.addAction("quickcancel", cancel);
        gateway.addAction("mergecancel", cancel);
    }

    static JsonObject cancel(GatewayServer gateway, Map<String, String> request) {
        if (gateway.getAccountByEmployee(request.get("employeeid")) == null) {
            return GatewayServer.result("3", "请重新登录");
        }
        String refno = request.get("refno");
        JsonObject sale = null;
        boolean cancelled = false;
        for (JsonObject s : gateway.getSales()) {
            if (!request.get("itemid").equals(StatActions.text(s, "itemid"))) {
                continue;
            }
            if ("01".equals(StatActions.text(s, "trans_type")) && (refno == null || refno.equals(StatActions.text(s, "ref_no")))) {
                sale = s;
                cancelled = false;
            } else if (sale != null && StatActions.text(sale, "seqno").equals(StatActions.text(s, "seqno"))) {
                cancelled = true;
            }
        }
        if (sale == null) {
            return GatewayServer.result("1", "没有可撤销的交易：" + request.get("itemid"));
        }
        if (cancelled) {
            return GatewayServer.result("2", "该笔交易已撤销：" + request.get("itemid"));
        }
        JsonObject record = sale.deepCopy();
        record.addProperty("trans_type", "02");
        record.addProperty("ref_no", value(request, "cancelrefno", StatActions.text(sale, "ref_no")));
        record.addProperty("vouch_no", value(request, "cancelposno", StatActions.text(sale, "vouch_no")));
        record.addProperty("trans_time", value(request, "canceldatetime", GatewayServer.now("yyyyMMddHHmmss")));
        gateway.recordSale(record);
        JsonObject order = gateway.getOrders().get(request.get("itemid"));
        if (order != null) {
            order.addProperty("status", "04");
        }
        JsonObject reply = GatewayServer.result("0", "撤销成功");
        reply.add("record", record);
        return reply;
    }

    private static String value(Map<String, String> request, String key, String otherwise) {
        String value = request.get(key);
        return value == null || value.isEmpty() ? otherwise : value;
    }
}
