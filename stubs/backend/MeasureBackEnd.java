/*
 * Stand-in for the measurement back end, which can't be had here. It answers the library's auth
 * requests (GET /<serial>) with an access, a hit host on itself and a new session, and records
 * the hits (GET /m/web/<serial>?<query>), printing one line for each.
 *
 * Run: java stubs/backend/MeasureBackEnd.java <port> [SERIAL=FULL|RESTRICTED|DENIED ...]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MeasureBackEnd {

    private static final String HIT_PATH = "/m/web/";

    /** One recorded hit: the host it was sent to, the serial of its path and its raw query. */
    public static class Hit {
        public final String host;
        public final String serial;
        public final String query;

        Hit(String host, String serial, String query) {
            this.host = host;
            this.serial = serial;
            this.query = query;
        }
    }

    private final HttpServer server;
    private final Map<String, String> access = new ConcurrentHashMap<>();
    private final List<Hit> hits = new CopyOnWriteArrayList<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    /** Listens on 127.0.0.1 at the port (0 for any free one); serials absent from access get FULL. */
    public MeasureBackEnd(int port, Map<String, String> access) throws IOException {
        this.access.putAll(access);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public MeasureBackEnd start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void setAccess(String serial, String level) {
        access.put(serial, level);
    }

    public List<Hit> getHits() {
        return hits;
    }

    /** The last session given to the serial, or null. */
    public String getSession(String serial) {
        return sessions.get(serial);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The path is read alone, so a request sent to this server as an HTTP proxy counts the same.
        String path = exchange.getRequestURI().getPath();
        String body = "";
        if (path.startsWith(HIT_PATH)) {
            Hit hit = new Hit(exchange.getRequestHeaders().getFirst("Host"), path.substring(HIT_PATH.length()),
                    exchange.getRequestURI().getRawQuery());
            hits.add(hit);
            System.out.println("hit " + hit.host + " " + hit.serial + " " + hit.query);
        } else {
            String serial = path.substring(1);
            String session = UUID.randomUUID().toString();
            sessions.put(serial, session);
            body = "access=" + access.getOrDefault(serial, "FULL") + "|host=http://127.0.0.1:" + getPort() + HIT_PATH
                    + "|cmsVI=" + session;
            System.out.println("auth " + serial + " " + body);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> access = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            access.put(pair[0], pair[1]);
        }
        MeasureBackEnd backEnd = new MeasureBackEnd(Integer.parseInt(args[0]), access).start();
        System.out.println("measure back end on 127.0.0.1:" + backEnd.getPort());
    }
}
