/*
 * Wraps one text and link as a Shareable: the short and full messages are both that text, and the
 * subject is always null.
 */
package com.quavaren.wallaby.data;

/**
 * A text and a link to share, with no subject.
 */
public class SimpleShareable implements Shareable {
    private final String _text;
    private final String _link;

    public SimpleShareable(String text, String link) {
        _text = text;
        _link = link;
    }

    @Override
    public String getLink() {
        return _link;
    }

    @Override
    public String getSubject() {
        return null;
    }

    @Override
    public String getShortMessage() {
        // Targets that want a short text get the same text as the full message, unchanged.
        return _text;
    }

    @Override
    public String getFullMessage() {
        return _text;
    }
}
