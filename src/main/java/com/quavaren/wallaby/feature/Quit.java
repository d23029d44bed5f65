/*
 * A feature with no content of its own: selecting it asks the host to quit through
 * FeatureSupportInterface.quit, and its other behaviour comes from EmptyFeature.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;

import com.google.gson.JsonObject;

public class Quit extends EmptyFeature {
	public Quit(final int id, final String name, final FeatureType featureType, final DisplayType displayType, final String image, final int sortOrder, final DetailDisplayType detailDisplayType, final int parentId, final JsonObject settings) {
		super(id, name, featureType, displayType, image, sortOrder, detailDisplayType, parentId, settings);
	}

	@Override
	public void onSelected(final Context context, final FeatureSupportInterface featureSupport) {
		featureSupport.quit();
	}
}
