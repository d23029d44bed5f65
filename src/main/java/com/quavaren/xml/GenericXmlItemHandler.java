package com.quavaren.xml;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads every element named itemTagName as one item and, within it, the values the identifiers
 * name, at any depth. The first occurrence of a value in an item wins; element text is trimmed
 * and includes the text of child elements. An attribute identifier may name the item element
 * itself. A value missing from an item reads as "". Parsing again starts a new list.
 */
public class GenericXmlItemHandler extends XmlItemHandler {
    private final String _itemTagName;
    private final List<ValueIdentifier> _identifiers;
    private final List<Map<ValueIdentifier, String>> _items = new ArrayList<>();

    private Map<ValueIdentifier, String> _currentItem;
    private int _itemDepth;
    private int _depth;
    /**
     * Text identifiers being read, each with the depth of its element.
     */
    private final Map<ValueIdentifier, Integer> _openDepths = new HashMap<>();
    private final Map<ValueIdentifier, StringBuilder> _openTexts = new HashMap<>();

    public GenericXmlItemHandler(String itemTagName, List<ValueIdentifier> identifiers) {
        _itemTagName = itemTagName;
        _identifiers = identifiers;
    }

    @Override
    public void startDocument() {
        _items.clear();
        _currentItem = null;
        _depth = 0;
        _openDepths.clear();
        _openTexts.clear();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        _depth++;
        String name = elementName(localName, qName);

        if (_currentItem == null) {
            if (!name.equals(_itemTagName)) {
                return;
            }
            _currentItem = new HashMap<>();
            _itemDepth = _depth;
        }

        for (ValueIdentifier identifier : _identifiers) {
            if (!name.equals(identifier.tag) || _currentItem.containsKey(identifier)
                    || _openDepths.containsKey(identifier)) {
                continue;
            }
            if (identifier.attribute != null) {
                String value = attributes.getValue(identifier.attribute);
                if (value != null) {
                    _currentItem.put(identifier, value);
                }
            } else if (_depth > _itemDepth) {
                _openDepths.put(identifier, _depth);
                _openTexts.put(identifier, new StringBuilder());
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        for (StringBuilder text : _openTexts.values()) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (_currentItem != null) {
            for (ValueIdentifier identifier : new ArrayList<>(_openDepths.keySet())) {
                if (_openDepths.get(identifier) == _depth) {
                    _currentItem.put(identifier, _openTexts.remove(identifier).toString().trim());
                    _openDepths.remove(identifier);
                }
            }
            if (_depth == _itemDepth) {
                _items.add(_currentItem);
                _currentItem = null;
            }
        }
        _depth--;
    }

    private static String elementName(String localName, String qName) {
        return qName != null && qName.length() > 0 ? qName : localName;
    }

    @Override
    public int size() {
        return _items.size();
    }

    @Override
    public String getValueForIndex(int index, ValueIdentifier identifier) {
        String value = _items.get(index).get(identifier);
        return value != null ? value : "";
    }
}
