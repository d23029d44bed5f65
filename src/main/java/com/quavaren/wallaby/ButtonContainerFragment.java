/*
 * Shows a button container's child features as rows in a ListView or tiles in a GridView. Both
 * views are fed by the same ButtonAdapter class over the shared _children list, so a position from
 * either view indexes _children directly. _isListView decides which view is visible; it starts
 * from saved state or the container's default, and the toggle button flips it when both layouts
 * are configured. A tap logs the child's name and hands selection to the child with the activity's
 * FeatureSupportInterface, which the hosting activity must implement together with VolleyProvider
 * and EventTrackerInterface.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.wallaby.feature.ButtonContainer;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.volley.VolleyProvider;

import java.util.ArrayList;

/**
 * Shows the child features of a button container as a list or as tiles, as the container's
 * settings say; with both configured, a button switches between them. A tap selects the child.
 */
public class ButtonContainerFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    private ButtonContainer _feature;
    private ArrayList<Feature> _children;
    private FeatureSupportInterface _featureSupport;
    private VolleyProvider _volleyProvider;
    private EventTrackerInterface _eventTracker;
    /**
     * Saved in onSaveInstanceState so the visible layout survives recreation.
     */
    private boolean _isListView;
    private ListView _list;
    private GridView _grid;
    private Button _toggle;

    public static ButtonContainerFragment newInstance(ButtonContainer feature, ArrayList<Feature> children) {
        ButtonContainerFragment fragment = new ButtonContainerFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putParcelableArrayList("com.quavaren.wallaby.FEATURES", children);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _featureSupport = (FeatureSupportInterface) activity;
        _volleyProvider = (VolleyProvider) activity;
        _eventTracker = (EventTrackerInterface) activity;
        _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        _children = getArguments().getParcelableArrayList("com.quavaren.wallaby.FEATURES");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_button_container, container, false);
        FeatureColors colors = _feature.getColors();
        view.setBackgroundColor(colors.getBackground());
        _list = (ListView) view.findViewById(R.id.buttonContainerList);
        _grid = (GridView) view.findViewById(R.id.buttonContainerGrid);
        _toggle = (Button) view.findViewById(R.id.buttonContainerToggle);
        FeatureColors.ImagePosition imagePosition = FeatureColors.ImagePosition.NONE;
        // The divider drawable gets NONE unless the list layout shows images; otherwise it gets
        // the side the images are on.
        if (_feature.hasListView() && _feature.getListViewSettings().hasImage) {
            imagePosition = _feature.getListViewSettings().imagePosition == ButtonContainer.Position.RIGHT ?
                    FeatureColors.ImagePosition.RIGHT : FeatureColors.ImagePosition.LEFT;
        }
        _list.setDivider(FeatureColors.createDividerDrawable(getResources(), colors.getForeground(), imagePosition));
        _list.setDividerHeight(1);
        // The two adapters differ only in the isList flag, which picks the settings and
        // arrangement used for each item.
        _list.setAdapter(new ButtonAdapter(true));
        _grid.setAdapter(new ButtonAdapter(false));
        _list.setOnItemClickListener(this);
        _grid.setOnItemClickListener(this);
        _toggle.setTextColor(colors.getForeground());
        _toggle.setOnClickListener(this);
        // The toggle appears only when both a list and a tile layout are configured.
        _toggle.setVisibility(_feature.hasListView() && _feature.hasTileView() ? View.VISIBLE : View.GONE);
        // The saved choice takes precedence over the container's default, so rotation keeps what
        // the user switched to.
        _isListView = savedInstanceState != null ? savedInstanceState.getBoolean("com.quavaren.wallaby.IS_LIST_VIEW") :
                _feature.isListViewDefault();
        showView();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("com.quavaren.wallaby.IS_LIST_VIEW", _isListView);
    }

    @Override
    public void onClick(View v) {
        _isListView = !_isListView;
        showView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Valid for both views because both adapters are built over _children in the same order.
        Feature child = _children.get(position);
        _eventTracker.logEvent(EventTrackerInterface.EventType.BUTTON_CLICK, child.getName());
        child.onSelected(getActivity(), _featureSupport);
    }

    private void showView() {
        _list.setVisibility(_isListView ? View.VISIBLE : View.GONE);
        _grid.setVisibility(_isListView ? View.GONE : View.VISIBLE);
        // The button is labelled with the layout it would switch to, not the one shown.
        _toggle.setText(_isListView ? R.string.button_container_show_tiles : R.string.button_container_show_list);
    }

    /**
     * LEFT and RIGHT are also centred vertically; any other value, including null, centres in both
     * directions.
     */
    private static int gravityFor(ButtonContainer.Position position) {
        return position == ButtonContainer.Position.LEFT ? Gravity.LEFT | Gravity.CENTER_VERTICAL :
                position == ButtonContainer.Position.RIGHT ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : Gravity.CENTER;
    }

    private class ButtonAdapter extends ArrayAdapter<Feature> {
        private final boolean _isList;

        ButtonAdapter(boolean isList) {
            // The resource id 0 is never used to inflate, because getView inflates
            // button_container_item itself.
            super(getActivity(), 0, _children);
            _isList = isList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused as is, so every property that varies between list and tile
            // is set again below; the layout's root must be a LinearLayout for this cast.
            LinearLayout view = (LinearLayout) (convertView != null ? convertView :
                    LayoutInflater.from(getContext()).inflate(R.layout.button_container_item, parent, false));
            Feature child = getItem(position);
            FeatureColors colors = _feature.getColors();
            TextView title = (TextView) view.findViewById(R.id.buttonContainerItemTitle);
            NetworkImageView image = (NetworkImageView) view.findViewById(R.id.buttonContainerItemImage);
            ButtonContainer.Position textPosition;
            boolean hasText;
            boolean hasImage;
            boolean isScaleFill;
            if (_isList) {
                ButtonContainer.ListViewSettings settings = _feature.getListViewSettings();
                textPosition = settings.textPosition;
                hasText = settings.hasText;
                hasImage = settings.hasImage;
                isScaleFill = settings.isScaleFill;
                view.setOrientation(LinearLayout.HORIZONTAL);
                // The image goes before or after the title as "image_place" says.
                view.removeView(image);
                // Removing and then re-adding at a fixed index works whatever position the image
                // had in a recycled view: 1 places it after the title, 0 before.
                view.addView(image, settings.imagePosition == ButtonContainer.Position.RIGHT ? 1 : 0);
                // In a row the image is a fixed 56 dp wide and the title takes the remaining width
                // through weight 1.
                image.setLayoutParams(new LinearLayout.LayoutParams(dp(56), ViewGroup.LayoutParams.MATCH_PARENT));
                title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            } else {
                ButtonContainer.TileViewSettings settings = _feature.getTileViewSettings();
                textPosition = settings.textPosition;
                hasText = settings.hasText;
                hasImage = settings.hasImage;
                isScaleFill = settings.isScaleFill;
                view.setOrientation(LinearLayout.VERTICAL);
                // In a tile the image takes the remaining height and the title sits below it at
                // its natural height.
                image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // A positive configured row height is used in dp, otherwise 56 dp for rows or 120 dp
            // for tiles; a configured 80 at density 2 gives 160 px.
            int rowHeight = _feature.getRowHeight() > 0 ? dp(_feature.getRowHeight()) : dp(_isList ? 56 : 120);
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
            // Without a button background drawable, the container's background colour set in
            // onCreateView shows through.
            if (colors.getButtonBackgroundDrawable() != null) {
                view.setBackgroundDrawable(colors.getButtonBackgroundDrawable());
            }

            title.setVisibility(hasText ? View.VISIBLE : View.GONE);
            title.setText(child.getName());
            title.setGravity(gravityFor(textPosition));
            // The button text colour, when configured, takes precedence over the container's
            // foreground colour.
            if (colors.getButtonText() != null) {
                title.setTextColor(colors.getButtonText());
            } else {
                title.setTextColor(colors.getForeground());
            }

            // The image is hidden when images are off or the child has none, but setImageUrl still
            // runs so a recycled view is given this child's URL, not the previous one's.
            image.setVisibility(hasImage && !TextUtils.isEmpty(child.getImage()) ? View.VISIBLE : View.GONE);
            image.setScaleType(isScaleFill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            image.setImageUrl(child.getImage(), _volleyProvider.getImageLoader());
            return view;
        }

        /**
         * Converts dp to pixels with the screen density; 56 at density 1.5 gives 84.
         */
        private int dp(int value) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
        }
    }
}
