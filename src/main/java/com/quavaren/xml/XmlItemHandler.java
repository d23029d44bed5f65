package com.quavaren.xml;

import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that collects the repeated items of a document, each as a set of values.
 */
public abstract class XmlItemHandler extends DefaultHandler {
    /**
     * The number of items read.
     */
    public abstract int size();

    /**
     * The value of the item at index, or "" when the item has none.
     */
    public abstract String getValueForIndex(int index, ValueIdentifier identifier);
}
