// Stand-in for the Facebook SDK 3.x com.facebook.model.GraphObject: a Graph API JSON object.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
    JSONObject getInnerJSONObject();

    Object getProperty(String propertyName);

    final class Factory {
        private Factory() {
        }

        public static GraphObject create(JSONObject json) {
            return new JsonGraphObject(json);
        }

        /**
         * Every object made here is both a GraphUser and a GraphPlace, so a plain Java cast works;
         * the SDK's proxies need GraphObject.cast.
         */
        private static class JsonGraphObject implements GraphUser, GraphPlace {
            private final JSONObject _json;

            JsonGraphObject(JSONObject json) {
                _json = json;
            }

            @Override
            public JSONObject getInnerJSONObject() {
                return _json;
            }

            @Override
            public Object getProperty(String propertyName) {
                Object value = _json.opt(propertyName);
                return value == JSONObject.NULL ? null : value;
            }

            @Override
            public String getId() {
                return (String) getProperty("id");
            }

            @Override
            public String getBirthday() {
                return (String) getProperty("birthday");
            }

            @Override
            public GraphPlace getLocation() {
                JSONObject location = _json.optJSONObject("location");
                return location == null ? null : new JsonGraphObject(location);
            }
        }
    }
}
