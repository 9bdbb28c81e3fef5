package fr.evdevio.mesure.library.android;

import static android.os.Looper.getMainLooper;
import static fr.evdevio.mesure.library.android.EstatStreamingTagger.StreamingEvent.PAUSE;
import static fr.evdevio.mesure.library.android.EstatStreamingTagger.StreamingEvent.PLAY;
import static fr.evdevio.mesure.library.android.EstatStreamingTagger.StreamingEvent.STOP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import fr.evdevio.mesure.library.android.EstatStreamingTagger.SendingMode;
import fr.evdevio.mesure.library.android.EstatStreamingTagger.StreamingType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamingTaggerTest {

    /**
     * Each tagger's position lambda reads this field, so a test sets the playback position by
     * assigning it.
     */
    private int positionMs;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    private EstatStreamingTagger tagger(String serial, StreamingType type) {
        return Estat.getStreaming(serial, "video", 100, null, 600, type, () -> positionMs, null);
    }

    /** Lets time pass on the main looper, where the polling and throttling timers run. */
    private static void advance(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** One value of each hit of the serial, once the worker has sent them all. */
    private static List<String> values(String serial, String param) throws Exception {
        return StandIn.values(StandIn.hits(serial), param);
    }

    @Test
    public void playPauseStopSendStatesInOneSession() throws Exception {
        String serial = StandIn.newSerial();
        EstatStreamingTagger tagger = tagger(serial, StreamingType.REPLAY);
        tagger.notifyEvent(PLAY);
        // Each one-second advance moves past the window that holds close events, so every event
        // here is sent on its own: PLAY 5, PAUSE 7, STOP 12.
        advance(1000);
        tagger.notifyEvent(PAUSE);
        advance(1000);
        tagger.notifyEvent(STOP);
        // The PLAY after STOP starts again at rank 1, and only the first three hits must share one
        // cmsVI.
        tagger.notifyEvent(PLAY);

        assertEquals(Arrays.asList("5", "7", "12", "5"), values(serial, "cmsPS"));
        assertEquals(Arrays.asList("1", "2", "3", "1"), values(serial, "cmsRK"));
        List<String> sessions = values(serial, "cmsVI");
        assertNotNull(sessions.get(0));
        assertEquals(Arrays.asList(sessions.get(0), sessions.get(0), sessions.get(0)), sessions.subList(0, 3));
        assertEquals("state", StandIn.hits(serial).get(0).get("cmsEV"));
    }

    @Test
    public void replayReportsPositionsAndLiveDoesNot() throws Exception {
        String replay = StandIn.newSerial();
        EstatStreamingTagger tagger = tagger(replay, StreamingType.REPLAY);
        positionMs = 3000;
        tagger.notifyEvent(PLAY);
        advance(1000);
        // An explicit position overrides the lambda, so cmsPO is 8000 for the PAUSE. Its cmsOP is
        // the PLAY's 3000, and the first hit has cmsOP 0.
        tagger.notifyEvent(PAUSE, 8000);
        assertEquals(Arrays.asList("3000", "8000"), values(replay, "cmsPO"));
        assertEquals(Arrays.asList("0", "3000"), values(replay, "cmsOP"));

        String live = StandIn.newSerial();
        tagger(live, StreamingType.LIVE).notifyEvent(PLAY);
        // positionMs is still 3000 here, yet the live PLAY reports 0.
        assertEquals(Arrays.asList("0"), values(live, "cmsPO"));
    }

    @Test
    public void eventsThatTheLastOneDoesNotAllowSendNothing() throws Exception {
        String serial = StandIn.newSerial();
        EstatStreamingTagger tagger = tagger(serial, StreamingType.REPLAY);
        // A PAUSE with nothing playing sends nothing, and so does a second PAUSE, so only 5 and 7
        // are sent.
        tagger.notifyEvent(PAUSE);
        tagger.notifyEvent(PLAY);
        advance(1000);
        tagger.notifyEvent(PAUSE);
        advance(1000);
        tagger.notifyEvent(PAUSE);
        assertEquals(Arrays.asList("5", "7"), values(serial, "cmsPS"));

        String unnamed = StandIn.newSerial();
        // An empty stream name, the second argument, makes the tagger send nothing.
        Estat.getStreaming(unnamed, "", 100, null, 600, StreamingType.REPLAY, null, null).notifyEvent(PLAY);
        assertTrue(StandIn.hits(unnamed).isEmpty());
    }

    @Test
    public void livePausesAreSentAsStops() throws Exception {
        String live = StandIn.newSerial();
        EstatStreamingTagger tagger = tagger(live, StreamingType.LIVE);
        // A live PAUSE is sent as 12, and with no advance the PLAY right after it still goes out,
        // giving 5, 12, 5, 12.
        for (int i = 0; i < 2; i++) {
            tagger.notifyEvent(PLAY);
            tagger.notifyEvent(PAUSE);
        }
        assertEquals(Arrays.asList("5", "12", "5", "12"), values(live, "cmsPS"));

        String shifting = StandIn.newSerial();
        tagger = tagger(shifting, StreamingType.LIVE_TIME_SHIFTING);
        tagger.notifyEvent(PLAY);
        tagger.notifyEvent(PAUSE);
        tagger.notifyEvent(PLAY);
        advance(1000);
        // With time shifting, a PAUSE straight after PLAY gives 12, and one after a second of play
        // gives 7.
        tagger.notifyEvent(PAUSE);
        assertEquals(Arrays.asList("5", "12", "5", "7"), values(shifting, "cmsPS"));
    }

    @Test
    public void pollingComesAt10_20_40_60sThenEvery60s() throws Exception {
        String serial = StandIn.newSerial();
        tagger(serial, StreamingType.REPLAY).notifyEvent(PLAY);
        List<Integer> seconds = new ArrayList<>();
        for (int second = 1; second <= 180; second++) {
            advance(1000);
            // The first hit is the PLAY, so a poll is recorded when the count passes
            // seconds.size() + 1. For example, at 10 s there are 2 hits, which is more than 0 + 1.
            if (StandIn.hits(serial).size() > seconds.size() + 1) {
                seconds.add(second);
            }
        }
        assertEquals(Arrays.asList(10, 20, 40, 60, 120, 180), seconds);
        assertEquals("polling", StandIn.hits(serial).get(1).get("cmsEV"));
    }

    @Test
    public void pollingStopsOnStopAndActivityPauseAndResumesOnResume() throws Exception {
        String stopped = StandIn.newSerial();
        EstatStreamingTagger tagger = tagger(stopped, StreamingType.REPLAY);
        tagger.notifyEvent(PLAY);
        tagger.stop();
        // stop() sends its own state hit, and 30 s, past the 10 and 20 s poll times, add no
        // polling hit.
        advance(30000);
        assertEquals(Arrays.asList("state", "state"), values(stopped, "cmsEV"));

        String paused = StandIn.newSerial();
        tagger = tagger(paused, StreamingType.REPLAY);
        tagger.notifyEvent(PLAY);
        tagger.onActivityPause();
        advance(30000);
        assertEquals(Arrays.asList("state"), values(paused, "cmsEV"));
        tagger.onActivityResume();
        // After resume, a poll is due within 10 s.
        advance(10000);
        assertEquals(Arrays.asList("state", "polling"), values(paused, "cmsEV"));
    }

    @Test
    public void eventsWithinAWindowAreHeldAndTheLatestSent() throws Exception {
        String serial = StandIn.newSerial();
        EstatStreamingTagger tagger = tagger(serial, StreamingType.REPLAY);
        tagger.notifyEvent(PLAY);
        tagger.notifyEvent(PAUSE);
        // The PAUSE right after PLAY is held, not sent, until the one-second window ends.
        assertEquals(Arrays.asList("5"), values(serial, "cmsPS"));
        advance(1000);
        assertEquals(Arrays.asList("5", "7"), values(serial, "cmsPS"));

        tagger.notifyEvent(PLAY);
        tagger.notifyEvent(PAUSE);
        tagger.notifyEvent(PLAY);
        // PAUSE then PLAY inside the window leaves the PLAY as the latest event. It adds no hit
        // beside the one already sent, so the STOP's 12 follows the second 5.
        advance(1000);
        tagger.notifyEvent(STOP);
        assertEquals(Arrays.asList("5", "7", "5", "12"), values(serial, "cmsPS"));
    }

    @Test
    public void compactModeSendsNoPlayNorPolling() throws Exception {
        String serial = StandIn.newSerial();
        EstatStreamingTagger tagger = tagger(serial, StreamingType.REPLAY);
        tagger.setSendingMode(SendingMode.COMPACT);
        tagger.notifyEvent(PLAY);
        // 15 s passes the first poll time, and still neither the PLAY nor a poll has been sent.
        advance(15000);
        assertTrue(StandIn.hits(serial).isEmpty());
        tagger.notifyEvent(PAUSE);
        // In compact mode the PAUSE hit carries cmsPS 5 and tt "c", and awaitHits allows time for
        // its send.
        Map<String, String> hit = StandIn.awaitHits(serial, 1).get(0);
        assertEquals("5", hit.get("cmsPS"));
        assertEquals("c", hit.get("tt"));
    }
}
