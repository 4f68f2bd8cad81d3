// Stand-in for the tracker backend (the tracker API, the tracker TCP server and the update
// server), which can't be had here. One small program on loopback ports:
//   POST …/RegisterTracker        400 blank field, 401 wrong key, 409 id taken, else 200
//   GET  …/GetTrackingSettings    400 no id, 404 not registered, else 200 with this TCP receiver
//   GET  …/update.json            the update JSON file given at start
//   TCP receiver                  prints each CRLF-ended line with the time
// Run: TrackerBackend <httpPort> <tcpPort> <key> <timeInterval s> <minDistance m> [update.json]
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackerBackend {
    private static final String[] FIELDS = {"trackerId", "name", "contact", "vehicleType", "key"};

    private final HttpServer http;
    private final ServerSocket tcp;
    private final String key;
    private final int timeInterval;
    private final int minDistance;
    private final String updateJson;
    public final Map<String, JSONObject> registrations = new ConcurrentHashMap<>();
    public final List<String> receivedLines = new CopyOnWriteArrayList<>();

    public TrackerBackend(int httpPort, int tcpPort, String key, int timeInterval, int minDistance, String updateJson) throws IOException {
        this.key = key;
        this.timeInterval = timeInterval;
        this.minDistance = minDistance;
        this.updateJson = updateJson;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        tcp = new ServerSocket(tcpPort, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        new Thread(this::acceptTrackers).start();
    }

    public String apiAddress() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/TrackerApi";
    }

    public String updateAddress() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/update.json";
    }

    public void stop() throws IOException {
        http.stop(0);
        tcp.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 404;
        String body = "";
        try {
            if (path.endsWith("/RegisterTracker") && exchange.getRequestMethod().equals("POST")) {
                code = register(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (path.endsWith("/GetTrackingSettings")) {
                String query = exchange.getRequestURI().getQuery();
                String id = query != null && query.startsWith("trackerId=") ? query.substring(10) : "";
                code = id.isEmpty() ? 400 : registrations.containsKey(id) ? 200 : 404;
                if (code == 200)
                    body = new JSONObject().put("trackerAddress", "127.0.0.1").put("trackerPort", tcp.getLocalPort())
                            .put("timeInterval", timeInterval).put("minDistance", minDistance).toString();
            } else if (path.endsWith("/update.json")) {
                code = 200;
                body = new String(Files.readAllBytes(Paths.get(updateJson)), StandardCharsets.UTF_8);
            }
        } catch (Exception ex) {
            code = 400;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized int register(JSONObject json) throws JSONException {
        for (String field : FIELDS)
            if (json.optString(field).isBlank())
                return 400;
        if (!json.getString("key").equals(key))
            return 401;
        if (registrations.containsKey(json.getString("trackerId")))
            return 409;
        registrations.put(json.getString("trackerId"), json);
        return 200;
    }

    private void acceptTrackers() {
        while (!tcp.isClosed()) {
            try {
                Socket socket = tcp.accept();
                new Thread(() -> receive(socket)).start();
            } catch (IOException ex) {
                return;
            }
        }
    }

    private void receive(Socket socket) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII))) {
            String line;
            while ((line = reader.readLine()) != null) {
                receivedLines.add(line);
                System.out.println(LocalTime.now() + " " + line);
            }
        } catch (IOException ex) {
            // The tracker went away.
        }
    }

    public static void main(String[] args) throws IOException {
        TrackerBackend backend = new TrackerBackend(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2],
                Integer.parseInt(args[3]), Integer.parseInt(args[4]), args.length > 5 ? args[5] : "stubs/update.json");
        System.out.println("Tracker API at " + backend.apiAddress() + ", update JSON at " + backend.updateAddress()
                + ", TCP receiver on 127.0.0.1:" + backend.tcp.getLocalPort());
    }
}
