/*
 * Builds feature objects from JSON or from a Parcel and holds the fields, enums and setting
 * readers they all share. FeatureDeserializer and CREATOR both read the common fields and pass
 * them to instantiateFeature, which picks a concrete subclass by FeatureType and falls back to
 * UnknownFeature. The constructor makes sure there is a settings object and derives the colors and
 * the title flag from it. The protected getSetting helpers then read typed values, hex colors and
 * per-state color lists from that same object. Features sort by display order and are equal when
 * their common fields match.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.StateSet;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.quavaren.wallaby.volley.GsonCustomDeserializer;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

import java.lang.reflect.Type;

/**
 * Subclasses must implement onSelected. The constructor fills the common fields once, and
 * parceling, hashing and equality all use them, except the derived _colors and _showTitle.
 */
public abstract class Feature implements Parcelable, Comparable<Feature> {
    private static final String TAG = Feature.class.getSimpleName();

    /**
     * Maps a type to its concrete subclass. The parcel creator and FeatureDeserializer both end
     * here, so a feature read either way becomes the same class. A null type, or one without a
     * case, drops past the switch to UnknownFeature. Some subclass constructors take the type and
     * others do not, and RSS_FEED goes through a static factory rather than a constructor.
     */
    private static Feature instantiateFeature(int id, String name, FeatureType type, DisplayType displayType, String image, int order, DetailDisplayType detailDisplayType, int parentId, JsonObject settings) {
        if (type != null) {
            switch(type) {
                case STATIC_IMAGE:
                    return new StaticImage(id, name, displayType, image, order, detailDisplayType, parentId, settings);
                case SCROLLING_CONTAINER:
                    return new ScrollingContainer(id,name, type, displayType, image, order, detailDisplayType, parentId, settings);
                case BUTTON_CONTAINER:
                    return new ButtonContainer(id, name, type, displayType, image, order, detailDisplayType, parentId, settings);
                case AUDIO_PLAYER:
                    return new AudioPlayer(id, name, type, displayType, image, order, detailDisplayType, parentId, settings);
                case BANNER_AD:
                    return new BannerAd(id, name, type, displayType, image, order, detailDisplayType, parentId, settings);
                case RSS_FEED:
                    return RssFeed.newRssFeed(id, name, displayType, image, order, detailDisplayType, parentId, settings);
                case XML_FEED:
                    return new XmlFeed(id, name, type, displayType, image, order, detailDisplayType, parentId, settings);
                case WEB_LINK:
                    return new WebLink(id, name, displayType, image, order, detailDisplayType, parentId, settings);
                case SPORTS_TICKER:
                    return new SportsTicker(id, name, displayType, image, order, detailDisplayType, parentId, settings);
                case TIME_FEED:
                    return new TimeFeed(id, name, displayType, image, order, detailDisplayType, parentId, settings);
                case FACEBOOK_POSTS:
                    return new FacebookPosts(id, name, displayType, image, order, detailDisplayType, parentId, settings);
                case TWITTER_POSTS:
                    return new TwitterPosts(id, name, type, displayType, image, order, detailDisplayType, parentId, settings);
                case INSTAGRAM:
                    return new Instagram(id, name, displayType, image, order, detailDisplayType, parentId, settings);
                case SOUNDCLOUD:
                    return new SoundCloud(id, name, displayType, image, order, detailDisplayType, parentId, settings);
                case CALL_PHONE_NUMBER:
                    return new CallPhoneNumber(id, name, displayType, image, order, detailDisplayType, parentId, settings);
                case SMS_PHONE_NUMBER:
                    return new SmsPhoneNumber(id, name, displayType, image, order, detailDisplayType, parentId, settings);
                case RECORD_AUDIO:
                    return new RecordAudio(id, name, displayType, image, order, detailDisplayType, parentId, settings);
                case RECORD_MEDIA:
                    return new RecordMedia(id, name, displayType, image, order, detailDisplayType, parentId, settings);
                case APP_SETTINGS:
                    return new AppSettings(id, name, type, displayType, image, order, detailDisplayType, parentId, settings);
                case QUIT:
                    return new Quit(id, name, type, displayType, image, order, detailDisplayType, parentId, settings);
                case ALARM:
                    return new Alarm(id, name, displayType, image, order, detailDisplayType, parentId, settings);
                case RECENTLY_PLAYED:
                    return new RecentlyPlayed(id, name, type, displayType, image, order, detailDisplayType, parentId, settings);
                case SEND_EMAIL:
                    return new SendEmail(id, name, displayType, image, order, detailDisplayType, parentId, settings);
                case REGISTRATION:
                    return new Registration(id, name, displayType, image, order, detailDisplayType, parentId, settings);
                default:
                    //fallthrough
            }
        }
        return new UnknownFeature(id, name, type, displayType, image, order, detailDisplayType, parentId, settings);
    }


    /**
     * _order decides sort position through compareTo; _parent holds the parent_id read from JSON,
     * which is 0 when that key is absent.
     */
    protected int _id;
    protected String _name;
    protected FeatureType _type;
    protected DisplayType _displayType;
    protected String _image;
    protected int _order;
    protected DetailDisplayType _detailDisplayType;
    protected int _parent;
    /**
     * The constructor never leaves this null, so the getSetting helpers call get on it without a
     * check.
     */
    protected JsonObject _settings;
    /**
     * _colors and _showTitle are derived from _settings in the constructor. They are neither
     * parceled nor compared, and a parcel round trip rebuilds them from the restored settings.
     */
    protected FeatureColors _colors;
    protected boolean _showTitle;

    protected Feature(int id, String name, FeatureType type, DisplayType displayType, String image,
                      int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        _id = id;
        _name = name;
        _type = type;
        _displayType = displayType;
        _image = image;
        _order = order;
        _detailDisplayType = detailDisplayType;
        _parent = parent;
        // Replacing null with an empty object has to come before the next two lines, because both
        // of them read _settings.
        _settings = settings == null ? new JsonObject() : settings;

        _colors = new FeatureColors(_settings);
        // show_title defaults to false when the key is absent.
        _showTitle = getSettingBoolean("show_title");
    }

    protected String getSettingString(String key) {
        return getSettingString(key, _settings);
    }

    /**
     * Being static and taking the settings object as an argument, it needs no Feature instance. A
     * missing key gives null; a present value goes through Gson's getAsString.
     */
    public static String getSettingString(String key, JsonObject settings) {
        final JsonElement elem = settings.get(key);
        return elem != null ? elem.getAsString() : null;
    }

    protected boolean getSettingBoolean(String key) {
        return getSettingBoolean(key, _settings, false);
    }

    protected boolean getSettingBoolean(String key, boolean def) {
        return getSettingBoolean(key, _settings, def);
    }

    public static boolean getSettingBoolean(String key, JsonObject settings) {
        return getSettingBoolean(key, settings, false);
    }

    /**
     * An absent key yields def. Any present value, even false, is converted by getAsBoolean and
     * overrides def.
     */
    public static boolean getSettingBoolean(String key, JsonObject settings, boolean def) {
        final JsonElement elem = settings.get(key);
        return elem != null ? elem.getAsBoolean() : def;
    }

    protected int getSettingInt(String key) {
        return getSettingInt(key, _settings);
    }

    /**
     * An absent key yields 0, so callers cannot tell a missing setting from an explicit 0.
     */
    public static int getSettingInt(String key, JsonObject settings) {
        final JsonElement elem = settings.get(key);
        return elem != null ? elem.getAsInt() : 0;
    }

    /**
     * Settings hold colors without the leading '#', and it is added here: FF8800 becomes #FF8800
     * for Color.parseColor. A missing key returns def, and so does a value that fails to parse,
     * after a logged warning.
     */
    protected int getSettingColor(String key, int def) {
        final String colorString = getSettingString(key);
        if (colorString != null) {
            try {
                return Color.parseColor('#' + colorString);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color: " + colorString);
            }
        }
        return def;
    }

    /**
     * An absent key gives null. A present value that is not a JSON object makes Gson's
     * getAsJsonObject throw IllegalStateException instead of returning null.
     */
    protected JsonObject getSettingObject(String key) {
        final JsonElement elem = _settings.get(key);
        return elem != null ? elem.getAsJsonObject() : null;
    }

    /**
     * Same rule as getSettingObject: absent gives null, and a value that is not an array makes
     * getAsJsonArray throw.
     */
    protected JsonArray getSettingArray(String key) {
        final JsonElement elem = _settings.get(key);
        return elem != null ? elem.getAsJsonArray() : null;
    }

    /**
     * Reads up to four settings whose names are key with normal, disabled, pressed or selected
     * appended directly, so key must carry its own separator: key btn_ reads btn_normal,
     * btn_disabled and so on. The normal color is required, and if it is missing or fails to parse
     * the whole result is null. Each optional color that parses adds one state; an invalid one is
     * logged and skipped.
     */
    protected ColorStateList getSettingColorStateList(String key) {
        final String normalColorString = getSettingString(key + "normal");
        if (normalColorString != null) {

            final Integer defColor;
            try {
                defColor = Color.parseColor('#' + normalColorString);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Invalid normal color: " + normalColorString);
                return null;
            }

            // null marks a state color that was not set.
            Integer disableColor = null;
            Integer pressedColor = null;
            Integer selectedColor = null;

            // Starts at 1 for the normal color and gains one for each optional color that parses,
            // so the arrays below are sized exactly: normal plus a valid pressed color gives 2.
            int stateCount = 1;

            String colorString = getSettingString(key + "disabled");
            if (colorString != null) {
                try {
                    disableColor = Color.parseColor('#' + colorString);
                    ++stateCount;
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Invalid color: " + colorString);
                }
            }

            colorString = getSettingString(key + "pressed");
            if (colorString != null) {
                try {
                    pressedColor = Color.parseColor('#' + colorString);
                    ++stateCount;
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Invalid color: " + colorString);
                }
            }

            colorString = getSettingString(key + "selected");
            if (colorString != null) {
                try {
                    selectedColor = Color.parseColor('#' + colorString);
                    ++stateCount;
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Invalid color: " + colorString);
                }
            }

            // Order matters because ColorStateList uses the color of the first spec the view state
            // matches. Disabled is checked before pressed and selected, and the empty spec, which
            // matches every state, must come last or it would hide the others. Example with only
            // normal and pressed: states becomes {pressed}, {} and colors holds the matching pair.
            int[][] states = new int[stateCount][];
            int[] colors = new int[stateCount];

            int colorIndex = 0;

            if (disableColor != null) {
                // A negated attribute matches when the view is not enabled.
                states[colorIndex] = new int[]{-android.R.attr.state_enabled};
                colors[colorIndex] = disableColor;
                ++colorIndex;
            }

            if (pressedColor != null) {
                states[colorIndex] = new int[]{android.R.attr.state_pressed};
                colors[colorIndex] = pressedColor;
                ++colorIndex;
            }

            if (selectedColor != null) {
                states[colorIndex] = new int[]{android.R.attr.state_selected};
                colors[colorIndex] = selectedColor;
                ++colorIndex;
            }

            if (defColor != null) {
                // An empty state array is the catch-all entry; colorIndex now equals stateCount
                // minus one, the last slot.
                states[colorIndex] = new int[0];
                colors[colorIndex] = defColor;
            }

            return new ColorStateList(states, colors);
        } else {
            return null;
        }
    }

    /**
     * Uses the same keys and rules as getSettingColorStateList, but wraps each color in a
     * ColorDrawable inside a StateListDrawable. addState appends, so no count is needed, and the
     * call order sets the match priority: disabled, pressed, selected, then the wildcard. The
     * result object is created before the normal color is checked, but it is returned only when
     * that color parses; otherwise the method returns null.
     */
    protected StateListDrawable getSettingStateListDrawable(String key) {
        final StateListDrawable result = new StateListDrawable();

        final String normalColorString = getSettingString(key + "normal");
        if (normalColorString != null) {

            final int defColor;
            try {
                defColor = Color.parseColor('#' + normalColorString);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Invalid normal color: " + normalColorString);
                return null;
            }

            String colorString = getSettingString(key + "disabled");
            if (colorString != null) {
                try {
                    result.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(Color.parseColor('#' + colorString)));
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Invalid color: " + colorString);
                }
            }

            colorString = getSettingString(key + "pressed");
            if (colorString != null) {
                try {
                    result.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor('#' + colorString)));
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Invalid color: " + colorString);
                }
            }

            colorString = getSettingString(key + "selected");
            if (colorString != null) {
                try {
                    result.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(Color.parseColor('#' + colorString)));
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Invalid color: " + colorString);
                }
            }

            // WILD_CARD matches any state, so it is added last; added earlier it would shadow the
            // specific states.
            result.addState(StateSet.WILD_CARD, new ColorDrawable(defColor));

            return result;
        } else {
            return null;
        }
    }

    /**
     * This base version supplies no fragment; a subclass can override it to return one.
     */
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupportInterface, boolean isInScroller) {
        return null;
    }

    /**
     * Each concrete subclass decides what selecting the feature does.
     */
    public abstract void onSelected(Context context, FeatureSupportInterface featureSupportInterface);

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public FeatureType getType() {
        return _type;
    }

    public DisplayType getDisplayType() {
        return _displayType;
    }

    public String getImage() {
        return _image;
    }

    public DetailDisplayType getDetailDisplayType() {
        return _detailDisplayType;
    }

    public int getParent() {
        return _parent;
    }

    public FeatureColors getColors() {
        return _colors;
    }

    public boolean showTitle() {
        return _showTitle;
    }

    /**
     * Orders by _order alone, so sorting puts features in display order. Comparing instead of
     * subtracting avoids overflow: subtracting 1 from an _order of Integer.MIN_VALUE would wrap to
     * a positive number. Features with equal order compare as 0 even when equals is false.
     */
    @Override
    public int compareTo(Feature another) {
        return _order < another._order ? -1 : _order > another._order ? 1 : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the reads in CREATOR.createFromParcel exactly, because
     * Parcel values carry no names. Enums travel as their numeric values and settings as a JSON
     * string. _colors and _showTitle are not written, since the constructor rebuilds them from
     * settings on the way back in.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(_name);
        dest.writeInt(_type != null ? _type.getValue() : 0); // an UnknownFeature may have no type
        dest.writeInt(_displayType != null ? _displayType.getValue() : 0);
        dest.writeString(_image);
        dest.writeInt(_order);
        dest.writeInt(_detailDisplayType != null ? _detailDisplayType.getValue() : -1); // 0 is NONE
        dest.writeInt(_parent);
        dest.writeString(new Gson().toJson(_settings));

    }

    /**
     * Reads the fields in writeToParcel's order and rebuilds the object through
     * instantiateFeature. The Java class itself is not recorded, so the subclass is chosen again
     * from the type number, and only the fields this class writes are restored.
     */
    public static final Parcelable.Creator<Feature> CREATOR
            = new Parcelable.Creator<Feature>() {
        public Feature createFromParcel(Parcel in) {
            final int id = in.readInt();
            final String name = in.readString();
            final FeatureType type = FeatureType.getForValue(in.readInt());
            final DisplayType displayType = DisplayType.getForValue(in.readInt());
            final String image = in.readString();
            final int scrollOrder = in.readInt();
            final DetailDisplayType detailDisplayType = DetailDisplayType.getForValue(in.readInt());
            final int parent = in.readInt();
            // A settings string that fails to parse, or that parses to something other than a JSON
            // object, falls back to an empty object so the feature can still be built.
            JsonObject settings;
            try {
                JsonElement elem = new JsonParser().parse(in.readString());
                if (elem.isJsonObject()) {
                    settings = elem.getAsJsonObject();
                } else {
                    settings = new JsonObject();
                }
            } catch (JsonSyntaxException e) {
                settings = new JsonObject();
            }
            return instantiateFeature(
                    id, name, type, displayType, image, scrollOrder, detailDisplayType, parent, settings
            );
        }

        public Feature[] newArray(int size) {
            return new Feature[size];
        }
    };

    /**
     * Hashes the same fields that equals compares, so equal features hash equally; _colors and
     * _showTitle are left out of both.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime
                * result
                + ((_detailDisplayType == null) ? 0 : _detailDisplayType
                .hashCode());
        result = prime * result
                + ((_displayType == null) ? 0 : _displayType.hashCode());
        result = prime * result + _id;
        result = prime * result + ((_image == null) ? 0 : _image.hashCode());
        result = prime * result + ((_name == null) ? 0 : _name.hashCode());
        result = prime * result + _order;
        result = prime * result + _parent;
        result = prime * result
                + ((_settings == null) ? 0 : _settings.hashCode());
        result = prime * result + ((_type != null) ? _type.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the same runtime class, so two different subclasses with identical fields are
        // never equal.
        if (getClass() != obj.getClass())
            return false;
        Feature other = (Feature) obj;
        // Enum fields are compared by identity, which is enough for enum constants because each
        // constant is a single instance.
        if (_detailDisplayType != other._detailDisplayType)
            return false;
        if (_displayType != other._displayType)
            return false;
        if (_id != other._id)
            return false;
        if (_image == null) {
            if (other._image != null)
                return false;
        } else if (!_image.equals(other._image))
            return false;
        if (_name == null) {
            if (other._name != null)
                return false;
        } else if (!_name.equals(other._name))
            return false;
        if (_order != other._order)
            return false;
        if (_parent != other._parent)
            return false;
        if (_settings == null) {
            if (other._settings != null)
                return false;
        } else if (!_settings.equals(other._settings))
            return false;
        if (_type != other._type)
            return false;
        return true;
    }

    /**
     * The numeric values are what JSON feature_type and parcels carry. getValue and convert return
     * the same number, and getForValue looks it up in REVERSEMAP, which is built from the enum's
     * class when the enum is initialized.
     */
    public enum FeatureType implements EnumConverter<FeatureType, Integer> {
        SCROLLING_CONTAINER(1),
        BUTTON_CONTAINER(2),
        AUDIO_PLAYER(3),
        BANNER_AD(4),
        RSS_FEED(5),
        XML_FEED(6),
        WEB_LINK(7),
        SPORTS_TICKER(8),
        TIME_FEED(9),
        FACEBOOK_POSTS(10),
        TWITTER_POSTS(11),
        INSTAGRAM(12),
        SOUNDCLOUD(13),
        ALARM(14),
        CALL_PHONE_NUMBER(15),
        SEND_EMAIL(16),
        SMS_PHONE_NUMBER(17),
        RECORD_AUDIO(18),
        QUIT(19),
        RECENTLY_PLAYED(20),
        APP_SETTINGS(21),
        RECORD_MEDIA(22),
        STATIC_IMAGE(24),
        REGISTRATION(25);

        private final int _value;
        private static ReverseEnumMap<FeatureType, Integer> REVERSEMAP = new ReverseEnumMap<FeatureType, Integer>(FeatureType.class);

        public static FeatureType getForValue(int i) {
            return REVERSEMAP.get(i);
        }

        private FeatureType(int value) {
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

    /**
     * The numeric values come from JSON display_type and from parcels, and they map back through
     * getForValue the same way as FeatureType.
     */
    public enum DisplayType implements EnumConverter<DisplayType, Integer> {
        HOME_SCREEN(1),
        MENU_ITEM(2),
        TOP_BANNER(3),
        BOTTOM_BANNER(4),
        TOP_CONTENT(5),
        BOTTOM_CONTENT(6),
        INLINE_BY_DATE(7),
        INLINE_BY_POSITION(8);

        private final int _value;
        private static ReverseEnumMap<DisplayType, Integer> REVERSEMAP = new ReverseEnumMap<DisplayType, Integer>(DisplayType.class);

        public static DisplayType getForValue(int i) {
            return REVERSEMAP.get(i);
        }

        private DisplayType(int value) {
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

    /**
     * Unlike the other two enums, this one has a real constant with value 0, so writeToParcel
     * cannot use 0 to stand for a null detail type.
     */
    public enum DetailDisplayType implements EnumConverter<DetailDisplayType, Integer> {
        NONE(0),
        NORMAL(1),
        FULLSCREEN(2),
        EXTERNAL(3);

        private final int _value;
        private static ReverseEnumMap<DetailDisplayType, Integer> REVERSEMAP = new ReverseEnumMap<DetailDisplayType, Integer>(DetailDisplayType.class);

        public static DetailDisplayType getForValue(int i) {
            return REVERSEMAP.get(i);
        }

        private DetailDisplayType(int value) {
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

    /**
     * Turns one JSON object into a Feature. feature_id, name, feature_type, display_type,
     * display_order and detail_display_type are required; image, parent_id and settings are
     * optional. The common fields then go to instantiateFeature, just as on the parcel path.
     */
    public static class FeatureDeserializer implements GsonCustomDeserializer<Feature> {

        @Override
        public Feature deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
            final JsonObject obj = element.getAsJsonObject();

            final int id = requireElement(obj, "feature_id").getAsInt();
            final String name = requireElement(obj, "name").getAsString();
            final FeatureType featureType = FeatureType.getForValue(requireElement(obj, "feature_type").getAsInt());
            final DisplayType displayType = DisplayType.getForValue(requireElement(obj, "display_type").getAsInt());
            final int order = requireElement(obj, "display_order").getAsInt();
            final DetailDisplayType detailDisplayType = DetailDisplayType.getForValue(requireElement(obj, "detail_display_type").getAsInt());

            // image and parent_id treat a JSON null like a missing key, giving a null image or a
            // parent of 0.
            JsonElement elem = obj.get("image");
            final String image = elem != null && !elem.isJsonNull() ? elem.getAsString() : null;
            elem = obj.get("parent_id");
            final int parent = (elem != null && !elem.isJsonNull()) ? elem.getAsInt() : 0;

            elem = obj.get("settings");
            // A missing or non-object settings value becomes an empty object, so the constructor
            // never receives a string or an array here.
            final JsonObject settings = (elem != null && elem.isJsonObject()) ? elem.getAsJsonObject() : new JsonObject();

            return instantiateFeature(
                    id, name, featureType, displayType, image, order, detailDisplayType, parent, settings
            );
        }

        /**
         * Reports Feature.class as the type this deserializer produces.
         */
        @Override
        public Type getType() {
            return Feature.class;
        }

        /**
         * Only an absent key fails here. A missing name, for example, throws JsonParseException
         * with the message Missing name field in Feature.
         */
        private static JsonElement requireElement(JsonObject obj, String key) throws JsonParseException {
            final JsonElement result = obj.get(key);
            if (result != null) {
                return result;
            } else {
                throw new JsonParseException("Missing " + key + " field in Feature");
            }
        }
    }

}
