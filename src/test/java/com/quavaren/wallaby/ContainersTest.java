/*
 * Checks the containers around MainActivity's content: the home fragment's child panels, the top
 * and bottom banners, and the static image whose link opens FragmentContainerActivity. It also
 * checks that a WebLinkFragment hands an intercepted URL back as the activity's result. Helpers
 * find a child fragment by type and take the WebView as the first child of a fragment's root.
 * Tests that build container activities directly make a MediaServiceHost first.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.volley.VolleyError;
import com.quavaren.media.MediaServiceHost;
import com.quavaren.wallaby.data.AppConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The home scroller with its panels, the banners, the static image's link and the web link's result.
 */
@RunWith(RobolectricTestRunner.class)
public class ContainersTest {
    @Rule
    public StubRule stub = new StubRule();

    /**
     * Returns the first child fragment of parent that is an instance of type. If none is, it fails
     * the test with an AssertionError naming the type.
     */
    private static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        for (Fragment fragment : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Expects the fragment's root to be a ViewGroup whose first child is the WebView; any other
     * layout fails with a ClassCastException.
     */
    private static WebView webView(Fragment fragment) {
        return (WebView) ((ViewGroup) fragment.getView()).getChildAt(0);
    }

    @Test
    public void homePanelSelectsItsFeature() {
        MainActivity activity = MainActivityTest.launch();
        Fragment home = MainActivityTest.content(activity);
        child(home, StaticImageFragment.class);
        child(home, BannerAdFragment.class);

        // Clicking the empty feature panel selects its feature, which shows up as a
        // WebLinkFragment in the content area.
        child(home, EmptyFeatureFragment.class).getView().performClick();
        StubRule.waitFor(() -> MainActivityTest.content(activity) instanceof WebLinkFragment);
    }

    @Test
    public void failedScheduleReloadLeavesNoStaleRow() {
        Fragment home = MainActivityTest.content(MainActivityTest.launch());
        // Waits for a schedule row to be shown, so the error below has a row that it must remove.
        StubRule.waitFor(() -> home.getView().findViewById(R.id.timeItemTitle) != null);

        // The fragment's Volley error callback is called directly, and it must clear the row from
        // the earlier successful load.
        child(home, TimeFeedCurrentFragment.class).onErrorResponse(new VolleyError("offline"));
        assertNull(home.getView().findViewById(R.id.timeItemTitle));
    }

    @Test
    public void bannersLoadLinkOrHideWithoutAd() throws Exception {
        MainActivity activity = MainActivityTest.launch();
        FragmentManager fragments = activity.getSupportFragmentManager();

        String url = shadowOf(webView(fragments.findFragmentById(R.id.mainTopBanner))).getLastLoadedUrl();
        // The top banner loads top.html from the stub server with r, ip and p=Android parameters.
        // The pattern needs digits for r and digits and dots for ip, and the URL itself is the
        // failure message.
        assertTrue(url, url.matches(StubRule.server().getBaseUrl() + "/ads.urban96.test/top.html\\?r=\\d+&ip=[\\d.]+&p=Android"));
        // The bottom banner has no ad, so its view is GONE.
        assertEquals(View.GONE, fragments.findFragmentById(R.id.mainBottomBanner).getView().getVisibility());
    }

    @Test
    public void staticImageLinkOpensDetailWithConfig() throws Exception {
        MainActivity activity = MainActivityTest.launch();
        child(MainActivityTest.content(activity), StaticImageFragment.class).getView()
                .findViewById(R.id.staticImageImage).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();

        assertEquals(FragmentContainerActivity.class.getName(), intent.getComponent().getClassName());
        // The app config travels as a parcelable inside a bundle extra, with the same key used for
        // the bundle and for the parcelable.
        assertNotNull(intent.getBundleExtra("com.quavaren.wallaby.APP_CONFIG").<AppConfig>getParcelable("com.quavaren.wallaby.APP_CONFIG"));
        // The detail activity is built from the exact intent the click started, and its WebView
        // loads welcome.html from the stub server.
        FragmentContainerActivity detail = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
        Fragment fragment = detail.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerContainer);
        assertEquals(StubRule.server().getBaseUrl() + "/www.urban96.test/welcome.html",
                shadowOf(webView(fragment)).getLastLoadedUrl());
    }

    @Test
    public void containersOpenAFragmentWithoutArguments() {
        new MediaServiceHost();
        // Both containers are given the plain Fragment class name and null arguments, and each
        // must still add a fragment to its container.
        FragmentContainerActivity activity = Robolectric.buildActivity(FragmentContainerActivity.class,
                FragmentContainerActivity.createIntent(StubRule.context(), Fragment.class.getName(), null)).setup().get();
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerContainer));
        FullscreenFragmentContainerActivity fullscreen = Robolectric.buildActivity(FullscreenFragmentContainerActivity.class,
                FullscreenFragmentContainerActivity.createIntent(StubRule.context(), Fragment.class.getName(), null)).setup().get();
        assertNotNull(fullscreen.getSupportFragmentManager().findFragmentById(android.R.id.content));
    }

    @Test
    public void webLinkReturnsResultLink() {
        new MediaServiceHost();
        Intent intent = FragmentContainerActivity.createIntent(StubRule.context(), WebLinkFragment.class.getName(),
                WebLinkFragment.createArguments("http://www.urban96.test/index.html", 0, 0, "nielsen", "com.quavaren.wallaby.RESULT"));
        FragmentContainerActivity activity = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
        WebView web = webView(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerContainer));

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nielsenappsdk://optout"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("nielsenappsdk://optout", shadowOf(activity).getResultIntent().getStringExtra("com.quavaren.wallaby.RESULT"));
    }
}
