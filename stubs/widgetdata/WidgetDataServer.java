// Stand-in for the widget-data server (not reachable here): a small HTTP server on 127.0.0.1 that
// answers the widget's two requests from widget-data.json.
package widgetdata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class WidgetDataServer {
    private final HttpServer server;
    private final JSONObject data;
    private final AtomicInteger requests = new AtomicInteger();

    /** Starts on the port given, or on a free one for 0. */
    public WidgetDataServer(int port) throws IOException, JSONException {
        try (InputStream in = WidgetDataServer.class.getResourceAsStream("widget-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/data/api/v4/widgetData.css", this::handle);
        server.createContext("/api/v4/api.php", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** How many requests it has answered. */
    public int requests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        int status = 200;
        String body = "";
        try {
            if (exchange.getRequestURI().getPath().endsWith(".css")) {
                body = new JSONObject().put("pollutants", data.getJSONArray("pollutants")).toString();
            } else {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                if (!"point".equals(query.get("requestType")) || !query.containsKey("lat") || !query.containsKey("lng")) {
                    status = 400;
                } else {
                    JSONObject station = station(query);
                    if (station == null)
                        status = 404;
                    else
                        body = new JSONObject().put("measurements", station.getJSONArray("measurements")).toString();
                }
            }
        } catch (JSONException | NumberFormatException e) {
            status = 400;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The station whose code is oogs, else the nearest one, within radius km when it is given. */
    private JSONObject station(Map<String, String> query) throws JSONException {
        double lat = Double.parseDouble(query.get("lat"));
        double lng = Double.parseDouble(query.get("lng"));
        JSONArray stations = data.getJSONArray("stations");
        JSONObject nearest = null;
        double nearestKm = Double.MAX_VALUE;
        for (int i = 0; i < stations.length(); i++) {
            JSONObject station = stations.getJSONObject(i);
            if (query.containsKey("oogs")) {
                if (station.getString("code").equals(query.get("oogs")))
                    return station;
                continue;
            }
            double km = km(lat, lng, station.getDouble("lat"), station.getDouble("lng"));
            if (km < nearestKm) {
                nearest = station;
                nearestKm = km;
            }
        }
        if (query.containsKey("radius") && nearestKm > Double.parseDouble(query.get("radius")))
            return null;
        return nearest;
    }

    /** Great-circle distance. */
    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null)
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        return query;
    }
}
