// Stand-in for the Meldelix ad server, for tests and the example: it serves on 127.0.0.1 at a free
// port, answers GET /ad?slot=... with the line item its caller set for that slot (a fresh
// impressionId each time) or {"ad": null}, and keeps every event POSTed to /events.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServerStub {
    private final HttpServer server;
    private final Map<String, JSONObject> lineItems = new ConcurrentHashMap<>();
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();

    public AdServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ad", exchange -> {
            String slot = "";
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                if (pair.startsWith("slot=")) {
                    slot = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
                }
            }
            JSONObject lineItem = lineItems.get(slot);
            try {
                Object ad = lineItem == null ? JSONObject.NULL
                        : new JSONObject(lineItem.toString()).put("impressionId", UUID.randomUUID().toString());
                respond(exchange, new JSONObject().put("ad", ad).toString());
            } catch (Exception e) {
                respond(exchange, "{\"ad\": null}");
            }
        });
        server.createContext("/events", exchange -> {
            try {
                events.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IOException(e);
            }
            respond(exchange, "{}");
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The line item served for the slot; null serves no ad. */
    public void setLineItem(String slot, JSONObject lineItem) {
        if (lineItem == null) {
            lineItems.remove(slot);
        } else {
            lineItems.put(slot, lineItem);
        }
    }

    /** The events received so far, in order. */
    public List<JSONObject> getEvents() {
        return new ArrayList<>(events);
    }

    public void stop() {
        server.stop(0);
    }

    private static void respond(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
