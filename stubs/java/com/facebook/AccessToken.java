// Stand-in for the Facebook SDK 3.x com.facebook.AccessToken: a token string with its permissions.
package com.facebook;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccessToken {
    final String _token;
    final List<String> _permissions;

    private AccessToken(String token, List<String> permissions) {
        _token = token;
        _permissions = permissions == null ? new ArrayList<String>() : new ArrayList<>(permissions);
    }

    public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
            Date lastRefreshTime, AccessTokenSource accessTokenSource, List<String> permissions) {
        // Unlike the SDK's token, this drops expiry, refresh time and source.
        return new AccessToken(accessToken, permissions);
    }
}
