/*
 * Lists the services a feature may ask of its host. These are showing its fragments, content
 * fragments and dialogs, and looking up other features by type or parent and APIs by type. They
 * also cover Facebook sessions, registration, push messaging, the advertising ID and menu-change
 * listeners.
 */
package com.quavaren.wallaby.feature;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.facebook.Session;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.FacebookLifecycleHelper;
import com.quavaren.wallaby.api.FacebookSessionStatusCallback;

import java.util.ArrayList;

public interface FeatureSupportInterface {
	public int getContentAreaHeight();
	/**
	 * Instagram and RecentlyPlayed call this from onSelected to display the list fragment they
	 * just created.
	 */
	public void showFeatureFragment(final Feature feature, final Fragment fragment);
	public ArrayList<Feature> getFeaturesOfType(final Feature.FeatureType featureType);
	public ArrayList<Feature> getFeaturesWithParent(final int parentId);
	public Api getApiOfType(final Api.ApiType apiType);
	/**
	 * Quit's onSelected forwards to this.
	 */
	public void quit();
	public FacebookLifecycleHelper getFacebookHelper();
	public void facebookSessionRequestNewPublishPermissions(Session session, FacebookSessionStatusCallback callback);
	public void facebookSessionOpenForRead(Session session, FacebookSessionStatusCallback callback);
	public RegistrationClient getRegistrationClient();
	public boolean hasPushMessaging();
	public boolean isPushMessagingEnabled();
	public void setPushMessagingEnabled(final boolean enabled);
	public void showFeatureContentFragment(final Feature feature, final Feature.DetailDisplayType detailDisplayType, final Fragment fragment);
	public void showFeatureDialogFragment(final Feature feature, final DialogFragment dialog);
	public String getAdvertisingId(final boolean refresh);
	public void registerMenuChangeListener(final MenuChangeListener listener);
	public void unregisterMenuChangeListener(final MenuChangeListener listener);
}
