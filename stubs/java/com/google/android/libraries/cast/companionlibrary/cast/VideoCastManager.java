// Stand-in for the Cast Companion Library's VideoCastManager. Not connected to any device: volume keys
// are never consumed and mute calls report no connection.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.view.KeyEvent;

import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VideoCastManager extends BaseCastManager {
    private final Set<VideoCastConsumer> _consumers = new CopyOnWriteArraySet<>();

    protected VideoCastManager(Context context, CastConfiguration configuration) {
        super(context, configuration);
    }

    public void addVideoCastConsumer(VideoCastConsumer consumer) {
        if (consumer != null) {
            _consumers.add(consumer);
        }
    }

    public void removeVideoCastConsumer(VideoCastConsumer consumer) {
        _consumers.remove(consumer);
    }

    /** Returns true when the key was used to change the cast device's volume. */
    public boolean onDispatchVolumeKeyEvent(KeyEvent event, double volumeDelta) {
        return false;
    }

    public void setMute(boolean mute) throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        throw new NoConnectionException();
    }

    public boolean isMute() throws TransientNetworkDisconnectionException, NoConnectionException {
        throw new NoConnectionException();
    }
}
