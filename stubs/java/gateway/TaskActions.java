// Stand-in for the task and map side services: the task server (T074 XML, at /task), the address-to-coordinates
// service (/LbsWebService/addressToCoorAction), answering from stubs/gateway/tasks.json and geo.json, and the
// gateway's problem-parcel upload (action P005).
package gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class TaskActions {
    private static final String[] TASK_FIELDS = {"orderno", "status", "orderdate", "address", "people", "peopletel"};

    private final GatewayServer gateway;
    private final JsonArray tasks;
    private final JsonArray places;

    private TaskActions(GatewayServer gateway) throws IOException {
        this.gateway = gateway;
        tasks = JsonParser.parseString(gateway.read("tasks.json")).getAsJsonArray();
        places = JsonParser.parseString(gateway.read("geo.json")).getAsJsonArray();
    }

    public static void register(GatewayServer gateway, HttpServer server) throws IOException {
        final TaskActions actions = new TaskActions(gateway);
        gateway.addAction("P005", new GatewayServer.Action() {
            @Override
            public JsonObject handle(Map<String, String> request) {
                return actions.uploadProblem(request);
            }
        });
        server.createContext("/task", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                GatewayServer.reply(exchange, actions.taskList(GatewayServer.form(exchange)));
            }
        });
        server.createContext("/LbsWebService/addressToCoorAction", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                GatewayServer.reply(exchange, actions.geocode(GatewayServer.form(exchange).get("src.address")).toString());
            }
        });
    }

    JsonObject uploadProblem(Map<String, String> request) {
        if (gateway.getAccountByEmployee(request.get("employeeid")) == null) {
            return GatewayServer.result("3", "请重新登录");
        }
        JsonObject order = gateway.getOrders().get(request.get("itemid"));
        if (order == null) {
            return GatewayServer.result("1", "运单不存在：" + request.get("itemid"));
        }
        if ("03".equals(order.get("status").getAsString())) {
            return GatewayServer.result("2", "此单已签收，不可报送问题件");
        }
        String code = request.get("code");
        if (code == null || code.isEmpty()) {
            return GatewayServer.result("4", "请选择问题件类型");
        }
        order.addProperty("problem_code", code);
        order.addProperty("problem_memo", request.get("memo"));
        return GatewayServer.result("0", "报送成功");
    }

    /** The courier's tasks of a date range and status (-1 = all), one page of them, as T074 XML. */
    String taskList(Map<String, String> form) {
        try {
            String context = form.get("context");
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(context.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            String signed = context.replaceFirst("^<\\?xml[^>]*\\?>", "").replaceFirst("<mac>[^<]*</mac>", "");
            if (!GatewayServer.md5(signed).toUpperCase().equals(text(root, "mac"))) {
                return taskReply("A1", "MAC校验失败", null);
            }
            if (gateway.getAccountByEmployee(text(root, "employno")) == null) {
                return taskReply("A2", "员工不存在", null);
            }
            String begin = text(root, "begindate");
            String end = text(root, "enddate");
            String status = text(root, "status");
            List<JsonObject> found = new ArrayList<JsonObject>();
            for (JsonElement e : tasks) {
                JsonObject task = e.getAsJsonObject().deepCopy();
                Calendar day = Calendar.getInstance();
                day.add(Calendar.DAY_OF_MONTH, -task.get("day").getAsInt());
                String date = new SimpleDateFormat("yyyyMMdd").format(day.getTime());
                task.addProperty("orderdate", date);
                if (task.get("employno").getAsString().equals(text(root, "employno")) && date.compareTo(begin) >= 0
                        && date.compareTo(end) <= 0 && ("-1".equals(status) || status.equals(task.get("status").getAsString()))) {
                    found.add(task);
                }
            }
            int size = Integer.parseInt(text(root, "record"));
            int from = Math.min((Integer.parseInt(text(root, "page")) - 1) * size, found.size());
            return taskReply("00", "成功", found.subList(from, Math.min(from + size, found.size())));
        } catch (Exception e) {
            return taskReply("A3", "请求格式错误", null);
        }
    }

    private static String taskReply(String code, String msg, List<JsonObject> page) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction><transaction_header>"
                + "<version>1.0</version><transtype>T074</transtype><response_code>" + code + "</response_code><response_msg>"
                + msg + "</response_msg></transaction_header><transaction_body>");
        if (page != null) {
            xml.append("<record>").append(page.size()).append("</record>");
            for (String field : TASK_FIELDS) {
                xml.append('<').append(field).append('>');
                for (int i = 0; i < page.size(); i++) {
                    xml.append(i == 0 ? "" : ";").append(page.get(i).get(field).getAsString());
                }
                xml.append("</").append(field).append('>');
            }
        }
        return xml.append("</transaction_body></transaction>").toString();
    }

    private static String text(Element root, String name) {
        return root.getElementsByTagName(name).item(0).getTextContent().trim();
    }

    /** The coordinates of the most precise known place that the address names; empty when none. */
    JsonObject geocode(String address) {
        JsonObject best = null;
        for (JsonElement e : places) {
            JsonObject place = e.getAsJsonObject();
            String name = place.get("place").getAsString();
            if (address != null && address.contains(name)
                    && (best == null || name.length() > best.get("place").getAsString().length())) {
                best = place;
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("latitude", best == null ? "" : best.get("latitude").getAsString());
        reply.addProperty("longitude", best == null ? "" : best.get("longitude").getAsString());
        return reply;
    }
}
