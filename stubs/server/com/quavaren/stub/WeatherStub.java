/*
 * Part of the stub server (see StubServer): the current-weather API the weather panel asks
 * (GET /data/2.5/weather?lat=..&lon=..&appid=..). The answer is computed from the position:
 * the nearest city of a small table, a temperature falling with the latitude, and the sky that
 * goes with it. Icons are files of the sample station (openweathermap.org/img/w/).
 */
package com.quavaren.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Checks the path, a non-empty appid and numeric lat and lon in that order, answering 404, 401 or
 * 400 at the first failure; otherwise current names the city with the smallest squared degree
 * difference, without wrapping longitude, and fills in the JSON.
 */
class WeatherStub implements StubServer.Route {
    private static final Object[][] CITIES = {
            {5128581L, "New York", 40.71, -74.01},
            {4887398L, "Chicago", 41.85, -87.65},
            {5368361L, "Los Angeles", 34.05, -118.24},
            {4164138L, "Miami", 25.77, -80.19},
            {5879400L, "Anchorage", 61.22, -149.90},
            {2643743L, "London", 51.51, -0.13},
            {2147714L, "Sydney", -33.87, 151.21},
            {3451190L, "Rio de Janeiro", -22.91, -43.18},
    };

    WeatherStub() {
    }

    @Override
    public String[] hosts() {
        return new String[] {"api.openweathermap.org"};
    }

    @Override
    public void handle(HttpExchange exchange, String host, String path) throws IOException {
        int q = path.indexOf('?');
        Map<String, String> query = parseQuery(q < 0 ? "" : path.substring(q + 1));
        if (!path.startsWith("/data/2.5/weather")) {
            StubServer.send(exchange, 404, "application/json", "{\"cod\":\"404\",\"message\":\"Internal error\"}");
            return;
        }
        if (query.get("appid") == null || query.get("appid").isEmpty()) {
            StubServer.send(exchange, 401, "application/json", "{\"cod\":401,\"message\":\"Invalid API key.\"}");
            return;
        }
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            StubServer.send(exchange, 400, "application/json", "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}");
            return;
        }
        StubServer.send(exchange, 200, "application/json", current(lat, lon));
    }

    /** The current weather at a position, in the API's shape. */
    static String current(double lat, double lon) {
        Object[] city = CITIES[0];
        double best = Double.MAX_VALUE;
        for (Object[] c : CITIES) {
            double dLat = lat - (Double) c[2];
            double dLon = lon - (Double) c[3];
            double d = dLat * dLat + dLon * dLon;
            if (d < best) {
                best = d;
                city = c;
            }
        }
        double celsius = 30 - 0.6 * Math.abs(lat);
        String icon;
        String main;
        String description;
        if (celsius < 0) {
            icon = "13d";
            main = "Snow";
            description = "light snow";
        } else if (celsius < 12) {
            icon = "04d";
            main = "Clouds";
            description = "broken clouds";
        } else if (celsius < 22) {
            icon = "02d";
            main = "Clouds";
            description = "few clouds";
        } else {
            icon = "01d";
            main = "Clear";
            description = "clear sky";
        }
        // The id is always 800, which the real API uses only for a clear sky, and units is
        // ignored, so temp is always Kelvin.
        return String.format(Locale.US, "{\"coord\":{\"lon\":%.2f,\"lat\":%.2f},"
                        + "\"weather\":[{\"id\":800,\"main\":\"%s\",\"description\":\"%s\",\"icon\":\"%s\"}],"
                        + "\"main\":{\"temp\":%.2f,\"humidity\":60},\"id\":%d,\"name\":\"%s\",\"cod\":200}",
                lon, lat, main, description, icon, celsius + 273.15, (Long) city[0], city[1]);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }
}
