package com.quavaren.wallaby.feature;

/**
 * Registered through FeatureSupportInterface to hear of menu changes.
 */
public interface MenuChangeListener {
}
