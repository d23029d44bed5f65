// Stand-in for Play services' LocationServices and its fused location provider. This machine has no GPS:
// listeners get the position set in the "settings" preferences (com.quavaren.wallaby.STUB_LATITUDE and
// STUB_LONGITUDE, as decimal strings), or a fixed default position.
package com.google.android.gms.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        static final String KEY_LATITUDE = "com.quavaren.wallaby.STUB_LATITUDE";
        static final String KEY_LONGITUDE = "com.quavaren.wallaby.STUB_LONGITUDE";
        static final double DEFAULT_LATITUDE = 41.8819;
        static final double DEFAULT_LONGITUDE = -87.6278;

        private final Handler _handler = new Handler(Looper.getMainLooper());
        private final Map<LocationListener, Runnable> _updates = new HashMap<>();

        public void requestLocationUpdates(final GoogleApiClient client, final LocationRequest request,
                final LocationListener listener) {
            // As in Play services, only a connected client may ask.
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            removeLocationUpdates(client, listener);
            Log.d("FusedLocationApi", "requestLocationUpdates " + request);
            Runnable update = new Runnable() {
                private int _count;

                @Override
                public void run() {
                    if (_updates.get(listener) != this || !client.isConnected()) {
                        return;
                    }
                    if (++_count >= request.getNumUpdates()) {
                        _updates.remove(listener);
                    } else {
                        // Fixes come exactly every interval on the main looper; the fastest
                        // interval and priority are ignored, and Play services delivers on the
                        // caller's looper instead.
                        _handler.postDelayed(this, request.getInterval());
                    }
                    listener.onLocationChanged(currentLocation(client.getContext()));
                }
            };
            _updates.put(listener, update);
            // The position is known at once, so the first fix comes without waiting.
            _handler.post(update);
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            Runnable update = _updates.remove(listener);
            if (update != null) {
                _handler.removeCallbacks(update);
            }
        }

        private Location currentLocation(Context context) {
            SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            double latitude = Double.parseDouble(preferences.getString(KEY_LATITUDE, String.valueOf(DEFAULT_LATITUDE)));
            double longitude = Double.parseDouble(preferences.getString(KEY_LONGITUDE, String.valueOf(DEFAULT_LONGITUDE)));
            Location location = new Location("fused");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(20f);
            location.setTime(System.currentTimeMillis());
            return location;
        }
    }
}
