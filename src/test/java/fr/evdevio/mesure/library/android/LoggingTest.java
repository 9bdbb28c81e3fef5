/*
 * Checks that Estat.setLog switches the library's "Estat" log lines on and off, by sending one
 * audience hit in each state and reading Robolectric's captured log.
 */
package fr.evdevio.mesure.library.android;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    @After
    public void tearDown() {
        // Logging is library-wide state that lives past the test, so it is reset even when an
        // assertion fails.
        Estat.setLog(false);
    }

    /** The library's lines for one audience hit, once the worker has sent it. */
    private static List<ShadowLog.LogItem> linesOfOneHit() throws Exception {
        // Clearing first leaves only this hit's lines, and awaitHits makes sure the worker has
        // already logged the request.
        ShadowLog.clear();
        String serial = StandIn.newSerial();
        Estat.getAudience(serial).sendHit("home");
        StandIn.awaitHits(serial, 1);
        return ShadowLog.getLogsForTag("Estat");
    }

    @Test
    public void setLogSwitchesTheLibraryLines() throws Exception {
        assertTrue(linesOfOneHit().isEmpty());

        Estat.setLog(true);
        boolean requestLine = false;
        for (ShadowLog.LogItem item : linesOfOneHit()) {
            requestLine |= item.msg.startsWith("Make request : http://127.0.0.1:");
        }
        assertTrue(requestLine);

        Estat.setLog(false);
        assertTrue(linesOfOneHit().isEmpty());
    }
}
