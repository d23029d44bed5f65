/*
 * Replaces ListFragment's list/progress switching with its own, on a layout given by id. The two
 * containers are looked up in onViewCreated and dropped in onDestroyView. Between those two calls,
 * setListShown swaps their visibility, with or without a fade. _listShown is reset to true for
 * each new view, which matches a layout whose list container starts out visible.
 */
package com.talvetix.app;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.quavaren.wallaby.R;

/**
 * A ListFragment on a layout holding the ids of list_with_progress (listContainer with the list,
 * listProgressContainer), whose progress container stands in for the list until
 * setListShown(true).
 */
public class ListWithProgressFragment extends ListFragment {
    private final int _layoutId;
    private View _listContainer;
    private View _progressContainer;
    private boolean _listShown = true;

    public ListWithProgressFragment() {
        // The no-argument constructor picks list_with_progress; it is the one the framework calls
        // when it recreates the fragment.
        this(R.layout.list_with_progress);
    }

    public ListWithProgressFragment(int layoutId) {
        _layoutId = layoutId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot set to false because the fragment manager
        // attaches the returned view itself.
        return inflater.inflate(_layoutId, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        _listContainer = view.findViewById(R.id.listContainer);
        _progressContainer = view.findViewById(R.id.listProgressContainer);
        _listShown = true;
    }

    @Override
    public void onDestroyView() {
        // The references are cleared so the old views are not held once destroyed; setListShown
        // then throws until a new view is created.
        _listContainer = null;
        _progressContainer = null;
        super.onDestroyView();
    }

    @Override
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    @Override
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    private void setListShown(boolean shown, boolean animate) {
        if (_listContainer == null) {
            throw new IllegalStateException("Content view not yet created");
        }
        // A repeat call with the current state does nothing, so it does not restart a fade.
        if (_listShown == shown) {
            return;
        }
        _listShown = shown;
        View in = shown ? _listContainer : _progressContainer;
        View out = shown ? _progressContainer : _listContainer;
        if (animate) {
            // Visibility changes at once, right after these animations start, and the fades play
            // over that change.
            out.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            in.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
        } else {
            // clearAnimation stops any fade still running from an earlier animated call, so the
            // switch takes effect without a leftover fade.
            out.clearAnimation();
            in.clearAnimation();
        }
        out.setVisibility(View.GONE);
        in.setVisibility(View.VISIBLE);
    }
}
