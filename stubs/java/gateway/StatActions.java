// Stand-in for the gateway's history queries: P099 (one day, flat records) and P097 (a date range, records
// grouped per transaction), answered page by page from the sales the gateway recorded.
package gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StatActions {

    public static void register(final GatewayServer gateway) {
        gateway.addAction("P099", new GatewayServer.Action() {
            @Override
            public JsonObject handle(Map<String, String> request) {
                if (gateway.getAccountByEmployee(request.get("employeeid")) == null) {
                    return GatewayServer.result("3", "请重新登录");
                }
                String date = request.get("trans_date");
                List<JsonObject> records = sales(gateway, request, date, date);
                JsonArray page = new JsonArray();
                for (JsonObject sale : page(records, request)) {
                    page.add(sale.deepCopy());
                }
                return reply(records.size(), page);
            }
        });
        gateway.addAction("P097", new GatewayServer.Action() {
            @Override
            public JsonObject handle(Map<String, String> request) {
                if (gateway.getAccountByEmployee(request.get("employeeid")) == null) {
                    return GatewayServer.result("3", "请重新登录");
                }
                Map<String, JsonArray> areas = new LinkedHashMap<String, JsonArray>();
                for (JsonObject sale : sales(gateway, request, request.get("start_date"), request.get("end_date"))) {
                    String key = isEmpty(text(sale, "seqno")) ? text(sale, "itemid") : text(sale, "seqno");
                    if (!areas.containsKey(key)) {
                        areas.put(key, new JsonArray());
                    }
                    JsonObject payInfo = new JsonObject();
                    payInfo.addProperty("subitemid", text(sale, "itemid"));
                    payInfo.addProperty("amount", text(sale, "amount"));
                    payInfo.addProperty("term_id", text(sale, "term_id"));
                    payInfo.addProperty("pay_type", text(sale, "pay_type"));
                    payInfo.addProperty("ref_no", text(sale, "ref_no"));
                    payInfo.addProperty("vouch_no", text(sale, "vouch_no"));
                    payInfo.addProperty("card_no", text(sale, "card_no"));
                    payInfo.addProperty("smemo", text(sale, "memo"));
                    payInfo.addProperty("trans_time", text(sale, "trans_time"));
                    payInfo.addProperty("transtypeno", text(sale, "trans_type"));
                    payInfo.addProperty("billtype", text(sale, "sign_type"));
                    payInfo.addProperty("seqno", text(sale, "seqno"));
                    payInfo.addProperty("umsorderid", text(sale, "ums_order_id"));
                    areas.get(key).add(payInfo);
                }
                List<JsonObject> all = new ArrayList<JsonObject>();
                for (JsonArray payInfos : areas.values()) {
                    JsonObject area = new JsonObject();
                    area.add("pay_info", payInfos);
                    all.add(area);
                }
                JsonArray page = new JsonArray();
                for (JsonObject area : page(all, request)) {
                    page.add(area);
                }
                return reply(all.size(), page);
            }
        });
    }

    /** The employee's sales from the first to the last day (yyyyMMdd, either may be empty), newest first. */
    static List<JsonObject> sales(GatewayServer gateway, Map<String, String> request, String from, String to) {
        String itemid = request.get("itemid");
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject sale : gateway.getSales()) {
            String day = text(sale, "trans_time").length() >= 8 ? text(sale, "trans_time").substring(0, 8) : "";
            if (request.get("employeeid").equals(text(sale, "employeeid"))
                    && (isEmpty(itemid) || itemid.equals(text(sale, "itemid")))
                    && (isEmpty(from) || day.compareTo(from) >= 0)
                    && (isEmpty(to) || day.compareTo(to) <= 0)) {
                found.add(sale);
            }
        }
        Collections.sort(found, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return text(b, "trans_time").compareTo(text(a, "trans_time"));
            }
        });
        return found;
    }

    /** Page "pageno" (from 0) of "countperpage" entries; a query that names no page size gets them all. */
    static List<JsonObject> page(List<JsonObject> all, Map<String, String> request) {
        if (isEmpty(request.get("countperpage"))) {
            return all;
        }
        int size = Integer.parseInt(request.get("countperpage"));
        int from = Math.min(all.size(), (isEmpty(request.get("pageno")) ? 0 : Integer.parseInt(request.get("pageno"))) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    static JsonObject reply(int total, JsonArray records) {
        JsonObject reply = GatewayServer.result("0", "查询成功");
        reply.addProperty("totalcount", String.valueOf(total));
        reply.add("recordarray", records);
        return reply;
    }

    static String text(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
