// Stand-in for the older app server at the app's UrlBase (/dhjt/): plain form posts (id_shop, id_mobile,
// id_message, id_ref, action and the action's fields) answered in JSON from the gateway's state. Its login takes the
// password's MD5 in upper-case hex; its other actions are the gateway's own (quickquery places a quick sign-for).
package gateway;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;

public class LegacyActions {

    public static void register(final GatewayServer gateway, HttpServer server) {
        server.createContext("/dhjt/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                GatewayServer.reply(exchange, answer(gateway, GatewayServer.form(exchange)).toString());
            }
        });
    }

    static JsonObject answer(GatewayServer gateway, Map<String, String> request) {
        String action = request.get("action");
        if ("login".equals(action)) {
            String password = request.get("password");
            request.put("password", password == null ? null : password.toLowerCase());
            return gateway.login(request);
        }
        GatewayServer.Action handler = gateway.getAction(action);
        return handler == null ? GatewayServer.result("97", "不支持的交易：" + action) : handler.handle(request);
    }
}
