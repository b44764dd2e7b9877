/*
 * Stand-in for the SDK's backend, for the tests and the example only (not part of the SDK): a small
 * HTTPS server on this machine's loopback interface, on a free port, with a self-signed certificate
 * for "localhost" (data/localhost.p12; the JVM that talks to it trusts data/truststore.p12 through
 * javax.net.ssl.trustStore). It answers the SDK's calls from the files in data/:
 *   GET  app/{sha1(api key)}/{name}[/] -> data/{name}.json (configuration, products, ...)
 *   POST app/{sha1(api key)}/events and .../custom_events -> the events are kept (see events())
 *        and acknowledged, except those named with unacknowledgeOnce(), refused on first delivery.
 *   GET  app/{sha1(api key)}/presentations/?placement_id=P or ?presentation_id=ID
 *        -> {"presentation": data/presentations/{ID}.json}, the placement naming its presentation id
 *        in data/placements.json ({"P": "ID"}); an unknown placement or id gets 404.
 *        A campaign's fetch (?event_id=E&campaign_ids=C,...) gets the presentation that
 *        data/campaigns.json names for its first campaign ({"C": "ID"}).
 *        A flow's next step (?flow_action_id=A, the step's open_flow_step action) gets the presentation
 *        that data/flows.json names for that action ({"A": "ID"}).
 *   GET  /static/{file} -> data/static/{file} (the images and Lottie animations that presentations name),
 *        application/json for a .json file, else image/png.
 * Redemptions, web checkout receipts and the checkout page: see Receipts.java.
 * An API key that data/api_keys.txt does not list gets 403. A key's own data/keys/{key}/{name}.json is
 * served before data/{name}.json; "${stand_in_url}" in a served file becomes this stand-in's URL.
 * It is also the OTLP collector the telemetry configuration names:
 *   POST /v1/traces, /v1/logs, /v1/metrics -> the export is kept (see exports()) and answered 200, or
 *        with the replies data/collector.txt lists, each used once, one a line: "{signal} {status}
 *        [{Retry-After seconds}]" (e.g. "traces 429 1").
 */
package io.fenteno.stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInBackend implements AutoCloseable {

    /** An event as the stand-in received it. */
    public static final class Received {
        /** "events" or "custom_events". */
        public final String endpoint;
        public final String eventId;
        public final String eventName;
        /** Request headers, names in lower case. */
        public final Map<String, String> headers;
        /** The event's JSON text as sent, with its properties. */
        public final String text;

        Received(String endpoint, String eventId, String eventName, Map<String, String> headers, String text) {
            this.endpoint = endpoint;
            this.eventId = eventId;
            this.eventName = eventName;
            this.headers = headers;
            this.text = text;
        }

        @Override
        public String toString() {
            return endpoint + " " + eventName + " (" + eventId + ")";
        }
    }

    /** An OTLP export as the stand-in received it, with the status it answered. */
    public static final class Export {
        /** "traces", "logs" or "metrics". */
        public final String signal;
        public final String authorization;
        public final String body;
        public final int status;
        public final long atMillis;

        Export(String signal, String authorization, String body, int status, long atMillis) {
            this.signal = signal;
            this.authorization = authorization;
            this.body = body;
            this.status = status;
            this.atMillis = atMillis;
        }

        @Override
        public String toString() {
            return signal + " " + status + " " + body;
        }
    }

    private static final String PASSWORD = "changeit";
    private static final Pattern PATH = Pattern.compile("^/app/([0-9a-f]{40})/([a-z_]+)/?$");
    private static final Pattern EVENT = Pattern.compile(
            "\\{\"eventId\":\"([^\"]*)\",\"eventName\":\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final Path data;
    private final Map<String, String> knownKeySha1s = new TreeMap<>();
    private final HttpsServer server;
    private final ExecutorService executor;
    private final List<Received> events = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, Map<String, String>> lastHeaders = new TreeMap<>();
    private final Set<String> unacknowledgeOnce = new HashSet<>();
    private final Set<String> refusedIds = new HashSet<>();
    private final Receipts receipts;
    private final List<Export> exports = new ArrayList<>();
    private final List<String[]> collectorReplies = new ArrayList<>();

    /** Starts a stand-in on the data of "fenteno.backend.data" (default stubs/backend/data). */
    public static StandInBackend start() throws Exception {
        return new StandInBackend(Paths.get(System.getProperty("fenteno.backend.data", "stubs/backend/data")));
    }

    public StandInBackend(Path data) throws Exception {
        this.data = data;
        this.receipts = new Receipts(data, knownKeySha1s::containsKey);
        for (String key : Files.readAllLines(data.resolve("api_keys.txt"), StandardCharsets.UTF_8)) {
            if (!key.isBlank()) knownKeySha1s.put(sha1(key.trim()), key.trim());
        }
        Path replies = data.resolve("collector.txt");
        for (String line : Files.isRegularFile(replies) ? Files.readAllLines(replies, StandardCharsets.UTF_8) : List.<String>of()) {
            if (!line.isBlank()) collectorReplies.add(line.trim().split("\\s+"));
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(data.resolve("localhost.p12"))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in-backend");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
    }

    /** Base URL to hand to the SDK's proxy setting. */
    public String url() {
        return "https://localhost:" + server.getAddress().getPort() + "/";
    }

    /** The events received so far, in order. */
    public synchronized List<Received> events() {
        return new ArrayList<>(events);
    }

    /** The requests received so far, as "METHOD path". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The OTLP exports received so far, in order. */
    public synchronized List<Export> exports() {
        return new ArrayList<>(exports);
    }

    /** The bodies of the store receipts received so far, in order (see Receipts.java). */
    public List<String> storeReceipts() {
        synchronized (receipts) {
            return new ArrayList<>(receipts.storeReceipts);
        }
    }

    /** Headers (names in lower case) of the last request to [path], or null. */
    public synchronized Map<String, String> headersOf(String path) {
        return lastHeaders.get(path);
    }

    /** Events named [eventName] are left unacknowledged the first time each one arrives. */
    public synchronized void unacknowledgeOnce(String eventName) {
        unacknowledgeOnce.add(eventName);
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                requests.add(method + " " + path);
                lastHeaders.put(path, headers(exchange));
            }
            if (method.equals("POST") && path.matches("/v1/(traces|logs|metrics)")) {
                collect(exchange, path.substring(4), body);
                return;
            }
            String[] receiptAnswer = receipts.answer(method, path, exchange.getRequestURI().getRawQuery(), body);
            if (receiptAnswer != null) {
                reply(exchange, Integer.parseInt(receiptAnswer[0]), receiptAnswer[1]);
                return;
            }
            Path staticFile = data.resolve(path.substring(1));
            if (method.equals("GET") && path.matches("/static/[A-Za-z0-9_.-]+") && Files.isRegularFile(staticFile)) {
                byte[] bytes = Files.readAllBytes(staticFile);
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".json") ? "application/json" : "image/png");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                return;
            }
            Matcher matcher = PATH.matcher(path);
            if (!matcher.matches()) {
                reply(exchange, 404, "{\"error\":\"not found\"}");
                return;
            }
            if (!knownKeySha1s.containsKey(matcher.group(1))) {
                reply(exchange, 403, "{\"error\":\"unknown api key\"}");
                return;
            }
            String name = matcher.group(2);
            if (method.equals("GET") && name.equals("presentations")) {
                replyPresentation(exchange, exchange.getRequestURI().getRawQuery());
                return;
            }
            if (method.equals("POST") && (name.equals("events") || name.equals("custom_events"))) {
                reply(exchange, 200, receiveEvents(name, body, headers(exchange)));
                return;
            }
            Path file = data.resolve("keys").resolve(knownKeySha1s.get(matcher.group(1))).resolve(name + ".json");
            if (!Files.isRegularFile(file)) file = data.resolve(name + ".json");
            if (method.equals("GET") && Files.isRegularFile(file)) {
                reply(exchange, 200, Files.readString(file, StandardCharsets.UTF_8)
                        .replace("${stand_in_url}", url().replaceAll("/$", "")));
            } else {
                reply(exchange, 404, "{\"error\":\"not found\"}");
            }
        }
    }

    /** Answers a presentation fetch from data/presentations/ (see the top of this file). */
    private void replyPresentation(HttpExchange exchange, String query) throws IOException {
        Map<String, String> params = new TreeMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String id = params.get("presentation_id");
        String placement = params.get("placement_id");
        Path placements = data.resolve("placements.json");
        if (id == null && placement != null && Files.isRegularFile(placements)) {
            Matcher entry = Pattern.compile("\"" + Pattern.quote(placement) + "\"\\s*:\\s*\"([^\"]+)\"")
                    .matcher(Files.readString(placements, StandardCharsets.UTF_8));
            if (entry.find()) id = entry.group(1);
        }
        String campaignIds = params.get("campaign_ids");
        Path campaigns = data.resolve("campaigns.json");
        if (id == null && placement == null && campaignIds != null && Files.isRegularFile(campaigns)) {
            Matcher entry = Pattern.compile("\"" + Pattern.quote(campaignIds.split(",")[0]) + "\"\\s*:\\s*\"([^\"]+)\"")
                    .matcher(Files.readString(campaigns, StandardCharsets.UTF_8));
            if (entry.find()) id = entry.group(1);
        }
        String flowAction = params.get("flow_action_id");
        Path flows = data.resolve("flows.json");
        if (id == null && flowAction != null && Files.isRegularFile(flows)) {
            Matcher entry = Pattern.compile("\"" + Pattern.quote(flowAction) + "\"\\s*:\\s*\"([^\"]+)\"")
                    .matcher(Files.readString(flows, StandardCharsets.UTF_8));
            if (entry.find()) id = entry.group(1);
        }
        Path file = id != null && id.matches("[A-Za-z0-9_-]+") ? data.resolve("presentations").resolve(id + ".json") : null;
        if (file == null || !Files.isRegularFile(file)) {
            reply(exchange, 404, "{\"error\":\"unknown presentation\"}");
            return;
        }
        reply(exchange, 200, "{\"presentation\":" + Files.readString(file, StandardCharsets.UTF_8)
                .replace("${stand_in_url}", url().replaceAll("/$", "")) + "}");
    }

    /** Keeps an OTLP export and answers it with the first unused reply of data/collector.txt for its signal, else 200. */
    private void collect(HttpExchange exchange, String signal, String body) throws IOException {
        String[] answer = {signal, "200"};
        synchronized (this) {
            for (String[] r : collectorReplies) {
                if (r[0].equals(signal)) {
                    answer = r;
                    collectorReplies.remove(r);
                    break;
                }
            }
            exports.add(new Export(signal, exchange.getRequestHeaders().getFirst("Authorization"), body,
                    Integer.parseInt(answer[1]), System.currentTimeMillis()));
        }
        if (answer.length > 2) exchange.getResponseHeaders().set("Retry-After", answer[2]);
        reply(exchange, Integer.parseInt(answer[1]), "{}");
    }

    private synchronized String receiveEvents(String endpoint, String body, Map<String, String> headers) {
        List<String> unacknowledged = new ArrayList<>();
        Matcher matcher = EVENT.matcher(body);
        while (matcher.find()) {
            String id = matcher.group(1);
            String name = matcher.group(2);
            int next = body.indexOf("{\"eventId\":", matcher.end());
            events.add(new Received(endpoint, id, name, headers, body.substring(matcher.start(), next < 0 ? body.length() : next)));
            if (unacknowledgeOnce.contains(name) && refusedIds.add(id)) unacknowledged.add(id);
        }
        StringBuilder reply = new StringBuilder("{\"unacknowledged_events_count\":")
                .append(unacknowledged.size()).append(",\"unacknowledged_events\":[");
        for (int i = 0; i < unacknowledged.size(); i++) {
            if (i > 0) reply.append(',');
            reply.append("{\"eventId\":\"").append(unacknowledged.get(i)).append("\"}");
        }
        return reply.append("]}").toString();
    }

    private static Map<String, String> headers(HttpExchange exchange) {
        Map<String, String> headers = new TreeMap<>();
        exchange.getRequestHeaders().forEach((key, values) -> headers.put(key.toLowerCase(), String.join(",", values)));
        return headers;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String sha1(String value) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Runs a stand-in until the process ends, printing its URL and each request it receives. */
    public static void main(String[] args) throws Exception {
        StandInBackend backend = start();
        System.out.println("Stand-in backend on " + backend.url());
        int seen = 0;
        while (true) {
            Thread.sleep(500);
            List<String> requests = backend.requests();
            for (; seen < requests.size(); seen++) System.out.println(requests.get(seen));
        }
    }
}
