/*
 * VideoView subclass that reports pause, resume and seek calls to an optional listener, set
 * through setVideoViewListener. A resume is reported only when start follows a pause made through
 * this view, so the first start and repeated starts stay silent.
 */
package ir.tapsell.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class ObservableVideoView extends VideoView {

    public interface VideoViewListener {
        void onPause();

        void onResume();

        void onSeekTo(int millis);
    }

    private VideoViewListener listener;
    private boolean paused = false;

    public ObservableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoViewListener(VideoViewListener videoViewListener) {
        listener = videoViewListener;

    }

    @Override
    public void pause() {
        super.pause();
        if (listener != null) {
            listener.onPause();
        }
        // Marks the pause so the next start reports onResume; repeated pauses each notify, but
        // only one resume is reported.
        paused = true;
    }


    @Override
    public void start() {
        super.start();
        if (paused) {
            if (listener != null) {
                listener.onResume();
            }
            paused = false;
        }
    }

    @Override
    public void seekTo(int millis) {
        // Every seek is reported, whether or not playback is paused.
        super.seekTo(millis);
        if (listener != null) {
            listener.onSeekTo(millis);
        }
    }
}
