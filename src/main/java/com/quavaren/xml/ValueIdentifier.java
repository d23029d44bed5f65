package com.quavaren.xml;

/**
 * Names a value inside an XML item: the text of an element, or one of its attributes when
 * attribute is set. Element names are compared as written (qualified), e.g. "media:content".
 */
public class ValueIdentifier {
    public final String tag;
    public final String attribute;

    public ValueIdentifier(String tag, String attribute) {
        this.tag = tag;
        this.attribute = attribute;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ValueIdentifier))
            return false;
        ValueIdentifier other = (ValueIdentifier) obj;
        return (tag == null ? other.tag == null : tag.equals(other.tag)) &&
                (attribute == null ? other.attribute == null : attribute.equals(other.attribute));
    }

    @Override
    public int hashCode() {
        return 31 * (tag == null ? 0 : tag.hashCode()) + (attribute == null ? 0 : attribute.hashCode());
    }

    @Override
    public String toString() {
        return attribute == null ? tag : tag + "@" + attribute;
    }
}
