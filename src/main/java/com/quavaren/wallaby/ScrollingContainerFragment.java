/*
 * Builds one vertical column in which each child feature gets its own frame, and the child's
 * fragment goes into that frame through a single child-fragment transaction. When a child fragment
 * implements ListFeatureInterface, its frame is hidden and a vertical row container is placed
 * after it. That container is stored in _rows under the child's feature id. The fragment later
 * calls onListFeatureReady with its adapter, and the rows are redrawn from that adapter whenever
 * its data changes. _rows is filled in onCreateView and emptied in onDestroyView, so a ready call
 * that arrives while there is no view is ignored.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.ScrollingContainer;

import java.util.ArrayList;

/**
 * Stacks the fragments of a scrolling container's child features in one scrolling column. A list
 * feature hands over its adapter instead of its view; its rows are stacked in its place.
 */
public class ScrollingContainerFragment extends Fragment implements ListFeatureInterface.OnListFeatureReadyListener {
    private ScrollingContainer _feature;
    private ArrayList<Feature> _children;
    private FeatureSupportInterface _featureSupport;
    /**
     * Row containers of list children for the current view only, keyed by feature id.
     */
    private final SparseArray<LinearLayout> _rows = new SparseArray<>();

    /**
     * Feature and children travel in the arguments bundle, which the fragment keeps when it is
     * recreated; onAttach reads both back.
     */
    public static ScrollingContainerFragment newInstance(ScrollingContainer feature, ArrayList<Feature> children) {
        ScrollingContainerFragment fragment = new ScrollingContainerFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putParcelableArrayList("com.quavaren.wallaby.FEATURES", children);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement FeatureSupportInterface, or this cast throws
        // ClassCastException.
        _featureSupport = (FeatureSupportInterface) activity;
        _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        _children = getArguments().getParcelableArrayList("com.quavaren.wallaby.FEATURES");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scrolling_container, container, false);
        view.setBackgroundColor(_feature.getColors().getBackground());
        LinearLayout content = (LinearLayout) view.findViewById(R.id.scrollingContainerContent);
        // One transaction collects every newly created child fragment and is committed once after
        // the loop.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (Feature child : _children) {
            // Each child's fragment lives in a frame whose id is the child's feature id.
            FrameLayout frame = new FrameLayout(getActivity());
            frame.setId(child.getId());
            content.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // When the view is rebuilt, the child fragment manager may already hold a fragment for
            // this frame id; that fragment is reused instead of being created and added a second
            // time.
            Fragment fragment = getChildFragmentManager().findFragmentById(child.getId());
            if (fragment == null) {
                // fragmentForContainer may return null, in which case nothing is added and the
                // frame stays empty.
                fragment = child.fragmentForContainer(getActivity(), _featureSupport, true);
                if (fragment != null) {
                    transaction.add(child.getId(), fragment);
                }
            }
            // A list child's frame is hidden, as SoundCloudFragment in scroller mode returns no
            // view; its rows are drawn into a separate container placed right after the frame.
            if (fragment instanceof ListFeatureInterface) {
                frame.setVisibility(View.GONE);
                LinearLayout rows = new LinearLayout(getActivity());
                rows.setOrientation(LinearLayout.VERTICAL);
                content.addView(rows);
                // The child's id is the key, so onListFeatureReady can find this container from
                // the feature it receives.
                _rows.put(child.getId(), rows);
                ((ListFeatureInterface) fragment).setOnListFeatureReadyListener(this);
            }
        }
        // commit schedules the transaction rather than running it immediately; the ready listeners
        // were already set above.
        transaction.commit();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // These containers belong to the destroyed view; once they are cleared, a later ready call
        // stops at the null check.
        _rows.clear();
    }

    @Override
    public void onListFeatureReady(final Fragment fragment, Feature feature, final ListAdapter adapter) {
        // Null when the view is gone or the feature never registered as a list child.
        final LinearLayout rows = _rows.get(feature.getId());
        if (rows == null) {
            return;
        }
        // Each change rebuilds every row from scratch: views are fetched with no convertView, and
        // enabled positions forward taps to the list fragment's onListItemClick with a null
        // ListView.
        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                rows.removeAllViews();
                for (int i = 0; i < adapter.getCount(); i++) {
                    // A final copy of i, so each click listener captures its own row's position.
                    final int position = i;
                    final View row = adapter.getView(i, null, rows);
                    if (adapter.isEnabled(i)) {
                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((ListFeatureInterface) fragment).onListItemClick(null, row, position, adapter.getItemId(position));
                            }
                        });
                    }
                    rows.addView(row);
                }
            }
        };
        // A list feature may report again with the same adapter; it is observed once.
        if (rows.getTag() != adapter) {
            // The tag records which adapter already has an observer on these rows.
            rows.setTag(adapter);
            adapter.registerDataSetObserver(observer);
        }
        // Draws the current data right away; later changes arrive through the registered observer,
        // even when this call made no new registration.
        observer.onChanged();
    }
}
