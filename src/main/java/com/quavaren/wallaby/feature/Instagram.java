/*
 * Configures an Instagram feed feature from its settings and fetches its media with Volley. The
 * constructor splits comma-separated tags and users into trimmed lists. getInstagramRequest passes
 * these, with the limit, token and client id, to a new InstagramRequest. That request queues a
 * recent-media request for each tag and a user search for each user, turns each found user into a
 * further media request, and counts open requests. When the count reaches zero, it delivers either
 * the last error or the merged, sorted and trimmed items.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.InstagramListFragment;
import com.quavaren.wallaby.data.InstagramItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Instagram extends Feature {

	private List<String> _tags;
	private List<String> _users;
	private int _limit;

	private String _clientId;
	private String _token;

	private static final Uri ENDPOINT_USER_SEARCH_URI = Uri.parse("https://api.instagram.com/v1/users/search");

	public Instagram (final int id, final String name, final DisplayType displayType, final String image, final int sortOrder, final DetailDisplayType detailDisplayType, final int parentId, final JsonObject settings) {
		super(id, name, FeatureType.INSTAGRAM, displayType, image, sortOrder, detailDisplayType, parentId, settings);

		_clientId = getSettingString("client_id");
		_token = getSettingString("token");

		final String tags = getSettingString("tags");
		if (TextUtils.isEmpty(tags)) {
			_tags = Collections.emptyList();
		}
		else {
			// Each entry is trimmed, so "cats, dogs" gives cats and dogs; an empty or missing
			// setting gives an immutable empty list.
			final String[] tagArray = tags.split(",");
			_tags = new ArrayList<String>(tagArray.length);

			for (final String tag : tagArray) {
				_tags.add(tag.trim());
			}
		}

		final String users = getSettingString("users");
		if (TextUtils.isEmpty(users)) {
			_users = Collections.emptyList();
		}
		else {
			final String[] userArray = users.split(",");
			_users = new ArrayList<String>(userArray.length);

			for (final String user : userArray) {
				_users.add(user.trim());
			}
		}

		_limit = getSettingInt("limit");
	}

	@Override
	public void onSelected(final Context context, final FeatureSupportInterface featureSupport) {
		// With EXTERNAL display, nothing is shown here.
		if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
			final InstagramListFragment fragment = InstagramListFragment.newInstance(this, false);
			featureSupport.showFeatureFragment(this, fragment);
		}
	}

	@Override
	public Fragment fragmentForContainer(final Context context, final FeatureSupportInterface featureSupport, final boolean isInScroller) {
		return InstagramListFragment.newInstance(this, isInScroller);
	}

	public InstagramRequest getInstagramRequest() {
		// Each call makes a fresh request object that shares this feature's tag and user lists.
		return new InstagramRequest(_limit, _token, _clientId, _tags, _users);
	}

	public static class InstagramRequest implements Response.ErrorListener, Response.Listener<JSONObject> {
		private static final String TAG = InstagramRequest.class.getSimpleName();

		private final int _limit;
		private final String _token;
		private final String _clientId;
		private final List<String> _tags;
		private final List<String> _users;

		/**
		 * Counts requests whose outcome is still pending; a user search stays counted until its
		 * follow-up media request answers.
		 */
		private int _openRequests = 0;

		private RequestQueue _requestQueue;
		private Response.Listener<List<InstagramItem>> _listener;
		private Response.ErrorListener _errorListener;
		private List<InstagramItem> _result;
		private VolleyError _error;

		private InstagramRequest(final int limit, final String token, final String clientId, final List<String> tags, final List<String> users) {
			_limit = limit;
			_token = token;
			_clientId = clientId;
			_tags = tags;
			_users = users;
		}

		public void add(final RequestQueue requestQueue, final Response.Listener<List<InstagramItem>> listener, final Response.ErrorListener errorListener) {
			// A batch still in progress is cancelled so its responses cannot mix into the new
			// result list; cancel() also forgets the error of an earlier batch.
			cancel();

			_requestQueue = requestQueue;
			_listener = listener;
			_errorListener = errorListener;
			if (_result == null) {
				// Presized from the tag and user counts, then reused and cleared on later batches.
				_result = new ArrayList<InstagramItem>((_tags.size() * 30) + (_users.size() * 30));
			}
			else {
				_result.clear();
			}

			for (final String tag : _tags) {
				final Uri.Builder builder = Uri.parse(String.format(Locale.US, "https://api.instagram.com/v1/tags/%s/media/recent", tag)).buildUpon();
				// A non-empty token is sent as access_token; otherwise the client id is used.
				if (TextUtils.isEmpty(_token)) {
					builder.appendQueryParameter("client_id", _clientId);
				}
				else {
					builder.appendQueryParameter("access_token", _token);
				}
				final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, builder.build().toString(), null, this, this);
				// Tagging with this instance lets cancel() remove every request of the batch
				// through cancelAll.
				request.setTag(this);
				++_openRequests;
				requestQueue.add(request);
			}

			for (final String user : _users) {
				final Uri.Builder builder = ENDPOINT_USER_SEARCH_URI.buildUpon().appendQueryParameter("q", user);
				if (TextUtils.isEmpty(_token)) {
					builder.appendQueryParameter("client_id", _clientId);
				}
				else {
					builder.appendQueryParameter("access_token", _token);
				}
				final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, builder.build().toString(), null, this, this);
				request.setTag(this);
				++_openRequests;
				requestQueue.add(request);
			}
			// With neither tags nor users nothing is queued, so the empty result is reported here.
			checkIfDone();
		}

		public void cancel() {
			if (_requestQueue != null) {
				_requestQueue.cancelAll(this);
			}
			_openRequests = 0;
			_error = null;
		}

		@Override
		public void onErrorResponse(final VolleyError error) {
			// Only the last error is kept. It is reported only after every other open request has
			// finished, and the partial results are then not delivered.
			_error = error;
			--_openRequests;
			checkIfDone();
		}

		@Override
		public void onResponse(final JSONObject response) {
			// A user search result is followed by a request for that user's recent media
			final String userId = getUserId(response);
			// The search's count is not decremented here, so the batch cannot finish before the
			// user's media arrives. A search with no match falls through to addResults with an
			// empty data array and is closed.
			if (userId != null) {
				addUserRecentRequest(userId);
			}
			else {
				addResults(response);
				--_openRequests;
				checkIfDone();
			}
		}

		private void checkIfDone() {
			if (_openRequests <= 0) {
				// With the queue cleared, a later cancel() no longer calls cancelAll.
				_requestQueue = null;
				if (_error != null) {
					_errorListener.onErrorResponse(_error);
				}
				else {
					// Sorted by InstagramItem's natural order, then cut to the limit: a limit of
					// 20 with 45 items keeps the first 20, and a limit of zero or less keeps all.
					// The listener gets a copy, so clearing _result on the next add() leaves it
					// unchanged.
					Collections.sort(_result);
					if (_limit > 0 && _result.size() > _limit) {
						_result.subList(_limit, _result.size()).clear();
					}
					_listener.onResponse(new ArrayList<InstagramItem>(_result));
				}
			}
		}

		private void addUserRecentRequest(final String userId) {
			final Uri.Builder builder = Uri.parse(String.format(Locale.US, "https://api.instagram.com/v1/users/%s/media/recent", userId)).buildUpon();
			if (TextUtils.isEmpty(_token)) {
				builder.appendQueryParameter("client_id", _clientId);
			}
			else {
				builder.appendQueryParameter("access_token", _token);
			}
			final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, builder.build().toString(), null, this, this);
			request.setTag(this);
			// Not counted again, because it takes over the open slot of the user search that
			// produced it.
			_requestQueue.add(request);
		}

		private void addResults(final JSONObject response) {
			JSONArray data;
			try {
				// A response without a data array adds nothing, but onResponse still counts it as
				// finished.
				data = response.getJSONArray("data");
			}
			catch (final JSONException e) {
				Log.w(TAG, "JSONException parsing Instagram response: " + e.getMessage(), e);
				return;
			}

			for (int i = 0, count = data.length(); i < count; ++i) {
				try {
					_result.add(new InstagramItem(data.getJSONObject(i)));
				}
				catch (final JSONException e) {
					// An item that fails to parse is skipped, and the rest of the array is still
					// added.
					Log.w(TAG, "JSONException parsing Instagram item: " + e.getMessage(), e);
				}
			}
		}

		/**
		 * Treats the response as a user search only when its first data entry has a username
		 * field, and then returns that entry's id. Otherwise, or on any JSON error, it returns
		 * null.
		 */
		private static String getUserId(final JSONObject response) {
			try {
				final JSONArray array = response.getJSONArray("data");
				if (array.length() > 0) {
					final JSONObject user = array.getJSONObject(0);
					if (user.has("username")) {
						return user.getString("id");
					}
				}
			}
			catch (final JSONException ignored) {
			}
			return null;
		}
	}
}
