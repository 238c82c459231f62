/*
 * Stand-in for the worker REST server (paths under /connectedWorker/privateclientapi/v2) that
 * DataSynchronizer and CheckedStateDetector call: a small working server on this machine's
 * loopback, answering from the data it is given.
 *
 * Data: {"workers": [{"id", "userName", "password", optional "checkedState"}],
 *        "trackedLocations": [...], "trackedHazards": [...]}, each tracked item with the fields the
 * app's converters read plus "lastOperation" (PUT or DELETE) and "lastUpdated" (ISO-8601 UTC).
 * The data object is read on every request, so a caller may change it while the server runs,
 * holding its lock (synchronized (data)); a PUT checked state is stored in the worker's entry.
 *
 * Run: java workerserver.WorkerRestServer PORT DATA_FILE (PORT 0 takes any free port).
 */
package workerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WorkerRestServer {

    private static final String EMPLOYEES = "/connectedWorker/privateclientapi/v2/employees/";

    /** Group 1: worker id; group 2: "locations" or "hazards" (null for checkedState); group 3: since. */
    private static final Pattern PATH = Pattern.compile(Pattern.quote(EMPLOYEES)
            + "(\\d+)/(?:tracked/(locations|hazards)/since/([^/]+)|checkedState)");

    /** The client's date format (JsonUtils): milliseconds, UTC, literal Z. */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final JSONObject data;
    private HttpServer server;
    private int port;

    public WorkerRestServer(JSONObject data) {
        this.data = data;
    }

    /**
     * Starts serving on the loopback interface.
     * @param port port to bind, 0 for any free port
     * @return the bound port
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(EMPLOYEES, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange);
            }
        });
        server.start();
        this.port = server.getAddress().getPort();
        return this.port;
    }

    public int getPort() {
        return port;
    }

    public void stop() {
        server.stop(0);
    }

    private void respond(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        byte[] requestBody = readAll(exchange.getRequestBody());
        int status;
        JSONObject body = null;
        try {
            Matcher matcher = PATH.matcher(exchange.getRequestURI().getPath());
            if (!matcher.matches()) {
                status = 404;
            } else {
                synchronized (data) {
                    JSONObject worker = authenticate(Long.parseLong(matcher.group(1)),
                            exchange.getRequestHeaders().getFirst("Authorization"));
                    if (worker == null) {
                        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"workers\"");
                        status = 401;
                    } else if (matcher.group(2) != null) {
                        if ("GET".equals(method)) {
                            // Taken before the items are read, so a later change falls after it.
                            exchange.getResponseHeaders().set("Data-Snapshot-Date",
                                    DATE_FORMAT.format(Instant.now()));
                            body = trackedSince(matcher.group(2).equals("locations")
                                    ? "trackedLocations" : "trackedHazards", parseInstant(matcher.group(3)));
                            status = 200;
                        } else {
                            status = 405;
                        }
                    } else if ("GET".equals(method)) {
                        body = worker.optJSONObject("checkedState");
                        if (body == null) {
                            body = new JSONObject().put("state", "OFF_DUTY_OFF_SITE");
                        }
                        status = 200;
                    } else if ("PUT".equals(method)) {
                        body = new JSONObject(new String(requestBody, StandardCharsets.UTF_8));
                        body.getString("state");
                        worker.put("checkedState", body);
                        status = 200;
                    } else {
                        status = 405;
                    }
                }
            }
        } catch (JSONException e) {
            status = 400;
        } catch (RuntimeException e) {
            // An unparsable since time or worker id.
            status = 400;
        }
        // An error gets a small body too: the client's HTTP stack fails on an error without one.
        byte[] bytes = (body != null ? body.toString() : "{\"status\":" + status + "}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The worker with that id if the Basic credentials are its own, else null. */
    private JSONObject authenticate(long workerId, String authorization) throws JSONException {
        JSONArray workers = data.getJSONArray("workers");
        for (int i = 0; i < workers.length(); i++) {
            JSONObject worker = workers.getJSONObject(i);
            if (worker.getLong("id") == workerId) {
                String credentials = worker.getString("userName") + ":" + worker.getString("password");
                String expected = "Basic " + Base64.getEncoder()
                        .encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
                return expected.equals(authorization) ? worker : null;
            }
        }
        return null;
    }

    /** {"items": [...]} with the items last updated at or after since, lastUpdated in the client's format. */
    private JSONObject trackedSince(String name, long since) throws JSONException {
        JSONArray items = new JSONArray();
        JSONArray all = data.optJSONArray(name);
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            long lastUpdated = parseInstant(item.getString("lastUpdated"));
            if (lastUpdated >= since) {
                items.put(new JSONObject(item.toString())
                        .put("lastUpdated", DATE_FORMAT.format(Instant.ofEpochMilli(lastUpdated))));
            }
        }
        return new JSONObject().put("items", items);
    }

    private static long parseInstant(String text) {
        return Instant.parse(text).toEpochMilli();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException, JSONException {
        String text = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        WorkerRestServer server = new WorkerRestServer(new JSONObject(text));
        server.start(Integer.parseInt(args[0]));
        System.out.println("http://localhost:" + server.getPort());
    }
}
