/*
 * Shows a feature's Facebook posts as a pull-to-refresh list, and lets a signed-in user write a
 * new post to one of the feature's handles. On start it uses the open session's token; with no
 * open session it first asks the Graph API for an app token and opens a session with it. Posts
 * then arrive through a FacebookPostLoader. The loaded posts feed an adapter whose rows are built
 * with Holder and timestamped by getAgeString, and the loader's handle info feeds the posting
 * flow. Posting moves from a read session to publish permission before it sends the message.
 * Inside a scroller no view is created: the fragment still loads posts but hands its adapter to a
 * ready listener.
 */
package com.quavaren.wallaby;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.quavaren.loader.FacebookPostLoader;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Facebook;
import com.quavaren.wallaby.api.FacebookLifecycleHelper;
import com.quavaren.wallaby.api.FacebookSessionStatusCallback;
import com.quavaren.wallaby.data.FacebookPost;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.FacebookPosts;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.volley.VolleyProvider;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ListDialogFragment;
import com.talvetix.view.TextDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement both FeatureSupportInterface and VolleyProvider, because
 * onAttach casts it to each. The loader with id 0 is the single source of post data for the list.
 */
public class FacebookPostListFragment extends ListWithProgressFragment implements LoaderManager.LoaderCallbacks<ArrayList<FacebookPost>>,
    SwipeRefreshLayout.OnRefreshListener, ListFeatureInterface {

    private static final String TAG = FacebookPostListFragment.class.getSimpleName();
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();
    /**
     * Used only by getAgeString, for posts at least a day old; the year format adds a two-digit
     * year suffix when needed.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("d MMM", DEFAULT_LOCALE);
    private static final SimpleDateFormat YEAR_FORMAT = new SimpleDateFormat("yy", DEFAULT_LOCALE);

    /**
     * The two argument keys written here must match the ones onAttach reads back. The arguments
     * survive fragment re-creation.
     */
    public static FacebookPostListFragment newInstance(FacebookPosts feature, boolean isInScroller) {
        FacebookPostListFragment f = new FacebookPostListFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        f.setArguments(args);
        return f;
    }

	public FacebookPostListFragment() {
        super(R.layout.fragment_facebook_post_list);
    }

	@Override
	public void onAttach(Activity activity) {
        // Resolves collaborators before any view exists. If _facebook comes back null,
        // onActivityCreated skips all session and loading work.
        super.onAttach(activity);

        try {
            _featureSupport = (FeatureSupportInterface) activity;
            _volleyProvider = (VolleyProvider) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(
                activity.toString() + " must implement " + FeatureSupportInterface.class.getSimpleName() +
                    " and " + VolleyProvider.class.getSimpleName());
        }

        _facebook = (Facebook) _featureSupport.getApiOfType(Api.ApiType.FACEBOOK);

        Bundle args = getArguments();

        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null view means the list, title, button and swipe layout are never created. The other
        // methods check _isInScroller before touching them.
        if (_isInScroller) {
            return null;
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view == null)
            return null;

        // Consume touches so they don't pass through to the views below
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent e) {
                // Every touch is consumed, so performClick on release still reports a click to
                // click handlers and accessibility services.
                if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                    view.performClick();
                }
                return true;
            }
        });

        _postButton = (TextView) view.findViewById(R.id.facebookPostsButton);
        _postButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onPostButtonClick();
            }

        });
        _title = (TextView) view.findViewById(R.id.facebookPostsTitle);

        FeatureColors colors = _feature.getColors();
        int color = colors.getForeground();
        int bg = colors.getBackground();

        if (_feature.showTitle()) {
            _title.setText(_feature.getName());
            _title.setTextColor(color);
        }
        else {
            _title.setVisibility(View.GONE);
        }

        if (_feature.hasPosting()) {
            _postButton.setTextColor(color);

            // Index 0 of the compound drawables is the left-hand drawable. It is tinted with the
            // logo colour only when the layout defines one.
            Drawable logoIcon = _postButton.getCompoundDrawables()[0];

            if (logoIcon != null) {
                logoIcon.setColorFilter(_feature.getLogoColor(), PorterDuff.Mode.MULTIPLY);
            }

        }
        else {
            _postButton.setVisibility(View.GONE);
        }

        Resources res = getResources();
        ListView list = (ListView) view.findViewById(android.R.id.list);

        // The list divider uses the foreground colour, so it matches the title and the row text.
        Drawable divider = FeatureColors.createDividerDrawable(res, color, FeatureColors.ImagePosition.NONE);
        list.setDivider(divider);
        list.setDividerHeight(res.getDimensionPixelSize(R.dimen.list_divider_height));

        // The inflated view is wrapped in a custom SwipeRefreshLayout, and the wrapper is what
        // gets returned. This lets pull-to-refresh decide from the list's own scroll state.
        _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        _swipeRefreshLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _swipeRefreshLayout.setOnRefreshListener(this);
        _swipeRefreshLayout.setBackgroundColor(bg);
        // The refresh spinner cycles through these four feature colours.
        _swipeRefreshLayout.setColorSchemeColors(colors.getHeader(),
            colors.getButtonSelected(), colors.getButtonPressed(), color);

        return _swipeRefreshLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created here rather than in the constructor because it needs the activity
        // for its inflater and resources.
        _adapter = new FacebookPostAdapter();
        setListAdapter(_adapter);

        if (_facebook != null) {
            if (!_isInScroller) {
                // The list is hidden and refresh is disabled until the first load completes;
                // onLoadFinished shows the list and re-enables refresh.
                setListShown(false);
                _swipeRefreshLayout.setEnabled(false);
            }

            Session session = Session.getActiveSession();

            if (!session.isOpened()) {
                // A closed session cannot be reopened, so the helper supplies a fresh one before
                // any later open.
                if (session.isClosed()) {
                    _featureSupport.getFacebookHelper().startNewSession();
                }

                // Without an open session, fetch an app access token via the client credentials grant
                StringRequest request = new StringRequest(
                    "https://graph.facebook.com/oauth/access_token?client_id=" + _facebook.getApplicationId() +
                        "&client_secret=" + _facebook.getApplicationSecret() + "&grant_type=client_credentials",
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            // A successful reply has the form access_token=<token>. Splitting with
                            // limit 2 keeps everything after the first marker, so
                            // "access_token=abc" yields "abc".
                            if (response.startsWith("access_token=")) {
                                String accessToken = response.split("access_token=", 2)[1];

                                // The token is wrapped as a client token, and the active session
                                // is opened with it. The status callback removes itself once the
                                // session opens or fails, so later state changes do not trigger
                                // another load.
                                AccessToken clientToken = AccessToken.createFromExistingAccessToken(accessToken,
                                    null, null, AccessTokenSource.CLIENT_TOKEN, null);

                                Session.openActiveSessionWithAccessToken(getActivity(), clientToken, new Session.StatusCallback() {

                                        @Override
                                        public void call(Session session, SessionState state, Exception e) {
                                            if (state.isOpened()) {
                                                session.removeCallback(this);
                                                // The token is stored before loading because getView
                                                // builds user image URLs from it.
                                                _accessToken = session.getAccessToken();
                                                loadPosts();
                                            }
                                            else if (e != null) {
                                                Log.e(TAG, "Exception opening Facebook session: " + e.getMessage(), e);
                                                session.removeCallback(this);
                                            }
                                        }

                                });
                            }
                            else {
                                Log.e(TAG, "Error getting client access token: " + response);
                                // Even without an app token the posts are still requested, using
                                // whatever active session exists.
                                loadPosts();
                            }
                        }

                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "Error getting client access token: " + error.getMessage(), error);
                            loadPosts();
                        }

                    });
                // Tagging the request with this fragment lets onDestroy cancel it, so its listener
                // cannot run after the fragment is gone.
                request.setTag(this);
                _volleyProvider.getRequestQueue().add(request);
            }
            else {
                // An already open session, user or app, is used directly, without the token
                // request.
                _accessToken = session.getAccessToken();
                loadPosts();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending token request, if any. Requests that have already completed are
        // unaffected.
        _volleyProvider.getRequestQueue().cancelAll(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // No header views are added to the list, so the click position indexes the adapter
        // directly.
        FacebookPost post = _adapter.getItem(position);

        Log.d(TAG, "onListItemClick: " + post.getId());
        _featureSupport.showFeatureContentFragment(_feature, _feature.getContentDisplayType(),
            FacebookPostFragment.newInstance(_feature, post));
    }

    /* ******************************* */

    /* Loader methods */

    @Override
    public Loader<ArrayList<FacebookPost>> onCreateLoader(int id, Bundle args) {
        // Receives the feature's handles, post limit and the current active session. Id 0 is
        // shared by loadPosts and update.
        return new FacebookPostLoader(getActivity(), _feature.getHandles(), Session.getActiveSession(), _feature.getLimit());
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<FacebookPost>> loader, ArrayList<FacebookPost> data) {
        _adapter.setData(data);
        // This map is kept for doPost, which uses it to look up each handle's display name and
        // posting permission.
        _handleInfoMap = ((FacebookPostLoader) loader).getHandleInfoMap();

        List<String> handles = _feature.getHandles();

        // The choices run parallel to the feature's handles, so dialog index i maps back to
        // handles.get(i). A handle with no info shows as itself; for example, handles ["a","b"]
        // with info only for "a" named "A" give ["A","b"].
        _handleChoices = new String[handles.size()];

        for (int i = 0; i < _handleChoices.length; i++) {
            FacebookPostLoader.FacebookHandleInfo info = _handleInfoMap.get(handles.get(i));
            _handleChoices[i] = (info != null) ? info.name : handles.get(i);
        }

        if (!_isInScroller) {
            _swipeRefreshLayout.setRefreshing(false);
            _swipeRefreshLayout.setEnabled(true);

            // The list is animated into view only when the fragment is resumed; otherwise it
            // appears at once.
            if (isResumed()) {
                setListShown(true);
            }
            else {
                setListShownNoAnimation(true);
            }

            // Set by the login flow in onPostButtonClick. The flag is cleared before the call, so
            // one reload resumes posting exactly once.
            if (_doPostOnLoad) {
                _doPostOnLoad = false;
                onPostButtonClick();
            }
        }
        else if (_readyListener != null) {
            // In a scroller, the listener is notified after every load, including reloads.
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<FacebookPost>> loader) {
        // nop
    }

    /* ******************************* */

    /* OnRefreshListener method */

    @Override
    public void onRefresh() {
        // The pull gesture already shows the refresh spinner, so the list is reloaded without
        // hiding it.
        update(false);
    }

    /* ******************************* */

    /* ListFeatureInterface method */

    @Override
    public void setOnListFeatureReadyListener(ListFeatureInterface.OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    /* ******************************* */

    private void onPostButtonClick() {

        // Choices exist only after the first load finishes, so earlier taps do nothing.
        if (_handleChoices == null || _handleChoices.length == 0)
            return;

        Session session = Session.getActiveSession();

        // Posting needs an open session holding a user token. An app-token session falls through
        // to the login branch.
        if (session.isOpened() && FacebookLifecycleHelper.isUserAccessToken()) {

            if (_handleChoices.length > 1) {
                // The dialog lists display names; the selected index is mapped back to the raw
                // handle for doPost.
                ListDialogFragment dialog = ListDialogFragment.newInstance(R.string.facebook_post_to, _handleChoices, true);
                dialog.setListDialogFragmentListener(new ListDialogFragment.ListDialogFragmentListener() {

                    @Override
                    public void onListItemSelected(ListDialogFragment dialog, int which) {
                        doPost(_feature.getHandles().get(which));
                    }

                });

                dialog.show(getChildFragmentManager(), "list");
            }
            else {
                doPost(_feature.getHandles().get(0));
            }
        }
        else {
            // An open session here holds an app token, and a closed one cannot reopen. Either way
            // a new session is started so the user can sign in for read.
            if (session.isClosed() || session.isOpened()) {
                session = _featureSupport.getFacebookHelper().startNewSession();
            }

            _featureSupport.facebookSessionOpenForRead(session, new FacebookSessionStatusCallback() {

                // Set once the session opens or fails. The helper checks it through removeCallback
                // to decide when to drop this callback.
                private boolean _isDone = false;

                @Override
                public void call(Session session, SessionState state, Exception e) {
                    if (state.isOpened()) {
                        _isDone = true;
                        _accessToken = session.getAccessToken();
                        _doPostOnLoad = true;
                        // After login, posts are reloaded under the user's session with progress
                        // shown. _doPostOnLoad then reopens the posting flow once that load
                        // finishes.
                        _swipeRefreshLayout.setEnabled(false);
                        update(true);
                    }
                    else if (e != null) {
                        Log.e(TAG, "Exception opening Facebook session: " + e.getMessage(), e);
                        _isDone = true;
                    }
                }

                @Override
                public boolean removeCallback() {
                    return _isDone;
                }

            });
        }
    }

    private void loadPosts() {
        // initLoader reuses an existing loader with id 0 and its data. update uses restartLoader
        // to force a fresh fetch.
        getLoaderManager().initLoader(0, null, this);
    }

    private void update(boolean showProgress) {
        // A progress-driven reload hides the list. Inside a scroller there is no list to hide.
        if (!_isInScroller && showProgress) {
            if (isResumed()) {
                setListShown(false);
            }
            else {
                setListShownNoAnimation(false);
            }
        }

        getLoaderManager().restartLoader(0, null, this);
    }

    private void doPost(final String handle) {
        // The map is filled in the same onLoadFinished call that builds the choices, so it is
        // always set by the time doPost can run.
        FacebookPostLoader.FacebookHandleInfo info = _handleInfoMap.get(handle);

        // Only a handle whose info allows posting gets the message input. A handle with no info,
        // or one that forbids posts, gets an alert naming it by display name or raw handle.
        if (info != null && info.canPost) {
            TextDialogFragment dialog = TextDialogFragment.newInstance(getString(R.string.facebook_post_to_format, info.name));
            dialog.setListener(new TextDialogFragment.TextDialogFragmentListener() {

                @Override
                public void onTextDialogComplete(TextDialogFragment dialog, String message) {
                    // An empty or cancelled message sends nothing.
                    if (!TextUtils.isEmpty(message)) {
                        // Passing true allows one round of sign-in and permission requests before
                        // the message is sent.
                        postMessageToFacebook(handle, message, true);
                    }
                }

                @Override
                public void onTextDialogCancelled(TextDialogFragment dialog) {
                    // nop
                }

            });

            dialog.show(getChildFragmentManager(), "input");
        }
        else {
            AlertDialogFragment.newInstance(getString(R.string.facebook_does_not_allow_posts_format,
                    info != null ? info.name : handle), false)
                .show(getChildFragmentManager(), "alert");
        }
    }

    private void postMessageToFacebook(final String handle, final String message, final boolean authenticateIfNeeded) {
        Session session = Session.getActiveSession();

        // With no active session at all, the message is dropped silently.
        if (session == null) {
            return;
        }

        // NOTE: At the moment, authenticateIfNeeded is really "authenticateOnceIfNeeded," as if we have to
        // ask for extra permissions, we come back again (as a result of the session status change) but
        // with authenticateIfNeeded == false so we don't recurse infinitely if the user declines the
        // publishing rights.

        if (!session.isOpened() && authenticateIfNeeded) {
            // A closed session is replaced before the read-open. An unopened but unclosed session
            // is opened as it is.
            if (session.isClosed()) {
                session = _featureSupport.getFacebookHelper().startNewSession();
            }

            _featureSupport.facebookSessionOpenForRead(session, new FacebookSessionStatusCallback() {

                private boolean _isDone = false;

                @Override
                public void call(Session session, SessionState state, Exception e) {
                    if (state.isOpened()) {
                        _isDone = true;
                        // The retry passes true again, so the flow can still go on to request
                        // publish permission if the new session lacks it.
                        postMessageToFacebook(handle, message, true);
                    }
                    else if (e != null) {
                        _isDone = true;
                        Log.e(TAG, "Exception opening Facebook session to post message: " + e.getMessage(), e);
                    }
                }

                @Override
                public boolean removeCallback() {
                    return _isDone;
                }

            });
        }
        else if (session.getPermissions().contains("publish_actions")) {
            try {
                JSONObject objMessage = new JSONObject();
                objMessage.put("message", message);

                // The Graph path is the handle's feed edge; for example, handle "123" gives
                // "/123/feed". The body carries the single message field.
                Request req = Request.newPostRequest(
                    session,
                    '/' + handle + "/feed",
                    GraphObject.Factory.create(objMessage),
                    new Request.Callback() {

                        @Override
                        public void onCompleted(com.facebook.Response response) {
                            FacebookRequestError error = response.getError();
                            int msgId;

                            if (error != null) {
                                Log.e(TAG, "Error posting: " + error.getErrorMessage());
                                msgId = R.string.facebook_post_failed;
                            }
                            else {
                                msgId = R.string.facebook_post_posted;
                            }

                            // Either outcome is reported to the user in an alert. The error detail
                            // goes only to the log.
                            AlertDialogFragment.newInstance(msgId, false)
                                .show(getChildFragmentManager(), "alert");
                        }

                });

                req.executeAsync();
            }
            catch (JSONException e) {
                Log.e(TAG, "Exception creating JSON with Facebook message: " + e.getMessage(), e);
            }
        }
        else if (authenticateIfNeeded) {
            // Runs only when the session is open but lacks publish permission and a retry is still
            // allowed.
            _featureSupport.facebookSessionRequestNewPublishPermissions(session, new FacebookSessionStatusCallback() {

                private boolean _isDone = false;

                @Override
                public void call(Session session, SessionState state, Exception e) {
                    // Only a token update signals that new permissions were granted. The retry
                    // passes false so a refusal cannot loop back into another request; other
                    // states without an exception are ignored.
                    if (state == SessionState.OPENED_TOKEN_UPDATED) {
                        _isDone = true;
                        postMessageToFacebook(handle, message, false);
                    }
                    else if (e != null) {
                        _isDone = true;
                        Log.e(TAG, "Exception getting Facebook publish permissions: " + e.getMessage(), e);
                    }
                }

                @Override
                public boolean removeCallback() {
                    return _isDone;
                }

            });
        }
    }

    /**
     * Formats a post's age as seconds, minutes or hours under a day; for example, an age of
     * 12,600,000 ms is 3 whole hours, giving "3h". Older posts get a day-and-month string.
     */
    private static String getAgeString(Date date) {
        long age = System.currentTimeMillis() - date.getTime();
        String dateStr;

        if (age < DateUtils.MINUTE_IN_MILLIS) {
            dateStr = String.format(DEFAULT_LOCALE, "%ds", age / DateUtils.SECOND_IN_MILLIS);
        }
        else if (age < DateUtils.HOUR_IN_MILLIS) {
            dateStr = String.format(DEFAULT_LOCALE, "%dm", age / DateUtils.MINUTE_IN_MILLIS);
        }
        else if (age < DateUtils.DAY_IN_MILLIS) {
            dateStr = String.format(DEFAULT_LOCALE, "%dh", age / DateUtils.HOUR_IN_MILLIS);
        }
        else {
            String year = YEAR_FORMAT.format(date);
            dateStr = DATE_FORMAT.format(date);

            // The two-digit year is appended only when the post's year differs from the current
            // year.
            if (!year.equals(YEAR_FORMAT.format(new Date()))) {
                dateStr += ' ' + year;
            }
        }

        return dateStr;
    }

    private FacebookPostAdapter _adapter;
    private FeatureSupportInterface _featureSupport;
    private VolleyProvider _volleyProvider;
    private Facebook _facebook;
    private FacebookPosts _feature;

    private ListFeatureInterface.OnListFeatureReadyListener _readyListener;

    private boolean _isInScroller;
    /**
     * Set when a login was started from the post button, so posting resumes after the reload.
     */
    private boolean _doPostOnLoad = false;

    private SwipeRefreshLayout _swipeRefreshLayout;
    TextView _postButton;
    TextView _title;
    /**
     * The token of the session the posts were loaded under. It is inserted into every user image
     * URL.
     */
    private String _accessToken;

    private HashMap<String, FacebookPostLoader.FacebookHandleInfo> _handleInfoMap;

    /**
     * Display names parallel to the feature's handles; null until the first load completes.
     */
    private String[] _handleChoices;

    /**
     * Caches a row's child views in the view tag. Colours and tints are applied only when the
     * holder is created, and recycled rows keep them.
     */
    private static class Holder {
        NetworkImageView userImage;
        NetworkImageView postImage;
        TextView userName;
        TextView date;
        TextView message;
        TextView likes;
        TextView comments;
        ColorableImageButton facebookButton;

        public static Holder get(View view, FacebookPosts feature) {
            // A recycled row reuses its tagged holder; a new row builds one, and the constructor
            // tags the view.
            return (view.getTag() instanceof Holder) ? (Holder) view.getTag() : new Holder(view, feature);
        }

        private Holder(View view, FacebookPosts feature) {
            facebookButton = (ColorableImageButton) view.findViewById(R.id.facebookPostFacebookButton);
            facebookButton.setFocusable(false); // Help pass list item clicks through to the list

            userImage = (NetworkImageView) view.findViewById(R.id.facebookPostUserImage);
            postImage = (NetworkImageView) view.findViewById(R.id.facebookPostPostImage);
            userName = (TextView) view.findViewById(R.id.facebookPostUserName);
            date = (TextView) view.findViewById(R.id.facebookPostDate);
            message = (TextView) view.findViewById(R.id.facebookPostStory);
            likes = (TextView) view.findViewById(R.id.facebookPostLikes);
            comments = (TextView) view.findViewById(R.id.facebookPostComments);

            FeatureColors colors = feature.getColors();
            int color = colors.getForeground();

            facebookButton.setColorFilter(feature.getLogoColor(), PorterDuff.Mode.MULTIPLY);
            userName.setTextColor(color);
            date.setTextColor(color);
            message.setTextColor(color);
            likes.setTextColor(color);
            comments.setTextColor(color);

            view.setTag(this);
        }

    }

    /**
     * Feeds the list with loaded posts and exposes each post's date through DateAdapterInterface.
     */
    private class FacebookPostAdapter extends ArrayAdapter<FacebookPost> implements DateAdapterInterface {

        private final LayoutInflater _inflater;
        private final String _userImageUrlFormat;

        public FacebookPostAdapter() {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(getActivity(), 0);
            _inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // getView fills this format with the poster's user id and then the current access
            // token.
            _userImageUrlFormat = getString(R.string.facebook_user_image_url_format);
        }

        /* Adapter-specific methods */

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void setData(List<FacebookPost> data) {
            // The adapter is cleared first, so a null result leaves the list empty rather than
            // stale.
            clear();

            if (data != null) {
                int limit = _feature.getLimit();

                // A limit of 0 means no cap. With a limit of 10 and 25 posts, only the first 10
                // are added.
                if (limit != 0 && data.size() > limit)  {
                    for (int i = 0; i < limit; i++) {
                        add(data.get(i));
                    }
                }
                else {
                    // addAll exists on ArrayAdapter only from Honeycomb on; older releases add
                    // posts one at a time.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        addAll(data);
                    }
                    else {
                        for(FacebookPost post : data) {
                            add(post);
                        }
                    }
                }
            }
        }

        /* getView() and helpers */

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A row is inflated only when no recycled view is offered.
            if (view == null) {
                view = _inflater.inflate(R.layout.facebook_post_list_item, parent, false);
            }

            FacebookPost post = getItem(position);
            Holder holder = Holder.get(view, _feature);

            // Locale.US keeps the formatted values free of locale-specific digits. The image
            // loader comes from the host activity.
            holder.userImage.setImageUrl(String.format(Locale.US, _userImageUrlFormat, post.getUserId(), _accessToken), _volleyProvider.getImageLoader());

            if (!TextUtils.isEmpty(post.getPicture())) {
                holder.postImage.setVisibility(View.VISIBLE);
                holder.postImage.setImageUrl(post.getPicture(), _volleyProvider.getImageLoader());
            }
            else {
                // Rows without a picture hide the image view so recycled rows do not keep an old
                // picture.
                holder.postImage.setVisibility(View.GONE);
            }

            holder.userName.setText(post.getUserName());
            holder.date.setText(getAgeString(post.getDate()));
            holder.message.setText(post.getMessage());

            Resources res = getResources();
            int num = post.getNumLikes();

            // Zero likes or comments hide the label with INVISIBLE rather than GONE, so row layout
            // stays the same. The plural form uses the count both to choose the wording and in the
            // text.
            if (num == 0) {
                holder.likes.setVisibility(View.INVISIBLE);
            }
            else {
                holder.likes.setVisibility(View.VISIBLE);
                holder.likes.setText(res.getQuantityString(R.plurals.facebook_likes, num, num));
            }

            num = post.getNumComments();

            if (num == 0) {
                holder.comments.setVisibility(View.INVISIBLE);
            }
            else {
                holder.comments.setVisibility(View.VISIBLE);
                holder.comments.setText(res.getQuantityString(R.plurals.facebook_comments, num, num));
            }

            return view;
        }

        /* DateAdapterInterface method */

        @Override
        public Date getDateForItem(int position) {
            // Returns the same date that getView formats for the row.
            return getItem(position).getDate();
        }
    }

    /**
     * From Ice Cream Sandwich on, the framework check is used. On older releases the list can
     * scroll up when its first visible item is not item 0, or when the top child sits above the
     * top padding. An empty list cannot scroll.
     */
    private static boolean canListViewScrollUp(ListView listView) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return ViewCompat.canScrollVertically(listView, -1);
        }
        else if (listView.getChildCount() > 0) {
            return (listView.getFirstVisiblePosition() > 0 || listView.getChildAt(0).getTop() < listView.getPaddingTop());
        }
        else {
            return false;
        }
    }

    /**
     * Decides when a pull starts a refresh: only when the child list cannot scroll further up.
     */
    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context);
        }

        /**
         * Reports the list as scrollable only while the list view itself is visible.
         */
        @Override
        public boolean canChildScrollUp() {
            ListView listView = getListView();
            // While the progress view replaces the list, this returns false, so a pull gesture is
            // not blocked by the hidden list's scroll position.
            return (listView.getVisibility() == View.VISIBLE && canListViewScrollUp(listView));
        }

    }

}
