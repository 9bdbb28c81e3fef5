/*
 * Checks how the auth reply steers hits. Its host and session are used until a STOP, and its
 * access level limits what is sent. Without a usable reply, hits fall back to a default host with
 * a session made on the device.
 */
package fr.evdevio.mesure.library.android;

import static fr.evdevio.mesure.library.android.EstatStreamingTagger.StreamingEvent.PLAY;
import static fr.evdevio.mesure.library.android.EstatStreamingTagger.StreamingEvent.STOP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import backend.MeasureBackEnd;

import fr.evdevio.mesure.library.android.EstatStreamingTagger.StreamingType;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthSessionTest {

    private MeasureBackEnd backEnd;

    @Before
    public void setUp() throws Exception {
        backEnd = StandIn.start();
    }

    private static EstatStreamingTagger tagger(String serial) {
        return Estat.getStreaming(serial, "video", 100, null, 600, StreamingType.LIVE, null, null);
    }

    @Test
    public void hitsGoToTheReplyHostInItsSessionUntilStop() throws Exception {
        String serial = StandIn.newSerial();
        EstatStreamingTagger tagger = tagger(serial);
        tagger.notifyEvent(PLAY);
        Map<String, String> play = StandIn.awaitHits(serial, 1).get(0);
        assertEquals("127.0.0.1:" + backEnd.getPort(), play.get("host"));
        // getSession gives the session of the serial's latest auth request, so this equality shows
        // the PLAY used that reply.
        assertEquals(backEnd.getSession(serial), play.get("cmsVI"));

        tagger.notifyEvent(STOP);
        StandIn.awaitHits(serial, 2);
        tagger.notifyEvent(PLAY);
        List<Map<String, String>> hits = StandIn.awaitHits(serial, 3);
        assertEquals(play.get("cmsVI"), hits.get(1).get("cmsVI"));
        assertNotEquals(play.get("cmsVI"), hits.get(2).get("cmsVI"));
        assertEquals(backEnd.getSession(serial), hits.get(2).get("cmsVI"));
    }

    @Test
    public void restrictedAccessSendsOnlyTheFirstHitAndDeniedNone() throws Exception {
        // Read in any case, whatever the device's language.
        Locale locale = Locale.getDefault();
        // Under the Turkish locale, toUpperCase turns "i" into a dotted capital I, so the
        // lower-case "restricted" is only honoured if the library's case handling does not depend
        // on the default locale.
        Locale.setDefault(new Locale("tr", "TR"));
        String restricted = StandIn.newSerial();
        backEnd.setAccess(restricted, "restricted");
        EstatAudienceTagger tagger = Estat.getAudience(restricted);
        tagger.sendHit("first");
        StandIn.awaitHits(restricted, 1);
        tagger.sendHit("second");
        // No wait is needed: hits() drains the worker, so a count of one means the second hit was
        // not sent.
        assertEquals(1, StandIn.hits(restricted).size());

        String denied = StandIn.newSerial();
        backEnd.setAccess(denied, "DENIED");
        Estat.getAudience(denied).sendHit("first");
        assertTrue(StandIn.hits(denied).isEmpty());
        Locale.setDefault(locale);
    }

    @Test
    public void withoutAuthReplyOrWithAnUnknownAccessHitsGoToTheDefaultHostWithAGeneratedSession() throws Exception {
        String unknown = StandIn.newSerial();
        backEnd.setAccess(unknown, "UNKNOWN");
        // The NO_AUTH serial makes the https handler throw UnknownHostException, so no reply
        // arrives. The other serial gets a reply whose access is "UNKNOWN".
        for (String serial : new String[] {StandIn.NO_AUTH + StandIn.newSerial(), unknown}) {
            tagger(serial).notifyEvent(PLAY);
            Map<String, String> hit = StandIn.awaitHits(serial, 1).get(0);
            assertEquals("prof.measure.example", hit.get("host"));
            assertTrue(hit.get("cmsVI").matches("-?\\d+"));
        }
    }
}
