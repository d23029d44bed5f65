package com.quavaren.wallaby.feature;

import com.google.gson.JsonObject;

/**
 * A feed of any XML shape: the item element and its tags are named in the settings, as for RSS.
 */
public class XmlFeed extends RssFeed {

    public XmlFeed(int id, String name, FeatureType type, DisplayType displayType, String image, int order,
                   DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, displayType, image, order, detailDisplayType, parent, settings);
        _type = type;
    }
}
