/*
 * Holds one process-wide VideoCastManager subclass. initialize builds it from the application,
 * replacing any earlier instance, and getInstance returns it or throws IllegalStateException when
 * initialize has not run.
 */
package com.quavaren.media.cast;

import android.content.Context;

import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

/**
 * The app's one cast manager, set up by its QuavarenCastApplication.
 */
public class QuavarenCastManager extends VideoCastManager {
    private static QuavarenCastManager _instance;

    private QuavarenCastManager(Context context, CastConfiguration configuration) {
        super(context, configuration);
    }

    public static synchronized QuavarenCastManager initialize(QuavarenCastApplication application, CastConfiguration configuration) {
        // The application is cast to Context, so a QuavarenCastApplication that is not a Context
        // fails here with ClassCastException.
        _instance = new QuavarenCastManager((Context) application, configuration);
        return _instance;
    }

    public static synchronized QuavarenCastManager getInstance() {
        if (_instance == null) {
            throw new IllegalStateException("QuavarenCastManager.initialize was not called");
        }
        return _instance;
    }
}
