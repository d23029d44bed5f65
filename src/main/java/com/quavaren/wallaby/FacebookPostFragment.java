/*
 * Shows one Facebook post on a scrolling detail screen and lets the user like it, comment on it,
 * share it and open its content, all through Graph API requests. newInstance packs the feature and
 * post into the arguments, and onCreateView reads them back to fill the views. onActivityCreated
 * then resolves the signed-in user's id, and setUserFacebookId uses that id to set the like button
 * and count and to reload comments. Every write action first passes through verifyPostPermissions,
 * which opens a session, fetches the user id and asks for publish permission as needed before
 * running the action. The comment rows are always rebuilt by addCommentViews from the shared
 * _comments list, which reloadComments refills from the server.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Request.GraphUserCallback;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.wallaby.api.FacebookLifecycleHelper;
import com.quavaren.wallaby.api.FacebookSessionStatusCallback;
import com.quavaren.wallaby.data.FacebookPost;
import com.quavaren.wallaby.data.FacebookPost.Comment;
import com.quavaren.wallaby.data.FacebookPost.StoryTag;
import com.quavaren.wallaby.feature.FacebookPosts;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.volley.VolleyProvider;
import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.util.RichTextUtils;
import com.talvetix.util.RichTextUtils.CustomUrlSpan.OnCustomUrlSpanClickListener;
import com.talvetix.util.RichTextUtils.CustomUrlSpanConverter;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.AlertDialogFragment.AlertDialogFragmentListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the content area views (onClick(View)). It also handles link taps
 * inside the message text (onClick(View, String)), and those taps end in openUrl.
 */
public class FacebookPostFragment extends Fragment implements View.OnClickListener, OnCustomUrlSpanClickListener {
    private static final String TAG = FacebookPostFragment.class.getSimpleName();
    /**
     * Formats dates with the full month name in the default locale, as in "March 5 at 3:07PM". It
     * is shared by the post date and every comment date.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMMM d 'at' h:mma", Locale.getDefault());

    private FacebookPosts _feature;
    private FacebookPost _post;
    private String _userImageUrlFormat;
    /**
     * Holds the list from the post's getComments. reloadComments clears and refills this same list
     * object, and addCommentViews draws one row per entry.
     */
    private List<FacebookPost.Comment> _comments;
    private VolleyProvider _volleyProvider;
    private FeatureSupportInterface _featureSupport;
    /**
     * Correction to the server's like count after this user's like or unlike succeeds: +1 after a
     * like, -1 after an unlike. setUserFacebookId resets a positive value to 0 once the post data
     * itself reports the user's like, so the like is not counted twice.
     */
    private int _userLikeModifier = 0;
    /**
     * Full-size photo URL fetched for photo posts. Once set, onClick shows it directly instead of
     * requesting the photo object again.
     */
    private String _pictureSource;
    /**
     * Signed-in user's id. It stays null until a /me request or the saved state supplies it, and
     * it is written out in onSaveInstanceState.
     */
    private String _userFacebookId;

    private TextView _title, _date, _message, _caption, _contentText, _contentInfoButton, _likes, _shares;
    private EditText _commentField;
    private NetworkImageView _userImage, _contentImage;
    private Button _likeButton, _commentButton, _shareButton, _postButton;
    private View _contentContainer;
    private ViewGroup _commentContainer;

    /**
     * Both values must be Parcelable. The two keys used here are the same ones onCreateView reads
     * back, so a fragment created any other way has no post to show.
     */
    public static FacebookPostFragment newInstance(FacebookPosts feature, FacebookPost post) {
        FacebookPostFragment fragment = new FacebookPostFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putParcelable("com.quavaren.wallaby.POST", post);
        fragment.setArguments(args);
        return fragment;
    }

    public FacebookPostFragment() {
        super();
    }

    /**
     * The host activity has to implement both interfaces. A failed cast is rethrown with a message
     * naming both, so the error shows what the activity lacks.
     */
    @SuppressLint("NewApi")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            _featureSupport = (FeatureSupportInterface)activity;
            _volleyProvider = (VolleyProvider)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + VolleyProvider.class.getSimpleName()
                    + " and " + FeatureSupportInterface.class.getSimpleName());
        }
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView view = (ScrollView)inflater.inflate(R.layout.fragment_facebook_post, container, false);
        // Prevent clicks from going through the scroll view
        view.getChildAt(0).setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for every action consumes the whole gesture, so the scroll view
                // never handles these touches itself. Only the up event is turned into a click.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });

        // Has to run before anything below, because every view field used in this method is
        // assigned there.
        initializeViews(view);

        Bundle args = getArguments();
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        _post = args.getParcelable("com.quavaren.wallaby.POST");
        // The post comes only from the argument bundle built by newInstance.
        _comments = _post.getComments();

        // Set colors
        FeatureColors colors = _feature.getColors();
        view.setBackgroundColor(colors.getBackground());
        setTextColor(colors.getForeground(), _title, _date, _message, _caption, _contentText,
                _contentInfoButton, _likes, _shares, _commentField);
        setButtonColors(colors, _likeButton, _commentButton, _shareButton, _postButton);

        // User picture and story
        Session session = Session.getActiveSession();
        // The format is filled with the post's user id first and the access token second. The same
        // format and token are reused for every comment author image in addCommentViews.
        _userImageUrlFormat = getString(R.string.facebook_user_image_url_format);
        String appToken = session.getAccessToken();
        _userImage.setImageUrl(String.format(Locale.US, _userImageUrlFormat, _post.getUserId(),
                appToken), _volleyProvider.getImageLoader());
        Spannable story = new SpannableString(_post.getStory());
        // Each story tag bolds the range offset to offset + length. For example, a tag with offset
        // 0 and length 8 bolds the first eight characters. With no story text, the whole user name
        // is bolded instead.
        if (!TextUtils.isEmpty(story)) {
            for (StoryTag tag : _post.getStoryTags()) {
                story.setSpan(new StyleSpan(Typeface.BOLD), tag.offset, tag.offset + tag.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            // Make name bold
            story = new SpannableString(_post.getUserName());
            story.setSpan(new StyleSpan(Typeface.BOLD), 0, story.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        _title.setText(story);
        Date date = _post.getDate();
        // Posts less than a minute old show the "just now" string. A date slightly in the future
        // gives a negative difference, so it also shows "just now". At 30 seconds the string
        // appears; at 90 seconds the formatted date does.
        if (System.currentTimeMillis() - date.getTime() < DateUtils.MINUTE_IN_MILLIS) {
            _date.setText(R.string.facebook_just_now);
        } else {
            _date.setText(DATE_FORMAT.format(_post.getDate()));
        }
        String message = _post.getMessage();
        // The message is shown only when its characters differ from the title text. When the title
        // fell back to the user name, the comparison is made against the name.
        if (!TextUtils.equals(story, message)) {
            // Set the message as text first, then convert its URL spans to custom spans
            _message.setText(_post.getMessage());
            // Any URL spans in the text the view now holds are replaced by custom spans from
            // CustomUrlSpanConverter. Those spans call onClick(View, String), so message links are
            // routed through openUrl.
            CharSequence text = _message.getText();
            if (text instanceof Spanned) {
                Spanned spanned = (Spanned)text;
                CustomUrlSpanConverter converter = new CustomUrlSpanConverter(this);
                _message.setText(RichTextUtils.replaceAll(spanned, URLSpan.class, converter));
            }
        }

        // Fill and color content area
        int contentBorderColor = FeatureColors.createBorderColor(_feature.getColors().getForeground());
        _contentContainer.getBackground().setColorFilter(contentBorderColor, PorterDuff.Mode.MULTIPLY);
        // Picks one of three content layouts: a picture with an optional caption, an event name,
        // or a caption alone.
        String url = _post.getPicture();
        if (!TextUtils.isEmpty(url)) {
            _contentImage.setImageUrl(url, _volleyProvider.getImageLoader());
            // Maybe show caption
            String caption = _post.getCaption();
            if (TextUtils.isEmpty(caption)) {
                _caption.setVisibility(View.GONE);
            } else {
                _caption.setText(caption);
            }
            // Hide everything but the image area and caption
            _contentText.setVisibility(View.GONE);
            _contentInfoButton.setVisibility(View.GONE);
            // For photo posts with an object id, the photo object is requested to get its "source"
            // URL, a larger image that replaces the first picture once it arrives.
            if (_post.isPhoto()) {
                String postId = _post.getObjectId();
                if (!TextUtils.isEmpty(postId)) {
                    Request request = new Request(Session.getActiveSession(), "/" + postId, null, null,
                            new Request.Callback() {
                        @Override
                        public void onCompleted(Response response) {
                            FacebookRequestError error = response.getError();
                            if (error != null) {
                                Log.e(TAG, "Error getting photo object: " + error.getErrorMessage());
                            } else {
                                // isResumed guards against touching views after the fragment has
                                // left the screen while the request was in flight.
                                if (isResumed()) { // Check in case view has been destroyed since
                                    JSONObject data = response.getGraphObject().getInnerJSONObject();
                                    String photoUrl = data.optString("source");
                                    if (!TextUtils.isEmpty(photoUrl)) {
                                        _contentImage.setImageUrl(photoUrl, _volleyProvider.getImageLoader());
                                        // Caching the URL here lets a later content click open the
                                        // full picture with no extra request.
                                        _pictureSource = photoUrl;
                                    }
                                }
                            }
                        }
                    });
                    request.executeAsync();
                }
            }
        } else if (_post.isEvent()) {
            // Show name in content
            String name = _post.getName();
            if (TextUtils.isEmpty(name)) {
                _contentText.setVisibility(View.GONE);
            } else {
                _contentText.setText(name);
            }
            _contentImage.setVisibility(View.GONE);
            _caption.setVisibility(View.GONE);
        } else {
            // No picture: show only the caption, if any
            String caption = _post.getCaption();
            if (TextUtils.isEmpty(caption)) {
                _caption.setVisibility(View.GONE);
                _contentContainer.setVisibility(View.INVISIBLE);
            } else {
                _caption.setText(caption);
            }
            _contentImage.setVisibility(View.GONE);
            _contentText.setVisibility(View.GONE);
            _contentInfoButton.setVisibility(View.GONE);
        }

        // People who like this and share
        Resources res = getResources();
        // The count is passed both as the plural quantity and as the format argument, and
        // Html.fromHtml renders any markup in the string. A count of zero hides the line.
        // setUserFacebookId may later replace this text to include the current user.
        int numLikes = _post.getNumLikes();
        if (numLikes > 0) {
            _likes.setText(Html.fromHtml(res.getQuantityString(R.plurals.facebook_people_likes, numLikes, numLikes)));
        } else {
            _likes.setVisibility(View.GONE);
        }
        int numShares = _post.getNumShares();
        if (numShares > 0) {
            _shares.setText(Html.fromHtml(res.getQuantityString(R.plurals.facebook_people_shares, numShares, numShares)));
        } else {
            _shares.setVisibility(View.GONE);
        }

        // The first comment rows are drawn here from the comments carried by the post, before any
        // reload.
        addCommentViews(inflater, container, appToken);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Calling setUserFacebookId with the id already stored skips the comment reload (the id is
        // unchanged) but still redraws the like button and count, which needed the views created
        // first.
        if (_userFacebookId != null) {
            // Got it before activity created
            setUserFacebookId(_userFacebookId);
        } else {
            // See if we restored an instance with the user ID
            if (savedInstanceState != null && savedInstanceState.containsKey("com.quavaren.wallaby.USER_ID")) {
                setUserFacebookId(savedInstanceState.getString("com.quavaren.wallaby.USER_ID"));
            } else {
                // Only a user token can answer /me. With any other token, the id stays null and
                // the like button keeps its layout default.
                boolean userAccessToken = FacebookLifecycleHelper.isUserAccessToken();
                if (userAccessToken) {
                    Request request = Request.newMeRequest(Session.getActiveSession(), new GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            FacebookRequestError error = response.getError();
                            if (error != null) {
                                Log.e(TAG, "Error getting user info: " + error.getErrorMessage());
                            } else {
                                // A fresh id triggers a comment reload inside setUserFacebookId,
                                // as well as the like button update.
                                setUserFacebookId(user.getId());
                            }
                        }
                    });
                    request.executeAsync();
                }
                // Otherwise forget about the user
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id is saved only when known, so a restore without it falls through to the /me
        // request in onActivityCreated.
        if (_userFacebookId != null) {
            outState.putString("com.quavaren.wallaby.USER_ID", _userFacebookId);
        }
    }

    @Override
    public void onClick(View v) {
        // Video posts play their source in the in-app player, or open the post link when there is
        // no source. Photo posts open in the fullscreen image viewer. Any other post opens its
        // link.
        if (_post.isVideo()) {
            String source = _post.getSource();
            if (TextUtils.isEmpty(source)) {
                openUrl(_post.getLink());
            } else {
                Intent videoPlayer = new Intent(getActivity(), VideoPlayerActivity.class);
                videoPlayer.setData(Uri.parse(source));
                startActivity(videoPlayer);
            }
        } else if (_post.isPhoto()) {
            // Order of choice for the picture: the cached full-size source, then a fresh photo
            // object request, then the post's own picture when there is no object id.
            if (!TextUtils.isEmpty(_pictureSource)) {
                showPicture(_pictureSource);
            } else {
                String postId = _post.getObjectId();
                if (TextUtils.isEmpty(postId)) {
                    showPicture(_post.getPicture());
                } else {
                    Request request = new Request(Session.getActiveSession(), "/" + postId, null, null,
                            new Request.Callback() {
                        @Override
                        public void onCompleted(Response response) {
                            FacebookRequestError error = response.getError();
                            if (error != null) {
                                Log.w(TAG, "Error getting photo object: " + error.getErrorMessage());
                                // When the request fails or returns no "source", the viewer falls
                                // back to the post's own picture URL, but only while the fragment
                                // is still resumed.
                                if (isResumed()) { // Check in case view has been destroyed since
                                    showPicture(_post.getPicture());
                                }
                            } else {
                                if (isResumed()) { // Check in case view has been destroyed since
                                    JSONObject data = response.getGraphObject().getInnerJSONObject();
                                    String url = data.optString("source");
                                    if (TextUtils.isEmpty(url)) {
                                        showPicture(_post.getPicture());
                                    } else {
                                        showPicture(url);
                                    }
                                }
                            }
                        }
                    });
                    request.executeAsync();
                }
            }
        } else {
            openUrl(_post.getLink());
        }
    }

    /**
     * Called by the custom URL spans placed in the message text.
     */
    @Override
    public void onClick(View v, String link) {
        openUrl(link);
    }

    private void onLikeButtonClick() {
        // The button's selected state, set in setUserFacebookId, means the user currently likes
        // the post. It is read once at click time and decides between DELETE and POST on
        // /{post-id}/likes.
        final boolean unlike = _likeButton.isSelected();
        verifyPostPermissions(new Runnable() {
            @Override
            public void run() {
                Request request = new Request(Session.getActiveSession(), "/" + _post.getId() + "/likes", null,
                        unlike ? HttpMethod.DELETE : HttpMethod.POST, new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            Log.e(TAG, "Error while trying to " + (unlike ? "unlike" : "like")
                                    + ":" + error.getErrorMessage());
                            // On failure, an alert shows whichever message matches the attempted
                            // action, and the like state is left unchanged.
                            AlertDialogFragment
                                .newInstance(unlike ? R.string.facebook_unlike_failed : R.string.facebook_like_failed, false)
                                .show(getChildFragmentManager(), "alert");
                        } else {
                            // Example: the post reports 3 likes without the user. After a like,
                            // the modifier becomes 1 and the redraw below gives 4 likes, shown as
                            // "3 people and you" with the button selected.
                            if (unlike) {
                                _userLikeModifier--;
                            } else {
                                _userLikeModifier++;
                            }
                            // Passing the current id redraws the like state without reloading
                            // comments, because the id is unchanged.
                            setUserFacebookId(_userFacebookId);
                        }
                    }
                });
                request.executeAsync();
            }
        });
    }

    private void onCommentButtonClick() {
        // The field takes focus before the keyboard is requested, so the keyboard opens for the
        // comment field.
        _commentField.requestFocus();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(_commentField, InputMethodManager.SHOW_IMPLICIT);
    }

    private void onShareButtonClick() {
        String url = _post.getLink();
        if (TextUtils.isEmpty(url)) {
            url = "https://www.facebook.com/" + _post.getId();
        } else if (url.startsWith("/")) {
            url = "https://www.facebook.com" + url;
        }
        final String link = url;
        Session session = Session.getActiveSession();
        // Three routes, in order. The native share dialog is used when it can be presented, and
        // its pending call is tracked by the helper. Otherwise a feed web dialog is used when an
        // open session has a user token. Otherwise a read session is opened and this method runs
        // again.
        if (FacebookDialog.canPresentShareDialog(getActivity(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
            FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(getActivity())
                .setLink(link)
                .build();
            _featureSupport.getFacebookHelper().trackPendingDialogCall(shareDialog.present());
        } else if (session.isOpened() && FacebookLifecycleHelper.isUserAccessToken()) { // Can post on user behalf
            // Show post dialog
            Log.w(TAG, "Cannot present Facebook share dialog.");
            Bundle params = new Bundle(1);
            params.putString("link", link);
            WebDialog shareDialog = new WebDialog.FeedDialogBuilder(getActivity(), session, params).build();
            shareDialog.show();
        } else {
            // No usable user session, open one first
            if (session.isClosed() || session.isOpened()) {
                session = _featureSupport.getFacebookHelper().startNewSession();
            }
            _featureSupport.facebookSessionOpenForRead(session, new FacebookSessionStatusCallback() {
                // Flips to true once the session opens or an exception arrives, and removeCallback
                // reports it back to the caller. Other state changes leave the callback in place.
                private boolean _isDone = false;

                @Override
                public boolean removeCallback() {
                    return _isDone;
                }

                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    if (state.isOpened()) {
                        _isDone = true;
                        // Re-entering with the session now open lets the first or second route
                        // handle the share.
                        onShareButtonClick();
                    } else if (exception != null) {
                        _isDone = true;
                        Log.e(TAG, "Exception opening Facebook session: " + exception.getMessage(), exception);
                    }
                }
            });
        }
    }

    private void onPostButtonClick() {
        String text = _commentField.getText().toString();
        // Only an empty field is ignored. Whitespace-only text is still posted.
        if (text.length() == 0) {
            return;
        }

        // Verify permissions
        final String message = text;
        verifyPostPermissions(new Runnable() {
            @Override
            public void run() {
                Bundle params = new Bundle(1);
                params.putString("message", message);
                Request request = new Request(Session.getActiveSession(), "/" + _post.getId() + "/comments",
                        params, HttpMethod.POST, new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            Log.e(TAG, "Error posting comment: " + error.getErrorMessage());
                            AlertDialogFragment
                                .newInstance(R.string.facebook_post_comment_failed, false)
                                .show(getChildFragmentManager(), "alert");
                        } else {
                            // On success, the field is cleared, the keyboard hidden and the
                            // comments reloaded to show the new one. On failure, the text stays in
                            // the field.
                            _commentField.setText("");
                            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(_commentField.getWindowToken(), 0);
                            reloadComments();
                        }
                    }
                });
                request.executeAsync();
            }
        });
    }

    private void onCommentUserClick(Comment comment) {
        // Requests the commenter's profile object and opens its "link" in the in-app web view with
        // the feature colors. Nothing happens when the request fails, the link is empty or the
        // fragment is no longer resumed.
        String userId = comment.userId;
        Request request = new Request(Session.getActiveSession(), "/" + userId, null, null,
                new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                FacebookRequestError error = response.getError();
                if (error != null) {
                    Log.e(TAG, "Error getting comment user link: " + error.getErrorMessage());
                } else {
                    if (isResumed()) { // Check in case view has been destroyed since
                        JSONObject data = response.getGraphObject().getInnerJSONObject();
                        String url = data.optString("link");
                        if (!TextUtils.isEmpty(url)) {
                            FeatureColors colors = _feature.getColors();
                            Intent intent = FragmentContainerActivity.createIntent(getActivity(),
                                    WebLinkFragment.class.getName(),
                                    WebLinkFragment.createArguments(url, colors.getBackground(), colors.getForeground()));
                            startActivity(intent);
                        }
                    }
                }
            }
        });
        request.executeAsync();
    }

    private void onCommentRemoveClick(final Comment comment) {
        // Asks for confirmation first. Only the positive button goes on to the permission check,
        // then DELETE on /{comment-id}, then a reload or a failure alert. The negative button does
        // nothing.
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.facebook_confirm_delete_comment, true);
        dialog.setAlertDialogFragmentListener(new AlertDialogFragmentListener() {
            @Override
            public void onAlertDialogPositiveButton(AlertDialogFragment fragment) {
                // User confirmed
                verifyPostPermissions(new Runnable() {
                    @Override
                    public void run() {
                        Request request = new Request(Session.getActiveSession(), "/" + comment.id, null,
                                HttpMethod.DELETE, new Request.Callback() {
                            @Override
                            public void onCompleted(Response response) {
                                FacebookRequestError error = response.getError();
                                if (error != null) {
                                    Log.e(TAG, "Error deleting comment: " + error.getErrorMessage());
                                    AlertDialogFragment
                                        .newInstance(R.string.facebook_delete_comment_failed, false)
                                        .show(getChildFragmentManager(), "alert");
                                } else {
                                    reloadComments();
                                }
                            }
                        });
                        request.executeAsync();
                    }
                });
            }

            @Override public void onAlertDialogNegativeButton(AlertDialogFragment fragment) {}
        });
        dialog.show(getChildFragmentManager(), "dialog");
    }

    private void showPicture(String url) {
        // The string is parsed as a URI and opened in the fullscreen image viewer.
        startActivity(ImageViewerFragment.createFullscreenIntent(getActivity(), Uri.parse(url)));
    }

    private void openUrl(String url) {
        // An empty link is ignored. A path starting with "/" is treated as relative to
        // facebook.com.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (url.startsWith("/")) {
            url = "https://www.facebook.com" + url;
        }
        // mailto links become an ACTION_SEND intent carrying the recipient, cc, subject and body.
        // tel links become ACTION_DIAL. Both are started only when some activity can resolve them,
        // and are skipped silently otherwise.
        if (MailTo.isMailTo(url)) {
            MailTo mailTo = MailTo.parse(url);
            Intent intent = new Intent(Intent.ACTION_SEND);
            if (mailTo.getTo() != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() });
            }
            intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
            intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
            if (mailTo.getCc() != null) {
                intent.putExtra(Intent.EXTRA_CC, new String[] { mailTo.getCc() });
            }
            intent.setType("message/rfc822"); // Most emailers understand this
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
        } else if (url.startsWith("tel:")) {
            Intent phone = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            if (phone.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(phone);
            }
        } else {
            // The MIME type is guessed from the URL's file extension. For example, a URL ending in
            // .mp3 gives audio/mpeg and goes to an external player, while video types play in the
            // in-app player. A URL with no known extension gives a null type and falls through to
            // the in-app web view.
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
            if (type != null) {
                if (type.startsWith("video/")) {
                    Intent videoPlayer = new Intent(getActivity(), VideoPlayerActivity.class);
                    videoPlayer.setData(Uri.parse(url));
                    startActivity(videoPlayer);
                    return;
                } else if (type.startsWith("audio/")) {
                    Intent audioPlayer = new Intent(Intent.ACTION_VIEW);
                    audioPlayer.setDataAndType(Uri.parse(url), normalizeMimeType(type));
                    if (audioPlayer.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(audioPlayer);
                    }
                    return;
                }
            }
            // The fallback for every other link is the in-app web view, styled with the feature's
            // colors.
            FeatureColors colors = _feature.getColors();
            Intent intent = FragmentContainerActivity.createIntent(getActivity(),
                    WebLinkFragment.class.getName(),
                    WebLinkFragment.createArguments(url, colors.getBackground(), colors.getForeground()));
            startActivity(intent);
        }
    }

    /**
     * Works as a chain of steps that re-enters itself after each asynchronous step: open a session
     * with a user token, then learn the user id, then hold publish_actions, then run the action. A
     * failure at any step is only logged, and the action never runs.
     */
    private void verifyPostPermissions(final Runnable runOnSuccess) {
        Session session = Session.getActiveSession();
        if (session.isOpened() && FacebookLifecycleHelper.isUserAccessToken()) {
            if (_userFacebookId == null) {
                // Get user info while we're at it
                Request request = Request.newMeRequest(Session.getActiveSession(), new GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            Log.e(TAG, "Error getting user info: " + error.getErrorMessage());
                        } else {
                            setUserFacebookId(user.getId());
                            // Retrying from the top, now that the id is known, moves on to the
                            // permission check. setUserFacebookId also reloads comments and
                            // refreshes the like state.
                            verifyPostPermissions(runOnSuccess);
                        }
                    }
                });
                request.executeAsync();
            } else if (session.getPermissions().contains("publish_actions")) {
                runOnSuccess.run();
            } else {
                _featureSupport.facebookSessionRequestNewPublishPermissions(session, new FacebookSessionStatusCallback() {
                    private boolean _isDone = false;

                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        // Only OPENED_TOKEN_UPDATED counts as the grant. Other states are ignored,
                        // and the callback stays in place until a grant or an exception arrives.
                        if (state == SessionState.OPENED_TOKEN_UPDATED) {
                            _isDone = true;
                            runOnSuccess.run();
                        } else if (exception != null) {
                            _isDone = true;
                            Log.e(TAG, "Exception getting Facebook publish permissions: " + exception.getMessage(), exception);
                        }
                    }

                    @Override
                    public boolean removeCallback() {
                        return _isDone;
                    }
                });
            }
        } else {
            // No usable user session, open one first
            if (session.isClosed() || session.isOpened()) {
                session = _featureSupport.getFacebookHelper().startNewSession();
            }
            _featureSupport.facebookSessionOpenForRead(session, new FacebookSessionStatusCallback() {
                private boolean _isDone = false;

                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    if (state.isOpened()) {
                        _isDone = true;
                        // Once the session opens, the chain restarts and moves on to the user id
                        // and permission steps.
                        verifyPostPermissions(runOnSuccess);
                    } else if (exception != null) {
                        Log.e(TAG, "Exception opening Facebook session: " + exception.getMessage(), exception);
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

    private void setUserFacebookId(String id) {
        // Only a new non-null id is stored and triggers a comment reload. A null or unchanged id
        // skips the reload but still redraws the like state below.
        if (id != null && !id.equals(_userFacebookId)) {
            _userFacebookId = id;
            reloadComments();
        }
        // The post data can lag behind a like made here. Once the data itself reports the user's
        // like, a positive modifier is cleared so the like is not counted twice.
        boolean userLikes = _post.isLikedByUser(id);
        if (userLikes && _userLikeModifier > 0) {
            _userLikeModifier = 0; // Done updating
        }
        // User like button that fits Facebook convention
        int numLikes = _post.getNumLikes() + _userLikeModifier;
        // The user counts as liking when the modifier is positive, or when the post data says so
        // and no local change is pending. Example: the post reports 5 likes including the user and
        // the modifier is 0, so the button is selected and the text reads "4 people and you".
        // After an unlike, the modifier is -1, the condition is false and the count shown is 4.
        if ((userLikes && _userLikeModifier == 0) || _userLikeModifier > 0) {
            // Update like button and likes text
            _likeButton.setSelected(true);
            _likeButton.setText(R.string.facebook_unlike);
            _likes.setVisibility(View.VISIBLE);
            // The user is taken out of the number because the plural string names them separately.
            // With no one else left, the "you like" string is used instead.
            numLikes--; // Remove user from string
            if (numLikes == 0) {
                _likes.setText(R.string.facebook_you_like);
            } else {
                _likes.setText(Html.fromHtml(_likes.getResources().getQuantityString(R.plurals.facebook_people_and_you_likes,
                        numLikes, numLikes)));
            }
        } else {
            _likeButton.setSelected(false);
            _likeButton.setText(R.string.facebook_like);
            // With no like from the user, the line is hidden when the adjusted count reaches zero.
            if (numLikes > 0) {
                _likes.setVisibility(View.VISIBLE);
                _likes.setText(Html.fromHtml(_likes.getResources().getQuantityString(R.plurals.facebook_people_likes,
                        numLikes, numLikes)));
            } else {
                _likes.setVisibility(View.GONE);
            }
        }
    }

    /**
     * GETs /{post-id}/comments and rebuilds the shared list from the response's "data" array, then
     * redraws the rows.
     */
    private void reloadComments() {
        Request request = new Request(Session.getActiveSession(), "/" + _post.getId() + "/comments", null, HttpMethod.GET,
                new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                FacebookRequestError error = response.getError();
                if (error != null) {
                    Log.e(TAG, "Error loading comments: " + error.getErrorMessage());
                } else {
                    JSONObject json = response.getGraphObject().getInnerJSONObject();
                    try {
                        JSONArray data = json.getJSONArray("data");
                        // The list is cleared before parsing. A JSON failure part way through
                        // leaves the entries parsed so far and skips the redraw.
                        _comments.clear();
                        for (int i = 0; i < data.length(); i++) {
                            _comments.add(new FacebookPost.Comment(data.getJSONObject(i)));
                        }
                        // The inflater comes from the container's context because the one passed
                        // to onCreateView is not kept. The current session token is used for the
                        // author images.
                        addCommentViews(LayoutInflater.from(_commentContainer.getContext()),
                                _commentContainer, Session.getActiveSession().getAccessToken());
                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing comments: " + e.getMessage(), e);
                    }
                }
            }
        });
        request.executeAsync();
    }

    /**
     * With comments present, the container is emptied and one row is inflated per comment, in list
     * order. Clicks on a row's image and name go to the same handler, and the remove button
     * appears only when the comment can be removed.
     */
    private void addCommentViews(LayoutInflater inflater, ViewGroup container, String token) {
        FeatureColors colors = _feature.getColors();
        int foreground = colors.getForeground();
        if (_comments.size() > 0) {
            int borderColor = FeatureColors.createBorderColor(foreground);
            _commentContainer.removeAllViews();
            ImageLoader imageLoader = _volleyProvider.getImageLoader();
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            for (Comment comment : _comments) {
                CommentClickHandler handler = new CommentClickHandler(comment);
                // The row is inflated with attachToRoot false, so the container supplies only
                // layout parameters. The row is attached below with the shared MATCH_PARENT ×
                // WRAP_CONTENT params.
                View view = inflater.inflate(R.layout.facebook_comment_list_item, container, false);
                View divider = view.findViewById(R.id.facebookCommentDivider);
                divider.setBackgroundColor(borderColor);
                NetworkImageView userImage = (NetworkImageView)view.findViewById(R.id.facebookCommentUserImage);
                // Uses the same image URL format as the post author: comment user id first, access
                // token second.
                userImage.setImageUrl(String.format(Locale.US, _userImageUrlFormat, comment.userId, token), imageLoader);
                userImage.setOnClickListener(handler);
                ColorableImageButton removeButton = (ColorableImageButton)view.findViewById(R.id.facebookCommentRemoveButton);
                if (comment.canRemove) {
                    removeButton.setColors(colors);
                    removeButton.setOnClickListener(new CommentRemoveClickHandler(comment));
                } else {
                    removeButton.setVisibility(View.GONE);
                }
                TextView userName = (TextView)view.findViewById(R.id.facebookCommentUserName);
                userName.setTextColor(foreground);
                userName.setText(comment.userName);
                userName.setOnClickListener(handler);
                TextView text = (TextView)view.findViewById(R.id.facebookCommentText);
                text.setTextColor(foreground);
                text.setText(comment.message);
                TextView date = (TextView)view.findViewById(R.id.facebookCommentDate);
                date.setTextColor(foreground);
                date.setText(DATE_FORMAT.format(comment.date));
                _commentContainer.addView(view, params);
            }
        } else {
            // With no comments, a container holding exactly one TextView keeps it and only
            // recolors it. Any other children are removed.
            if (_commentContainer.getChildCount() == 1 && _commentContainer.getChildAt(0) instanceof TextView) {
                ((TextView)_commentContainer.getChildAt(0)).setTextColor(foreground);
            } else {
                _commentContainer.removeAllViews();
            }
        }
    }

    /**
     * Looks up every view field by id. The four content area views share this fragment's
     * onClick(View), while each action button calls its own private handler.
     */
    private void initializeViews(View view) {
        _userImage = (NetworkImageView)view.findViewById(R.id.facebookPostUserImage);
        _title = (TextView)view.findViewById(R.id.facebookPostTitle);
        _date = (TextView)view.findViewById(R.id.facebookPostDate);
        _message = (TextView)view.findViewById(R.id.facebookPostMessage);
        _contentImage = (NetworkImageView)view.findViewById(R.id.facebookPostContentImage);
        _caption = (TextView)view.findViewById(R.id.facebookPostCaption);
        _contentContainer = view.findViewById(R.id.facebookPostContentContainer);
        _contentText = (TextView)view.findViewById(R.id.facebookPostContentText);
        _contentInfoButton = (TextView)view.findViewById(R.id.facebookPostContentLink);
        _likes = (TextView)view.findViewById(R.id.facebookPostPeopleLikes);
        _shares = (TextView)view.findViewById(R.id.facebookPostPeopleShares);

        _likeButton = (Button)view.findViewById(R.id.facebookPostLikeButton);
        _commentButton = (Button)view.findViewById(R.id.facebookPostCommentButton);
        _shareButton = (Button)view.findViewById(R.id.facebookPostShareButton);
        _commentContainer = (ViewGroup)view.findViewById(R.id.facebookPostCommentContainer);
        _commentField = (EditText)view.findViewById(R.id.facebookPostCommentField);
        _postButton = (Button)view.findViewById(R.id.facebookPostPostButton);

        _contentImage.setOnClickListener(this);
        _caption.setOnClickListener(this);
        _contentText.setOnClickListener(this);
        _contentInfoButton.setOnClickListener(this);

        _likeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onLikeButtonClick();
            }
        });
        _commentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCommentButtonClick();
            }
        });
        _shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareButtonClick();
            }
        });
        _postButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPostButtonClick();
            }
        });
    }

    /**
     * Applies one color to every view given.
     */
    private static void setTextColor(int color, TextView... views) {
        for (TextView view : views) {
            view.setTextColor(color);
        }
    }

    @SuppressWarnings("deprecation")
    private static void setButtonColors(FeatureColors colors, Button... buttons) {
        // Every button gets the same text color list from the feature colors.
        ColorStateList textColors = colors.getButtonText();
        for (Button button : buttons) {
            button.setTextColor(textColors);
            // setBackground exists from API 16 on. Older versions use the deprecated
            // setBackgroundDrawable, which the SuppressWarnings annotation covers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                button.setBackground(colors.getButtonBackgroundDrawable());
            } else {
                button.setBackgroundDrawable(colors.getButtonBackgroundDrawable());
            }
        }
    }

    private static String normalizeMimeType(String type) {
        // From API 16 on, the platform normalization is used. On older versions, the type is
        // trimmed, lowercased and cut at the first ';', so "Audio/MPEG; charset=x" becomes
        // "audio/mpeg". A null type stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return Intent.normalizeMimeType(type);
        }
        if (type == null) {
            return null;
        }

        type = type.trim().toLowerCase(Locale.getDefault());

        final int semicolonIndex = type.indexOf(';');
        if (semicolonIndex != -1) {
            type = type.substring(0, semicolonIndex);
        }
        return type;
    }

    /**
     * Ties one comment to clicks on its author image and name, opening that author's profile link.
     */
    private class CommentClickHandler implements OnClickListener {
        private final Comment _comment;

        public CommentClickHandler(Comment comment) {
            _comment = comment;
        }

        @Override
        public void onClick(View v) {
            onCommentUserClick(_comment);
        }
    }

    /**
     * Ties one comment to its remove button, which starts the confirm-and-delete flow.
     */
    private class CommentRemoveClickHandler implements OnClickListener {
        private final Comment _comment;

        public CommentRemoveClickHandler(Comment comment) {
            _comment = comment;
        }

        @Override
        public void onClick(View v) {
            onCommentRemoveClick(_comment);
        }
    }
}
