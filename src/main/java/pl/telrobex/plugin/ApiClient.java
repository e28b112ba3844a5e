package pl.telrobex.plugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

/**
 * HTTP client for the lista agent API built on the JDK {@link HttpClient}.
 *
 * <p>Endpoints:
 * <pre>
 *   POST {base}/heartbeat   -> { ok, serverSlug?, voteUrl?, heartbeatInterval?, votesInterval?, verified?, verifyCode? }
 *   GET  {base}/votes?limit -> { votes: [{ id, nick, createdAt, serviceName }] }
 *   POST {base}/votes/ack   -> { acked }   (body { ids: [...] })
 * </pre>
 *
 * <p>Requests run on a small dedicated daemon pool; all failures are delivered
 * as futures completed exceptionally with an {@link ApiException}.
 */
final class ApiClient implements AutoCloseable {

    record Heartbeat(String pluginVersion, String platform, String mcVersion,
                     int online, int max, Double tps, boolean votesEnabled) {
        String toJson() {
            // LinkedHashMap keeps the JSON keys in insertion order.
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("pluginVersion", pluginVersion);
            m.put("platform", platform);
            m.put("mcVersion", mcVersion);
            // Negative player counts are sent as 0.
            m.put("online", Math.max(0, online));
            m.put("max", Math.max(0, max));
            // NaN, infinite or missing TPS is sent as null; otherwise it is rounded to two
            // decimals, e.g. 19.987 becomes 19.99.
            m.put("tps", tps == null || tps.isNaN() || tps.isInfinite()
                    ? null : Math.round(tps * 100.0) / 100.0);
            m.put("votesEnabled", votesEnabled);
            return Json.write(m);
        }
    }

    record HeartbeatReply(String serverSlug,
                          String voteUrl,
                          /** Next heartbeat interval in seconds, at most 3600 (0 = unknown). */
                          int heartbeatInterval,
                          /** Next votes poll interval in seconds, at most 3600 (0 = unknown). */
                          int votesInterval,
                          /** Whether lista reports this server as verified. */
                          boolean verified,
                          /** Pending verification code, only while not yet verified. */
                          String verifyCode) {
    }

    /** One vote as delivered by lista: lista-side ID + nick + time + service. */
    record RemoteVote(String id, String nick, long createdAtMs, String serviceName) {
    }

    /** Upper bounds protecting against absurd / hostile responses. */
    static final int MAX_VOTES_PER_RESPONSE = 200;
    static final int MAX_BODY_BYTES = 256 * 1024;

    private final ExecutorService executor;
    private final HttpClient http;
    private final URI base;
    private final String apiKey;
    private final String userAgent;
    private final Duration requestTimeout;

    ApiClient(URI base, String apiKey, String userAgent) {
        this(base, apiKey, userAgent, Duration.ofSeconds(5), Duration.ofSeconds(10));
    }

    ApiClient(URI base, String apiKey, String userAgent, Duration connectTimeout, Duration requestTimeout) {
        AtomicInteger n = new AtomicInteger();
        // Two daemon threads shared with the HttpClient; being daemons, they never keep the JVM
        // alive, and close() shuts them down.
        this.executor = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "TelroBex-HTTP-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        this.http = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(connectTimeout)
                // Redirects are not followed; a 3xx is reported as an error in checkStatus.
                .followRedirects(HttpClient.Redirect.NEVER)
                .executor(executor)
                .build();
        String b = base.toString();
        // Without a trailing slash, resolving "heartbeat" against a base ending in /agent would
        // replace that segment instead of appending to it.
        this.base = URI.create(b.endsWith("/") ? b : b + "/");
        this.apiKey = apiKey;
        this.userAgent = userAgent;
        this.requestTimeout = requestTimeout;
    }

    URI base() {
        return base;
    }

    /** POST /heartbeat — plugin version, platform, stats, votesEnabled. */
    CompletableFuture<HeartbeatReply> heartbeat(Heartbeat hb) {
        return call("heartbeat", hb.toJson()).thenApply(ApiClient::parseHeartbeat);
    }

    /** GET /votes?limit=n — pending votes; the limit is clamped to 1..100. */
    CompletableFuture<List<RemoteVote>> votes(int limit) {
        // Example: 0 becomes 1, 500 becomes 100.
        int l = Math.max(1, Math.min(100, limit));
        return call("votes?limit=" + l, null).thenApply(ApiClient::parseVotes);
    }

    /**
     * POST /votes/ack — confirm the listed vote IDs. Returns the acked count reported
     * by the API: 0 for an empty id list or a response without the field. Fails with
     * {@link ApiException} on transport errors and with a BAD_RESPONSE (status 200)
     * when the API returns unparseable JSON.
     */
    CompletableFuture<Integer> ack(Collection<String> ids) {
        // No request is sent for an empty list.
        if (ids.isEmpty()) {
            return CompletableFuture.completedFuture(0);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("ids", new ArrayList<>(ids));
        return call("votes/ack", Json.write(body)).thenApply(text -> {
            Map<String, Object> o = parseOrBad(text);
            Long acked = Json.integer(o, "acked");
            // The reported count is clamped into 0..Integer.MAX_VALUE before narrowing to int.
            return acked == null ? 0 : (int) Math.max(0, Math.min(Integer.MAX_VALUE, acked));
        });
    }

    // --- response parsing (pure -> tested without a server) ---------------------------

    static HeartbeatReply parseHeartbeat(String text) {
        Map<String, Object> o = parseOrBad(text);
        // A missing "ok" counts as success; only an explicit false fails.
        if (Boolean.FALSE.equals(Json.bool(o, "ok"))) {
            throw new ApiException(ApiException.Kind.BAD_RESPONSE, 200,
                    "lista odpowiedzia\u0142a ok=false na heartbeat");
        }
        // Primary key names (heartbeatInterval/votesInterval), falling back to the
        // alternative ones (heartbeatSec/pollSec).
        Long hb = Json.integer(o, "heartbeatInterval");
        if (hb == null) hb = Json.integer(o, "heartbeatSec");
        Long vi = Json.integer(o, "votesInterval");
        if (vi == null) vi = Json.integer(o, "pollSec");
        // Only a well-formed code for a not yet verified server is kept.
        boolean verified = Boolean.TRUE.equals(Json.bool(o, "verified"));
        String code = Json.str(o, "verifyCode");
        // The code must match the whole pattern, e.g. "lob-ab12" is kept but "LOB-AB12" or a code
        // sent alongside verified=true becomes null.
        if (verified || code == null || !VERIFY_CODE.matcher(code).matches()) code = null;
        return new HeartbeatReply(
                Json.str(o, "serverSlug"),
                Json.str(o, "voteUrl"),
                clampSec(hb),
                clampSec(vi),
                verified,
                code);
    }

    /** Expected format of the verification code. */
    private static final Pattern VERIFY_CODE =
            Pattern.compile("lob-[a-z0-9]{4,16}");

    static List<RemoteVote> parseVotes(String text) {
        Map<String, Object> o = parseOrBad(text);
        // The response must carry an actual "votes" array.
        if (!(o.get("votes") instanceof List)) {
            throw new ApiException(ApiException.Kind.BAD_RESPONSE, 200, "odpowied\u017a bez tablicy \"votes\"");
        }
        List<RemoteVote> out = new ArrayList<>();
        for (Object e : Json.arr(o, "votes")) {
            // At most 200 votes are taken; the rest of the array is ignored.
            if (out.size() >= MAX_VOTES_PER_RESPONSE) break;
            Map<String, Object> v = Json.obj(e);
            // Entries that are not objects are skipped silently.
            if (v == null) continue;
            Object rawId = v.get("id");
            // String IDs are kept, Long IDs are turned into their decimal text, and any other type
            // leaves the ID null.
            String id = rawId instanceof String s ? s
                    : rawId instanceof Long ? String.valueOf(rawId) : null;
            String nick = Json.str(v, "nick");
            if (nick == null) nick = Json.str(v, "username"); // alternative key
            long at = parseTime(v.get("createdAt"));
            // A createdAt that parses to 0 (missing or unparseable) falls back to votedAt; if both
            // fail, the time stays 0.
            if (at <= 0) at = parseTime(v.get("votedAt")); // alternative key
            out.add(new RemoteVote(id, nick, at, Json.str(v, "serviceName")));
        }
        return out;
    }

    /**
     * Parses a lista timestamp (ISO-8601 string or epoch number) into epoch millis.
     * Unparseable or missing -> 0.
     */
    static long parseTime(Object v) {
        if (v instanceof String s) {
            s = s.trim();
            // Instant ("...Z") first, then ISO-8601 with an explicit offset.
            try {
                return Instant.parse(s).toEpochMilli();
            } catch (DateTimeParseException notIso) {
                try {
                    return OffsetDateTime.parse(s).toInstant().toEpochMilli();
                } catch (DateTimeParseException notOffset) {
                    return 0;
                }
            }
        }
        // Only Long numbers are accepted; any other value type yields 0.
        if (v instanceof Long n) {
            if (n <= 0) return 0;
            // Values below 1e11 are taken as epoch seconds, larger ones as millis.
            return n < 100_000_000_000L ? n * 1000L : n;
        }
        return 0;
    }

    private static int clampSec(Long v) {
        // Example: 7200 gives 3600, null or -5 gives 0 (unknown).
        return v == null || v <= 0 ? 0 : (int) Math.min(Settings.MAX_INTERVAL_SEC, v);
    }

    /** Parses a JSON object, turning parse errors into BAD_RESPONSE. */
    private static Map<String, Object> parseOrBad(String text) {
        try {
            return Json.parseObject(text);
        } catch (Json.JsonException e) {
            // Status 200 because parsing only happens after a 2xx response.
            throw new ApiException(ApiException.Kind.BAD_RESPONSE, 200, 0L,
                    "niepoprawny JSON z listy: " + e.getMessage(), e);
        }
    }

    // --- transport --------------------------------------------------------------------

    /** POST when jsonBody != null, GET with a plain (bodyless) request otherwise. */
    private CompletableFuture<String> call(String path, String jsonBody) {
        HttpRequest req;
        try {
            HttpRequest.Builder b = HttpRequest.newBuilder(base.resolve(path))
                    .timeout(requestTimeout)
                    .header("Authorization", "Bearer " + apiKey)
                    .header("User-Agent", userAgent)
                    .header("Accept", "application/json");
            if (jsonBody != null) {
                b.header("Content-Type", "application/json; charset=utf-8")
                        .POST(HttpRequest.BodyPublishers.ofString(jsonBody, StandardCharsets.UTF_8));
            } else {
                b.GET();
            }
            req = b.build();
            // ^ IllegalArgumentException: api-url or api-key invalid for URI/header -> config
        } catch (IllegalArgumentException e) {
            return CompletableFuture.failedFuture(new ApiException(
                    ApiException.Kind.NETWORK, 0, 0L,
                    "nie mo\u017cna zbudowa\u0107 zapytania do API: niepoprawny klucz albo adres", null));
        }

        // Query is stripped so error messages name "/votes", not "/votes?limit=20".
        String endpoint = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
        // A synchronous throw from sendAsync is turned into a failed future as well.
        CompletableFuture<HttpResponse<String>> sent;
        try {
            // The body is collected with a hard size cap.
            sent = http.sendAsync(req, info -> new LimitedBody(MAX_BODY_BYTES));
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(map(e, endpoint));
        }
        // orTimeout: extra watchdog in case the request timeout never fires.
        return sent.orTimeout(requestTimeout.toMillis() + 5000, TimeUnit.MILLISECONDS)
                .handle((resp, err) -> {
                    if (err != null) throw map(err, endpoint);
                    return checkStatus(resp, endpoint);
                });
    }

    private static String checkStatus(HttpResponse<String> resp, String endpoint) {
        int st = resp.statusCode();
        if (st >= 200 && st < 300) {
            // A missing body is passed on as "".
            return resp.body() == null ? "" : resp.body();
        }
        long retry = retryAfterSec(resp.headers());
        // 401 and 429 get their own kinds before the generic HTTP branch so callers can react to
        // them separately.
        if (st == 401) {
            throw new ApiException(ApiException.Kind.INVALID_KEY, 401, retry,
                    "lista odrzuci\u0142a klucz API (401) \u2014 sprawd\u017a api-key albo wygeneruj nowy klucz w panelu",
                    null);
        }
        if (st == 429) {
            throw new ApiException(ApiException.Kind.RATE_LIMITED, 429, retry, "zbyt cz\u0119ste zapytania (429)",
                    null);
        }
        // Redirects are not followed (NEVER), so a 3xx gets an explanatory hint
        // instead of a bare "HTTP 302".
        String hint = "";
        if (st >= 300 && st < 400) {
            hint = " \u2014 API przekierowuje; sprawd\u017a api-url (musi by\u0107 dok\u0142adny adres https)";
        } else if (st == 403) {
            hint = " \u2014 dost\u0119p zablokowany (zapora/Cloudflare)";
        } else if (st == 404) {
            hint = " \u2014 nie znaleziono; sprawd\u017a api-url";
        } else if (st >= 500) {
            hint = " \u2014 b\u0142\u0105d po stronie listy, ponowimy p\u00f3\u017aniej";
        }
        throw new ApiException(ApiException.Kind.HTTP, st, retry,
                "HTTP " + st + " dla /" + endpoint + hint, null);
    }

    /**
     * Retry-After header as seconds from now. Missing or unparseable -> 0.
     */
    static long retryAfterSec(HttpHeaders headers) {
        return headers.firstValue("Retry-After")
                .map(v -> parseRetryAfter(v, System.currentTimeMillis()))
                .orElse(0L);
    }

    /**
     * Decodes a Retry-After value: delay in seconds or an RFC 1123 HTTP-date,
     * clamped to 0..86400 seconds. Unparseable/empty -> 0.
     */
    static long parseRetryAfter(String value, long nowMs) {
        if (value == null) {
            return 0L;
        }
        String v = value.trim();
        if (v.isEmpty()) {
            return 0L;
        }
        try {
            // A negative delay becomes 0 and anything above 86400 is capped at 86400.
            return Math.max(0L, Math.min(86400L, Long.parseLong(v)));
        } catch (NumberFormatException notNumber) {
            try {
                long at = ZonedDateTime.parse(v, DateTimeFormatter.RFC_1123_DATE_TIME)
                        .toInstant().toEpochMilli();
                // Rounds up to whole seconds: a date 1500 ms ahead gives (1500 + 999) / 1000 = 2.
                // A date in the past gives 0, a date over a day away gives 86400.
                return Math.max(0L, Math.min(86400L, (at - nowMs + 999L) / 1000L));
            } catch (DateTimeParseException e) {
                return 0L;
            }
        }
    }

    /**
     * Unwraps completion/execution wrappers and maps the cause to an {@link ApiException}.
     */
    static ApiException unwrap(Throwable err) {
        return map(err, "");
    }

    /**
     * Maps raw transport errors to an {@link ApiException} with a kind and a
     * human-readable message; an existing ApiException is returned as is.
     */
    private static ApiException map(Throwable err, String endpoint) {
        Throwable t = err;
        // Stops at a wrapper without a cause, so the wrapper itself is then classified.
        while ((t instanceof CompletionException
                || t instanceof ExecutionException) && t.getCause() != null) {
            t = t.getCause();
        }
        if (t instanceof ApiException api) {
            return api;
        }
        String where = endpoint.isEmpty() ? "" : " (/" + endpoint + ")";
        // TLS problems anywhere in the cause chain get their own kind and hint.
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof SSLException || c instanceof CertificateException) {
                return new ApiException(ApiException.Kind.TLS, 0, 0L,
                        "błąd TLS przy łączeniu z listą" + where + ": " + c.getClass().getSimpleName()
                                + " — zaktualizuj Javę serwera (certyfikaty główne)", t);
            }
        }
        // HttpTimeoutException and ConnectException are IOException subclasses, so these checks
        // must stay above the generic IOException branch. The TimeoutException comes from
        // orTimeout in call.
        if (t instanceof HttpTimeoutException || t instanceof TimeoutException) {
            return new ApiException(ApiException.Kind.NETWORK, 0, 0L, "przekroczony czas oczekiwania na listę" + where, t);
        }
        if (t instanceof ConnectException) {
            return new ApiException(ApiException.Kind.NETWORK, 0, 0L, "brak połączenia z listą" + where, t);
        }
        if (t instanceof UnknownHostException || t instanceof UnresolvedAddressException) {
            return new ApiException(ApiException.Kind.NETWORK, 0, 0L,
                    "nie znaleziono hosta API" + where + " — sprawdź api-url i DNS", t);
        }
        if (t instanceof IOException) {
            String m = t.getMessage();
            return new ApiException(ApiException.Kind.NETWORK, 0, 0L,
                    "błąd sieci" + where + ": " + t.getClass().getSimpleName()
                            + (m == null ? "" : " " + Text.oneLine(m, 160)), t);
        }
        return new ApiException(ApiException.Kind.NETWORK, 0, 0L,
                "nieoczekiwany błąd" + where + ": " + t.getClass().getSimpleName(), t);
    }

    @Override
    public void close() {
        // Interrupts the worker threads; pending requests are not awaited.
        executor.shutdownNow();
        // HttpClient.shutdownNow() exists only since Java 21, so it is called reflectively.
        try {
            HttpClient.class.getMethod("shutdownNow").invoke(http);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // not available on this JDK
        }
    }

    /**
     * BodySubscriber collecting at most {@code limit} bytes — longer responses fail
     * the request with BAD_RESPONSE.
     */
    static final class LimitedBody implements HttpResponse.BodySubscriber<String> {
        private final int limit;
        private final CompletableFuture<String> result = new CompletableFuture<>();
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        private Flow.Subscription subscription;

        LimitedBody(int limit) {
            this.limit = limit;
        }

        @Override
        public CompletionStage<String> getBody() {
            return result;
        }

        @Override
        public void onSubscribe(Flow.Subscription s) {
            this.subscription = s;
            // Demand is unbounded; the size cap is enforced by cancelling in onNext, not by
            // limiting requests.
            s.request(Long.MAX_VALUE);
        }

        @Override
        public void onNext(List<ByteBuffer> items) {
            // After cancellation further buffers may still arrive; they must not overwrite the
            // exceptional result.
            if (result.isDone()) {
                return;   // already completed — discard
            }
            for (ByteBuffer b : items) {
                int n = b.remaining();
                // A chunk that would push the total past the limit cancels the stream and fails
                // the result; exactly limit bytes (262144 for MAX_BODY_BYTES) are still accepted.
                if (buf.size() + n > limit) {
                    subscription.cancel();
                    result.completeExceptionally(new ApiException(ApiException.Kind.BAD_RESPONSE, 0,
                            "odpowied\u017a listy wi\u0119ksza ni\u017c " + (limit / 1024) + " KB"));
                    return;
                }
                byte[] chunk = new byte[n];
                b.get(chunk);
                buf.write(chunk, 0, n);
            }
        }

        @Override
        public void onError(Throwable t) {
            result.completeExceptionally(t);
        }

        @Override
        public void onComplete() {
            // Bytes are decoded only once at the end, so a multi-byte UTF-8 character split across
            // two buffers still decodes correctly.
            result.complete(new String(buf.toByteArray(), StandardCharsets.UTF_8));
        }
    }
}
