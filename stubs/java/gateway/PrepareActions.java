// Stand-in for the gateway's payout (P092, P093) and password change (P028) actions, on the gateway's in-memory orders and accounts.
package gateway;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Map;

public class PrepareActions {

    public static void register(final GatewayServer gateway) {
        gateway.addAction("P092", new GatewayServer.Action() {
            @Override
            public JsonObject handle(Map<String, String> request) {
                return payout(gateway, request);
            }
        });
        gateway.addAction("P093", new GatewayServer.Action() {
            @Override
            public JsonObject handle(Map<String, String> request) {
                return payoutStatus(gateway, request);
            }
        });
        gateway.addAction("P028", new GatewayServer.Action() {
            @Override
            public JsonObject handle(Map<String, String> request) {
                return editPassword(gateway, request);
            }
        });
    }

    /** Pays an unpaid payout waybill ("08") to the given account; the bank refuses an account number that fails the Luhn check. */
    static JsonObject payout(GatewayServer gateway, Map<String, String> request) {
        JsonObject order = gateway.getOrders().get(request.get("itemid"));
        if (order == null) {
            return GatewayServer.result("1", "运单不存在：" + request.get("itemid"));
        }
        if (!"08".equals(order.get("status").getAsString())) {
            return GatewayServer.result("2", "该订单不是待代付订单");
        }
        String amount = request.get("tranAmt");
        if (amount == null || new BigDecimal(amount).compareTo(order.get("money").getAsBigDecimal()) != 0) {
            return GatewayServer.result("3", "代付金额与订单不符");
        }
        boolean paid = luhn(request.get("rcvAcctNo"));
        order.addProperty("payout_transid", GatewayServer.now("yyyyMMddHHmmss") + request.get("id_message"));
        order.addProperty("payout_time", String.valueOf(System.currentTimeMillis()));
        order.addProperty("payout_status", paid ? "0" : "2");
        order.addProperty("payout_account", request.get("rcvAcctNo"));
        order.addProperty("payout_name", request.get("rcvAcctName"));
        order.addProperty("payout_memo", request.get("memo"));
        if (paid) {
            order.addProperty("status", "09");
        }
        return GatewayServer.result("0", "代付已受理");
    }

    /** The payout recorded on the waybill: status 0 paid, 1 not yet known, 2 refused by the bank. */
    static JsonObject payoutStatus(GatewayServer gateway, Map<String, String> request) {
        JsonObject reply = new JsonObject();
        JsonObject order = gateway.getOrders().get(request.get("itemid"));
        if (gateway.getAccountByEmployee(request.get("employeeid")) == null) {
            reply.addProperty("code", 3);
            reply.addProperty("msg", "请重新登录");
            return reply;
        }
        if (order == null || !order.has("payout_status")) {
            reply.addProperty("code", 1);
            reply.addProperty("msg", "无代付记录：" + request.get("itemid"));
            return reply;
        }
        reply.addProperty("code", 0);
        reply.addProperty("msg", "查询成功");
        reply.addProperty("timestamp", order.get("payout_time").getAsString());
        reply.addProperty("transid", order.get("payout_transid").getAsString());
        reply.addProperty("status", order.get("payout_status").getAsString());
        return reply;
    }

    static JsonObject editPassword(GatewayServer gateway, Map<String, String> request) {
        JsonObject account = gateway.getAccountByEmployee(request.get("account"));
        if (account == null) {
            return GatewayServer.result("1", "用户不存在");
        }
        if (!GatewayServer.passwordMd5(account).equals(request.get("oldpassword"))) {
            return GatewayServer.result("2", "原密码错误");
        }
        account.addProperty("password_md5", request.get("newpassword"));
        return GatewayServer.result("0", "密码修改成功");
    }

    static boolean luhn(String number) {
        if (number == null || !number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }
}
