package com.quavaren.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the system's part for MediaService under Robolectric: one running service that binding
 * reaches, started-service intents handed to it, and a MediaPlayer that plays any source for two
 * seconds.
 */
public class MediaServiceHost {
    public final MediaService service;
    private int _startId;

    public MediaServiceHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(MediaService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class), service.onBind(null));
    }

    /** Hands the intents started for MediaService to it; returns this for use in conditions. */
    public MediaServiceHost deliver() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (MediaService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, ++_startId);
            }
        }
        return this;
    }
}
