/*
 * Lists the items of an RssFeed feature. The items come from the feature's cached list when it
 * returns one, or else from the request the feature builds. onResponse is the only path that fills
 * _items and the adapter. It also notifies a one-shot ready listener and, for a video feed with
 * auto-play enabled in the "settings" preferences, opens the first item once. onErrorResponse
 * tries the cached list carried by the error, then the feature's own cache, and only then shows
 * the error with an empty list. openItem indexes _items, so list positions refer to the last list
 * delivered.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.VideoRssFeed;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.volley.VolleyProvider;
import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * List of the items of an RSS, video RSS or XML feed. A tap opens the item's link as the feature's
 * content display type says, or plays a video feed's media. A failed load shows the cached list
 * when there is one, else an error.
 */
public class RssFeedFragment extends ListFragment implements ListFeatureInterface, Response.Listener<List<FeedItem>>, Response.ErrorListener {
    private static final String TAG = RssFeedFragment.class.getSimpleName();

    private RssFeed _feature;
    private boolean _isInScroller;
    private FeatureSupportInterface _featureSupport;
    private VolleyProvider _volleyProvider;
    private FeedItemAdapter _adapter;
    /**
     * Starts empty and is replaced whole by each onResponse. openItem reads it by position.
     */
    private List<FeedItem> _items = new ArrayList<FeedItem>();
    /**
     * Once set, later onResponse calls never auto-open the first item again for this fragment.
     */
    private boolean _isAutoPlayDone;
    private ListFeatureInterface.OnListFeatureReadyListener _readyListener;

    public static RssFeedFragment newInstance(RssFeed feature, boolean isInScroller) {
        RssFeedFragment fragment = new RssFeedFragment();
        fragment.setArguments(createArguments(feature, isInScroller));
        return fragment;
    }

    /**
     * Protected so subclasses can build their arguments with the same keys that onAttach reads.
     */
    protected static Bundle createArguments(RssFeed feature, boolean isInScroller) {
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        return args;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _featureSupport = (FeatureSupportInterface) activity;
        _volleyProvider = (VolleyProvider) activity;
        _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        _isInScroller = getArguments().getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (_isInScroller) {
            return null;
        }
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(_feature.getBackgroundColor());
        // The list is wrapped under the header with height 0 and weight 1, so it fills all the
        // space below the title.
        if (_feature.showTitle()) {
            TextView title = (TextView) inflater.inflate(R.layout.feed_header, container, false);
            title.setText(_feature.getName());
            title.setBackgroundColor(_feature.getHeaderColor());
            title.setTextColor(_feature.getForegroundColor());
            LinearLayout layout = new LinearLayout(inflater.getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(title);
            layout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            view = layout;
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        _adapter = new FeedItemAdapter(getActivity());
        setListAdapter(_adapter);

        // When the feature returns a cached list, no network request is made at all.
        List<FeedItem> cached = _feature.getCachedList(true);
        if (cached != null) {
            // Runs synchronously, after the adapter was set just above.
            onResponse(cached);
        } else {
            if (!_isInScroller) {
                setListShown(false);
            }
            // The feature builds the request and applies its own limit. The fragment tag lets
            // onStop cancel it.
            Request<?> request = _feature.getFeedRequest(_feature.getLimit(), this, this);
            request.setTag(this);
            _volleyProvider.getRequestQueue().add(request);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        _volleyProvider.getRequestQueue().cancelAll(this);
    }

    @Override
    public void onResponse(List<FeedItem> items) {
        // Kept for openItem. The adapter receives the same elements through addAll.
        _items = items;
        _adapter.clear();
        _adapter.addAll(items);
        if (!_isInScroller && getView() != null) {
            setListShown(true);
        }
        if (_readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
            _readyListener = null;
        }
        // Auto-play needs all of these: not done yet, not in a scroller, a video feed, at least
        // one item, and the preference enabled. The size check keeps openItem(0) in range.
        if (!_isAutoPlayDone && !_isInScroller && _feature instanceof VideoRssFeed && items.size() > 0
                && VideoRssFeed.isVideoAutoPlayEnabled(getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE))) {
            _isAutoPlayDone = true;
            openItem(0);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Error loading feed: " + error.getMessage(), error);
        // The stale response carried by the error is preferred over asking the feature for its
        // cache. The cast assumes that response is a List<FeedItem>.
        List<FeedItem> cached = error instanceof VolleyErrorWithCachedResponse ?
                (List<FeedItem>) ((VolleyErrorWithCachedResponse) error).response : _feature.getCachedList(false);
        if (cached != null) {
            onResponse(cached);
        } else {
            if (!_isInScroller && getView() != null) {
                // Set before onResponse shows the empty list, so the message appears in its place.
                setEmptyText(getString(R.string.feature_feed_error));
            }
            // An empty list still reaches the ready listener, and its size of 0 skips auto-play.
            onResponse(new ArrayList<FeedItem>(0));
        }
    }

    @Override
    public void setOnListFeatureReadyListener(ListFeatureInterface.OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        openItem(position);
    }

    protected RssFeed getFeature() {
        return _feature;
    }

    protected List<FeedItem> getItems() {
        return _items;
    }

    protected void openItem(int position) {
        // The position comes from a list tap, or is 0 for auto-play.
        FeedItem item = _items.get(position);
        // A video item with a media link plays in VideoPlayerActivity. Any other item uses its
        // link. An item with neither does nothing.
        if (_feature instanceof VideoRssFeed && !TextUtils.isEmpty(item.getMediaLink())) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getMediaLink()), getActivity(), VideoPlayerActivity.class));
        } else if (!TextUtils.isEmpty(item.getLink())) {
            Feature.DetailDisplayType displayType = _feature.getContentDisplayType();
            if (displayType == Feature.DetailDisplayType.EXTERNAL) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink()));
                // Without this check, startActivity would throw ActivityNotFoundException when no
                // app handles the link. An alert is shown instead.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    AlertDialogFragment.newInstance(R.string.feature_feed_no_activity, false).show(getChildFragmentManager(), "alert");
                }
            } else {
                // Every display type other than EXTERNAL goes to the feature support, which shows
                // a WebLinkFragment in the feature's colours.
                FeatureColors colors = _feature.getColors();
                _featureSupport.showFeatureContentFragment(_feature, displayType,
                        WebLinkFragment.newInstance(item.getLink(), colors.getBackground(), colors.getForeground()));
            }
        }
    }

    static CharSequence formatText(XmlTagSettings tag, String text) {
        // Text is parsed as HTML only when a tag exists and marks it as HTML. A null tag or null
        // text returns the text unchanged.
        return text != null && tag != null && tag.isHtml ? Html.fromHtml(text) : text;
    }

    static String formatDate(XmlTagSettings tag, Date date) {
        // Returns null without a tag or outputFormat. With an outputFormat of "HH:mm", a date at
        // 14:05 gives "14:05".
        return date != null && tag != null && tag.outputFormat != null ?
                new SimpleDateFormat(tag.outputFormat, Locale.getDefault()).format(date) : null;
    }

    private class FeedItemAdapter extends ArrayAdapter<FeedItem> implements DateAdapterInterface {

        public FeedItemAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.rss_list_item, parent, false);
                // Colours are applied only on first inflation, because they are the same for every
                // row and a recycled view keeps them.
                int color = _feature.getForegroundColor();
                ((TextView) view.findViewById(R.id.rssItemTitle)).setTextColor(color);
                ((TextView) view.findViewById(R.id.rssItemDate)).setTextColor(color);
                ((TextView) view.findViewById(R.id.rssItemSubtitle)).setTextColor(color);
            }
            FeedItem item = getItem(position);

            NetworkImageView image = (NetworkImageView) view.findViewById(R.id.rssItemImage);
            // An item without an image falls back to the feature's default image.
            String imageLink = TextUtils.isEmpty(item.getImageLink()) ? _feature.getDefaultImage() : item.getImageLink();
            // An image type of 0 hides the image whatever the link.
            if (_feature.getImageType() == 0 || TextUtils.isEmpty(imageLink)) {
                image.setVisibility(View.GONE);
            } else {
                image.setVisibility(View.VISIBLE);
                image.setScaleType(_feature.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
                image.setImageUrl(imageLink, _volleyProvider.getImageLoader());
            }

            setText(view, R.id.rssItemTitle, formatText(_feature.getTitleTag(), item.getTitle()));
            String date = formatDate(_feature.getDateTag(), item.getDate());
            if (!TextUtils.isEmpty(item.getAuthor())) {
                // A date of "10:30" and author "Staff" give "10:30 - Staff". With no date it is
                // just "Staff".
                date = date != null ? date + " - " + item.getAuthor() : item.getAuthor();
            }
            setText(view, R.id.rssItemDate, date);
            setText(view, R.id.rssItemSubtitle, formatText(_feature.getSubtitleTag(), item.getSubtitle()));
            return view;
        }

        private void setText(View view, int id, CharSequence text) {
            TextView textView = (TextView) view.findViewById(id);
            textView.setText(text);
            // Empty or null text hides its view, so the row collapses around the missing field.
            textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }

        @Override
        public Date getDateForItem(int position) {
            Date date = getItem(position).getDate();
            // Items without a date report the epoch, so callers always get a non-null Date.
            return date != null ? date : new Date(0);
        }
    }
}
