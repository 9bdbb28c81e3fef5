package fr.evdevio.mesure.library.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import backend.MeasureBackEnd;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudienceTaggerTest {

    private MeasureBackEnd backEnd;

    @Before
    public void setUp() throws Exception {
        backEnd = StandIn.start();
    }

    @Test
    public void sendHitSendsLevelsToTheAuthHost() throws Exception {
        String serial = StandIn.newSerial();
        EstatAudienceTagger tagger = Estat.getAudience(serial);
        tagger.setNewLevel1("news");
        tagger.sendHit("home", "front", "third", "fourth");

        List<Map<String, String>> hits = StandIn.awaitHits(serial, 1);
        assertEquals(1, hits.size());
        Map<String, String> hit = hits.get(0);
        assertEquals("127.0.0.1:" + backEnd.getPort(), hit.get("host"));
        assertEquals("home", hit.get("c"));
        assertEquals("front", hit.get("p"));
        assertEquals("third", hit.get("l3"));
        assertEquals("fourth", hit.get("l4"));
        assertEquals("news", hit.get("ml1"));
        assertEquals("apps", hit.get("tag_type"));
        assertTrue(hit.get("uid").length() > 0);
        assertTrue(hit.containsKey("m_ntwk"));
    }

    @Test
    public void getAudienceKeepsOneTaggerPerSerialAndCustomData() {
        String serial = StandIn.newSerial();
        EstatAudienceTagger tagger = Estat.getAudience(serial);
        // An empty or null second argument selects the same tagger as none at all, while any other
        // value or serial gets its own.
        assertSame(tagger, Estat.getAudience(serial, ""));
        assertSame(tagger, Estat.getAudience(serial, null));
        assertNotSame(tagger, Estat.getAudience(serial, "other"));
        assertNotSame(tagger, Estat.getAudience(StandIn.newSerial()));
    }

    @Test
    public void taggerWithEmptySerialSendsNothing() throws Exception {
        Estat.getAudience("").sendHit("home");
        // hits() drains the worker first, so any pending send has been made before the list is
        // read.
        assertTrue(StandIn.hits("").isEmpty());
    }
}
