/*
 * Base for Volley requests that may carry HTTP basic credentials and a JSON body. Subclasses
 * supply parseNetworkResponse. Headers and body are built from the constructor's values when
 * Volley sends the request, and the parsed result goes to an optional listener.
 */
package com.quavaren.volley;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * A request that sends HTTP basic authentication when it has an AuthInfo, and an optional JSON
 * body.
 */
public abstract class AuthRequest<T> extends Request<T> {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final AuthInfo _authInfo;
    private final String _body;
    private final Response.Listener<T> _listener;

    public AuthRequest(int method, String url, AuthInfo authInfo, String body,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        _authInfo = authInfo;
        _body = body;
        _listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Copies the parent's headers into a mutable map, since Volley's base implementation
        // returns an empty map that cannot be changed.
        Map<String, String> headers = new HashMap<>(super.getHeaders());
        if (_authInfo != null) {
            // Credentials "u:p" encode to "Basic dTpw"; NO_WRAP keeps line breaks out of the
            // header value, and without AuthInfo no header is added.
            String credentials = _authInfo.username + ":" + _authInfo.password;
            headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(UTF_8), Base64.NO_WRAP));
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // A null body sends no payload.
        return _body != null ? _body.getBytes(UTF_8) : null;
    }

    @Override
    protected void deliverResponse(T response) {
        // With a null listener the result is dropped.
        if (_listener != null) {
            _listener.onResponse(response);
        }
    }

    /**
     * Holds the user name and password for the Authorization header, with final fields.
     */
    public static class AuthInfo {
        public final String username;
        public final String password;

        public AuthInfo(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }
}
