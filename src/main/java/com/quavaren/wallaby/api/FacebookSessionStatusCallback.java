package com.quavaren.wallaby.api;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * A session status callback that tells whether it is done and may be removed from the session.
 */
public interface FacebookSessionStatusCallback {
    void call(Session session, SessionState state, Exception exception);

    boolean removeCallback();
}
