/*
 * Part of the stub server (see StubServer): placeholder route, filled by its job's work.
 */
package com.quavaren.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;

class WeatherStub implements StubServer.Route {
    WeatherStub() {
    }

    @Override
    public String[] hosts() {
        return new String[] {"api.openweathermap.org"};
    }

    @Override
    public void handle(HttpExchange exchange, String host, String path) throws IOException {
        StubServer.send(exchange, 404, "text/plain", "not yet: " + host + path);
    }
}
