/*
 * Requests the feature's score feed on resume and then every 60 seconds through a Handler; pause
 * stops both the schedule and any request in flight. Each response is kept in _scores and, when a
 * view exists, drawn as one inflated row per score. onCreateView replays the kept scores, so a
 * rebuilt view shows them before the next load. An error shows its message only while no scores
 * are on screen.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.wallaby.data.SportsScore;
import com.quavaren.wallaby.feature.SportsTicker;
import com.quavaren.wallaby.volley.VolleyProvider;

import java.util.List;

/**
 * The scores of a sports ticker feed, reloaded every minute while shown. Final games show the
 * winner in the winner colour, pregame ones their date and time. A failed load keeps the scores
 * shown, or shows an error.
 */
public class SportsTickerFragment extends Fragment implements Response.Listener<List<SportsScore>>, Response.ErrorListener {
    private static final String TAG = SportsTickerFragment.class.getSimpleName();

    private SportsTicker _feature;
    private VolleyProvider _volleyProvider;
    private LinearLayout _list;
    private TextView _message;
    /**
     * The last scores received; kept across view recreation.
     */
    private List<SportsScore> _scores;
    /**
     * Created with the constructing thread's looper; runs the _reload loop.
     */
    private final Handler _handler = new Handler();

    public static SportsTickerFragment newInstance(SportsTicker feature) {
        SportsTickerFragment fragment = new SportsTickerFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _volleyProvider = (VolleyProvider) activity;
        _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sports_ticker, container, false);
        view.setBackgroundColor(_feature.getColors().getBackground());
        _list = (LinearLayout) view.findViewById(R.id.sportsTickerList);
        _message = (TextView) view.findViewById(R.id.sportsTickerMessage);
        _message.setTextColor(_feature.getColors().getForeground());
        if (_scores != null) {
            // Draws scores from an earlier response, so a recreated view is not empty until the
            // next reload.
            onResponse(_scores);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the loop: loads now and schedules the next load.
        _reload.run();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both steps are needed: removing the callback stops further reloads, and cancelling stops
        // delivery of any response already requested.
        _handler.removeCallbacks(_reload);
        _volleyProvider.getRequestQueue().cancelAll(this);
    }

    @Override
    public void onResponse(List<SportsScore> scores) {
        _scores = scores;
        // With no view yet, the scores are only stored; onCreateView draws them later.
        if (_list == null) {
            return;
        }
        _list.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(_list.getContext());
        int color = _feature.getColors().getForeground();
        for (SportsScore score : scores) {
            View row = inflater.inflate(R.layout.sports_ticker_item, _list, false);
            int awayColor = color;
            int homeColor = color;
            if (score.isFinal()) {
                // Only final games get a winner. Example: away "3" against home "1" compares above
                // 0, so the away name and score take the winner colour. Equal or unparseable
                // scores colour neither side.
                int compare = compareScores(score.getAwayScore(), score.getHomeScore());
                awayColor = compare > 0 ? _feature.getWinnerColor() : color;
                homeColor = compare < 0 ? _feature.getWinnerColor() : color;
            }
            setText(row, R.id.sportsScoreSport, score.getSport(), _feature.getSportColor());
            setText(row, R.id.sportsScoreAway, score.getAwayTeam(), awayColor);
            // Pregame games show no score.
            setText(row, R.id.sportsScoreAwayScore, score.isPregame() ? null : score.getAwayScore(), awayColor);
            setText(row, R.id.sportsScoreHome, score.getHomeTeam(), homeColor);
            setText(row, R.id.sportsScoreHomeScore, score.isPregame() ? null : score.getHomeScore(), homeColor);
            // Final games show a fixed label, pregame ones their date and time, and any other game
            // the feed's time field.
            String status;
            if (score.isFinal()) {
                status = getString(R.string.sports_ticker_final);
            } else if (score.isPregame()) {
                status = getString(R.string.sports_ticker_pregame_format, score.getDate(), score.getTime());
            } else {
                status = score.getTime();
            }
            setText(row, R.id.sportsScoreStatus, status, color);
            _list.addView(row);
        }
        // The no-scores text replaces any earlier error text, and it is visible only when the list
        // is empty.
        _message.setVisibility(scores.isEmpty() ? View.VISIBLE : View.GONE);
        _message.setText(R.string.sports_ticker_no_scores);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Error loading scores: " + error.getMessage(), error);
        // When scores are already shown, the error is logged but not displayed.
        if (_message != null && (_scores == null || _scores.isEmpty())) {
            _message.setVisibility(View.VISIBLE);
            _message.setText(R.string.feature_feed_error);
        }
    }

    private static void setText(View row, int id, String text, int color) {
        TextView view = (TextView) row.findViewById(id);
        view.setText(text);
        view.setTextColor(color);
    }

    /**
     * Scores are trimmed and compared as integers; e.g. " 12 " against "7" gives a positive
     * result. Null or non-numeric scores count as a tie.
     */
    private static int compareScores(String first, String second) {
        try {
            return Integer.compare(Integer.parseInt(first.trim()), Integer.parseInt(second.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * Each run queues one tagged request and reschedules itself, so the loop runs until onPause
     * removes it.
     */
    private final Runnable _reload = new Runnable() {
        @Override
        public void run() {
            Request<?> request = _feature.getFeedRequest(SportsTickerFragment.this, SportsTickerFragment.this);
            request.setTag(SportsTickerFragment.this);
            _volleyProvider.getRequestQueue().add(request);
            _handler.postDelayed(this, 60 * 1000);
        }
    };
}
