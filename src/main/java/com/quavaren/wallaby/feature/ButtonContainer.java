package com.quavaren.wallaby.feature;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.ButtonContainerFragment;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

/**
 * Feature for container that will display a number of buttons representing other features.
 */
public class ButtonContainer extends Feature {
    /**
     * Chosen once at construction from "default_view"; later setting changes are not re-read.
     */
    private boolean _isListViewDefault;
    private ListViewSettings _listViewSettings;
    private TileViewSettings _tileViewSettings;
    private int _rowHeight;

    public ButtonContainer(int featureId, String title, FeatureType type, DisplayType displayType,
                           String icon, int sortOrder, DetailDisplayType detailDisplayType,
                           int parentId, JsonObject settings) {
        super(featureId, title, type, displayType, icon, sortOrder, detailDisplayType, parentId, settings);
        JsonObject lvs = getSettingObject("list_view");
        JsonObject tvs = getSettingObject("tile_view");

        // Any value other than "list_view" prefers the tile view, so with neither view configured
        // it yields true, while a null or "list_view" value yields false.
        String defaultView = getSettingString("default_view");
        if (defaultView == null) {
            // If default view is not specified, we will default to the list view if it is present in the configuration.
            _isListViewDefault = lvs != null;
        } else if ("list_view".equals(defaultView)) {
            // If default view is set to "list_view" we will only default list view if it is present in the configuration.
            _isListViewDefault = lvs != null;
        } else {
            // If default view is undetermined, we will default to the tile view if it is present in the configuration.
            _isListViewDefault = tvs == null;
        }

        if (lvs != null) {
            // A missing "title_place" leaves the position null, which later makes hasText false. A
            // present value goes through Position.getForValue, so only "left", "center" or "right"
            // match a constant.
            Position labelPlacement = lvs.has("title_place") ? Position.getForValue(getSettingString("title_place", lvs)) : null;
            Position imagePlacement = lvs.has("image_place") ? Position.getForValue(getSettingString("image_place", lvs)) : null;
            // Only the exact string "fill" enables fill scaling; any other value, or no value,
            // gives false.
            boolean imageFill = "fill".equals(getSettingString("image_scale", lvs));
            _listViewSettings = new ListViewSettings(labelPlacement, imagePlacement, imageFill);
        }

        if (tvs != null) {
            // The presence of "image_scale" decides whether tiles show an image at all; its value
            // only chooses fill or not.
            if (tvs.has("image_scale")) {
                Position labelPlacement = tvs.has("title_place") ? Position.getForValue(getSettingString("title_place", tvs)) : null;
                boolean imageFill = "fill".equals(getSettingString("image_scale", tvs));
                _tileViewSettings = new TileViewSettings(labelPlacement, imageFill);
            } else {
                Position labelPlacement = tvs.has("title_place") ? Position.getForValue(getSettingString("title_place", tvs)) : null;
                _tileViewSettings = new TileViewSettings(labelPlacement);
            }
        }

        // Row height comes from the top-level settings, not from either view object, so both views
        // share it.
        _rowHeight = getSettingInt("row_height");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        // A button container has to be shown in-app, so an external display type only logs an
        // error and nothing opens.
        if (_detailDisplayType == DetailDisplayType.EXTERNAL) {
            Log.e(ButtonContainer.class.getSimpleName(), "Button Container Feature cannot be used with " +
                    "external detail display type.");
        } else {
            featureSupport.showFeatureFragment(this, prepareFragment(featureSupport));
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport,
                                         boolean inFeatureContainerView) {
        // Inside a feature container view only a placeholder is shown, so the button grid is never
        // nested in another container.
        if (inFeatureContainerView) return EmptyFeatureFragment.newInstance(this);
        else return prepareFragment(featureSupport);
    }

    public boolean isListViewDefault() {
        return _isListViewDefault;
    }

    /**
     * Gets the list view settings.
     *
     * @return the list view settings, or null if list view is not configured.
     */
    public ListViewSettings getListViewSettings() {
        return _listViewSettings;
    }

    /**
     * Gets the tile view settings.
     *
     * @return the tile view settings, or null if tile view is not configured.
     */
    public TileViewSettings getTileViewSettings() {
        return _tileViewSettings;
    }

    /**
     * Determines if the ButtonContainer is configured to show a list view.
     *
     * @return true if list view is configured.
     */
    public boolean hasListView() {
        return _listViewSettings != null;
    }

    /**
     * Determines if the ButtonContainer is configured to show a tile view.
     *
     * @return true if tile view is configured.
     */
    public boolean hasTileView() {
        return _tileViewSettings != null;
    }

    public int getRowHeight() {
        return _rowHeight;
    }

    private ButtonContainerFragment prepareFragment(FeatureSupportInterface featureSupport) {
        // The buttons are the features whose parent id equals this container's id.
        return ButtonContainerFragment.newInstance(this, featureSupport.getFeaturesWithParent(_id));
    }

    /**
     * Data structure for ButtonContainer list view settings.
     */
    public static class ListViewSettings {
        /**
         * hasText and hasImage are derived from whether the matching position is non-null.
         */
        final public Position textPosition;
        final public boolean hasText;
        final public Position imagePosition;
        final public boolean hasImage;
        final public boolean isScaleFill;

        public ListViewSettings(Position textPosition, Position imagePosition, boolean isScaleFill) {
            this.textPosition = textPosition;
            this.hasText = textPosition != null;
            this.imagePosition = imagePosition;
            this.hasImage = imagePosition != null;
            this.isScaleFill = isScaleFill;
        }
    }

    /**
     * Data structure for ButtonContainer tile view settings.
     */
    public static class TileViewSettings {
        final public Position textPosition;
        final public boolean hasText;
        final public boolean hasImage;
        final public boolean isScaleFill;

        /**
         * Use this constructor when "image_scale" is configured; it always sets hasImage to true.
         */
        public TileViewSettings(Position textPosition, boolean isScaleFill) {
            this.textPosition = textPosition;
            this.hasText = textPosition != null;
            this.hasImage = true;
            this.isScaleFill = isScaleFill;
        }

        /**
         * Use this constructor when no "image_scale" is configured; tiles then show no image and
         * never fill.
         */
        public TileViewSettings(Position textPosition) {
            this.textPosition = textPosition;
            this.hasText = textPosition != null;
            this.hasImage = false;
            this.isScaleFill = false;
        }
    }

    /**
     * Enum for where text and image are placed in a cell.
     */
    public enum Position implements EnumConverter<Position, String> {
        /**
         * Each constant's string is the exact lowercase value expected in the configuration.
         */
        LEFT("left"),
        CENTER("center"),
        RIGHT("right");

        /**
         * Enum constants are created before this static field, so the map is built after all three
         * exist.
         */
        private static ReverseEnumMap<Position, String> REVERSEMAP =
                new ReverseEnumMap<>(Position.class);

        private final String _value;

        /**
         * Reverse lookup from a configuration string such as "left" to its constant.
         */
        public static Position getForValue(String val) {
            return REVERSEMAP.get(val);
        }

        Position(String value) {
            _value = value;
        }

        @Override
        public String convert() {
            return _value;
        }
    }

}
