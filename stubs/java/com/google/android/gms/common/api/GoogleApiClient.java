// Stand-in for Play services' GoogleApiClient: connecting always succeeds, reported on the main thread
// as the real client does.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final Context _context;
    private final List<ConnectionCallbacks> _callbacks;
    private boolean _isConnecting;
    private boolean _isConnected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        _context = context;
        _callbacks = callbacks;
    }

    public Context getContext() {
        return _context;
    }

    public void connect() {
        if (_isConnected || _isConnecting) {
            return;
        }
        _isConnecting = true;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_isConnecting) {
                    _isConnecting = false;
                    _isConnected = true;
                    for (ConnectionCallbacks callbacks : _callbacks) {
                        callbacks.onConnected(null);
                    }
                }
            }
        });
    }

    public void disconnect() {
        _isConnecting = false;
        _isConnected = false;
    }

    public boolean isConnected() {
        return _isConnected;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context _context;
        private final List<ConnectionCallbacks> _callbacks = new ArrayList<>();

        public Builder(Context context) {
            _context = context.getApplicationContext();
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            _callbacks.add(callbacks);
            return this;
        }

        /** Connecting never fails here, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * The api is ignored; Play services' build() throws unless at least one API was added, but
         * here a client builds and connects with none.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(_context, _callbacks);
        }
    }
}
