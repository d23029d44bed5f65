// Stand-in for the Facebook SDK 3.x com.facebook.AccessTokenSource: where a token came from.
package com.facebook;

public enum AccessTokenSource {
    CLIENT_TOKEN
}
