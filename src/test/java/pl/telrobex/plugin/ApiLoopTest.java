package pl.telrobex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ApiLoop on a fake clock against a small HttpServer that gives the replies the stand-in list never gives. */
class ApiLoopTest {

    @TempDir
    Path dir;

    HttpServer http;
    /** Endpoint ("heartbeat", "votes", "ack") to status and body; Retry-After: 120 on 429. */
    final Map<String, Object[]> replies = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();
    final AtomicLong clock = new AtomicLong();
    final AtomicInteger released = new AtomicInteger();
    VoteStore store;

    @BeforeEach
    void setUp() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            requests.add(name);
            Object[] r = replies.getOrDefault(name, new Object[] {200, "{}"});
            byte[] body = ((String) r[1]).getBytes(StandardCharsets.UTF_8);
            if ((Integer) r[0] == 429) {
                ex.getResponseHeaders().set("Retry-After", "120");
            }
            ex.sendResponseHeaders((Integer) r[0], body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        store = new VoteStore(dir.resolve("votes.json"), Logger.getAnonymousLogger());
        replies.put("heartbeat", new Object[] {200, "{\"ok\":true,\"serverSlug\":\"s\"}"});
    }

    @AfterEach
    void tearDown() {
        http.stop(0);
    }

    ApiLoop loop(String key, boolean votes) {
        Settings s = SettingsTest.settings("votes.enabled", votes, "api-key", key);
        ApiClient client = new ApiClient(URI.create("http://localhost:" + http.getAddress().getPort() + "/v1/"), key, "test");
        return new ApiLoop(client, store, s, new ApiLoop.Host() {
            public ApiClient.Heartbeat heartbeatData() {
                return new ApiClient.Heartbeat("1.0.0", "paper", "1.20.4", 1, 20, 20.0, votes);
            }

            public void rewardsReady() {
                released.incrementAndGet();
            }

            public void saveSoon() {
            }
        }, Logger.getAnonymousLogger(), clock::get, false);
    }

    void tickAt(ApiLoop loop, long now) throws Exception {
        clock.set(now);
        loop.tick().get();
    }

    static String votes(int from, int count) {
        StringBuilder b = new StringBuilder("{\"votes\":[");
        for (int i = from; i < from + count; i++) {
            b.append(i > from ? "," : "").append("{\"id\":\"v").append(i).append("\",\"nick\":\"Steve\"}");
        }
        return b.append("]}").toString();
    }

    @Test
    void rejectedKeyPausesBothChannelsForTenMinutes() throws Exception {
        replies.put("heartbeat", new Object[] {401, "{}"});
        ApiLoop loop = loop("k", true);
        tickAt(loop, 3_000);
        assertEquals(ApiLoop.KeyState.REJECTED, loop.keyState());
        assertEquals(603_000, loop.keyPausedUntil());
        tickAt(loop, 602_999);
        assertEquals(List.of("heartbeat"), requests);
        tickAt(loop, 603_000);
        assertEquals(List.of("heartbeat", "heartbeat", "votes"), requests.stream().sorted().toList());
    }

    @Test
    void failuresBackOffPerKind() throws Exception {
        ApiLoop loop = loop("k", false);
        replies.put("heartbeat", new Object[] {503, "{}"});
        tickAt(loop, 3_000);
        assertEquals(13_000, loop.nextHeartbeatAt());
        assertTrue(loop.lastError().startsWith("heartbeat: HTTP 503 dla /heartbeat"), loop.lastError());
        replies.put("heartbeat", new Object[] {429, "{}"});
        tickAt(loop, 13_000);
        assertEquals(133_000, loop.nextHeartbeatAt());
        http.stop(0);
        tickAt(loop, 133_000);
        assertEquals(173_000, loop.nextHeartbeatAt());
        assertTrue(loop.lastError().startsWith("heartbeat: brak połączenia z listą"), loop.lastError());
        assertEquals(ApiLoop.KeyState.UNKNOWN, loop.keyState());
    }

    @Test
    void fullBatchDrainsFastAndFullQueueSlowsPolling() throws Exception {
        replies.put("votes", new Object[] {200, votes(0, ApiLoop.VOTES_LIMIT)});
        replies.put("ack", new Object[] {200, "{\"acked\":50}"});
        ApiLoop loop = loop("k", true);
        tickAt(loop, 8_000);
        assertEquals(8_000 + ApiLoop.DRAIN_MS, loop.nextPollAt());
        assertEquals(List.of("ack"), requests.stream().filter("ack"::equals).toList());
        assertEquals(1, released.get());
        assertEquals(50, loop.votesReceived());
        assertEquals(50, store.pendingSnapshot().size());

        for (int i = 50; i < VoteStore.MAX_PENDING; i++) {
            store.add(new VoteStore.PendingVote("f" + i, "Alex", 1, 1, "s"));
        }
        replies.put("votes", new Object[] {200, votes(100, 1)});
        tickAt(loop, 19_000);
        assertEquals(19_000 + ApiLoop.FULL_QUEUE_POLL_MS, loop.nextPollAt());
        assertEquals(1, requests.stream().filter("ack"::equals).count());
        assertEquals(2, released.get());
    }

    @Test
    void reloadedLoopInheritsStateOnlyForTheSameAcceptedKey() throws Exception {
        ApiLoop first = loop("k", true);
        tickAt(first, 8_000);
        first.close();
        clock.set(9_000);
        ApiLoop same = loop("k", true);
        same.inheritFrom(first);
        assertEquals(ApiLoop.KeyState.OK, same.keyState());
        assertEquals("s", same.serverSlug());
        assertEquals(8_000 + 21_000, same.nextHeartbeatAt());
        assertEquals(8_000 + 11_000, same.nextPollAt());
        ApiLoop other = loop("inny", true);
        other.inheritFrom(first);
        assertEquals(ApiLoop.KeyState.UNKNOWN, other.keyState());
        assertEquals("", other.serverSlug());
        assertEquals(29_000, other.nextHeartbeatAt());
    }
}
