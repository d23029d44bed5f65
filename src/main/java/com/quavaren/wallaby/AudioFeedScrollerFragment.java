/*
 * Shows feed items as a horizontal strip of image tiles with previous and next buttons, and tells
 * the linked player fragment which tile was tapped. The player pushes data back through
 * onItemsChanged and onSelectedItemChanged. The inner adapter is built only once the activity's
 * Volley provider, the injected views, the colors and the items all exist, so initializeAdapter is
 * retried from onAttach, onCreateView and onItemsChanged. The selected tile is covered by an
 * overlay tinted with the feature background, and the static inject and reset methods bind and
 * clear the view fields through ButterKnife finders.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.volley.VolleyProvider;

import java.util.ArrayList;
import java.util.List;

public class AudioFeedScrollerFragment extends Fragment implements OnRecyclerAdapterItemClickListener {

    /**
     * Set by inject in onCreateView and cleared by reset in onDestroyView, so they are null while
     * no view exists.
     */
    RecyclerView _recyclerView;
    ColorableImageButton _previousButton;
    ColorableImageButton _nextButton;

    private FeatureColors _colors;
    private AudioFeedRecyclerAdapter _adapter;
    private LinearLayoutManager _layoutManager;
    /**
     * Last selection received from the player; it is reapplied whenever a new adapter is built.
     */
    private int _selectedIndex = 0;
    private AudioFeedPlayerFragment _playerFragment;
    private ArrayList<FeedItem> _items;
    /**
     * Fixed pixel width for every tile, computed in onAttach.
     */
    private int _viewWidth = 0;
    private VolleyProvider _volleyProvider;
    private int _selectedItemOverlayColor;

    /**
     * @param colors Feature colors
     * @return A new instance of fragment AudioFeedScrollerFragment.
     */
    public static AudioFeedScrollerFragment newInstance(FeatureColors colors) {
        AudioFeedScrollerFragment fragment = new AudioFeedScrollerFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.Colors", colors);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must supply the image loader; any other host fails here with a
            // clearer message.
            _volleyProvider = (VolleyProvider)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + VolleyProvider.class.getSimpleName());
        }

        Bundle arguments = getArguments();
        _colors = arguments.getParcelable("com.quavaren.wallaby.Colors");
        int color = getResources().getColor(R.color.overlay_color);
        int background = FeatureColors.getColorOrDefault(_colors.getBackground(), Color.WHITE);
        // The overlay keeps the alpha of overlay_color but takes its RGB from the background, e.g.
        // alpha 0x80 on a white background gives 0x80FFFFFF.
        _selectedItemOverlayColor = Color.argb(Color.alpha(color), Color.red(background), Color.green(background), Color.blue(background));
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Half the screen width less 152 pixels, e.g. a 1080 pixel screen gives (1080 - 152) / 2 =
        // 464.
        _viewWidth = (metrics.widthPixels - 19*8)/2;
        // Normally does nothing here, because the views are not injected until onCreateView.
        initializeAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_feed_scroller, container, false);

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consume all touch events on the scroller
                if (event.getActionMasked() == MotionEvent.ACTION_UP ) {
                    v.performClick();
                }
                return true;
            }
        });

        // The views must be injected before the buttons and the list below are styled.
        AudioFeedScrollerFragment.inject(this, view);

        int color = FeatureColors.getColorOrDefault(_colors.getBackground(), Color.WHITE);
        _previousButton.setColors(_colors);
        // Multiplying by the background color tints the button backgrounds to match the feature.
        _previousButton.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        _nextButton.setColors(_colors);
        _nextButton.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        _recyclerView.setHasFixedSize(true);
        _layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        _recyclerView.setLayoutManager(_layoutManager);
        // If items arrived before this view existed, the adapter is built now.
        initializeAdapter();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AudioFeedScrollerFragment.reset(this);
        // The next view gets a new adapter from initializeAdapter in onCreateView.
        _adapter = null;
    }

    @Override
    public void onItemClick(View v, int position, long id) {
        if (_playerFragment != null) {
            _playerFragment.setSelectedItem(position);
        }
    }

    public void onPreviousClick() {
        // Steps back two tiles from the first fully visible one, e.g. first visible 1 gives -1,
        // which scrollToItem turns into the start.
        scrollToItem(_layoutManager.findFirstCompletelyVisibleItemPosition() - 2);
    }

    public void onNextClick() {
        // Steps forward two tiles; scrollToItem holds a target near the end back to size - 2.
        scrollToItem(_layoutManager.findFirstCompletelyVisibleItemPosition() + 2);
    }

    public void setPlayerFragment(AudioFeedPlayerFragment playerFragment) {
        _playerFragment = playerFragment;
    }

    /**
     * With no adapter yet this tries to build one around the list; otherwise the adapter's setData
     * replaces its contents.
     */
    public void onItemsChanged(ArrayList<FeedItem> items) {
        _items = items;
        if (_adapter == null) {
            initializeAdapter();
        } else {
            _adapter.setData(items);
        }
    }

    public void onSelectedItemChanged(int position) {
        // Stored even without an adapter, so initializeAdapter can apply it later.
        _selectedIndex = position;
        if (_adapter != null) {
            _adapter.selectItem(position);
            // Scrolls with the selection as the target, placed at the 76 pixel offset.
            scrollToItem(position);
        }
    }

    /**
     * Indexes at or below 0, or no items yet, go to the start with no offset. Indexes at or past the
     * last item retry with size - 2, e.g. 12 with 10 items becomes 8. With 0 or 1 items the retry
     * drops to the first branch, so the recursion ends.
     */
    private void scrollToItem(int index) {
        if (index <= 0 || _items == null) {
            _layoutManager.scrollToPositionWithOffset(0, 0);
        } else if (index >= _items.size() - 1) {
            scrollToItem(_items.size() - 2);
        } else {
            _layoutManager.scrollToPositionWithOffset(index, 19*4);
        }
    }

    private void initializeAdapter() {
        // All five conditions must hold; if any one is missing the adapter stays null until a
        // later call.
        if (_adapter == null && _volleyProvider != null && _recyclerView != null && _colors != null && _items != null) {
            _adapter = new AudioFeedRecyclerAdapter(_items, _colors, _selectedItemOverlayColor, _viewWidth, _volleyProvider.getImageLoader());
            _adapter.setOnRecyclerAdapterItemClickListener(this);
            _recyclerView.setAdapter(_adapter);
            // Brings a new adapter up to date with the selection that was stored before it
            // existed.
            onSelectedItemChanged(_selectedIndex);
        }
    }

    /**
     * Looks up three views by id in source, and each lookup requires its view to be present. Both
     * buttons forward clicks to the fragment's onPreviousClick and onNextClick.
     */
    public static void inject(final AudioFeedScrollerFragment target, Object source) {
        ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
        View view = finder.findRequiredView(source, R.id.audioFullScroller, "field '_recyclerView'");
        target._recyclerView = (RecyclerView) view;
        view = finder.findRequiredView(source, R.id.audioFeedScrollerPreviousButton, "field '_previousButton' and method 'onPreviousClick'");
        target._previousButton = (ColorableImageButton) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onPreviousClick();
            }
        });
        view = finder.findRequiredView(source, R.id.audioFeedScrollerNextButton, "field '_nextButton' and method 'onNextClick'");
        target._nextButton = (ColorableImageButton) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onNextClick();
            }
        });
    }

    /**
     * Drops the view references so the fragment does not hold views after they are destroyed.
     */
    public static void reset(AudioFeedScrollerFragment target) {
        target._recyclerView = null;
        target._previousButton = null;
        target._nextButton = null;
    }

    private static class AudioFeedRecyclerAdapter extends RecyclerView.Adapter<ViewHolder> implements OnRecyclerAdapterItemClickListener {

        private final List<FeedItem> _items;
        private final FeatureColors _colors;
        private final int _selectedItemOverlayColor;
        private final int _viewWidth;
        private final CacheImageLoader _imageLoader;
        /**
         * -1 means nothing is selected yet, so the first selectItem refreshes only the new row.
         */
        private int _selectedIndex = -1;
        private OnRecyclerAdapterItemClickListener _listener;

        public AudioFeedRecyclerAdapter(List<FeedItem> items, FeatureColors colors, int selectedItemOverlayColor, int viewWidth, CacheImageLoader imageLoader) {
            // A null list becomes an empty list, so getItemCount and setData can always use
            // _items.
            _items = items == null ? new ArrayList<FeedItem>() : items;
            _colors = colors;
            _selectedItemOverlayColor = selectedItemOverlayColor;
            _viewWidth = viewWidth;
            _imageLoader = imageLoader;
        }

        public void setOnRecyclerAdapterItemClickListener(OnRecyclerAdapterItemClickListener listener) {
            _listener = listener;
        }

        /**
         * Replaces the contents in place and redraws every row.
         */
        public void setData(List<FeedItem> data) {
            _items.clear();
            if (data != null) {
                _items.addAll(data);
            }
            notifyDataSetChanged();
        }

        /**
         * Refreshes both the old row and the new row so that only the new one shows the overlay.
         */
        public void selectItem(int index) {
            if (_selectedIndex >= 0) {
                notifyItemChanged(_selectedIndex);
            }
            _selectedIndex = index;
            notifyItemChanged(_selectedIndex);
        }

        @Override
        public int getItemCount() {
            return _items.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            FeedItem item = _items.get(position);
            holder.title.setText(item.getTitle());
            holder.image.setImageUrl(item.getImageLink(), _imageLoader);

            if (position == _selectedIndex) {
                holder.image.setColorFilter(_selectedItemOverlayColor);
            } else {
                // A color filter of 0 clears the overlay from a reused view that last showed the
                // selected item.
                holder.image.setColorFilter(0);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_rss_full_item, parent, false);
            // Forces every tile to the fixed width passed in by the fragment.
            v.getLayoutParams().width = _viewWidth;
            return new ViewHolder(v, _colors, this);
        }

        @Override
        public void onItemClick(View view, int position, long id) {
            if (_listener != null) {
                _listener.onItemClick(view, position, id);
            }
        }
    }

    /**
     * Holds the title and image views of one tile and reports its clicks to the adapter.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        NetworkImageView image;

        public ViewHolder(final View itemView, FeatureColors colors, final OnRecyclerAdapterItemClickListener listener) {
            super(itemView);

            ViewHolder.inject(this, itemView);
            title.setTextColor(colors.getForeground());

            if (listener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition reads the row's position at click time, not at
                        // binding time.
                        listener.onItemClick(itemView, getAdapterPosition(), ViewHolder.this.getItemId());
                    }
                });
            }
        }

        public static void inject(ViewHolder target, Object source) {
            ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
            Object view = finder.findRequiredView(source, R.id.audioFullItemTitle, "field 'title'");
            target.title = (TextView) view;
            view = finder.findRequiredView(source, R.id.audioFullItemImage, "field 'image'");
            target.image = (NetworkImageView) view;
        }
    }
}
