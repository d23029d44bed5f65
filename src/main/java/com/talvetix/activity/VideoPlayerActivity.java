/*
 * Plays the intent's data URI in a VideoView that fills a FrameLayout built in code, with an
 * optional button centred at the bottom. An http or https URI is first passed through
 * QuavaRenVolley.rewriteUrl. The activity ends in one of four ways. Completion sets RESULT_OK. The
 * button sets RESULT_FIRST_USER. A playback error finishes without setting a result, as does
 * leaving with Back, and the caller then sees the default RESULT_CANCELED.
 */
package com.talvetix.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.quavaren.volley.QuavaRenVolley;

/**
 * Plays the video of the intent's data full screen and finishes with RESULT_OK at its end. With
 * the extra com.talvetix.BUTTON_TEXT a button is shown that finishes with result 1
 * (RESULT_FIRST_USER), telling the caller to open its link.
 */
public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private VideoView _videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FrameLayout layout = new FrameLayout(this);
        _videoView = new VideoView(this);
        layout.addView(_videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        final String buttonText = getIntent().getStringExtra("com.talvetix.BUTTON_TEXT");
        // A null or empty button text adds no button.
        if (!TextUtils.isEmpty(buttonText)) {
            final Button button = new Button(this);
            button.setText(buttonText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_FIRST_USER);
                    finish();
                }
            });
            layout.addView(button, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        setContentView(layout);

        Uri uri = getIntent().getData();
        // Only network URIs are rewritten; content, file or other schemes, and a null URI, reach
        // setVideoURI as given.
        if (uri != null && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            uri = Uri.parse(QuavaRenVolley.rewriteUrl(this, uri.toString()));
        }
        // The MediaController gives the user play, pause and seek controls over the video.
        _videoView.setMediaController(new MediaController(this));
        _videoView.setOnCompletionListener(this);
        _videoView.setOnErrorListener(this);
        _videoView.setVideoURI(uri);
        _videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player is stopped and released only when the activity is finishing; other pauses
        // leave the VideoView as it is.
        if (isFinishing()) {
            _videoView.stopPlayback();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        finish();
        // Returning true marks the error as handled, so the VideoView shows no error dialog of its
        // own and the completion listener is not called.
        return true;
    }
}
