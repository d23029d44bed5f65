/*
 * Shows whichever item of a time-based feed is current right now and keeps it current as time
 * passes. onAttach reads the feature and scroller flag from the arguments and builds the date
 * formats, onCreateView picks a layout by image type and binds views, and onResume either loads
 * the feed through Volley or redraws the stored items. Both the success and error listeners end in
 * onResponse, which stores the list and calls updateDisplay. That method picks the current item,
 * fills the views and posts _updateRunnable for the next item's start, and the runnable then
 * either redraws or reloads the feed. Inside a scroller the view is handed out through a one-row
 * adapter instead of being returned, and the ready listener fires once on the first response.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.wallaby.data.TimeItem;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.TimeFeed;
import com.quavaren.wallaby.volley.VolleyProvider;
import com.talvetix.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Display the current item from a feed.
 */
public class TimeFeedCurrentFragment extends Fragment implements View.OnClickListener, Response.ErrorListener, Response.Listener<List<TimeItem>>, ListFeatureInterface
{
	private static final String TAG = TimeFeedCurrentFragment.class.getSimpleName();

	private ShareProvider _shareProvider;
	private VolleyProvider _volleyProvider;
	private FeatureSupportInterface _featureSupport;

	/**
	 * When true, onCreateView returns null and the row view reaches the screen only through
	 * _adapter.
	 */
	private boolean _isInScroller;
	private TimeFeed _feature;
	private FavoriteManager _favoriteManager;

	/**
	 * Schedules _updateRunnable at item boundaries on the thread that created the fragment;
	 * onPause removes the pending tick so nothing fires while paused.
	 */
	private Handler _handler = new Handler();

	/**
	 * Set once the last item of a daily or weekly feed has been reached, so the next scheduled
	 * tick reloads the feed instead of only redrawing.
	 */
	private boolean _reloadOnNextUpdate = false;
	/**
	 * Item currently shown, null until the first non-empty response; updateDisplay compares it by
	 * reference, so views are rewritten only when a different object becomes current.
	 */
	private TimeItem _currentItem;

	/**
	 * Request in flight; cleared on error, cancelled in onStop, and reused by loadFeed while its
	 * response is still pending.
	 */
	private Request<?> _feedRequest;
	/**
	 * Expected in start-time order, since updateDisplay scans it front to back; may be empty after
	 * a failed load.
	 */
	private List<TimeItem> _items;
	private TimeFeedSingleAdapter _adapter;

	/** Time format for start times */
	private SimpleDateFormat _startTimeFormat;

	/** Time format for stop times, or null if not applicable */
	private SimpleDateFormat _stopTimeFormat;

	/** Day format for dates, or null if not applicable */
	private SimpleDateFormat _dayFormat;

	/** String format for date text, or null if not applicable */
	private String _dateStringFormat;


	/** Views set by inject; image, title, subtitle and date may be missing from the layout */
	private NetworkImageView _image;
	private TextView _title;
	private TextView _subtitle;
	private TextView _date;

	private ColorableImageButton _favoriteButton;
	private ColorableImageButton _shareButton;

	/**
	 * Notified once, from the first onResponse while in a scroller, then cleared.
	 */
	private ListFeatureInterface.OnListFeatureReadyListener _readyListener;

	/**
	 * Arguments go in a Bundle so they survive fragment recreation; onAttach reads them back and
	 * throws if the feature is missing.
	 */
	public static TimeFeedCurrentFragment newInstance(final TimeFeed feature, final boolean isInScroller)
	{
		final TimeFeedCurrentFragment fragment = new TimeFeedCurrentFragment();
		final Bundle args = new Bundle(2);
		args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
		args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(final Activity activity)
	{
		super.onAttach(activity);

		// The hosting activity must implement all three interfaces, or these casts throw
		// ClassCastException.
		_shareProvider = (ShareProvider) activity;
		_volleyProvider = (VolleyProvider) activity;
		_featureSupport = (FeatureSupportInterface) activity;

		final Bundle args = getArguments();

		_isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
		_feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
		if (_feature == null)
		{
			throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");
		}

		_favoriteManager = FavoriteManager.getInstance(activity, _feature.getId(), true);
		// Built here because the formats depend on the feature's tags, and the feature is known
		// only after the arguments have been read.
		initializeDateFormats();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View rootView;
		// Image type 0 means no image, 1 means an image on the left
		if (_feature.getImageType() == 0 || (_feature.getImageTag() == null))
		{
			// Without an image tag there is nothing to load, so the no-image layout is used even
			// when an image type is set.
			rootView = inflater.inflate(R.layout.time_no_image_list_item, container, false);
		}
		else
		{
			// Any image type other than 0 or 1 gets the full-image layout.
			rootView = inflater.inflate(_feature.getImageType() == 1 ? R.layout.time_left_image_list_item : R.layout.time_full_image_list_item, container, false);
		}

		// Title, subtitle, date and image may stay null when the layout lacks them, hence the
		// checks below; inject requires both buttons.
		inject(this, rootView);

		final FeatureColors colors = _feature.getColors();
		final Integer foreground = colors.getForeground();

		rootView.setBackgroundColor(colors.getBackground());

		if (_title != null)
			_title.setTextColor(foreground);

		if (_subtitle != null)
			_subtitle.setTextColor(foreground);

		if (_date != null)
			_date.setTextColor(foreground);

		if (_image != null)
			_image.setScaleType(_feature.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);

		if (_feature.hasFavorite())
		{
			_favoriteButton.setColors(colors);
			_favoriteButton.setOnClickListener(this);
		}
		else
		{
			// INVISIBLE rather than GONE keeps the button's space in the layout.
			_favoriteButton.setVisibility(View.INVISIBLE);
		}

		if (_feature.hasShare())
		{
			_shareButton.setColors(colors);
			_shareButton.setOnClickListener(this);
		}
		else
		{
			_shareButton.setVisibility(View.INVISIBLE);
		}

		View result = rootView;

		if (_isInScroller)
		{
			// In a scroller the inflated root is wrapped in a one-row adapter, which the ready
			// listener receives from onResponse.
			_adapter = new TimeFeedSingleAdapter(rootView);
			result = null;
		}

		return result;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		if (_feature.hasFavorite())
		{
			// Registered and unregistered under the same hasFavorite condition in onStart and
			// onStop, so favourite changes update the button while the fragment is started.
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_favoritesChangedReceiver, new IntentFilter(FavoriteManager.getIntentActionForId(_feature.getId())));
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Fetches on first show or when the last load produced nothing; otherwise the redraw
		// re-picks the current item and restarts the tick cancelled in onPause.
		if (_items == null || _items.size() == 0)
		{
			loadFeed();
		}
		else
		{
			updateDisplay();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		_handler.removeCallbacks(_updateRunnable);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if (_feedRequest != null)
		{
			// A cancelled Volley request delivers no callbacks, so no display update arrives after
			// stop; clearing the field lets loadFeed start a new request later.
			_feedRequest.cancel();
			_feedRequest = null;
		}

		if (_feature.hasFavorite())
		{
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_favoritesChangedReceiver);
		}
	}

	@Override
	public void onClick(final View v)
	{
		final int id = v.getId();
		if (id == R.id.timeItemFavoriteButton)
		{
			toggleFavorite(v);
		}
		else if (id == R.id.timeItemShareButton)
		{
			doShare();
		}
	}

	@Override
	public void onErrorResponse(VolleyError volleyError)
	{
		// Cleared first so loadFeed can issue a new request afterwards.
		_feedRequest = null;

		// An error that still carries cached data is handled like a success with the cached list.
		if (volleyError instanceof VolleyErrorWithCachedResponse)
		{
			final VolleyErrorWithCachedResponse cachedResponse = (VolleyErrorWithCachedResponse) volleyError;

			try
			{
				// The generic cast only checks that the object is a List; if it is not, the catch
				// falls back to the wrapped cause as the error to log.
				onResponse((List<TimeItem>) cachedResponse.response);
				return;
			}
			catch (ClassCastException e)
			{
				Log.e(TAG, "Cached data was not of the correct type: " + e.getMessage(), e);
				volleyError = (VolleyError) cachedResponse.getCause();
			}
		}

		Log.e(TAG, "Error loading feed: " + volleyError.getMessage(), volleyError);
		// Failure is reported as an empty list, so updateDisplay empties the adapter's row and the
		// ready listener still fires.
		onResponse(new ArrayList<TimeItem>(0));
	}

	@Override
	public void onResponse(final List<TimeItem> timeItems)
	{
		_items = timeItems;
		updateDisplay();

		// The adapter exists only in a scroller; clearing the listener keeps later refreshes from
		// notifying it again.
		if (_isInScroller && _readyListener != null)
		{
			_readyListener.onListFeatureReady(this, _feature, _adapter);
			_readyListener = null;
		}
	}

	@Override
	public void setOnListFeatureReadyListener(final ListFeatureInterface.OnListFeatureReadyListener listener)
	{
		_readyListener = listener;
	}

	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id)
	{
		// A click on an item without a link does nothing.
		if (!TextUtils.isEmpty(_currentItem.getLink()))
		{
			Feature.DetailDisplayType displayType = _feature.getContentDisplayType();

			// EXTERNAL opens the link in another app; any other display type hands the host a
			// WebLinkFragment coloured like the feature.
			if (displayType == Feature.DetailDisplayType.EXTERNAL)
			{
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_currentItem.getLink()));
				// resolveActivity returns null when no installed app handles the link, so an alert
				// is shown instead of calling startActivity.
				if (intent.resolveActivity(getActivity().getPackageManager()) != null)
				{
					startActivity(intent);
				}
				else
				{
					AlertDialogFragment.newInstance(R.string.feature_feed_no_activity, false).show(getChildFragmentManager(), "alert");
				}
			}
			else
			{
				final FeatureColors colors = _feature.getColors();

				_featureSupport.showFeatureContentFragment(_feature, displayType, WebLinkFragment.newInstance(_currentItem.getLink(), colors.getBackground(), colors.getForeground()));
			}
		}
	}

	/**
	 * One-row adapter around the inflated item view, used in a scroller; its answers read the
	 * fragment's _items and _currentItem, so notifyDataSetChanged after updateDisplay is enough to
	 * refresh it.
	 */
	private class TimeFeedSingleAdapter extends BaseAdapter implements DateAdapterInterface
	{
		private final View _view;

		public TimeFeedSingleAdapter(final View view)
		{
			super();
			_view = view;
		}

		@Override
		public int getCount()
		{
			int result = 0;
			// One row whenever items exist and none otherwise, so a failed load hides the row.
			if (_items != null && _items.size() > 0)
			{
				result = 1;
			}

			return result;
		}

		@Override
		public Object getItem(final int position)
		{
			return _currentItem;
		}

		@Override
		public long getItemId(final int position)
		{
			return 0;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent)
		{
			// Always the same bound view; convertView is ignored because updateDisplay updates
			// this view in place.
			return _view;
		}

		@Override
		public Date getDateForItem(final int position)
		{
			// Start time of the current item, or the epoch when nothing is current yet.
			final Date result;
			if (_currentItem != null)
			{
				result = _currentItem.getStartTime();
			}
			else
			{
				result = new Date(0);
			}

			return result;
		}
	}

	/**
	 * Picks the item with the latest start time not after now, refreshes the views if it changed,
	 * then schedules the next tick.
	 */
	private void updateDisplay()
	{
		// Drops any pending tick so at most one stays queued after this call.
		_handler.removeCallbacks(_updateRunnable);

		final int count;
		if (_items != null)
		{
			count = _items.size();
		}
		else
		{
			count = 0;
		}

		if (count != 0)
		{
			final Date now = new Date();
			int index = 0;
			// Finds the first item starting after now; the one before it is current. Example:
			// starts 9:00, 10:00, 11:00 with now 10:30 stop at index 2, and stepping back gives
			// 10:00. If now is before the first start, the index stays 0 and the first item is
			// shown.
			while (index < count && !now.before(_items.get(index).getStartTime()))
			{
				index++;
			}

			if (index > 0)
			{
				index--;
			}

			final TimeItem nowItem = _items.get(index);

			// Reference comparison: a reload produces new objects, so the views are refreshed
			// after every load.
			if (_currentItem != nowItem)
			{
				_currentItem = nowItem;

				if (_image != null)
				{
					// Items without an image link fall back to the feature's default image.
					_image.setImageUrl(TextUtils.isEmpty(nowItem.getImageLink()) ? _feature.getDefaultImage() : nowItem.getImageLink(), _volleyProvider.getImageLoader());
				}

				if (_title != null)
				{
					_title.setText(_feature.getTitleTag().isHtml ? Html.fromHtml(nowItem.getTitle()) : nowItem.getTitle());
				}

				if (_subtitle != null)
				{
					_subtitle.setText(_feature.getSubtitleTag().isHtml ? Html.fromHtml(nowItem.getSubtitle()) : nowItem.getSubtitle());
				}

				if (_date != null)
				{
					final Date startDate = nowItem.getStartTime();

					// The four branches match the four choices in initializeDateFormats: day,
					// start and stop; day and start; start and stop; or start alone.
					if (_dayFormat != null)
					{
						if (_stopTimeFormat != null)
						{
							_date.setText(String.format(Locale.US, _dateStringFormat, _dayFormat.format(startDate), _startTimeFormat.format(startDate), _stopTimeFormat.format(nowItem.getStopTime())));
						}
						else
						{
							_date.setText(String.format(Locale.US, _dateStringFormat, _dayFormat.format(startDate), _startTimeFormat.format(startDate)));
						}
					}
					else if (_stopTimeFormat != null)
					{
						_date.setText(String.format(Locale.US, _dateStringFormat, _startTimeFormat.format(startDate), _stopTimeFormat.format(nowItem.getStopTime())));
					}
					else
					{
						_date.setText(_startTimeFormat.format(startDate));
					}
				}

				if (_feature.hasFavorite())
				{
					_favoriteButton.setSelected(_favoriteManager.isFavorite(nowItem));
				}

				if (_adapter != null)
				{
					_adapter.notifyDataSetChanged();
				}
			}

			// Delay until the next change; it stays 0, and nothing is scheduled, when there is no
			// further boundary.
			long timeRemaining = 0;
			if (index + 1 < count)
			{
				// Next item's start minus now; for example, now 10:30 and a next start of 11:00
				// give 1,800,000 ms.
				timeRemaining = _items.get(index + 1).getStartTime().getTime() - now.getTime();
			}
			else if (_feature.isDaily())
			{
				// After the last item of a daily feed, waits until the first item's start plus one
				// day and then reloads; the weekly branch adds seven days instead.
				final Calendar nextDay = Calendar.getInstance();
				nextDay.setTime(_items.get(0).getStartTime());
				nextDay.add(Calendar.DATE, 1);
				timeRemaining = nextDay.getTimeInMillis() - now.getTime();
				_reloadOnNextUpdate = true;
			}
			else if (_feature.isWeekly())
			{
				final Calendar nextWeek = Calendar.getInstance();
				nextWeek.setTime(_items.get(0).getStartTime());
				nextWeek.add(Calendar.DATE, 7);
				timeRemaining = nextWeek.getTimeInMillis() - now.getTime();
				_reloadOnNextUpdate = true;
			}

			// A target already in the past gives a non-positive delay and nothing is posted; the
			// extra millisecond makes the tick run at or after the boundary, so the scan's
			// !now.before test selects the new item.
			if (timeRemaining > 0)
			{
				_handler.postDelayed(_updateRunnable, timeRemaining + 1);
			}
		}
		else if (_adapter != null)
		{
			// No items, e.g. after a failed load: the adapter's count is now 0.
			_adapter.notifyDataSetChanged();
		}
	}

	private void toggleFavorite(final View v)
	{
		// Uses the button's selected state to decide whether the current item is being added or
		// removed.
		if (v.isSelected())
		{
			_favoriteManager.removeFavorite(_currentItem);
			v.setSelected(false);
		}
		else
		{
			_favoriteManager.addFavorite(_currentItem);
			v.setSelected(true);
		}
	}

	private void doShare()
	{
		_shareProvider.shareItem(_currentItem);
	}

	/**
	 * Runs at item boundaries: reloads the feed after the last item of a daily or weekly feed,
	 * otherwise re-runs updateDisplay to advance.
	 */
	private Runnable _updateRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (_reloadOnNextUpdate)
			{
				loadFeed();
			}
			else
			{
				updateDisplay();
			}
		}
	};

	private void loadFeed()
	{
		// The flag is cleared even when a pending request is reused.
		_reloadOnNextUpdate = false;
		// A request still waiting for its response is reused rather than duplicated.
		if (_feedRequest == null || _feedRequest.hasHadResponseDelivered())
		{
			// The fragment is both the success and the error listener, so either outcome reaches
			// onResponse.
			_feedRequest = _feature.getFeedRequest(this, this);
			_volleyProvider.getRequestQueue().add(_feedRequest);
		}
	}

	/**
	 * The start format always exists; day and stop formats exist only when the feature defines
	 * those tags, and the string format takes exactly the pieces present. With neither tag,
	 * updateDisplay shows the formatted start time alone.
	 */
	private void initializeDateFormats()
	{
		// Output patterns come from the feature's tags and are rendered in the device locale.
		_startTimeFormat = new SimpleDateFormat(_feature.getStartTag().outputFormat, Locale.getDefault());

		if (_feature.getDayTag() != null)
		{
			_dayFormat = new SimpleDateFormat(_feature.getDayTag().outputFormat, Locale.getDefault());
			if (_feature.getStopTag() != null)
			{
				_stopTimeFormat = new SimpleDateFormat(_feature.getStopTag().outputFormat, Locale.getDefault());
				_dateStringFormat = getString(R.string.feature_time_feed_date_with_day_format);
			}
			else
			{
				_stopTimeFormat = null;
				_dateStringFormat = getString(R.string.feature_time_feed_date_with_day_no_stop_format);
			}
		}
		else if (_feature.getStopTag() != null)
		{
			_dayFormat = null;
			_stopTimeFormat = new SimpleDateFormat(_feature.getStopTag().outputFormat, Locale.getDefault());
			_dateStringFormat = getString(R.string.feature_time_feed_date_no_day_format);
		}
		else
		{
			_dayFormat = null;
			_stopTimeFormat = null;
			_dateStringFormat = null;
		}
	}

	/**
	 * Binds views by hand through ButterKnife's finder: optional views become null when the layout
	 * lacks them, and findRequiredView throws when a button is missing.
	 */
	public static void inject(final TimeFeedCurrentFragment target, final Object source)
	{
		final ButterKnife.Finder finder = ButterKnife.Finder.VIEW;

		target._image = (NetworkImageView) finder.findOptionalView(source, R.id.timeItemImage, "field '_image'");
		target._title = (TextView) finder.findOptionalView(source, R.id.timeItemTitle, "field '_title'");
		target._subtitle = (TextView) finder.findOptionalView(source, R.id.timeItemSubtitle, "field '_subtitle'");
		target._date = (TextView) finder.findOptionalView(source, R.id.timeItemDate, "field '_date'");

		target._favoriteButton = (ColorableImageButton) finder.findRequiredView(source, R.id.timeItemFavoriteButton, "field '_favoriteButton'");
		target._shareButton = (ColorableImageButton) finder.findRequiredView(source, R.id.timeItemShareButton, "field '_shareButton'");
	}

	/**
	 * Reacts to this feature's favourite-change broadcast by re-reading the current item's state;
	 * the null checks cover broadcasts that arrive before an item or view exists.
	 */
	private BroadcastReceiver _favoritesChangedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			if (_currentItem != null && _favoriteButton != null && _favoriteManager != null)
			{
				_favoriteButton.setSelected(_favoriteManager.isFavorite(_currentItem));
			}
		}
	};
}
