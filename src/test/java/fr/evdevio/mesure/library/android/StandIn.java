package fr.evdevio.mesure.library.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;

import backend.MeasureBackEnd;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts the back-end stand-in once for the test JVM and points the library at it: the http hit
 * hosts through the HTTP proxy properties, the https auth URL through a URL handler.
 */
final class StandIn {

    private static final AtomicInteger SERIALS = new AtomicInteger();
    private static MeasureBackEnd sBackEnd;

    private StandIn() {
    }

    static synchronized MeasureBackEnd backEnd() throws IOException {
        if (sBackEnd == null) {
            sBackEnd = new MeasureBackEnd(0, Collections.<String, String>emptyMap()).start();
            final int port = sBackEnd.getPort();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", "127.0.0.1", port, url.getFile()).openConnection(Proxy.NO_PROXY);
                }
            });
        }
        return sBackEnd;
    }

    /** A serial that no other test uses, since the library's state lives as long as the JVM. */
    static String newSerial() {
        return "serial" + SERIALS.incrementAndGet();
    }

    /** Waits until the library's worker thread has nothing left to do. */
    static void drainWorker() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && "estat".equals(thread.getName())) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
    }

    /** The hits recorded for the serial, each as its decoded parameters plus "host". */
    static List<Map<String, String>> hits(String serial) throws IOException {
        drainWorker();
        List<Map<String, String>> res = new ArrayList<>();
        for (MeasureBackEnd.Hit hit : backEnd().getHits()) {
            if (hit.serial.equals(serial)) {
                res.add(params(hit));
            }
        }
        return res;
    }

    /** Waits up to 10 s for the serial's hits to reach the count, and returns them. */
    static List<Map<String, String>> awaitHits(String serial, int count) throws IOException, InterruptedException {
        List<Map<String, String>> res = hits(serial);
        for (long end = System.currentTimeMillis() + 10000; res.size() < count && System.currentTimeMillis() < end; res = hits(serial)) {
            Thread.sleep(20);
        }
        return res;
    }

    private static Map<String, String> params(MeasureBackEnd.Hit hit) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        params.put("host", hit.host);
        for (String pair : hit.query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        return params;
    }
}
