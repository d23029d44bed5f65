package com.quavaren.wallaby.feature;

import com.google.gson.JsonObject;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

/**
 * Where a feed value is found in the XML, and how to read it. Settings keys: "tag" (element name
 * as written, e.g. "media:content"), optional "attribute" (read that attribute instead of the
 * text), "input_format" and "output_format" (SimpleDateFormat patterns for dates) and "html"
 * (the text is HTML).
 */
public class XmlTagSettings {
    public final ValueIdentifier identifier;
    public final String inputFormat;
    public final String outputFormat;
    public final boolean isHtml;

    public XmlTagSettings(JsonObject settings) {
        this(new ValueIdentifier(Feature.getSettingString("tag", settings), Feature.getSettingString("attribute", settings)),
                Feature.getSettingString("input_format", settings),
                Feature.getSettingString("output_format", settings),
                Feature.getSettingBoolean("html", settings));
    }

    private XmlTagSettings(ValueIdentifier identifier, String inputFormat, String outputFormat, boolean isHtml) {
        this.identifier = identifier;
        this.inputFormat = inputFormat;
        this.outputFormat = outputFormat;
        this.isHtml = isHtml;
    }

    /**
     * The same settings, reading the value through another identifier.
     */
    public XmlTagSettings cloneWithNewIdentifier(ValueIdentifier newIdentifier) {
        return new XmlTagSettings(newIdentifier, inputFormat, outputFormat, isHtml);
    }

    /**
     * The value the tag names in the item at index, or null when the tag is not configured.
     */
    static String value(XmlItemHandler handler, int index, XmlTagSettings tag) {
        return tag != null ? handler.getValueForIndex(index, tag.identifier) : null;
    }
}
