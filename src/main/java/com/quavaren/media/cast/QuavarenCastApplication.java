package com.quavaren.media.cast;

/**
 * Marks the application that initializes QuavarenCastManager in its onCreate, so the manager is
 * ready before any activity asks for it.
 */
public interface QuavarenCastApplication {
}
