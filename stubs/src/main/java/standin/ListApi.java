// Stand-in (stubs/): a small working stand-in of the server list's agent web API, on localhost only;
// it is not the real list. TelroBex's api-url points at it for runs and tests.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * {@code POST heartbeat}, {@code GET votes?limit=N} and {@code POST votes/ack} under a base path, each behind
 * {@code Authorization: Bearer <key>}. Console lines: {@code vote <nick> [service]}, {@code verify}, {@code status}.
 */
public final class ListApi {

    static final int HEARTBEAT_INTERVAL = 60;
    static final int VOTES_INTERVAL = 15;
    private static final Gson GSON = new Gson();

    private final HttpServer http;
    private final String key;
    private final String slug;
    private final String voteUrl;
    private final PrintStream out;
    private final String verifyCode;
    private final String idPrefix = "v" + System.currentTimeMillis() + "-";
    /** Votes not yet acknowledged, oldest first, by id. */
    private final Map<String, Map<String, Object>> queue = new LinkedHashMap<>();
    private long lastId;
    private volatile boolean verified;

    private interface Endpoint {
        Object answer(HttpExchange ex, String body);
    }

    /** Listens on localhost; port 0 takes a free port. */
    public ListApi(int port, String basePath, String key, String slug, String voteUrl, PrintStream out)
            throws IOException {
        this.key = key;
        this.slug = slug;
        this.voteUrl = voteUrl;
        this.out = out;
        SecureRandom rnd = new SecureRandom();
        StringBuilder code = new StringBuilder("lob-");
        for (int i = 0; i < 8; i++) {
            code.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(rnd.nextInt(36)));
        }
        verifyCode = code.toString();
        String base = "/" + basePath.replaceAll("^/+|/+$", "") + "/";
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(base + "heartbeat", ex -> handle(ex, "POST", this::heartbeat));
        http.createContext(base + "votes", ex -> handle(ex, "GET", this::votes));
        http.createContext(base + "votes/ack", ex -> handle(ex, "POST", this::ack));
        http.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 5) {
            System.err.println("usage: ListApi <port> <base-path> <api-key> <server-slug> <vote-url>");
            System.exit(2);
        }
        ListApi api = new ListApi(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4], System.out);
        System.out.println("[lista] listening on http://localhost:" + api.port() + "/"
                + args[1].replaceAll("^/+", "") + " (verify code " + api.verifyCode + ")");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split(" +");
            switch (w[0]) {
                case "vote" -> {
                    if (w.length < 2) {
                        System.out.println("[lista] usage: vote <nick> [service]");
                    } else {
                        api.vote(w[1], w.length > 2 ? w[2] : "standin-list");
                    }
                }
                case "verify" -> api.verify();
                case "status" -> api.status();
                case "" -> {
                }
                default -> System.out.println("[lista] commands: vote <nick> [service], verify, status");
            }
        }
        api.stop();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Queues a vote under a new id. */
    public synchronized String vote(String nick, String service) {
        String id = idPrefix + (++lastId);
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("id", id);
        v.put("nick", nick);
        v.put("createdAt", Instant.now().toString());
        v.put("serviceName", service);
        queue.put(id, v);
        out.println("[lista] queued vote " + id + " for " + nick + " (" + service + ")");
        return id;
    }

    /** From now on heartbeats answer verified: true instead of the code. */
    public void verify() {
        verified = true;
        out.println("[lista] server verified");
    }

    public synchronized void status() {
        out.println("[lista] " + (verified ? "verified" : "not verified, code " + verifyCode)
                + "; " + queue.size() + " vote(s) waiting for ack");
        queue.values().forEach(v -> out.println("[lista]   " + v.get("id") + " " + v.get("nick")
                + " " + v.get("createdAt") + " " + v.get("serviceName")));
    }

    private void handle(HttpExchange ex, String method, Endpoint endpoint) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 200;
            Object reply;
            if (!("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                reply = Map.of("error", "invalid api key");
            } else if (!method.equals(ex.getRequestMethod())) {
                status = 405;
                reply = Map.of("error", "use " + method);
            } else {
                try {
                    reply = endpoint.answer(ex, body);
                } catch (RuntimeException bad) {
                    status = 400;
                    reply = Map.of("error", "bad request: " + bad.getMessage());
                }
            }
            byte[] bytes = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        } finally {
            ex.close();
        }
    }

    private Object heartbeat(HttpExchange ex, String body) {
        out.println("[lista] heartbeat: " + body);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("ok", true);
        r.put("serverSlug", slug);
        r.put("voteUrl", voteUrl);
        r.put("heartbeatInterval", HEARTBEAT_INTERVAL);
        r.put("votesInterval", VOTES_INTERVAL);
        if (verified) {
            r.put("verified", true);
        } else {
            r.put("verifyCode", verifyCode);
        }
        return r;
    }

    private synchronized Object votes(HttpExchange ex, String body) {
        String q = ex.getRequestURI().getQuery();
        int limit = q != null && q.startsWith("limit=") ? Integer.parseInt(q.substring(6)) : 50;
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> v : queue.values()) {
            if (out.size() >= limit) {
                break;
            }
            out.add(v);
        }
        return Map.of("votes", out);
    }

    private synchronized Object ack(HttpExchange ex, String body) {
        int acked = 0;
        for (JsonElement id : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("ids")) {
            if (queue.remove(id.getAsString()) != null) {
                acked++;
            }
        }
        out.println("[lista] acked " + acked + " vote(s)");
        return Map.of("acked", acked);
    }
}
