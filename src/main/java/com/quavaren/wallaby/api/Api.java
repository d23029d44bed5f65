package com.quavaren.wallaby.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.quavaren.wallaby.volley.GsonCustomDeserializer;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class for Api types.
 */
public abstract class Api {
    /**
     * The type of the API.
     */
    protected ApiType _type;

    /**
     * JSON Object representing the settings of this API.
     */
    protected JsonObject _settings;

    /**
     * Converts a list of Api objects to a JSON String.
     * @param apis A list of API objects
     * @return The JSON String representation of the list.
     */
    public static String toJsonString(List<Api> apis) {
        // The TypeToken keeps the element type List<Api>, so Gson routes every element through
        // ApiGsonConverter instead of serializing the runtime subclass's own fields.
        Gson gson = new GsonBuilder().registerTypeAdapter(Api.class, new ApiGsonConverter()).create();
        Type type = new TypeToken<List<Api>>(){}.getType();
        return gson.toJson(apis, type);
    }

    /**
     * Instantiates a list of Apis from a JSON String
     * @param jsonString The JSON String returned from {@link #toJsonString(java.util.List)}
     * @return An ArrayList representing the apis
     */
    public static ArrayList<Api> fromJsonString(String jsonString) {
        ArrayList<Api> apis;
        Gson gson = new GsonBuilder().registerTypeAdapter(Api.class, new ApiGsonConverter()).create();
        Type type = new TypeToken<ArrayList<Api>>(){}.getType();
        try {
            // Only JsonSyntaxException falls back to an empty list. Any other exception from the
            // converter, such as a missing type field, reaches the caller.
            apis = gson.fromJson(jsonString, type);
        } catch (JsonSyntaxException e) {
            apis = new ArrayList<>(0);
        }
        return apis;
    }

    /**
     * Instantiates an API object based on the ApiType
     * @param type The api type
     * @param settings The settings for this API
     * @return The Api
     */
    private static Api instantiateApi(ApiType type, JsonObject settings) {
        // A null type, or a type with no case here such as SOUND_CLOUD, falls through to
        // UnknownApi. That way every entry in the JSON still yields an object.
        if (type != null) {
            switch (type) {
                case FACEBOOK:
                    return new Facebook(settings);
                case GIGYA:
                    return new Gigya(settings);
                case GOOGLE_ANALYTICS:
                    return new GoogleAnalytics(settings);
                case GOOGLE_CAST:
                    return new GoogleCast(settings);
                case LOCALYTICS:
                    return new Localytics(settings);
                case NIELSEN:
                    return new Nielsen(settings);
                case QUANTCAST:
                    return new Quantcast(settings);
                case SPLUNK_MINT:
                    return new SplunkMint(settings);
                case TRITON_LOYALTY:
                    return new TritonLoyalty(settings);
                case TWITTER:
                    return new Twitter(settings);
            }
        }
        return new UnknownApi(type, settings); // Default catch-all for unsupported API types
    }

    /**
     * Creates a new Api.
     * @param type The type
     * @param settings JSON Object representing the settings
     */
    protected Api(ApiType type, JsonObject settings) {
        _type = type;
        _settings = settings;
    }

    /**
     * Gets a value as string from the settings
     * @param key The key.
     * @return The value, or null if the key doesn't exist.
     */
    protected String getSettingString(@SuppressWarnings("SameParameterValue") String key) {
        // Only an absent key gives null. An explicit JSON null, object or array value makes
        // getAsString throw.
        JsonElement value = _settings.get(key);
        if (value != null) {
            return value.getAsString();
        }
        return null;
    }

    /**
     * Gets a value as an int from the settings
     * @param key The key
     * @return The value, or 0 if not present
     */
    protected int getSettingInt(@SuppressWarnings("SameParameterValue") String key) {
        JsonElement value = _settings.get(key);
        // A missing key and a stored 0 cannot be told apart. A non-numeric string throws
        // NumberFormatException.
        return value != null ? value.getAsInt() : 0;
    }

    /**
     * Gets a value as a boolean, or defaultValue if the key doesn't exist.
     * @param key The key
     * @param defaultValue The default value
     * @return The value or defaultValue if it doesn't exist
     */
    protected boolean getSettingBoolean(@SuppressWarnings("SameParameterValue") String key, boolean defaultValue) {
        JsonElement value = _settings.get(key);
        // A string value is parsed as a boolean, so anything other than "true" (any case) reads as
        // false rather than defaultValue.
        return value != null ? value.getAsBoolean() : defaultValue;
    }

    /**
     * Gets a value as a JsonObject
     * @param key They key
     * @return The value or null if key doesn't exist.
     */
    @SuppressWarnings("SameParameterValue")
    protected JsonObject getSettingObject(String key) {
        JsonElement value = _settings.get(key);
        // A value that is present but not an object throws IllegalStateException rather than
        // returning null.
        return value != null ? value.getAsJsonObject() : null;
    }

    public ApiType getType() {
        return _type;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // This uses the same two fields as equals. JsonObject compares by content, so equal
        // settings hash equally.
        result = prime * result + ((_settings == null) ? 0 : _settings.hashCode());
        result = prime * result + ((_type == null) ? 0 : _type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Subclasses are never equal to each other, even when their type and settings match.
        if (getClass() != obj.getClass())
            return false;
        Api other = (Api) obj;
        return (_settings == null ? other._settings == null : _settings.equals(other._settings)) &&
        (_type == other._type);
    }

    /**
     * These numbers are what serialize writes and getForValue reads back. Renumbering a constant
     * changes how stored or parcelled configs are read. There is no constant for 7.
     */
    public enum ApiType implements EnumConverter<Api.ApiType, Integer> {
        FACEBOOK(1),
        TWITTER(2),
        LOCALYTICS(3),
        SOUND_CLOUD(4),
        GOOGLE_ANALYTICS(5),
        QUANTCAST(6),
        SPLUNK_MINT(8),
        NIELSEN(9),
        TRITON_LOYALTY(10),
        GOOGLE_CAST(11),
        GIGYA(12),
        ;

        private static ReverseEnumMap<Api.ApiType, Integer> REVERSEMAP = new ReverseEnumMap<>(Api.ApiType.class);

        public static Api.ApiType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private final int _value;

        ApiType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    public static class ApiGsonConverter implements JsonSerializer<Api>, GsonCustomDeserializer<Api> {
        @Override
        public JsonElement serialize(Api src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject retval = new JsonObject();
            retval.addProperty("type", src._type != null ? src._type.getValue() : 0); // an UnknownApi may have no type
            retval.add("settings", src._settings);
            return retval;
        }

        @Override
        public Api deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A non-object element makes getAsJsonObject throw IllegalStateException.
            JsonObject jsonObject = json.getAsJsonObject();
            ApiType type;
            JsonObject settings;

            JsonElement typeElement = jsonObject.get("type");
            if (typeElement != null) {
                // A number with no matching constant is passed on to instantiateApi as whatever
                // getForValue returns.
                type = ApiType.getForValue(typeElement.getAsInt());
            } else {
                throw new JsonParseException("Missing type field in Api");
            }

            JsonElement settingsElement = jsonObject.get("settings");
            // Missing or non-object settings become an empty object, so the setting getters never
            // see a null _settings.
            if (settingsElement != null && settingsElement.isJsonObject()) {
                settings = settingsElement.getAsJsonObject();
            } else {
                settings = new JsonObject();
            }

            return instantiateApi(type, settings);
        }

        @Override
        public Type getType() {
            return Api.class;
        }
    }
}
