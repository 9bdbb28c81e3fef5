/*
 * Checks what happens to hits made while StandIn reports no network. Streaming hits wait in the
 * agent's queue and go out in rank order once connectivity returns, while audience hits are
 * dropped. A playing tagger plays again on reconnection, and old or surplus queued requests are
 * discarded. Some tests skip the taggers and put requests straight into the queue through
 * EstatAgent.addRequest.
 */
package fr.evdevio.mesure.library.android;

import static android.os.Looper.getMainLooper;
import static fr.evdevio.mesure.library.android.EstatStreamingTagger.StreamingEvent.PAUSE;
import static fr.evdevio.mesure.library.android.EstatStreamingTagger.StreamingEvent.PLAY;
import static fr.evdevio.mesure.library.android.EstatStreamingTagger.StreamingEvent.STOP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import fr.evdevio.mesure.library.android.EstatStreamingTagger.SendingMode;
import fr.evdevio.mesure.library.android.EstatStreamingTagger.StreamingType;
import fr.evdevio.mesure.library.android.internal.EstatAgent;
import fr.evdevio.mesure.library.android.internal.request.StreamingRequest;
import fr.evdevio.mesure.library.android.internal.tagger.StreamingTaggerImpl;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineQueueTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    @After
    public void tearDown() {
        // Network state and the library's receiver live as long as the JVM, so each test ends
        // online whatever it left.
        StandIn.setNetwork(true);
    }

    private static EstatStreamingTagger tagger(String serial) {
        return Estat.getStreaming(serial, "video", 100, null, 600, StreamingType.REPLAY, null, null);
    }

    @Test
    public void offlineStreamingHitsAreQueuedThenSentInOrder() throws Exception {
        String serial = StandIn.newSerial();
        EstatStreamingTagger tagger = tagger(serial);
        StandIn.setNetwork(false);
        tagger.notifyEvent(PLAY);
        tagger.notifyEvent(PAUSE);
        // One second on the main looper lets the PAUSE, held after the PLAY, out of the window
        // before the STOP comes.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        tagger.notifyEvent(STOP);
        assertTrue(StandIn.hits(serial).isEmpty());

        StandIn.setNetwork(true);
        List<Map<String, String>> hits = StandIn.awaitHits(serial, 3);
        // The queued STOP is sent twice: as made offline (compact, so cmsPS=5), then revived as a STOP.
        assertEquals(Arrays.asList("1", "2", "3"), StandIn.values(hits, "cmsRK"));
        assertEquals(Arrays.asList("5", "5", "12"), StandIn.values(hits, "cmsPS"));
        assertEquals(Arrays.asList("d", "d", "d"), StandIn.values(hits, "tt"));
        assertEquals(Arrays.asList("c.measure.example", "c.measure.example", "c.measure.example"), StandIn.values(hits, "host"));
        assertTrue(hits.get(0).get("ts").matches("\\d+"));
    }

    @Test
    public void playingTaggerPlaysAgainWhenTheNetworkReturns() throws Exception {
        String serial = StandIn.newSerial();
        tagger(serial).notifyEvent(PLAY);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        StandIn.setNetwork(false);
        StandIn.setNetwork(true);
        // Dropping and restoring the network while playing adds a second hit with cmsPS 5, like
        // the first PLAY.
        assertEquals(Arrays.asList("5", "5"), StandIn.values(StandIn.awaitHits(serial, 2), "cmsPS"));

        // A PLAY that RESTRICTED auth refuses on reconnection leaves the tagger playing; polling runs on.
        String restricted = StandIn.newSerial();
        StandIn.start().setAccess(restricted, "RESTRICTED");
        tagger(restricted).notifyEvent(PLAY);
        StandIn.awaitHits(restricted, 1);
        StandIn.setNetwork(false);
        StandIn.setNetwork(true);
        // 15 s passes the first poll time at 10 s, and the count stays at one.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(1, StandIn.hits(restricted).size());
    }

    @Test
    public void offlineAudienceHitIsDropped() throws Exception {
        String serial = StandIn.newSerial();
        StandIn.setNetwork(false);
        Estat.getAudience(serial).sendHit("home");
        // hits() drains the worker while still offline, so the hit is handled before the network
        // returns and cannot be sent late.
        StandIn.hits(serial);
        StandIn.setNetwork(true);
        assertTrue(StandIn.hits(serial).isEmpty());
    }

    /**
     * Builds a compact PAUSE request with a chosen rank and creation date, and queues it in the
     * agent directly.
     */
    private static void queue(StreamingTaggerImpl tagger, int rank, long creationDate) {
        StreamingRequest request = new StreamingRequest(tagger, PAUSE, StreamingRequest.EventType.EVENT, false, SendingMode.COMPACT);
        request.setRank(rank);
        request.setCreationDate(creationDate);
        EstatAgent.addRequest(request);
    }

    @Test
    public void queuedRequestThatFailsToSendIsKeptForLater() throws Exception {
        String serial = StandIn.newSerial();
        StreamingTaggerImpl tagger = (StreamingTaggerImpl) tagger(serial);
        String proxyPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            queue(tagger, 1, System.currentTimeMillis());
            StandIn.drainWorker();
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
        }
        // The connectivity broadcast makes the agent go through its queue again, and the kept
        // request arrives with rank 1.
        StandIn.setNetwork(true);
        assertEquals(Arrays.asList("1"), StandIn.values(StandIn.awaitHits(serial, 1), "cmsRK"));
    }

    @Test
    public void queuedRequestsTwoDaysOldOrPast500AreDiscarded() throws Exception {
        String serial = StandIn.newSerial();
        StreamingTaggerImpl tagger = (StreamingTaggerImpl) tagger(serial);
        long now = System.currentTimeMillis();
        StandIn.setNetwork(false);
        // Created 172,800,000 ms ago, exactly two days, so rank 0 is discarded while rank 1 is
        // sent.
        queue(tagger, 0, now - 2 * 24 * 3600 * 1000L);
        queue(tagger, 1, now);
        StandIn.setNetwork(true);
        assertEquals(Arrays.asList("1"), StandIn.values(StandIn.awaitHits(serial, 1), "cmsRK"));

        StandIn.setNetwork(false);
        // Ranks 2 to 502 make 501 queued requests, one more than 500.
        for (int rank = 2; rank <= 502; rank++) {
            queue(tagger, rank, now);
        }
        StandIn.setNetwork(true);
        // The list also holds the earlier rank 1, so there are 1 + 500 = 501 hits. The oldest
        // queued request, rank 2, is the one discarded, so the list runs 1, 3, …, 502.
        List<String> ranks = StandIn.values(StandIn.awaitHits(serial, 501), "cmsRK");
        assertEquals(501, ranks.size());
        assertEquals(Arrays.asList("1", "3"), ranks.subList(0, 2));
        assertEquals("502", ranks.get(500));
    }
}
