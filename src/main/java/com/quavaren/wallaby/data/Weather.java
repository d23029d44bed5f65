/*
 * Reads a weather reply's JSON: the id, the city from "name", the icon and description from the
 * first "weather" entry, and "main.temp" in kelvin, converted to whole degrees Fahrenheit.
 */
package com.quavaren.wallaby.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Weather {
    public final long    id;
    public final String  city;
    public final String  icon;
    public final String  description;
    public final int     temperature;

    public Weather(JSONObject json) throws JSONException {
        id          = json.getLong("id");
        city        = json.getString("name");
        JSONObject weather = json.getJSONArray("weather").getJSONObject(0);
        icon        = weather.getString("icon");
        description = weather.getString("description");
        temperature = kelvinToFahrenheit((float) json.getJSONObject("main").getDouble("temp"));
    }

    private static int kelvinToFahrenheit(float kelvin) {
        // Example: 300 K gives 300 * 9 / 5 - 459.67 = 80.33, which rounds to 80.
        return Math.round(kelvin * 9/5f - 459.67f);
    }
}
