// Stand-in for the Facebook SDK 3.x com.facebook.Response: the answer of a Graph request.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
    private final GraphObject _graphObject;
    private final FacebookRequestError _error;

    Response(GraphObject graphObject, FacebookRequestError error) {
        _graphObject = graphObject;
        _error = error;
    }

    public GraphObject getGraphObject() {
        return _graphObject;
    }

    public FacebookRequestError getError() {
        return _error;
    }
}
