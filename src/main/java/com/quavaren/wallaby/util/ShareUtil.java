/*
 * Builds a dialog of share targets and runs the one the user picks. shareItem fills two parallel
 * lists, kinds and names, in the same order, so the index the ListDialogFragment reports maps back
 * to a kind; "other app" is always the last entry. Facebook sharing can go round twice: without
 * the Facebook app's dialog or a user token, it opens a session and calls itself again once the
 * session is open. Twitter and other-app sharing each start an activity with an intent built from
 * the Shareable.
 */
package com.quavaren.wallaby.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.api.FacebookLifecycleHelper;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.data.Shareable;
import com.talvetix.view.ListDialogFragment;

import java.util.ArrayList;

/**
 * Shares an item on Facebook (when the app has a Facebook helper), on Twitter (when it has a Twitter
 * API), through a caller's own option, or through another app, as the user picks.
 */
public class ShareUtil {
	private static final String TAG = ShareUtil.class.getSimpleName();
	/**
	 * These codes are not dialog positions; a position is translated through the kinds list.
	 */
	private static final int FACEBOOK = 0;
	private static final int TWITTER = 1;
	private static final int CUSTOM = 2;
	private static final int OTHER = 3;

	public interface CustomShareHandler {
		void onCustomShare(Shareable item);
	}

	private final FragmentActivity _activity;
	private final FacebookLifecycleHelper _facebookHelper;
	private final Twitter _twitter;

	public ShareUtil(FragmentActivity activity, FacebookLifecycleHelper facebookHelper, Twitter twitter) {
		_activity = activity;
		_facebookHelper = facebookHelper;
		_twitter = twitter;
	}

	public void shareItem(Shareable item) {
		shareItem(item, null, null);
	}

	public void shareItem(final Shareable item, String customShareOption, final CustomShareHandler handler) {
		// kinds and names grow together, so names[i] is shown for kinds[i]. Example: no Twitter
		// but a custom option gives kinds [FACEBOOK, CUSTOM, OTHER], and tapping the second row
		// (which = 1) selects CUSTOM.
		final ArrayList<Integer> kinds = new ArrayList<>(4);
		ArrayList<String> names = new ArrayList<>(4);
		if (_facebookHelper != null) {
			kinds.add(FACEBOOK);
			names.add(_activity.getString(R.string.share_facebook));
		}
		if (_twitter != null) {
			kinds.add(TWITTER);
			names.add(_activity.getString(R.string.share_twitter));
		}
		// The custom entry is listed only when both a label and a handler are given, so the CUSTOM
		// case never calls a null handler.
		if (customShareOption != null && handler != null) {
			kinds.add(CUSTOM);
			names.add(customShareOption);
		}
		kinds.add(OTHER);
		names.add(_activity.getString(R.string.share_other));

		// The true flag adds a Cancel button to the list dialog.
		ListDialogFragment dialog = ListDialogFragment.newInstance(R.string.share_title, names.toArray(new String[names.size()]), true);
		dialog.setListDialogFragmentListener(new ListDialogFragment.ListDialogFragmentListener() {
			@Override
			public void onListItemSelected(ListDialogFragment dialogFragment, int which) {
				switch (kinds.get(which)) {
					case FACEBOOK:
						shareOnFacebook(item);
						break;
					case TWITTER:
						shareOnTwitter(item);
						break;
					case CUSTOM:
						handler.onCustomShare(item);
						break;
					default:
						shareWithOtherApp(item);
						break;
				}
			}
		});
		dialog.show(_activity.getSupportFragmentManager(), "share");
	}

	/**
	 * The Facebook app's share dialog first, else the feed dialog for a signed-in user; without one,
	 * signs in and tries again.
	 */
	private void shareOnFacebook(final Shareable item) {
		Session session = Session.getActiveSession();
		// The share dialog runs through the Facebook app and needs no session here; the helper
		// tracks its pending call.
		if (FacebookDialog.canPresentShareDialog(_activity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			FacebookDialog dialog = new FacebookDialog.ShareDialogBuilder(_activity).setLink(item.getLink()).build();
			_facebookHelper.trackPendingDialogCall(dialog.present());
		} else if (FacebookLifecycleHelper.isUserAccessToken()) {
			Bundle params = new Bundle(3);
			params.putString("link", item.getLink());
			params.putString("name", item.getSubject());
			params.putString("description", item.getFullMessage());
			new WebDialog.FeedDialogBuilder(_activity, session, params).build().show();
		} else {
			// Only a session that has been neither opened nor closed can be opened, so a null or
			// used session is replaced with a new one from the helper.
			if (session == null || session.isOpened() || session.isClosed()) {
				session = _facebookHelper.startNewSession();
			}
			session.openForRead(new Session.OpenRequest(_activity).setCallback(new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (state.isOpened()) {
						// The callback removes itself before retrying, so the retry runs once per
						// open; it then starts again from the share dialog check.
						session.removeCallback(this);
						shareOnFacebook(item);
					} else if (exception != null) {
						session.removeCallback(this);
						Log.e(TAG, "Exception opening Facebook session: " + exception.getMessage(), exception);
					}
				}
			}));
		}
	}

	private void shareOnTwitter(Shareable item) {
		// The web intent URL gets the short message as the tweet text and the link as "url" only
		// when the item has one; appendQueryParameter encodes both.
		Uri.Builder uri = Uri.parse("https://twitter.com/intent/tweet").buildUpon()
				.appendQueryParameter("text", item.getShortMessage());
		if (item.getLink() != null) {
			uri.appendQueryParameter("url", item.getLink());
		}
		_activity.startActivity(new Intent(Intent.ACTION_VIEW, uri.build()));
	}

	private void shareWithOtherApp(Shareable item) {
		String text = item.getFullMessage();
		if (item.getLink() != null) {
			// The full message and link are joined with a newline, e.g. "Hi" and link L give
			// "Hi\nL"; with no message, the link alone is sent.
			text = (text == null) ? item.getLink() : text + "\n" + item.getLink();
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, item.getSubject());
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// A chooser is always shown, even when one app could take the text.
		_activity.startActivity(Intent.createChooser(intent, _activity.getString(R.string.share_via)));
	}
}
