/*
 * Drives an ObservableVideoView through start, pause, start, start and seekTo, and checks the
 * listener calls in the order they are made.
 */
package ir.tapsell.sdk.views;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ObservableVideoViewTest {
    @Test
    public void reportsPauseResumeAfterPauseAndSeek() {
        ObservableVideoView view = new ObservableVideoView(RuntimeEnvironment.getApplication(), null);
        List<String> calls = new ArrayList<>();
        view.setVideoViewListener(new ObservableVideoView.VideoViewListener() {
            public void onPause() {
                calls.add("pause");
            }

            public void onResume() {
                calls.add("resume");
            }

            public void onSeekTo(int millis) {
                calls.add("seek " + millis);
            }
        });
        // This first start follows no pause, so it must not report a resume.
        view.start();
        view.pause();
        view.start();
        // A start while already playing adds nothing, so exactly one resume is expected.
        view.start();
        view.seekTo(1500);
        assertEquals(List.of("pause", "resume", "seek 1500"), calls);
    }
}
