// Stands in for the weather service the app was written for, which no longer answers.
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherServer {
    private static final String[] KEYS = {"city", "lat", "lon", "condition", "temp", "low", "high",
            "windSpeed", "windDirection", "visibility", "sunrise", "sunset"};

    public static void main(String[] args) throws IOException {
        List<String[]> places = Files.readAllLines(Path.of("stubs/weather/places.csv")).stream()
                .skip(1).filter(l -> !l.isBlank()).map(l -> l.split(";")).toList();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8095), 0);
        server.createContext("/weather", ex -> {
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            int code = 200;
            String body;
            try {
                body = json(nearest(places, Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon"))));
            } catch (RuntimeException e) {
                code = 400;
                body = "{\"error\":\"lat and lon must be numbers\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    // Largest cosine of the central angle is the shortest great-circle distance.
    private static String[] nearest(List<String[]> places, double lat, double lon) {
        String[] best = null;
        double bestCos = -2;
        double p1 = Math.toRadians(lat);
        for (String[] place : places) {
            double p2 = Math.toRadians(Double.parseDouble(place[1]));
            double dl = Math.toRadians(Double.parseDouble(place[2]) - lon);
            double cos = Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(dl);
            if (cos > bestCos) {
                bestCos = cos;
                best = place;
            }
        }
        return best;
    }

    private static String json(String[] place) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < KEYS.length; i++) {
            String v = place[i].replace("\\", "\\\\").replace("\"", "\\\"");
            sb.append(i == 0 ? "" : ",").append('"').append(KEYS[i]).append("\":\"").append(v).append('"');
        }
        return sb.append('}').toString();
    }
}
