// Stand-in for the Facebook SDK 3.x com.facebook.FacebookRequestError: the "error" a Graph request answered, or a network failure.
package com.facebook;

public class FacebookRequestError {
    private final String _errorMessage;

    FacebookRequestError(String errorMessage) {
        _errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }
}
