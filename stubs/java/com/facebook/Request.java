// Stand-in for the Facebook SDK 3.x com.facebook.Request: a Graph API call, made for real over HTTP to
// https://graph.facebook.com (through QuavaRenVolley.rewriteUrl, which a setting points at the stub server).
// executeAsync works on another thread and calls back on the main thread, as the SDK's did.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.quavaren.volley.QuavaRenVolley;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    private final Session _session;
    private final String _graphPath;
    private final Bundle _parameters;
    private final HttpMethod _httpMethod;
    private final Callback _callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        _session = session;
        _graphPath = graphPath;
        _parameters = parameters == null ? new Bundle() : new Bundle(parameters);
        _httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        _callback = callback;
    }

    public static Request newPostRequest(Session session, String graphPath, GraphObject graphObject, Callback callback) {
        Bundle parameters = new Bundle();
        JSONObject json = graphObject.getInnerJSONObject();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            parameters.putString(key, String.valueOf(json.opt(key)));
        }
        return new Request(session, graphPath, parameters, HttpMethod.POST, callback);
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                callback.onCompleted((GraphUser) response.getGraphObject(), response);
            }
        });
    }

    /**
     * Returns nothing, unlike the SDK's executeAsync, which returns a RequestAsyncTask.
     */
    public void executeAsync() {
        final Handler handler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Response response = executeAndWait();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (_callback != null) {
                            _callback.onCompleted(response);
                        }
                    }
                });
            }
        });
    }

    public Response executeAndWait() {
        Uri.Builder query = new Uri.Builder();
        for (String key : _parameters.keySet()) {
            query.appendQueryParameter(key, String.valueOf(_parameters.get(key)));
        }
        if (_session != null && _session.getAccessToken() != null) {
            query.appendQueryParameter("access_token", _session.getAccessToken());
        }
        String params = query.build().getEncodedQuery();
        params = params == null ? "" : params;
        String url = "https://graph.facebook.com" + (_graphPath.startsWith("/") ? "" : "/") + _graphPath;
        if (_httpMethod != HttpMethod.POST) {
            url += "?" + params;
        }
        if (_session != null) {
            url = QuavaRenVolley.rewriteUrl(_session._context, url);
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(_httpMethod.name());
            if (_httpMethod == HttpMethod.POST) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(params.getBytes("UTF-8"));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in == null ? "" : read(in);
            connection.disconnect();
            JSONObject json;
            try {
                json = new JSONObject(body);
            } catch (JSONException e) {
                return new Response(null, new FacebookRequestError("HTTP " + status + ": " + body));
            }
            JSONObject error = json.optJSONObject("error");
            if (error != null) {
                return new Response(null, new FacebookRequestError(error.optString("message")));
            }
            return new Response(GraphObject.Factory.create(json), null);
        } catch (IOException e) {
            return new Response(null, new FacebookRequestError(String.valueOf(e)));
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
