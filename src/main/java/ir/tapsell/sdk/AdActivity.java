/*
 * Plays an ad full screen and reports its progress to the host and the ad server. The static show
 * method puts the ad in a shared map keyed by its id, then starts the activity with that id and
 * the serializable show options. onCreate takes the ad back out of the map, builds the video view
 * and a row of buttons at the bottom end, and then reports opened and doing. Playback runs between
 * onResume and onPause, and a half-second poll feeds reportProgress, which fires each tracker
 * stage once. Completion, skip, close and back all end in close, which runs once and hands the end
 * of the show to the dispatcher and AdManager.
 */
package ir.tapsell.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ir.tapsell.sdk.callback.AdCallbackDispatcher;
import ir.tapsell.sdk.network.api.ApiClient;
import ir.tapsell.sdk.network.suggestion.CallToActionCreative;
import ir.tapsell.sdk.network.suggestion.RewardedCreative;
import ir.tapsell.sdk.network.suggestion.VideoTrackers;
import ir.tapsell.sdk.views.ObservableVideoView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shows an ad full screen: plays its video (the cached file, or streamed from its URL) with the
 * show options, offers its call to action, fires its video trackers and reports the suggestion
 * doing on start and done on completion. The host hears opened, show finished and closed, with the
 * ad's id as the placement id.
 */
public class AdActivity extends Activity {
    private static final String EXTRA_AD_ID = "ad_id";
    private static final String EXTRA_OPTIONS = "show_options";
    /**
     * Ads being handed to or shown by this activity, keyed by id. The ad object travels through
     * this map, not through the Intent, and close removes its entry.
     */
    private static final Map<String, TapsellAd> showing = new ConcurrentHashMap<>();

    /**
     * Main-thread handler that drives the progress poll.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TapsellAd ad;
    private AdShowOptions options;
    private ObservableVideoView videoView;
    private VideoTrackers trackers;
    private MediaPlayer player;
    private Button muteButton;
    /**
     * Current mute state. It starts from the show options and flips each time the mute button is
     * pressed.
     */
    private boolean muted;
    /**
     * Set by the first close, so later completion, skip or back events do nothing and onResume
     * does not restart a finished video.
     */
    private boolean closed;

    /**
     * Polls playback every 500 ms while the activity is resumed. For example, 15000 ms played of a
     * 60000 ms video gives 15000 * 100 / 60000 = 25, which reaches the first quartile. A zero
     * duration, as before the video is ready, skips the report but keeps the poll going.
     */
    private final Runnable progressCheck = new Runnable() {
        @Override
        public void run() {
            if (videoView.getDuration() > 0)
                reportProgress(videoView.getCurrentPosition() * 100 / videoView.getDuration());
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Must run before the activity is created, because onCreate finds the ad only through this
     * map.
     */
    static void show(Context context, TapsellAd ad, AdShowOptions options) {
        showing.put(ad.getId(), ad);
        context.startActivity(new Intent(context, AdActivity.class)
                .putExtra(EXTRA_AD_ID, ad.getId())
                .putExtra(EXTRA_OPTIONS, options));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = showing.get(String.valueOf(getIntent().getStringExtra(EXTRA_AD_ID)));
        options = (AdShowOptions) getIntent().getSerializableExtra(EXTRA_OPTIONS);
        // An id that is not in the map, or missing options, ends the activity before any view is
        // built or any report is sent.
        if (ad == null || options == null) {
            finish();
            return;
        }
        // Only the two lock values change the orientation; any other value leaves it to the
        // device.
        if (options.getOrientation() == AdShowOptions.ROTATION_LOCKED_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (options.getOrientation() == AdShowOptions.ROTATION_LOCKED_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        muted = options.isMuted();

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        LinearLayout buttons = new LinearLayout(this);
        // The creative's type decides the layout. A rewarded creative gets the video and the mute
        // button, a call-to-action creative with a URL gets its own button, and one creative can
        // get both.
        Object creative = ad.getSuggestion().getCreative();
        if (creative instanceof RewardedCreative) {
            RewardedCreative video = (RewardedCreative) creative;
            trackers = video.getVideoTrackers();
            videoView = new ObservableVideoView(this, null);
            root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // The player is known only once the video is prepared. Keeping it lets the
                    // mute button change the volume, and calling applyVolume here applies the
                    // starting mute state.
                    player = mediaPlayer;
                    applyVolume();
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // The 500 ms poll can stop short of 100, so completion reports 100 itself.
                    // This fires any quartile and complete trackers not yet fired, before the done
                    // report and a completed close.
                    reportProgress(100);
                    ad.getSuggestion().reportDone(AdActivity.this, ad.getRequestInfo());
                    close(true);
                }
            });
            // A downloaded file plays from local storage; otherwise the video streams from its
            // URL.
            if (ad.getCachedFile() != null) videoView.setVideoPath(ad.getCachedFile().getAbsolutePath());
            else videoView.setVideoURI(Uri.parse(video.getVideoUrl()));
            muteButton = addButton(buttons, muted ? "Unmute" : "Mute", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMute();
                }
            });
        }
        if (creative instanceof CallToActionCreative && ((CallToActionCreative) creative).getCallToActionUrl() != null) {
            final CallToActionCreative action = (CallToActionCreative) creative;
            addButton(buttons, action.getCallToActionText(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action.getCallToActionUrl())));
                }
            });
        }
        // With a video this button skips and is shown only when the options allow skipping.
        // Without a video it closes the ad and is always shown.
        Button skipButton = addButton(buttons, videoView != null ? "Skip" : "Close", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skip();
            }
        });
        skipButton.setVisibility(videoView == null || options.isSkippable() ? View.VISIBLE : View.GONE);
        root.addView(buttons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        setContentView(root);

        // The host hears opened under the ad's id, then the server hears that the suggestion is
        // being shown.
        AdCallbackDispatcher.getInstance().notifyAdOpened(ad.getId(), ad);
        ad.getSuggestion().reportDoing(this);
        // The reported flag lives on the creative's trackers object, so the start URLs fire once
        // for that object even if the activity is created again for the same ad.
        if (trackers != null && !trackers.isStartTrackerReported()) {
            trackers.setStartTrackerReported(true);
            fire(trackers.getStartTrackerUrls());
        }
    }

    /**
     * Buttons are added in creation order: mute, then call to action, then skip or close.
     */
    private Button addButton(LinearLayout parent, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        parent.addView(button);
        return button;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The closed check keeps a finished show from playing again.
        if (videoView != null && !closed) {
            videoView.start();
            handler.post(progressCheck);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            // Polling stops together with playback, so no progress is counted while paused.
            handler.removeCallbacks(progressCheck);
            videoView.pause();
        }
    }

    @Override
    public void onBackPressed() {
        // Back acts like the skip or close button, even when that button is hidden, unless the
        // options turn back off.
        if (options == null || options.isBackButtonEnabled()) skip();
    }

    /**
     * Skipping a video ends the show uncompleted; closing an ad without a video completes it.
     */
    private void skip() {
        if (videoView == null) {
            ad.getSuggestion().reportDone(this, ad.getRequestInfo());
            close(true);
            return;
        }
        // Skip trackers fire at most once for each trackers object.
        if (trackers != null && !trackers.isSkipTrackerReported()) {
            trackers.setSkipTrackerReported(true);
            fire(trackers.getSkipTrackerUrls());
        }
        close(false);
    }

    /**
     * Called only from the mute button, which exists only with a video. Mute and unmute trackers
     * fire on every toggle, unlike the stage trackers, which fire once.
     */
    private void toggleMute() {
        muted = !muted;
        applyVolume();
        muteButton.setText(muted ? "Unmute" : "Mute");
        if (trackers != null) fire(muted ? trackers.getMuteTrackerUrls() : trackers.getUnmuteTrackerUrls());
    }

    private void applyVolume() {
        // Before the video is prepared there is no player; the mute state is applied later, from
        // onPrepared.
        if (player == null) return;
        try {
            player.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
        } catch (IllegalStateException ignored) {
            // the player was released with the view
        }
    }

    /**
     * Fires each quartile tracker, and the complete tracker, once the video has played that far.
     */
    private void reportProgress(int percent) {
        // Thresholds are checked in order and each fires once. A single call with 100 therefore
        // fires every stage not yet fired, starting with the first quartile.
        if (trackers == null) return;
        if (percent >= 25 && !trackers.isFirstQuartileTrackerReported()) {
            trackers.setFirstQuartileTrackerReported(true);
            fire(trackers.getFirstQuartileTrackerUrls());
        }
        if (percent >= 50 && !trackers.isMidpointTrackerReported()) {
            trackers.setMidpointTrackerReported(true);
            fire(trackers.getMidpointTrackerUrls());
        }
        if (percent >= 75 && !trackers.isThirdQuartileTrackerReported()) {
            trackers.setThirdQuartileTrackerReported(true);
            fire(trackers.getThirdQuartileTrackerUrls());
        }
        if (percent >= 100 && !trackers.isCompleteTrackerReported()) {
            trackers.setCompleteTrackerReported(true);
            fire(trackers.getCompleteTrackerUrls());
        }
    }

    private void fire(List<String> urls) {
        // A null list fires nothing. Each URL gets one GET through the application context, which
        // outlives this activity.
        if (urls != null) for (String url : urls) ApiClient.get(getApplicationContext(), url);
    }

    private void close(boolean completed) {
        // Runs once. It stops polling, tells the host the show finished (with whether it
        // completed) and then that it closed, and drops the ad from the showing map. It also
        // removes the ad from AdManager's ready ads so it is not offered again, and finishes the
        // activity.
        if (closed) return;
        closed = true;
        handler.removeCallbacks(progressCheck);
        AdCallbackDispatcher.getInstance().notifyAdShowFinished(ad, completed);
        AdCallbackDispatcher.getInstance().notifyAdClosed(ad.getId(), ad);
        showing.remove(ad.getId());
        AdManager.removeAd(ad);
        finish();
    }
}
