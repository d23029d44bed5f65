package com.quavaren.wallaby.data;

/**
 * Something that can be shared: a link and texts of different lengths for the share targets.
 */
public interface Shareable {
    String getLink();

    String getSubject();

    String getShortMessage();

    String getFullMessage();
}
