/*
 * Episode list for an audio feed that reuses RssFeedFragment's list and changes where a tapped
 * episode is played. For the TOP and BOTTOM player types, onCreateView wraps the list with a
 * container, and openItem adds an AudioFeedPlayerFragment to it as a child, or selects the tapped
 * episode in the existing one. For any other type, the tap opens AudioFeedActivity with a copy of
 * the items.
 */
package com.quavaren.wallaby;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;

import java.util.ArrayList;

/**
 * Episode list of a podcast feed. A tap plays the episode in AudioFeedActivity, or, with a TOP or
 * BOTTOM player type, in a player above or below the list.
 */
public class AudioRssFeedFragment extends RssFeedFragment {

    public static AudioRssFeedFragment newInstance(AudioRssFeed feature, boolean isInScroller) {
        AudioRssFeedFragment fragment = new AudioRssFeedFragment();
        fragment.setArguments(createArguments(feature, isInScroller));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // If the superclass returns no view, or the feed has no inline player, the superclass view
        // is returned unchanged.
        if (view == null || !hasInlinePlayer()) {
            return view;
        }
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout player = new FrameLayout(inflater.getContext());
        player.setId(R.id.audioRssFeedPlayerContainer);
        // A height of 0 with weight 1 makes the list take all the height the player container
        // leaves.
        layout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Index 0 puts the player above the list; index 1 puts it below.
        layout.addView(player, ((AudioRssFeed) getFeature()).getPlayerType() == AudioRssFeed.PlayerType.TOP ? 0 : 1);
        return layout;
    }

    @Override
    protected void openItem(int position) {
        AudioRssFeed feature = (AudioRssFeed) getFeature();
        ArrayList<FeedItem> items = new ArrayList<FeedItem>(getItems());
        // The container exists only once the view has been created, so without a view the tap
        // falls back to the activity.
        if (hasInlinePlayer() && getView() != null) {
            AudioFeedPlayerFragment player = (AudioFeedPlayerFragment) getChildFragmentManager().findFragmentById(R.id.audioRssFeedPlayerContainer);
            // The first tap adds a compact player (fullscreen false); later taps reuse that player
            // and only change its selection.
            if (player == null) {
                getChildFragmentManager().beginTransaction()
                        .add(R.id.audioRssFeedPlayerContainer, AudioFeedPlayerFragment.newInstance(feature, items, position, false))
                        .commit();
            } else {
                player.setSelectedItem(position);
            }
        } else {
            startActivity(AudioFeedActivity.createIntent(getActivity(), feature, items, position));
        }
    }

    private boolean hasInlinePlayer() {
        AudioRssFeed.PlayerType type = ((AudioRssFeed) getFeature()).getPlayerType();
        return type == AudioRssFeed.PlayerType.TOP || type == AudioRssFeed.PlayerType.BOTTOM;
    }
}
