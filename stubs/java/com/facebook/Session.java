// Stand-in for the Facebook SDK 3.x com.facebook.Session. Sign-in is plain: opening, or asking for more
// permissions, opens the session for a test user with the asked permissions, and the callbacks hear of it
// on the main thread, as from the SDK. The Graph replacement takes any token without '|' as that user's.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session _activeSession;

    final Context _context;
    private final String _applicationId;
    private final List<StatusCallback> _callbacks = new ArrayList<>();
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private SessionState _state = SessionState.CREATED;
    private String _accessToken;
    private List<String> _permissions = new ArrayList<>();

    private Session(Context context, String applicationId) {
        _context = context.getApplicationContext();
        _applicationId = applicationId;
    }

    public static Session getActiveSession() {
        return _activeSession;
    }

    public static void setActiveSession(Session session) {
        _activeSession = session;
    }

    public static Session openActiveSessionWithAccessToken(Context context, AccessToken accessToken, StatusCallback callback) {
        // Unlike the SDK, which takes a missing application ID from the manifest metadata, this
        // session keeps null, so getApplicationId gives null.
        Session session = new Session(context, null);
        setActiveSession(session);
        session.addCallback(callback);
        session.open(accessToken._token, accessToken._permissions, SessionState.OPENED);
        return session;
    }

    public void openForRead(OpenRequest request) {
        addCallback(request._callback);
        setState(SessionState.OPENING);
        // No login screen is shown, unlike the SDK; the session opens at once with a new
        // "testuser-" token and exactly the requested permissions.
        open(newUserToken(), request._permissions, SessionState.OPENED);
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        requestNewPermissions(request);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        requestNewPermissions(request);
    }

    public void closeAndClearTokenInformation() {
        _accessToken = null;
        _permissions = new ArrayList<>();
        setState(SessionState.CLOSED);
    }

    public void removeCallback(StatusCallback callback) {
        _callbacks.remove(callback);
    }

    public boolean isOpened() {
        return _state.isOpened();
    }

    public boolean isClosed() {
        return _state.isClosed();
    }

    public String getApplicationId() {
        return _applicationId;
    }

    public String getAccessToken() {
        return _accessToken;
    }

    public List<String> getPermissions() {
        return new ArrayList<>(_permissions);
    }

    private void requestNewPermissions(NewPermissionsRequest request) {
        addCallback(request._callback);
        List<String> permissions = new ArrayList<>(_permissions);
        for (String permission : request._permissions) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        // Unlike the SDK, which asks the user, every requested permission is granted at once,
        // merged without duplicates, with a fresh token; callbacks hear OPENED_TOKEN_UPDATED.
        open(newUserToken(), permissions, SessionState.OPENED_TOKEN_UPDATED);
    }

    private static String newUserToken() {
        return "testuser-" + UUID.randomUUID();
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !_callbacks.contains(callback)) {
            _callbacks.add(callback);
        }
    }

    private void open(String accessToken, List<String> permissions, SessionState state) {
        _accessToken = accessToken;
        _permissions = new ArrayList<>(permissions);
        setState(state);
    }

    private void setState(final SessionState state) {
        _state = state;
        for (final StatusCallback callback : new ArrayList<>(_callbacks)) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    if (_callbacks.contains(callback)) {
                        callback.call(Session.this, state, null);
                    }
                }
            });
        }
    }

    public static final class Builder {
        private final Context _context;
        private String _applicationId;

        public Builder(Context context) {
            _context = context;
        }

        public Builder setApplicationId(String applicationId) {
            _applicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(_context, _applicationId);
        }
    }

    public static final class OpenRequest {
        private StatusCallback _callback;
        private List<String> _permissions = Arrays.asList("public_profile");

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            _callback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            _permissions = permissions;
            return this;
        }
    }

    public static final class NewPermissionsRequest {
        private final List<String> _permissions;
        private StatusCallback _callback;

        public NewPermissionsRequest(Activity activity, String... permissions) {
            this(activity, Arrays.asList(permissions));
        }

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            _permissions = permissions;
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            _callback = callback;
            return this;
        }
    }
}
