/*
 * Drives up to four analytics services (Quantcast, Google Analytics, Splunk Mint and Localytics)
 * for one FragmentActivity, switching each on only when the AppConfig holds an API entry of its
 * type. setAppConfig starts Quantcast, builds the Google Analytics tracker and starts a Mint
 * session. initialize, which onResume also reaches, turns on Localytics and its push handling and
 * opens a session, and onStop closes Quantcast and Localytics again. logEvent sends one EventType
 * with positional string values to each enabled service, and each private method maps the event to
 * that service's names, which it reads from string resources. The fields that setAppConfig and
 * initialize fill decide which services the later calls reach.
 */
package com.quavaren.wallaby.util;

import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.Tracker;
import com.quavaren.wallaby.EventTrackerInterface.EventType;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.api.Api.ApiType;
import com.quavaren.wallaby.api.GoogleAnalytics;
import com.quavaren.wallaby.api.Localytics;
import com.quavaren.wallaby.api.Quantcast;
import com.quavaren.wallaby.api.SplunkMint;
import com.quavaren.wallaby.data.AppConfig;
import com.localytics.android.PushNotificationOptions;
import com.quantcast.measurement.service.QuantcastClient;
import com.splunk.mint.Mint;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsUtil {

	/**
	 * Supplies the context, resources, strings and launch intent that every service call below
	 * uses.
	 */
	private final FragmentActivity _activity;
	/**
	 * May be null; initialize then skips Localytics entirely, even when the push resource exists,
	 * because both of its enabling branches sit inside the null check.
	 */
	private AppConfig _appConfig;
	/**
	 * A non-null value is what enables Quantcast in logEvent and onStop; buildQuantcastLabels
	 * dereferences it without checking, so callers must check it first.
	 */
	private Quantcast _quantcast;
	private Tracker _googleAnalytics;
	/**
	 * Becomes true once Localytics is integrated or running in push-only mode, and nothing resets
	 * it, so later initialize calls skip the config lookup.
	 */
	private boolean _localytics = false;
	/**
	 * True only when a Localytics API key was integrated; in push-only mode, sessions still open
	 * and close, but logEvent tags nothing.
	 */
	private boolean _logToLocalytics = false;
	/**
	 * Set when the app defines a Google project number resource; it is never set back to false.
	 */
	private boolean _hasLocalyticsPush = false;
	
	/**
	 * Services in the config start at construction, because setAppConfig runs here.
	 */
	public AnalyticsUtil(FragmentActivity activity, AppConfig appConfig, boolean isStreaming) {
		_activity = activity;
		setAppConfig(appConfig, isStreaming);
	}
	
	/**
	 * Starts no service; a later setAppConfig call can supply the config.
	 */
	public AnalyticsUtil(FragmentActivity activity) {
		this(activity, null, false);
	}

	/**
	 * Always replaces _quantcast, so a config without Quantcast turns it off, but the tracker is
	 * only assigned when present, so an earlier tracker survives. A null config changes only
	 * _appConfig.
	 */
	public void setAppConfig(AppConfig appConfig, boolean isStreaming) {
		_appConfig = appConfig;
		if(appConfig != null) {
			_quantcast = (Quantcast) appConfig.getApiOfType(ApiType.QUANTCAST);
			if(_quantcast != null) {
				// The starting labels reflect isStreaming in the same way onStop's closing labels
				// do.
				QuantcastClient.activityStart(_activity, _quantcast.getKey(), null, buildQuantcastLabels(null, isStreaming));
			}
			GoogleAnalytics googleAnalytics = (GoogleAnalytics) appConfig.getApiOfType(ApiType.GOOGLE_ANALYTICS);
			if(googleAnalytics != null) {
				_googleAnalytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(_activity).newTracker(googleAnalytics.getId());
			}
			SplunkMint splunkMint = (SplunkMint) appConfig.getApiOfType(ApiType.SPLUNK_MINT);
			if(splunkMint != null) {
				Mint.disableNetworkMonitoring();
				Mint.initAndStartSession(_activity, splunkMint.getId());
			}
		}
	}
	
	/**
	 * Meant to run on each activity start; attach decides whether this activity becomes the host
	 * for Localytics in-app messages.
	 */
	public void initialize(SharedPreferences mainSharedPreferences, boolean attach) {
		// The Google Analytics setting is stored by the app settings; the SDK is told it on each start.
		if(_googleAnalytics != null) {
			// Opt-out is the inverse of the stored preference, and it is reapplied on every call,
			// so a changed setting takes effect on the next start.
			com.google.android.gms.analytics.GoogleAnalytics.getInstance(_activity).setAppOptOut(!GoogleAnalytics.isGoogleAnalyticsEnabled(mainSharedPreferences));
		}
		// getIdentifier returns 0 when no such string resource exists, so a positive value means
		// the app ships a project number.
		final int googleProjectNumber = _activity.getResources().getIdentifier("settings_google_project_number", "string", _activity.getPackageName());
		if(googleProjectNumber > 0) {
			_hasLocalyticsPush = true;
		}
		// Runs the config lookup at most until Localytics is on, so integrate is called no more
		// than once per instance.
		if(!_localytics && _appConfig != null) {
			Localytics api = (Localytics) _appConfig.getApiOfType(ApiType.LOCALYTICS);
			if(api != null) {
				_localytics = true;
				com.localytics.android.Localytics.integrate(_activity.getApplicationContext(), api.getKey());
				com.localytics.android.Localytics.setSessionTimeoutInterval(api.getTimeout());
				_logToLocalytics = true;
			} else if (_hasLocalyticsPush) {
				_localytics = true;
			}
		}
		if(_localytics) {
			if (_hasLocalyticsPush) {
				// googleProjectNumber is a resource ID here; getString reads the number stored
				// under it.
				com.localytics.android.Localytics.registerPush(_activity.getString(googleProjectNumber));
				// Push is disabled when the preference is off, and this is re-evaluated on every
				// initialize.
				com.localytics.android.Localytics.setPushDisabled(!Localytics.isLocalyticsPushEnabled(mainSharedPreferences));
				com.localytics.android.Localytics.setPushNotificationOptions(new PushNotificationOptions.Builder()
					.setSmallIcon(R.drawable.ic_launcher)
					.build());
			}
			// Each initialize opens a session, and onStop closes it, so calls should alternate
			// with onStop.
			com.localytics.android.Localytics.openSession();
			if (attach) {
				com.localytics.android.Localytics.setInAppMessageDisplayActivity(_activity);
			}
			if (_hasLocalyticsPush) {
				// Reads the activity's current intent, so a launch from a push notification is
				// reported when the activity starts.
				com.localytics.android.Localytics.handlePushNotificationOpened(_activity.getIntent());
				com.localytics.android.Localytics.handleTestMode(_activity.getIntent());
			}
			com.localytics.android.Localytics.upload();
		}
	}
	
	/**
	 * Always attaches the activity for in-app messages, unlike a direct initialize call with
	 * attach false.
	 */
	public void onResume(SharedPreferences mainSharedPreferences) {
		initialize(mainSharedPreferences, true);
	}
	
	/**
	 * Mirrors setAppConfig and initialize: Quantcast gets closing labels built from isStreaming,
	 * and Localytics is detached, closed and uploaded.
	 */
	public void onStop(boolean isStreaming) {
		if(_quantcast != null) {
			QuantcastClient.activityStop(buildQuantcastLabels(null, isStreaming));
		}
		if(_localytics) {
			com.localytics.android.Localytics.dismissCurrentInAppMessage();
			// Clears the display activity set in initialize, after any shown message is dismissed,
			// and before the session closes.
			com.localytics.android.Localytics.clearInAppMessageDisplayActivity();
			com.localytics.android.Localytics.closeSession();
			com.localytics.android.Localytics.upload();
		}
	}
	
	public boolean hasLocalyticsPush() {
		return _hasLocalyticsPush;
	}
	
	/**
	 * True only when the app has a project number, Localytics is on, and the user's preference
	 * allows push.
	 */
	public boolean isLocalyticsPushEnabled(SharedPreferences mainSharedPreferences) {
		return _hasLocalyticsPush && _localytics && Localytics.isLocalyticsPushEnabled(mainSharedPreferences);
	}
	
	/**
	 * extraValues is positional: AD, BUTTON, MENU, IMAGE, ALARM_SET and DOWNLOAD clicks read index
	 * 0; PANEL_CLICK and the three stream events read indices 0 and 1; registration and
	 * PLAYER_INFO_BUTTON read none. Passing fewer values throws ArrayIndexOutOfBoundsException in
	 * whichever service runs first. Localytics needs both flags, so push-only mode logs nothing
	 * there.
	 */
	public void logEvent(EventType event, boolean isStreaming, String... extraValues) {
		if(_logToLocalytics && _localytics) {
			logToLocalytics(event, extraValues);
		}
		if(_quantcast != null) {
			logToQuantcast(event, isStreaming, extraValues);
		}
		if(_googleAnalytics != null) {
			logToGoogleAnalytics(event, extraValues);
		}
	}

	/**
	 * Click events build the event name by appending extraValues[0] to a resource prefix; for
	 * example, prefix "P" and value "Share" give event "PShare". Other events keep fixed names and
	 * carry their values as attributes.
	 */
	private void logToLocalytics(EventType event, String... extraValues) {
		switch(event) {
		case AD_CLICK:
			com.localytics.android.Localytics.tagEvent(_activity.getString(R.string.localytics_ad_click_event) + extraValues[0]);
			break;
		case ALARM_SET:
			// This map is declared inside the ALARM_SET case, but the switch shares one scope, so
			// the later cases reassign the same variable.
			Map<String,String> attributes = new HashMap<String,String>(1);
			attributes.put(_activity.getString(R.string.localytics_alarm_set_attribute_time_of_day), extraValues[0]);
			com.localytics.android.Localytics.tagEvent(_activity.getString(R.string.localytics_alarm_set_event), attributes);
			break;
		case BUTTON_CLICK:
			com.localytics.android.Localytics.tagEvent(_activity.getString(R.string.localytics_button_click_event) + extraValues[0]);
			break;
		case DOWNLOAD_CLICK:
			attributes = new HashMap<String,String>(1);
			attributes.put(_activity.getString(R.string.localytics_download_click_attribute_number_of_downloads), extraValues[0]);
			com.localytics.android.Localytics.tagEvent(_activity.getString(R.string.localytics_download_click_event), attributes);
			break;
		case MENU_CLICK:
			com.localytics.android.Localytics.tagEvent(_activity.getString(R.string.localytics_menu_click_event) + extraValues[0]);
			break;
		case PANEL_CLICK:
			attributes = new HashMap<String,String>(1);
			attributes.put(_activity.getString(R.string.localytics_panel_click_attribute_index), extraValues[1]);
			// The panel name goes into the event name, and the index (extraValues[1]) goes into an
			// attribute.
			com.localytics.android.Localytics.tagEvent(_activity.getString(R.string.localytics_panel_click_event) + extraValues[0], attributes);
			break;
		case IMAGE_CLICK:
			com.localytics.android.Localytics.tagEvent(_activity.getString(R.string.localytics_image_click_event) + extraValues[0]);
			break;
		// The three stream cases build identical name and connection attributes and differ only in
		// the event name.
		case STREAM_RESTART:
			attributes = new HashMap<String,String>(2);
			attributes.put(_activity.getString(R.string.localytics_stream_attribute_name), extraValues[0]);
			attributes.put(_activity.getString(R.string.localytics_stream_attribute_connection), extraValues[1]);
			com.localytics.android.Localytics.tagEvent(_activity.getString(R.string.localytics_stream_restart_event), attributes);
			break;
		case STREAM_START:
			attributes = new HashMap<String,String>(2);
			attributes.put(_activity.getString(R.string.localytics_stream_attribute_name), extraValues[0]);
			attributes.put(_activity.getString(R.string.localytics_stream_attribute_connection), extraValues[1]);
			com.localytics.android.Localytics.tagEvent(_activity.getString(R.string.localytics_stream_start_event), attributes);
			break;
		case STREAM_STOP:
			attributes = new HashMap<String,String>(2);
			attributes.put(_activity.getString(R.string.localytics_stream_attribute_name), extraValues[0]);
			attributes.put(_activity.getString(R.string.localytics_stream_attribute_connection), extraValues[1]);
			com.localytics.android.Localytics.tagEvent(_activity.getString(R.string.localytics_stream_stop_event), attributes);
			break;
		case REGISTRATION_LOG_IN_EMAIL:
			com.localytics.android.Localytics.tagEvent(_activity.getString(R.string.localytics_registration_log_in_email));
			break;
		case REGISTRATION_LOG_IN_FACEBOOK:
			com.localytics.android.Localytics.tagEvent(_activity.getString(R.string.localytics_registration_log_in_facebook));
			break;
		case REGISTRATION_LOG_IN_TWITTER:
			com.localytics.android.Localytics.tagEvent(_activity.getString(R.string.localytics_registration_log_in_twitter));
			break;
		case REGISTRATION_LOG_IN_GOOGLE:
			com.localytics.android.Localytics.tagEvent(_activity.getString(R.string.localytics_registration_log_in_google));
			break;
		case REGISTRATION_REMIND:
			com.localytics.android.Localytics.tagEvent(_activity.getString(R.string.localytics_registration_remind));
			break;
		case REGISTRATION_SKIP:
			com.localytics.android.Localytics.tagEvent(_activity.getString(R.string.localytics_registration_skip));
			break;
		case PLAYER_INFO_BUTTON:
			com.localytics.android.Localytics.tagEvent(_activity.getString(R.string.localytics_player_tune_genie));
			break;
		}
	}

	/**
	 * Quantcast has no attributes, so each value becomes a label of the form resource prefix plus
	 * value. These labels follow the static and streaming labels that buildQuantcastLabels adds.
	 */
	private void logToQuantcast(EventType event, boolean isStreaming, String... extraValues) {
		switch(event) {
		case AD_CLICK:
			QuantcastClient.logEvent(_activity.getString(R.string.quantcast_ad_click_event) + extraValues[0], buildQuantcastLabels(null, isStreaming));
			break;
		case ALARM_SET:
			// Builds a one-element array, so the label list grows by one beyond the static and
			// streaming labels.
			QuantcastClient.logEvent(_activity.getString(R.string.quantcast_alarm_set_event), buildQuantcastLabels(new String[]{_activity.getString(R.string.quantcast_alarm_set_label_time_of_day) + extraValues[0]}, isStreaming));
			break;
		case BUTTON_CLICK:
			QuantcastClient.logEvent(_activity.getString(R.string.quantcast_button_click_event) + extraValues[0], buildQuantcastLabels(null, isStreaming));
			break;
		case DOWNLOAD_CLICK:
			QuantcastClient.logEvent(_activity.getString(R.string.quantcast_download_click_event), buildQuantcastLabels(new String[]{_activity.getString(R.string.quantcast_download_click_label_number_of_downloads) + extraValues[0]}, isStreaming));
			break;
		case MENU_CLICK:
			QuantcastClient.logEvent(_activity.getString(R.string.quantcast_menu_click_event) + extraValues[0], buildQuantcastLabels(null, isStreaming));
			break;
		case PANEL_CLICK:
			QuantcastClient.logEvent(_activity.getString(R.string.quantcast_panel_click_event) + extraValues[0], buildQuantcastLabels(new String[]{_activity.getString(R.string.quantcast_panel_click_label_index) + extraValues[1]}, isStreaming));
			break;
		case IMAGE_CLICK:
			QuantcastClient.logEvent(_activity.getString(R.string.quantcast_image_click_event) + extraValues[0], buildQuantcastLabels(null, isStreaming));
			break;
		case STREAM_RESTART:
			// Two extra labels, for stream name then connection, in that order.
			QuantcastClient.logEvent(_activity.getString(R.string.quantcast_stream_restart_event), buildQuantcastLabels(new String[]{_activity.getString(R.string.quantcast_stream_attribute_name) + extraValues[0], _activity.getString(R.string.quantcast_stream_attribute_connection) + extraValues[1]}, isStreaming));
			break;
		case STREAM_START:
			QuantcastClient.logEvent(_activity.getString(R.string.quantcast_stream_start_event), buildQuantcastLabels(new String[]{_activity.getString(R.string.quantcast_stream_attribute_name) + extraValues[0], _activity.getString(R.string.quantcast_stream_attribute_connection) + extraValues[1]}, isStreaming));
			break;
		case STREAM_STOP:
			QuantcastClient.logEvent(_activity.getString(R.string.quantcast_stream_stop_event), buildQuantcastLabels(new String[]{_activity.getString(R.string.quantcast_stream_attribute_name) + extraValues[0], _activity.getString(R.string.quantcast_stream_attribute_connection) + extraValues[1]}, isStreaming));
			break;
		case REGISTRATION_LOG_IN_EMAIL:
			QuantcastClient.logEvent(_activity.getString(R.string.quantcast_registration_log_in_email), buildQuantcastLabels(null, isStreaming));
			break;
		case REGISTRATION_LOG_IN_FACEBOOK:
			QuantcastClient.logEvent(_activity.getString(R.string.quantcast_registration_log_in_facebook), buildQuantcastLabels(null, isStreaming));
			break;
		case REGISTRATION_LOG_IN_TWITTER:
			QuantcastClient.logEvent(_activity.getString(R.string.quantcast_registration_log_in_twitter), buildQuantcastLabels(null, isStreaming));
			break;
		case REGISTRATION_LOG_IN_GOOGLE:
			QuantcastClient.logEvent(_activity.getString(R.string.quantcast_registration_log_in_google), buildQuantcastLabels(null, isStreaming));
			break;
		case REGISTRATION_REMIND:
			QuantcastClient.logEvent(_activity.getString(R.string.quantcast_registration_remind), buildQuantcastLabels(null, isStreaming));
			break;
		case REGISTRATION_SKIP:
			QuantcastClient.logEvent(_activity.getString(R.string.quantcast_registration_skip), buildQuantcastLabels(null, isStreaming));
			break;
		case PLAYER_INFO_BUTTON:
			QuantcastClient.logEvent(_activity.getString(R.string.quantcast_player_tune_genie), buildQuantcastLabels(null, isStreaming));
			break;
		}
	}

	/**
	 * Maps each event to a category, action and optional label. Clicks use extraValues[0] as the
	 * action, while other events take fixed actions from resources.
	 */
	private void logToGoogleAnalytics(EventType event, String... extraValues) {
		// A new builder is made for each call, so nothing carries over from an earlier hit.
		EventBuilder builder = new EventBuilder();
		switch(event) {
		case AD_CLICK:
			builder.setCategory(_activity.getString(R.string.ga_category_ad));
			builder.setAction(extraValues[0]);
			break;
		case ALARM_SET:
			builder.setCategory(_activity.getString(R.string.ga_category_other));
			builder.setAction(_activity.getString(R.string.ga_action_set_alarm));
			builder.setLabel(_activity.getString(R.string.ga_label_alarm_time_of_day) + extraValues[0]);
			break;
		case BUTTON_CLICK:
			builder.setCategory(_activity.getString(R.string.ga_category_button));
			builder.setAction(extraValues[0]);
			break;
		case DOWNLOAD_CLICK:
			builder.setCategory(_activity.getString(R.string.ga_category_other));
			builder.setAction(_activity.getString(R.string.ga_action_download_content));
			builder.setLabel(_activity.getString(R.string.ga_label_download_number_of_downloads) + extraValues[0]);
			break;
		case MENU_CLICK:
			builder.setCategory(_activity.getString(R.string.ga_category_menu));
			builder.setAction(extraValues[0]);
			break;
		case PANEL_CLICK:
			builder.setCategory(_activity.getString(R.string.ga_category_panel));
			builder.setAction(extraValues[0]);
			builder.setLabel(_activity.getString(R.string.ga_label_panel_index) + extraValues[1]);
			break;
		case IMAGE_CLICK:
			builder.setCategory(_activity.getString(R.string.ga_category_image));
			builder.setAction(extraValues[0]);
			break;
		case STREAM_RESTART:
			builder.setCategory(_activity.getString(R.string.ga_category_stream));
			builder.setAction(_activity.getString(R.string.ga_action_stream_restart));
			// Both values share one label, joined by ", "; for example, name "A" and connection
			// "wifi" give the name prefix, then "A, ", then the connection prefix and "wifi".
			builder.setLabel(_activity.getString(R.string.ga_label_stream_name) + extraValues[0] + ", " + _activity.getString(R.string.ga_label_stream_connection) + extraValues[1]);
			break;
		case STREAM_START:
			builder.setCategory(_activity.getString(R.string.ga_category_stream));
			builder.setAction(_activity.getString(R.string.ga_action_stream_play));
			builder.setLabel(_activity.getString(R.string.ga_label_stream_name) + extraValues[0] + ", " + _activity.getString(R.string.ga_label_stream_connection) + extraValues[1]);
			break;
		case STREAM_STOP:
			builder.setCategory(_activity.getString(R.string.ga_category_stream));
			builder.setAction(_activity.getString(R.string.ga_action_stream_stop));
			builder.setLabel(_activity.getString(R.string.ga_label_stream_name) + extraValues[0] + ", " + _activity.getString(R.string.ga_label_stream_connection) + extraValues[1]);
			break;
		case REGISTRATION_LOG_IN_EMAIL:
			builder.setCategory(_activity.getString(R.string.ga_category_registration));
			builder.setAction(_activity.getString(R.string.ga_action_registration_log_in_email));
			break;
		case REGISTRATION_LOG_IN_FACEBOOK:
			builder.setCategory(_activity.getString(R.string.ga_category_registration));
			builder.setAction(_activity.getString(R.string.ga_action_registration_log_in_facebook));
			break;
		case REGISTRATION_LOG_IN_TWITTER:
			builder.setCategory(_activity.getString(R.string.ga_category_registration));
			builder.setAction(_activity.getString(R.string.ga_action_registration_log_in_twitter));
			break;
		case REGISTRATION_LOG_IN_GOOGLE:
			builder.setCategory(_activity.getString(R.string.ga_category_registration));
			builder.setAction(_activity.getString(R.string.ga_action_registration_log_in_google));
			break;
		case REGISTRATION_REMIND:
			builder.setCategory(_activity.getString(R.string.ga_category_registration));
			builder.setAction(_activity.getString(R.string.ga_action_registration_remind));
			break;
		case REGISTRATION_SKIP:
			builder.setCategory(_activity.getString(R.string.ga_category_registration));
			builder.setAction(_activity.getString(R.string.ga_action_registration_skip));
			break;
		case PLAYER_INFO_BUTTON:
			builder.setCategory(_activity.getString(R.string.ga_category_player));
			builder.setAction(_activity.getString(R.string.ga_action_player_tune_genie));
			break;
		}
		// Runs after the switch for every event, so each logEvent call sends exactly one hit while
		// the tracker exists.
		_googleAnalytics.send(builder.build());
	}
	
	/**
	 * Sizes the array exactly, then fills it in a fixed order: static labels, the optional
	 * streaming label, then extras. For example, two static labels, with streaming enabled and one
	 * extra label, give a length of 2+1+1=4, with the streaming label at index 2. _quantcast must
	 * be non-null.
	 */
	private String[] buildQuantcastLabels(String[] extraLabels, boolean isPlaying) {
		boolean includeStreamingLabel = _quantcast.isStreamingLabelEnabled();
    	List<String> staticLabels = _quantcast.getStaticLabels();
    	String[] labels = new String[staticLabels.size() + (includeStreamingLabel ? 1 : 0) + (extraLabels == null ? 0 : extraLabels.length)];
    	int i = 0;
    	for(String label : staticLabels) {
    		labels[i++] = label;
    	}
    	if(includeStreamingLabel) {
    		// isPlaying chooses between the streaming and not-streaming resource labels.
    		labels[i++] = _activity.getString(isPlaying ? R.string.quantcast_label_streaming : R.string.quantcast_label_not_streaming);
    	}
		// A null extraLabels adds nothing, which matches the zero counted for it in the array
		// size.
		if (extraLabels != null) {
			for(String label : extraLabels) {
	    		labels[i++] = label;
	    	}
    	}
		return labels;
	}
	
}
