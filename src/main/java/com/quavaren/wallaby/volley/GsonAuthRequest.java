/*
 * Makes an authenticated Volley request whose response body is decoded from JSON into T. The
 * constructor builds a Gson for this request, registering each GsonCustomDeserializer under the
 * type it reports. parseNetworkResponse then uses that Gson and returns either the object with
 * cache data or a ParseError.
 */
package com.quavaren.wallaby.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.quavaren.volley.AuthRequest;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Reads a JSON response into an object of the given class with Gson, using the given
 * deserializers for their types.
 */
public class GsonAuthRequest<T> extends AuthRequest<T> {
    private final Class<T> _class;
    private final Gson _gson;

    public GsonAuthRequest(Class<T> clazz, List<GsonCustomDeserializer<?>> deserializers, AuthInfo authInfo,
                           int method, String url, String body,
                           Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, authInfo, body, listener, errorListener);
        _class = clazz;
        GsonBuilder builder = new GsonBuilder();
        // A null list gives a Gson with only its built-in adapters.
        if (deserializers != null) {
            for (GsonCustomDeserializer<?> deserializer : deserializers) {
                builder.registerTypeAdapter(deserializer.getType(), deserializer);
            }
        }
        _gson = builder.create();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, falling back to UTF-8 when none is
            // named.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // Cache headers from the response let Volley's cache follow the server; an empty body
            // makes Gson return null, delivered as a successful null result.
            return Response.success(_gson.fromJson(json, _class), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonParseException | IllegalStateException e) {
            return Response.error(new ParseError(e));
        }
    }
}
