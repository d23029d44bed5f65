/*
 * Sends a player's current state as a local broadcast with action ACTION. The extras carry the
 * feature, the fragment class name and arguments, the now-playing and stopped texts and an image
 * link.
 */
package com.quavaren.wallaby.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.quavaren.wallaby.feature.Feature;

/**
 * Tells the app what a player shows now. The fragment class and its arguments let a receiver open
 * that player again.
 */
public class NowPlayingBroadcast {
	public static final String ACTION = "com.quavaren.wallaby.NOW_PLAYING";

	public static void sendNowPlayingBroadcast(final Context context, final Feature feature, final String fragmentClassName, final Bundle arguments, final String nowPlaying, final String stoppedText, final String imageLink) {
		final Intent intent = new Intent(ACTION)
				.putExtra("com.quavaren.wallaby.feature", feature)
				.putExtra("com.quavaren.wallaby.fragmentClass", fragmentClassName)
				.putExtra("com.quavaren.wallaby.fragmentArgs", arguments)
				.putExtra("com.quavaren.wallaby.NOW_PLAYING_TEXT", nowPlaying)
				.putExtra("com.quavaren.wallaby.STOPPED_TEXT", stoppedText)
				.putExtra("com.quavaren.wallaby.IMAGE_LINK", imageLink);
		// LocalBroadcastManager delivers only inside this process, so receivers must register for
		// ACTION with it and not through the Context.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
