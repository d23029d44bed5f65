// Stand-in for the Cast Companion Library's CastConfiguration and its Builder.
package com.google.android.libraries.cast.companionlibrary.cast;

public class CastConfiguration {
    private final String _applicationId;

    private CastConfiguration(String applicationId) {
        _applicationId = applicationId;
    }

    public String getApplicationId() {
        return _applicationId;
    }

    public static class Builder {
        private final String _applicationId;

        public Builder(String applicationId) {
            _applicationId = applicationId;
        }

        /** There is no Wi-Fi session to reconnect to here, so this changes nothing. */
        public Builder enableWifiReconnection() {
            return this;
        }

        public CastConfiguration build() {
            return new CastConfiguration(_applicationId);
        }
    }
}
