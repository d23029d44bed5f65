/*
 * Exercises the Facebook posts feature from MainActivity against the stub server. It covers the
 * post list and its refresh, posting to a page, liking, commenting and deleting, and the two share
 * dialogs. Before each test the active Session is cleared and a MediaServiceHost is made. launch
 * stores the activity in _main and selects the first FACEBOOK_POSTS feature once the config is
 * read. listFragment, openList and openPost build on that, so _main must be set before they are
 * used. A post is opened by building FragmentContainerActivity from the intent a list tap records,
 * and dialog contents are read through Robolectric shadows.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.quavaren.media.MediaServiceHost;
import com.quavaren.wallaby.data.FacebookPost;
import com.quavaren.wallaby.data.SimpleShareable;
import com.quavaren.wallaby.feature.Feature;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** Facebook page posts (list, post, like, comment, share) against the Graph stub, from the main activity. */
@RunWith(RobolectricTestRunner.class)
public class FacebookPostsTest {
    @Rule
    public StubRule stub = new StubRule();

    /**
     * Set by launch or directly by a test; listFragment and the button lookups read it.
     */
    private MainActivity _main;

    @Before
    public void setUp() {
        new MediaServiceHost();
        // Leaves no session from a previous test active.
        Session.setActiveSession(null);
    }

    @Test
    public void listShowsSamplePostsNewestFirstAndRefreshes() {
        ListView list = openList();
        int count = list.getAdapter().getCount();
        // The sample has at least five posts. Each post's date must be no later than the one above
        // it, so dates never increase down the list.
        assertTrue(count >= 5);
        for (int i = 1; i < count; i++) {
            assertTrue(post(list, i - 1).getDate().compareTo(post(list, i).getDate()) >= 0);
        }
        // Rows are found by post id rather than by position, because the order follows the dates.
        int position = position(list, "urban96_1001");
        View row = row(list, position);
        assertEquals("Urban 96", text(row, R.id.facebookPostUserName));
        assertTrue(text(row, R.id.facebookPostStory).startsWith("Tonight at 8"));
        assertEquals("2 likes", text(row, R.id.facebookPostLikes));
        assertEquals("2 comments", text(row, R.id.facebookPostComments));
        // A post from a second page shows that page's name rather than the station's.
        assertEquals("Urban 96 Morning Show", text(row(list, position(list, "urban96morning_2001")), R.id.facebookPostUserName));

        // The list fragment's root is the SwipeRefreshLayout. Setting refreshing by hand and then
        // calling onRefresh checks that a finished reload turns the indicator off and keeps the
        // same count.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) listFragment().getView();
        swipe.setRefreshing(true);
        listFragment().onRefresh();
        StubRule.waitFor(() -> !swipe.isRefreshing());
        assertEquals(count, list.getAdapter().getCount());
    }

    @Test
    public void postsLoadWhenTheScreenComesBackBeforeTheAppToken() {
        // The activity is paused, stopped, restarted and resumed right after the feature is
        // chosen, and posts must still reach the list afterwards.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        launch(main.get());
        main.pause().stop().restart().resume();
        StubRule.waitFor(() -> listFragment().getListAdapter().getCount() > 0);
    }

    @Test
    public void failedAppTokenEndsTheProgress() {
        _main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StubRule.waitFor(() -> !_main.getFeaturesOfType(Feature.FeatureType.FACEBOOK_POSTS).isEmpty());
        _main.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("com.quavaren.wallaby.SERVER_OVERRIDE", "http://127.0.0.1:1").commit();
        launch(_main);
        StubRule.waitFor(() -> listFragment() != null && listFragment().getView().isEnabled());
        assertTrue(listFragment().getListView().isShown());
    }

    @Test
    public void postsToAPageThatAllowsIt() throws Exception {
        ListView list = openList();
        int count = list.getAdapter().getCount();
        // The posts button opens a dialog listing pages. Item 0 allows posts, and item 1, used in
        // the next test, does not.
        _main.findViewById(R.id.facebookPostsButton).performClick();
        StubRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog pages = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(pages).clickOnItem(0);
        // The text input is a new AlertDialog, so the wait is for the latest dialog to differ from
        // the page list.
        StubRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != pages);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's EditText is found by a depth-first search of its window's views.
        findEditText(input.getWindow().getDecorView()).setText("Hello from the app");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StubRule.waitFor(() -> "Your message was posted.".equals(latestMessage()));

        listFragment().onRefresh();
        // After a refresh the list holds exactly one more post, and the top row is the test user's
        // new post.
        StubRule.waitFor(() -> list.getAdapter().getCount() == count + 1);
        View first = row(list, 0);
        assertEquals("Sam Tester", text(first, R.id.facebookPostUserName));
        assertEquals("Hello from the app", text(first, R.id.facebookPostStory));
        // The rows' pictures ask with the signed-in user's token, not the app token ("id|...")
        Field url = NetworkImageView.class.getDeclaredField("mUrl");
        url.setAccessible(true);
        String image = (String) url.get(first.findViewById(R.id.facebookPostUserImage));
        // The picture URL must carry an access token beginning "testuser-"; the URL itself is the
        // failure message.
        assertTrue(image, image.contains("access_token=testuser-"));
    }

    @Test
    public void pageThatAllowsNoPostsSaysSo() {
        openList();
        _main.findViewById(R.id.facebookPostsButton).performClick();
        StubRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Item 1 is a page that allows no posts, so choosing it shows a message instead of the
        // input dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        StubRule.waitFor(() -> "Urban 96 Morning Show does not allow posts.".equals(latestMessage()));
    }

    @Test
    public void opensAPostWithItsComments() {
        FragmentContainerActivity post = openPost("urban96_1001");
        ViewGroup comments = post.findViewById(R.id.facebookPostCommentContainer);
        // urban96_1001 has two comments by other people. Their remove buttons are GONE, unlike the
        // remove button on the user's own comment later on.
        assertEquals(2, comments.getChildCount());
        assertEquals("Jordan Lee", text(comments.getChildAt(0), R.id.facebookCommentUserName));
        assertEquals("Can't wait!", text(comments.getChildAt(0), R.id.facebookCommentText));
        assertEquals(View.GONE, comments.getChildAt(0).findViewById(R.id.facebookCommentRemoveButton).getVisibility());
        assertEquals("2 people like this.", text(post.getWindow().getDecorView(), R.id.facebookPostPeopleLikes));
    }

    @Test
    public void leavingAPostBeforeItsCommentsReload() {
        ListView list = openList();
        Session.getActiveSession().openForRead(new Session.OpenRequest(_main));
        int position = position(list, "urban96_1001");
        list.performItemClick(row(list, position), position, position);
        // The post activity is only created and started, so it never resumes.
        ActivityController<FragmentContainerActivity> post = Robolectric.buildActivity(FragmentContainerActivity.class,
                shadowOf(_main).getNextStartedActivity()).create().start();
        ViewGroup comments = post.get().findViewById(R.id.facebookPostCommentContainer);
        View first = comments.getChildAt(0);
        // After the activity is stopped and destroyed, its comment container's first row must
        // still be replaced, so a load that finishes after the screen is gone has to run through.
        post.stop().destroy();
        StubRule.waitFor(() -> comments.getChildAt(0) != first);
    }

    @Test
    public void likesAndUnlikesAPost() {
        FragmentContainerActivity post = openPost("urban96_1001");
        Button like = post.findViewById(R.id.facebookPostLikeButton);
        TextView likes = post.findViewById(R.id.facebookPostPeopleLikes);
        like.performClick();
        // The button reads Unlike once the like is answered, and the count text names the user
        // apart from the two other people.
        StubRule.waitFor(() -> "Unlike".contentEquals(like.getText()));
        assertEquals("You and 2 other people like this.", likes.getText().toString());

        like.performClick();
        StubRule.waitFor(() -> "Like".contentEquals(like.getText()));
        assertEquals("2 people like this.", likes.getText().toString());
    }

    @Test
    public void commentsAndDeletesOwnComment() {
        FragmentContainerActivity post = openPost("urban96_1002");
        ViewGroup comments = post.findViewById(R.id.facebookPostCommentContainer);
        EditText field = post.findViewById(R.id.facebookPostCommentField);
        field.setText("Nice photo");
        post.findViewById(R.id.facebookPostPostButton).performClick();
        // urban96_1002 starts with no comments. The wait needs one row and a comment text view
        // inside it before the row is read.
        StubRule.waitFor(() -> comments.getChildCount() == 1 && comments.getChildAt(0).findViewById(R.id.facebookCommentText) != null);
        View mine = comments.getChildAt(0);
        assertEquals("Sam Tester", text(mine, R.id.facebookCommentUserName));
        assertEquals("Nice photo", text(mine, R.id.facebookCommentText));
        assertEquals("", field.getText().toString());

        mine.findViewById(R.id.facebookCommentRemoveButton).performClick();
        // Removing asks for confirmation in an AlertDialog. Its positive button deletes the
        // comment and empties the container.
        StubRule.waitFor(() -> "Delete this comment?".equals(latestMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StubRule.waitFor(() -> comments.getChildCount() == 0);
    }

    @Test
    public void sharesAPostInTheFeedDialog() throws Exception {
        FragmentContainerActivity post = openPost("urban96_1001");
        post.findViewById(R.id.facebookPostShareButton).performClick();
        // Sharing opens the Facebook SDK's WebDialog. Its WebView loads the feed dialog from the
        // stub server with the post's link URL-encoded in the query.
        StubRule.waitFor(() -> ShadowDialog.getLatestDialog() instanceof WebDialog);
        WebView web = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(StubRule.server().getBaseUrl() + "/www.facebook.com/dialog/feed?"));
        assertTrue(url, url.contains("link=https%3A%2F%2Fwww.facebook.com%2Furban96%2Fposts%2F1001"));
    }

    @Test
    public void sharesAnItemWithOtherApps() {
        _main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // shareItem is called only once getFacebookHelper returns non-null.
        StubRule.waitFor(() -> _main.getFacebookHelper() != null);
        _main.shareItem(new SimpleShareable("Now playing on Urban 96", "http://www.urban96.test/"));
        StubRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Facebook", dialog.getItems()[0].toString());
        assertEquals("Twitter", dialog.getItems()[1].toString());
        // The last item, after Facebook and Twitter, starts a chooser. The chooser's EXTRA_INTENT
        // is an ACTION_SEND intent whose text contains the link.
        dialog.clickOnItem(dialog.getItems().length - 1);
        Intent chooser = shadowOf(_main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.urban96.test/"));
    }

    /**
     * Builds a new MainActivity and selects the feature, then waits for the list fragment's view
     * and for at least one post before returning the ListView.
     */
    private ListView openList() {
        launch(Robolectric.buildActivity(MainActivity.class).setup().get());
        StubRule.waitFor(() -> listFragment() != null && listFragment().getView() != null);
        ListView list = listFragment().getListView();
        StubRule.waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    /** Chooses the Facebook feature once the config is read. */
    private void launch(MainActivity main) {
        _main = main;
        StubRule.waitFor(() -> !_main.getFeaturesOfType(Feature.FeatureType.FACEBOOK_POSTS).isEmpty());
        _main.getFeaturesOfType(Feature.FeatureType.FACEBOOK_POSTS).get(0).onSelected(_main, _main);
    }

    /**
     * Returns null while the main content is some other fragment, so waits can call it before the
     * screen has changed.
     */
    private FacebookPostListFragment listFragment() {
        Fragment fragment = _main.getSupportFragmentManager().findFragmentById(R.id.mainContent);
        return fragment instanceof FacebookPostListFragment ? (FacebookPostListFragment) fragment : null;
    }

    /**
     * Taps the post's row and builds FragmentContainerActivity from the intent the tap started. It
     * waits until the comment container exists before returning.
     */
    private FragmentContainerActivity openPost(String postId) {
        ListView list = openList();
        int position = position(list, postId);
        list.performItemClick(row(list, position), position, position);
        Intent intent = shadowOf(_main).getNextStartedActivity();
        FragmentContainerActivity post = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
        StubRule.waitFor(() -> post.findViewById(R.id.facebookPostCommentContainer) != null);
        return post;
    }

    private static FacebookPost post(ListView list, int position) {
        return (FacebookPost) list.getAdapter().getItem(position);
    }

    /**
     * Scans by id; an id that is not in the list fails the test with an AssertionError.
     */
    private static int position(ListView list, String postId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (post(list, i).getId().equals(postId)) {
                return i;
            }
        }
        throw new AssertionError("no post " + postId);
    }

    /**
     * Builds a new row view on each call, with no view to recycle, so rows can be read whatever
     * the list has laid out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Gives null when there is no alert dialog or the latest one is not showing, so a dismissed
     * dialog's message never matches; otherwise it gives the message as text.
     */
    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static EditText findEditText(View view) {
        return (EditText) find(view, EditText.class);
    }

    private static WebView findWebView(View view) {
        return (WebView) find(view, WebView.class);
    }

    /**
     * Searches depth first: view itself if it matches, otherwise the first match among its
     * descendants in child order, or null if nothing matches.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
