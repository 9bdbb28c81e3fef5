package fr.evdevio.mesure.library.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.HandlerThread;
import android.os.Looper;

import backend.MeasureBackEnd;

import fr.evdevio.mesure.library.android.internal.EstatAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Starts the back-end stand-in once for the test JVM and points the library at it: the http hit
 * hosts through the HTTP proxy properties, the https auth URL through a URL handler.
 * <p>
 * The library is initialised once per process and registers its connectivity receiver then, while
 * Robolectric forgets receivers after each test: the receiver is kept here and told of each
 * network change.
 */
final class StandIn {

    /** Serials with this prefix get no reply to their auth request, as if the back end were out of reach. */
    static final String NO_AUTH = "noauth";
    /**
     * Counts serials for the whole JVM, so each test gets its own.
     */
    private static final AtomicInteger SERIALS = new AtomicInteger();
    private static MeasureBackEnd sBackEnd;
    private static BroadcastReceiver sAgentReceiver;

    private StandIn() {
    }

    /** Starts the stand-in and the library, the first time; returns the stand-in. */
    static synchronized MeasureBackEnd start() throws IOException {
        if (sBackEnd == null) {
            // Port 0 takes any free port; the empty map leaves every serial FULL until setAccess.
            sBackEnd = new MeasureBackEnd(0, Collections.<String, String>emptyMap()).start();
            final int port = sBackEnd.getPort();
            // Every http request, whatever its host, goes through the back end as proxy, which
            // keeps that host in the Host header the tests read.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
            // The factory can be set only once per JVM, a second call throwing an Error, so this
            // stays inside the null check. Null for other protocols keeps their default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // The auth path is /<serial>, so the prefix is checked on the serial.
                    if (url.getPath().startsWith("/" + NO_AUTH)) {
                        throw new UnknownHostException(url.getHost());
                    }
                    // The https auth URL becomes plain http on the back end, opened directly
                    // rather than through the proxy properties.
                    return new URL("http", "127.0.0.1", port, url.getFile()).openConnection(Proxy.NO_PROXY);
                }
            });
            // Must run before the search below, which looks for the receiver that init registers.
            Estat.init(RuntimeEnvironment.getApplication());
            // If several receivers take CONNECTIVITY_ACTION the last wins; if none does,
            // sAgentReceiver stays null.
            for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
                if (wrapper.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    sAgentReceiver = wrapper.broadcastReceiver;
                }
            }
        }
        return sBackEnd;
    }

    /** A serial that no other test uses, since the library's state lives as long as the JVM. */
    static String newSerial() {
        return "serial" + SERIALS.incrementAndGet();
    }

    /** Brings the device's network up or down, and tells the library as Android does. */
    static void setNetwork(boolean connected) {
        // A null active network reads as no connection.
        NetworkInfo info = connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        // The library may read the network through its own context, so its ConnectivityManager is
        // set along with the application's.
        for (Context context : new Context[] {EstatAgent.getContext(), RuntimeEnvironment.getApplication()}) {
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        }
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Runs the receivers registered through the application in this test.
        shadowOf(Looper.getMainLooper()).idle();
        // Called directly, since Robolectric no longer lists the library's receiver after the
        // first test.
        sAgentReceiver.onReceive(EstatAgent.getContext(), intent);
    }

    /** Waits until the library's worker thread has nothing left to do. */
    static void drainWorker() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The worker is found by the name "estat"; before it exists, nothing is drained.
            if (thread instanceof HandlerThread && "estat".equals(thread.getName())) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
    }

    /** The hits recorded for the serial, each as its decoded parameters plus "host". */
    static List<Map<String, String>> hits(String serial) throws IOException {
        // Drained first, so hits the worker has queued are already sent and recorded.
        drainWorker();
        List<Map<String, String>> res = new ArrayList<>();
        for (MeasureBackEnd.Hit hit : sBackEnd.getHits()) {
            // The back end keeps the hits of every serial in the JVM.
            if (hit.serial.equals(serial)) {
                res.add(params(hit));
            }
        }
        return res;
    }

    /** Waits up to 10 s for the serial's hits to reach the count, and returns them. */
    static List<Map<String, String>> awaitHits(String serial, int count) throws IOException, InterruptedException {
        List<Map<String, String>> res = hits(serial);
        // Polls every 20 ms for up to 10 s; on timeout it returns fewer than count, and a count of
        // 0 returns at once.
        for (long end = System.currentTimeMillis() + 10000; res.size() < count && System.currentTimeMillis() < end; res = hits(serial)) {
            Thread.sleep(20);
        }
        return res;
    }

    /** The value of the parameter in each hit. */
    static List<String> values(List<Map<String, String>> hits, String param) {
        List<String> res = new ArrayList<>();
        for (Map<String, String> hit : hits) {
            res.add(hit.get(param));
        }
        return res;
    }

    private static Map<String, String> params(MeasureBackEnd.Hit hit) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        params.put("host", hit.host);
        for (String pair : hit.query.split("&")) {
            // The limit of 2 keeps any '=' in the value; a pair without '=' throws
            // ArrayIndexOutOfBoundsException.
            String[] kv = pair.split("=", 2);
            // Decoded as UTF-8, so %XX escapes and '+' turn back into characters.
            params.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        return params;
    }
}
