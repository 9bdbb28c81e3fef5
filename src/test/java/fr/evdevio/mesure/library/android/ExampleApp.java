package fr.evdevio.mesure.library.android;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import fr.evdevio.mesure.library.android.EstatStreamingTagger.StreamingEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * What an app does with the library, Robolectric standing in for the device. It is not named as a
 * test, so the normal test run skips it; the README tells how to run it against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void measure() {
        // Sends the library's log lines, switched on below, to the console.
        ShadowLog.stream = System.out;
        Estat.setLog(true);
        Estat.init(RuntimeEnvironment.getApplication());

        EstatAudienceTagger audience = Estat.getAudience("example-serial");
        audience.setNewLevel1("news");
        audience.sendHit("home", "front-page");

        // A one-element array, since the lambda may capture only an effectively final local yet
        // must see the loop's changes.
        final int[] positionMs = {0};
        EstatStreamingTagger streaming = Estat.getStreaming("example-serial", "example-video", 100, null, 600,
                EstatStreamingTagger.StreamingType.REPLAY, () -> positionMs[0],
                new EstatStreamingTagger.StreamingConfig().setLevel1("videos").setMediaGenre("news"));
        streaming.notifyEvent(StreamingEvent.PLAY);
        // 25 s of playback: the tagger polls at 10 and 20 s.
        for (int second = 0; second < 25; second++) {
            positionMs[0] += 1000;
            // The position moves first, then the main looper, where the polling timers run,
            // advances one second.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        streaming.notifyEvent(StreamingEvent.PAUSE);
        streaming.stop();

        // Lets the worker send what is queued before the test, and with it the JVM, ends.
        StandIn.drainWorker();
    }
}
