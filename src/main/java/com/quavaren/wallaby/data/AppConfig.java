/*
 * Holds the app configuration loaded from the server: a status code, appearance Settings, a list
 * of features and a list of Api entries, with lookup helpers that scan those lists linearly and
 * treat a null list as empty. AppConfigRequest fetches it with an authenticated GET and parses the
 * JSON through Gson with the Feature and Api deserializers, then drops OpenX banner ads and sorts
 * the features. The object is also Parcelable: features and settings use their own Parcelable
 * code, while the Api list is round-tripped as a JSON string through Api.toJsonString and
 * Api.fromJsonString.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.quavaren.volley.AuthRequest;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Facebook;
import com.quavaren.wallaby.api.RegistrationApi;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.feature.BannerAd;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.Registration;
import com.quavaren.wallaby.volley.GsonAuthRequest;
import com.quavaren.wallaby.volley.GsonCustomDeserializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

/**
 * Contains the configuration to build out the app's features and appearance.
 */
public class AppConfig implements Parcelable {
    private int _status;
    private Settings _settings;
    /**
     * May be null when parsing did not set it; every accessor below checks for null before
     * iterating.
     */
    private ArrayList<Feature> _features;
    /**
     * Like _features, this may be null. getApis returns this list itself rather than a copy, so
     * callers can change the config's contents.
     */
    private ArrayList<Api> _apis;

    /**
     * Gets the config status.
     */
    public int getStatus() {
        return _status;
    }

    /**
     * Gets the current app settings.
     */
    public Settings getSettings() {
        return _settings;
    }

    /**
     * Gets the first feature with it's flag set to home screen. If no feature is flagged as such
     * a null is returned.
     */
    public Feature getHomeFeature() {
        // Returns the first match in list order. After a network load the list is sorted, so
        // "first" follows Feature's natural ordering.
        if (_features != null) {
            for (Feature f : _features) {
                if (f.getDisplayType() == Feature.DisplayType.HOME_SCREEN) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Linear scan by id. If ids repeat, the earliest feature in list order wins, and an unknown id
     * gives null.
     */
    public Feature getFeature(int id) {
        if (_features != null) {
            for (Feature f : _features) {
                if (f.getId() == id) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Gets all features matching the passed in type
     * @return A list of matching features, or an empty list of none are found.
     */
    public ArrayList<Feature> getFeaturesOfType(Feature.FeatureType type) {
        // Always returns a new list, which is empty when _features is null, so callers may modify
        // it without touching _features; its capacity is sized for the worst case where every
        // feature matches.
        ArrayList<Feature> retval;

        if (_features == null) {
            retval = new ArrayList<>(0);
        } else {
            retval = new ArrayList<>(_features.size());

            for (Feature f : _features) {
                if (f.getType() == type) {
                    retval.add(f);
                }
            }
        }

        return retval;
    }

    /**
     * Same filtering as getFeaturesOfType, but on the parent id; matching features keep their
     * relative order.
     */
    public ArrayList<Feature> getFeaturesWithParent(int id) {
        ArrayList<Feature> retval;

        if (_features == null) {
            retval = new ArrayList<>(0);
        } else {
            retval = new ArrayList<>(_features.size());

            for (Feature f : _features) {
                if (f.getParent() == id) {
                    retval.add(f);
                }
            }
        }

        return retval;
    }

    public ArrayList<Feature> getMenuItems() {
        ArrayList<Feature> retval;

        if (_features == null) {
            retval = new ArrayList<>(0);
        } else {
            retval = new ArrayList<>(_features.size());

            for (Feature f : _features) {
                // Home-screen features count as menu items too, so the home entry appears in the
                // menu alongside MENU_ITEM features.
                if (f.getDisplayType() == Feature.DisplayType.MENU_ITEM ||
                        f.getDisplayType() == Feature.DisplayType.HOME_SCREEN) {
                    retval.add(f);
                }
            }
        }

        return retval;
    }

    public Registration getRegistrationFeature() {
        if (_features != null) {
            for (Feature f : _features) {
                // Matches by class, not by FeatureType, so any Registration subclass qualifies;
                // the first one in list order is returned.
                if (f instanceof Registration) {
                    return (Registration) f;
                }
            }
        }

        return null;
    }

    public ArrayList<Api> getApis() {
        return _apis;
    }

    public Api getApiOfType(Api.ApiType type) {
        if (_apis != null) {
            for (Api api : _apis) {
                // Compares the ApiType enum by identity. The type-specific getters below use
                // instanceof instead, which also matches subclasses.
                if (api.getType() == type) {
                    return api;
                }
            }
        }

        return null;
    }

    public Facebook getFacebookApi() {
        Facebook retval = null;

        if (_apis != null) {
            for (Api api : _apis) {
                // Stops at the first Facebook instance, so any later duplicates are ignored.
                if (api instanceof Facebook) {
                    retval = (Facebook) api;
                    break;
                }
            }
        }

        return retval;
    }

    public Twitter getTwitterApi() {
        Twitter retval = null;

        if (_apis != null) {
            for (Api api : _apis) {
                if (api instanceof Twitter) {
                    retval = (Twitter) api;
                    break;
                }
            }
        }

        return retval;
    }

    public RegistrationApi getRegistrationApi() {
        RegistrationApi retval = null;

        if (_apis != null) {
            for (Api api : _apis) {
                // Any Api implementing RegistrationApi qualifies, such as Gigya or TritonLoyalty;
                // if both are configured, whichever comes first in _apis is used.
                if (api instanceof RegistrationApi) {
                    retval = (RegistrationApi) api;
                    break;
                }
            }
        }

        return retval;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel exactly, since Parcel
        // data carries no field names.
        dest.writeInt(_status);
        dest.writeParcelable(_settings, flags);
        dest.writeTypedList(_features);
        // Apis go into the parcel as a JSON string built with the same ApiGsonConverter used for
        // network parsing, so on read each entry is rebuilt as its concrete subclass from its type
        // number.
        dest.writeString(Api.toJsonString(_apis));
    }

    public static final Creator<AppConfig> CREATOR = new Creator<AppConfig>() {

        @Override
        public AppConfig[] newArray(int size) {
            return new AppConfig[size];
        }

        @Override
        public AppConfig createFromParcel(Parcel source) {
            AppConfig value = new AppConfig();
            value._status = source.readInt();
            // The class loader is passed so the parcel can locate the Settings CREATOR when
            // reading it back.
            value._settings = source.readParcelable(AppConfig.class.getClassLoader());
            value._features = source.createTypedArrayList(Feature.CREATOR);
            // fromJsonString returns an empty list instead of throwing when the string has invalid
            // JSON syntax.
            value._apis = Api.fromJsonString(source.readString());
            return value;
        }
    };

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the same four fields that equals compares, so equal configs get equal hashes;
        // list hashes depend on element order, just as list equality does.
        result = prime * result + ((_apis == null) ? 0 : _apis.hashCode());
        result = prime * result + ((_features == null) ? 0 : _features.hashCode());
        result = prime * result + ((_settings == null) ? 0 : _settings.hashCode());
        result = prime * result + _status;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AppConfig other = (AppConfig) obj;
        // Lists are compared element by element in order, so the same features in a different
        // order make two configs unequal; the network path sorts features, which keeps that order
        // stable.
        return ((_apis == null ? other._apis == null : other._apis != null && _apis.size() == other._apis.size() && _apis.equals(other._apis)) &&
        (_features == null ? other._features == null : other._features != null && _features.size() == other._features.size() && _features.equals(other._features)) &&
        (_settings == null ? other._settings == null : _settings.equals(other._settings)) &&
        (_status == other._status));
    }

    /**
     * Appearance strings and flags for the app. All fields are public and mutable, and any string
     * may be null, which the parcel and equals code both allow.
     */
    public static class Settings implements Parcelable {
        public String header;
        public String logo;
        public String menuColor;
        public String menuText;
        public boolean menuLight;
        public String mainColor;
        public String mainText;
        public boolean mainLight;
        public boolean weather;
        public String storeUrl;

        public Settings() {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(header);
            dest.writeString(logo);
            dest.writeString(menuColor);
            dest.writeString(menuText);
            // Each boolean is stored as one byte, 1 for true and 0 for false; the reader treats
            // only 1 as true.
            dest.writeByte((byte) (menuLight ? 1 : 0));
            dest.writeString(mainColor);
            dest.writeString(mainText);
            dest.writeByte((byte) (mainLight ? 1 : 0));
            dest.writeByte((byte) (weather ? 1 : 0));
            dest.writeString(storeUrl);
        }

        public static final Creator<Settings> CREATOR = new Creator<Settings>() {
            @Override
            public Settings[] newArray(int i) {
                return new Settings[i];
            }

            @Override
            public Settings createFromParcel(Parcel source) {
                Settings retval = new Settings();

                // Reads must follow writeToParcel's order exactly: four strings, a byte, two
                // strings, two bytes, then storeUrl.
                retval.header = source.readString();
                retval.logo = source.readString();
                retval.menuColor = source.readString();
                retval.menuText = source.readString();
                retval.menuLight = source.readByte() == 1;
                retval.mainColor = source.readString();
                retval.mainText = source.readString();
                retval.mainLight = source.readByte() == 1;
                retval.weather = source.readByte() == 1;
                retval.storeUrl = source.readString();

                return retval;
            }
        };

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((header == null) ? 0 : header.hashCode());
            result = prime * result + ((logo == null) ? 0 : logo.hashCode());
            result = prime * result + ((mainColor == null) ? 0 : mainColor.hashCode());
            // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
            result = prime * result + (mainLight ? 1231 : 1237);
            result = prime * result + ((mainText == null) ? 0 : mainText.hashCode());
            result = prime * result + ((menuColor == null) ? 0 : menuColor.hashCode());
            result = prime * result + (menuLight ? 1231 : 1237);
            result = prime * result + ((menuText == null) ? 0 : menuText.hashCode());
            result = prime * result + ((storeUrl == null) ? 0 : storeUrl.hashCode());
            result = prime * result + (weather ? 1231 : 1237);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Settings other = (Settings) obj;
            return ((header == null ? other.header == null : header.equals(other.header)) &&
            (logo == null ? other.logo == null : logo.equals(other.logo)) &&
            (mainColor == null ? other.mainColor == null : mainColor.equals(other.mainColor)) &&
            (mainLight == other.mainLight) &&
            (mainText == null ? other.mainText == null : mainText.equals(other.mainText)) &&
            (menuColor == null ? other.menuColor == null : menuColor.equals(other.menuColor)) &&
            (menuLight == other.menuLight) &&
            (menuText == null ? other.menuText == null : menuText.equals(other.menuText)) &&
            (storeUrl == null ? other.storeUrl == null : storeUrl.equals(other.storeUrl)) &&
            (weather == other.weather));
        }
    }

    /**
     * Removes every BannerAd whose provider is OPEN_X. Removal goes through the iterator because
     * removing from the list inside a for-each loop would throw ConcurrentModificationException.
     */
    private void cleanOpenX() {
        if (_features != null) {
            Iterator<Feature> iter = _features.iterator();
            while (iter.hasNext()) {
                Feature f = iter.next();
                if (f instanceof BannerAd && ((BannerAd) f).getAdProvider() == BannerAd.AdProvider.OPEN_X) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Network request to get the AppConfig.
     */
    public static class AppConfigRequest extends GsonAuthRequest<AppConfig> {
        /**
         * Issues a GET with no body, passing the Feature and Api deserializers so that list
         * elements of those types are built by them instead of by Gson's default reflection.
         */
        public AppConfigRequest(String url, AuthRequest.AuthInfo authInfo, Response.Listener<AppConfig> listener,
                Response.ErrorListener errorListener) {
            super(AppConfig.class,
                    Arrays.<GsonCustomDeserializer<?>>asList(new Feature.FeatureDeserializer(), new Api.ApiGsonConverter()),
                    authInfo,
                    com.android.volley.Request.Method.GET,
                    url,
                    null,
                    listener,
                    errorListener);
        }

        @Override
        protected Response<AppConfig> parseNetworkResponse(NetworkResponse response) {
            Response<AppConfig> retval = super.parseNetworkResponse(response);
            // When the result is null, no post-processing runs and the response is returned as is.
            if (retval.result != null) {
                if (retval.result._features != null) {
                    // OpenX ads are removed before sorting. Collections.sort uses Feature's
                    // natural ordering and sorts the list in place, so the listener receives the
                    // filtered, sorted list.
                    retval.result.cleanOpenX();
                    Collections.sort(retval.result._features);
                }
            }

            return retval;
        }
    }
}
