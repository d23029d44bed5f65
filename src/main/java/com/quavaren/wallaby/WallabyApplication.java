/*
 * Sets up push messaging, analytics and casting at startup and holds shared ad-related state for
 * the rest of the app. onCreate tries to configure Urban Airship and records it as the push
 * provider once its options build. The push-enabled preference lives in the "settings" shared
 * preferences and is applied to Airship when Airship is ready. The class stores the advertising ID
 * info handed to it and serves one shared Xapp adapter, relaying each adapter callback to
 * whichever listener asked for the adapter last.
 */
package com.quavaren.wallaby;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.quavaren.media.cast.QuavarenCastApplication;
import com.quavaren.media.cast.QuavarenCastManager;
import com.quavaren.wallaby.data.XappSettings;
import com.localytics.android.Localytics;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import xappmedia.sdk.AdRequest;
import xappmedia.sdk.Advertisement;
import xappmedia.sdk.XappAdsListener;
import xappmedia.sdk.adserveradapter.XappAdsServerAdapter;
import xappmedia.sdk.model.AdResult;

public class WallabyApplication extends Application implements QuavarenCastApplication, AdvertisingIdInterface, PushManagerInterface, XappProvider, XappAdsListener
{
	/**
	 * Stays NONE unless the Airship options build; setPushMessagingEnabled only talks to Airship
	 * when this is URBAN_AIRSHIP.
	 */
	private PushProvider _pushProvider = PushProvider.NONE;

	private AdvertisingIdClient.Info _advertisingIdInfo;

	@Override
	public void onCreate()
	{
		super.onCreate();

		final Resources resource = getResources();
		final String packageName = getPackageName();

		// Resolved by name so the app runs without this resource; getIdentifier returns 0 when it
		// is absent, which skips Localytics below.
		final int localyticsAppKey = resource.getIdentifier("settings_localytics_app_key", "string", packageName);

		try
		{
			// The provider is marked only after the options build without throwing; an
			// IllegalArgumentException lands in the catch and is logged.
			final AirshipConfigOptions options = new AirshipConfigOptions.Builder().applyDefaultProperties(this).build();
			_pushProvider = PushProvider.URBAN_AIRSHIP;
			// Read before takeOff so the saved choice, defaulting to enabled, is applied as soon
			// as Airship is ready.
			final boolean isPushEnabled = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", true);

			UAirship.takeOff(this, options, new UAirship.OnReadyCallback()
			{
				@Override
				public void onAirshipReady(final UAirship airship)
				{
					PushManager pushManager = airship.getPushManager();
					pushManager.setUserNotificationsEnabled(isPushEnabled);

					final String summary = "Urban Airship Channel ID: " + airship.getPushManager().getChannelId();
					Log.d(WallabyApplication.class.getSimpleName(), summary);
				}
			});
		}
		catch (IllegalArgumentException e)
		{
			Log.d(WallabyApplication.class.getSimpleName(), "No Urban Airship: " + e.getMessage());
		}

		if (localyticsAppKey != 0)
		{
			Localytics.integrate(this);
		}

		// Wi-Fi reconnection is enabled, and this configuration initialises the app-wide cast
		// manager.
		final CastConfiguration config = new CastConfiguration.Builder("CC1AD845")
				.enableWifiReconnection()
				.build();

		QuavarenCastManager.initialize(this, config);
	}

	@Override
	public PushProvider getPushMessagingProvider()
	{
		return _pushProvider;
	}

	@Override
	public boolean isPushMessagingEnabled()
	{
		// Defaults to true when unset, the same default onCreate uses.
		return getSharedPreferences("settings", MODE_PRIVATE).getBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", true);
	}

	@Override
	public void setPushMessagingEnabled(final boolean isEnabled)
	{
		if (_pushProvider == PushProvider.URBAN_AIRSHIP)
		{
			// The change is applied through the ready callback, so it reaches Airship once it is
			// ready.
			UAirship.shared(new UAirship.OnReadyCallback()
			{
				@Override
				public void onAirshipReady(final UAirship airship)
				{
					airship.getPushManager().setUserNotificationsEnabled(isEnabled);
				}
			});
		}

		// Saved whatever the provider, so the next onCreate applies it.
		getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", isEnabled).apply();
	}

	@Override
	public void setAdvertisingIdInfo(final AdvertisingIdClient.Info info)
	{
		_advertisingIdInfo = info;
	}

	@Override
	public String getAdvertisingId(final boolean respectUserPreferences)
	{
		final String result;
		// Returns the ID only when info is present and either the caller ignores user preferences
		// or ad tracking is not limited; otherwise null.
		if (_advertisingIdInfo != null && (!respectUserPreferences || !_advertisingIdInfo.isLimitAdTrackingEnabled()))
		{
			result = _advertisingIdInfo.getId();
		}
		else
		{
			result = null;
		}
		return result;
	}

	private XappAdsListener _xappListener;
	private XappAdsServerAdapter _xappAdapter;

	@Override
	public XappAdsServerAdapter getXappAdapter(final Context context, final XappSettings settings, final XappAdsListener listener)
	{
		// The newest caller becomes the listener even when an existing adapter is returned.
		_xappListener = listener;
		if (_xappAdapter == null)
		{
			_xappAdapter = new XappAdsServerAdapter();
			_xappAdapter.setProdServer();

			// The application itself is passed in; it implements XappAdsListener, and the methods
			// below forward each callback to _xappListener.
			_xappAdapter.start(settings.apiKey, settings.appKey, null, null, this, this);
			_xappAdapter.setUpDfpAdapter(settings.dfpNetwork);
		}
		return _xappAdapter;
	}

	@Override
	public void terminateXappAdapter(final XappAdsListener listener)
	{
		// Only the current listener is detached, so an earlier caller cannot clear a newer one;
		// the adapter is left running.
		if (_xappListener == listener)
		{
			_xappListener = null;
		}
	}

	@Override
	public void onXappAdsStarted() throws InterruptedException
	{
		if (_xappListener != null)
			_xappListener.onXappAdsStarted();
	}

	@Override
	public void onXappAdsFailed(final xappmedia.sdk.model.Error error)
	{
		if (_xappListener != null)
			_xappListener.onXappAdsFailed(error);

		// After a failure both fields are dropped, and termination below does the same, so the
		// next getXappAdapter builds and starts a fresh adapter.
		_xappListener = null;
		_xappAdapter = null;
	}

	@Override
	public void onXappAdsTerminated()
	{
		if (_xappListener != null)
			_xappListener.onXappAdsTerminated();

		_xappListener = null;
		_xappAdapter = null;
	}

	@Override
	public void onAdRequestCompleted(final Advertisement advertisement)
	{
		// Callbacks that arrive with no listener set are dropped.
		if (_xappListener != null)
			_xappListener.onAdRequestCompleted(advertisement);
	}

	@Override
	public void onAdRequestFailed(final AdRequest adRequest, final xappmedia.sdk.model.Error error)
	{
		if (_xappListener != null)
			_xappListener.onAdRequestFailed(adRequest, error);
	}

	@Override
	public void onAdCompleted(final AdResult result)
	{
		if (_xappListener != null)
			_xappListener.onAdCompleted(result);
	}

	@Override
	public void onAdFailed(final xappmedia.sdk.model.Error error)
	{
		if (_xappListener != null)
			_xappListener.onAdFailed(error);
	}

	@Override
	public void onAdStarted(final Advertisement advertisement)
	{
		if (_xappListener != null)
			_xappListener.onAdStarted(advertisement);
	}
}
