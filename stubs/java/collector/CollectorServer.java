// Stand-in for the monitoring agent's collector (com.welvilio): a small HTTP server on loopback that answers the
// agent's configuration request (/config/) from its settings (stubs/collector/collector.properties) and accepts
// its uploads (/upload/, gzipped JSON), unzips and keeps them in memory for a reader.
package collector;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

public class CollectorServer {

    private final Properties settings = new Properties();
    private final List<JsonObject> uploads = new ArrayList<JsonObject>();
    private int configRequests;
    private int refused;
    private int toRefuse;
    private HttpServer server;

    public CollectorServer(File dataDir) throws IOException {
        InputStream in = new FileInputStream(new File(dataDir, "collector.properties"));
        settings.load(in);
        in.close();
    }

    public CollectorServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/config/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!knownToken(exchange)) {
                    reply(exchange, 403, "{\"error\":\"unknown token\"}");
                    return;
                }
                synchronized (CollectorServer.this) {
                    configRequests++;
                }
                reply(exchange, 200, configAnswer().toString());
            }
        });
        server.createContext("/upload/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = readAll(exchange.getRequestBody());
                if (!knownToken(exchange)) {
                    reply(exchange, 403, "{\"error\":\"unknown token\"}");
                    return;
                }
                synchronized (CollectorServer.this) {
                    if (toRefuse > 0) {
                        toRefuse--;
                        refused++;
                        reply(exchange, 503, "{\"error\":\"busy\"}");
                        return;
                    }
                }
                if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
                }
                JsonObject upload = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                synchronized (CollectorServer.this) {
                    uploads.add(upload);
                }
                System.out.println("collector: upload " + summary(upload));
                reply(exchange, 200, "{\"code\":0}");
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The settings (a test may change the configuration answer: config.<field>). */
    public Properties getSettings() {
        return settings;
    }

    /** The uploads accepted so far, as the agent sent them (unzipped). */
    public synchronized List<JsonObject> getUploads() {
        return new ArrayList<JsonObject>(uploads);
    }

    public synchronized int getConfigRequests() {
        return configRequests;
    }

    public synchronized int getRefused() {
        return refused;
    }

    /** The next count uploads are refused (503), as a busy collector does (tests). */
    public synchronized void refuseUploads(int count) {
        toRefuse = count;
    }

    /** The number of items per kind in an upload, e.g. {mActivityResults=2, mNetResults=1}. */
    private static String summary(JsonObject upload) {
        StringBuilder text = new StringBuilder("{mode=" + upload.get("mUploadMode"));
        for (String key : upload.keySet()) {
            if (upload.get(key).isJsonArray() && upload.getAsJsonArray(key).size() > 0) {
                text.append(", ").append(key).append('=').append(upload.getAsJsonArray(key).size());
            }
        }
        return text.append('}').toString();
    }

    private JsonObject configAnswer() {
        JsonObject answer = new JsonObject();
        for (String key : settings.stringPropertyNames()) {
            if (!key.startsWith("config.")) {
                continue;
            }
            String value = settings.getProperty(key).trim();
            String field = key.substring("config.".length());
            if ("true".equals(value) || "false".equals(value)) {
                answer.addProperty(field, Boolean.valueOf(value));
            } else if (value.matches("-?\\d+")) {
                answer.addProperty(field, Long.valueOf(value));
            } else {
                answer.addProperty(field, value);
            }
        }
        return answer;
    }

    private boolean knownToken(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("token=")) {
                    String token = URLDecoder.decode(pair.substring(6), "UTF-8");
                    return Arrays.asList(settings.getProperty("tokens", "").split(",")).contains(token);
                }
            }
        }
        return false;
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        CollectorServer collector = new CollectorServer(new File(args.length > 0 ? args[0] : "stubs/collector"));
        int port = Integer.parseInt(collector.settings.getProperty("port"));
        collector.start(port);
        System.out.println("collector listening on 127.0.0.1:" + port);
    }
}
