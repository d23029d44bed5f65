/*
 * A recently-played list feature. Its constructor copies display flags, a stream id, a limit and
 * an optional share link from its settings, and RecentlyPlayedFragment reads them through the
 * getters. Selecting it shows that fragment, unless the detail display type is EXTERNAL, which is
 * logged as an error and shows nothing.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.RecentlyPlayedFragment;

public class RecentlyPlayed extends Feature {

	private boolean _hasImage;
	private boolean _hasShare;
	private boolean _hasFavorite;
	private boolean _hasInfo;
	private boolean _hasBuy;
	private boolean _hasName;
	private int _streamId;
	private int _limit;
	private String _alternateShareLink;

	public RecentlyPlayed(final int id, final String name, final FeatureType type, final DisplayType displayType, final String image, final int order, final DetailDisplayType detailDisplayType, final int parentId, final JsonObject settings) {
		super(id, name, type, displayType, image, order, detailDisplayType, parentId, settings);

		_hasImage = getSettingBoolean("image");
		_hasShare = getSettingBoolean("share");
		_hasFavorite = getSettingBoolean("favorite");
		// The info flag comes from the tune_genie setting.
		_hasInfo = getSettingBoolean("tune_genie");
		// Not read from settings, so hasBuy always returns false.
		_hasBuy = false;
		// Defaults to true when include_name is missing; the other flags use the default of the
		// one-argument getSettingBoolean.
		_hasName = getSettingBoolean("include_name", true);
		_streamId = getSettingInt("stream_id");
		_limit = getSettingInt("limit");
		_alternateShareLink = getSettingString("share_link");
	}

	@Override
	public void onSelected(final Context context, final FeatureSupportInterface featureSupport) {
		if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
			final RecentlyPlayedFragment fragment = RecentlyPlayedFragment.newInstance(this, false);
			featureSupport.showFeatureFragment(this, fragment);
		}
		else {
			Log.e(RecentlyPlayed.class.getSimpleName(), "Recently Played Feature cannot be used with external detail display type.");
		}
	}

	@Override
	public Fragment fragmentForContainer(final Context context, final FeatureSupportInterface featureSupport, final boolean isInScroller) {
		// isInScroller is passed through unchanged, whereas onSelected always passes false.
		return RecentlyPlayedFragment.newInstance(this, isInScroller);
	}

	public boolean hasImage() {
		return _hasImage;
	}

	public boolean hasShare() {
		return _hasShare;
	}

	public boolean hasFavorite() {
		return _hasFavorite;
	}

	public boolean hasInfo() {
		return _hasInfo;
	}

	@SuppressWarnings("unused")
	public boolean hasBuy() {
		return _hasBuy;
	}

	public boolean hasName() {
		return _hasName;
	}

	public int getStreamId() {
		return _streamId;
	}

	public int getLimit() {
		return _limit;
	}

	public String getAlternateShareLink() {
		return _alternateShareLink;
	}
}
