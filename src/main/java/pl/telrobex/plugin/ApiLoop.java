/*
 * Runs two independent asynchronous channels against the vote list API. The heartbeat sends data
 * from Host and gets back intervals, a slug, a vote link and an ownership code. The poll fetches
 * up to 50 votes, stores them, saves to disk and only then acknowledges them. An outside scheduler
 * calls tick repeatedly; a channel starts only when its due time has passed and its busy flag is
 * free, and its completion handler clears the flag and sets the next due time. Failures go through
 * a per-channel Backoff, and a rejected key pauses both channels. Fields are volatile or atomic
 * because handlers run on the API client's completion threads while the status getters are read
 * elsewhere.
 */
package pl.telrobex.plugin;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Heartbeat + pobieranie/potwierdzanie głosów, wykonywane asynchronicznie.
 * Efekty poza store'em (zapis na dysk, wydanie nagród, dane heartbeatu)
 * wykonuje {@link Host}.
 */
final class ApiLoop {

    /**
     * heartbeatData is called on the thread that runs tick, and its exceptions are caught there;
     * rewardsReady and saveSoon are called from the completion handlers.
     */
    interface Host {
        /** Dane heartbeatu — wołane, gdy nadszedł czas próby. */
        ApiClient.Heartbeat heartbeatData();
        /** Pobrane głosy są gotowe do wydania nagród. */
        void rewardsReady();
        /** Store chce zapisu na dysk. */
        void saveSoon();
    }

    /**
     * UNKNOWN until a heartbeat succeeds. REJECTED is set when heartbeat, poll or ack reports
     * INVALID_KEY.
     */
    enum KeyState {
        /** Świeży start, klucz jeszcze nie zademonstrował ważności. */
        UNKNOWN,
        /**
         * Set only by a successful heartbeat; a successful poll leaves the state unchanged.
         */
        OK,
        /** 401: heartbeat i pobieranie głosów wstrzymane na 10 min. */
        REJECTED
    }

    /**
     * Batch size asked for. A batch this full that was also acknowledged suggests more votes are
     * waiting, so the next poll uses DRAIN_MS.
     */
    static final int VOTES_LIMIT = 50;
    /** Odstęp kolejnego pobrania, gdy pełna paczka została potwierdzona. */
    static final long DRAIN_MS = 11_000L;
    /** Minimalny odstęp pobierania przy pełnej kolejce nagród. */
    static final long FULL_QUEUE_POLL_MS = 60_000L;
    /** Opóźnienie pierwszego heartbeatu po starcie. */
    static final long FIRST_HEARTBEAT_MS = 3_000L;
    /** Opóźnienie pierwszego pobrania głosów po starcie. */
    static final long FIRST_POLL_MS = 8_000L;
    /** Dolne granice interwałów podawanych przez listę. */
    static final int SERVER_MIN_HEARTBEAT_SEC = 20;
    static final int SERVER_MIN_VOTES_SEC = 10;
    /**
     * After this window motdVerifyCode returns null, and onVerifyCode logs the expiry once.
     */
    static final long MOTD_CODE_WINDOW_MS = 30L * 60_000L;

    private final ApiClient api;
    private final VoteStore store;
    private final Settings settings;
    private final Host host;
    private final Logger log;
    private final LongSupplier clock;
    /**
     * Separate instances, so failures on one channel do not lengthen the other channel's delays.
     */
    private final Backoff heartbeatBackoff;
    private final Backoff pollBackoff;
    /**
     * Every rate-limited warning goes through allow with its own key and the current time; the
     * window is five minutes.
     */
    private final LogLimiter limiter = new LogLimiter(5 * 60_000L);

    /**
     * Guarantees at most one request of each kind in flight. Set by compareAndSet in tick and
     * cleared by the handler, or by the early error path in heartbeat.
     */
    private final AtomicBoolean heartbeatBusy = new AtomicBoolean();
    private final AtomicBoolean pollBusy = new AtomicBoolean();
    /**
     * Counts votes newly added by this instance only; inheritFrom does not carry it over.
     */
    private final AtomicLong votesReceived = new AtomicLong();

    /**
     * Checked by tick and by both handlers, so responses that arrive after close change no state.
     */
    private volatile boolean stopped;
    /**
     * Absolute times on the injected clock, in milliseconds.
     */
    private volatile long nextHeartbeatAt;
    private volatile long nextPollAt;
    /**
     * Until this time tick starts neither channel.
     */
    private volatile long keyPausedUntil;
    private volatile long heartbeatIntervalMs;
    private volatile long pollIntervalMs;
    private volatile KeyState keyState = KeyState.UNKNOWN;
    private volatile long lastHeartbeatOkAt;
    private volatile long lastPollOkAt;
    /**
     * Set in tick when a request starts; read only by inheritFrom to space requests across a
     * reload.
     */
    private volatile long lastHeartbeatSentAt;
    private volatile long lastPollSentAt;
    private volatile long lastErrorAt;
    private volatile String lastError = "";
    private volatile String serverSlug = "";
    /**
     * Null when the list sent no code or has confirmed ownership.
     */
    private volatile String verifyCode;
    private volatile long verifyCodeSince;
    private volatile boolean verifyWindowLogged;

    /**
     * For example, with the clock at 1000 the first heartbeat is due at 4000 and the first poll at
     * 9000.
     */
    ApiLoop(ApiClient api, VoteStore store, Settings settings, Host host,
            Logger log, LongSupplier clock, boolean jitter) {
        this.api = api;
        this.store = store;
        this.settings = settings;
        this.host = host;
        this.log = log;
        this.clock = clock;
        heartbeatBackoff = new Backoff(jitter);
        pollBackoff = new Backoff(jitter);
        // Multiplying by a long literal keeps large second values from overflowing int.
        heartbeatIntervalMs = settings.heartbeatSec * 1000L;
        pollIntervalMs = settings.pollSec * 1000L;
        long now = clock.getAsLong();
        nextHeartbeatAt = now + FIRST_HEARTBEAT_MS;
        nextPollAt = now + FIRST_POLL_MS;
    }

    /**
     * Jeden tik harmonogramu: uruchamia heartbeat i pobranie głosów, jeśli
     * nadszedł ich czas i poprzednie żądanie danego rodzaju już się zakończyło.
     */
    CompletableFuture<Void> tick() {
        // Every path returns a completed future, so callers can always wait on the result.
        if (stopped) return CompletableFuture.completedFuture(null);
        long now = clock.getAsLong();
        if (now < keyPausedUntil) return CompletableFuture.completedFuture(null);

        CompletableFuture<Void> hb = CompletableFuture.completedFuture(null);
        CompletableFuture<Void> poll = CompletableFuture.completedFuture(null);

        // If the previous heartbeat is still running, this tick skips it even when it is due; the
        // running handler sets the next time.
        if (now >= nextHeartbeatAt && heartbeatBusy.compareAndSet(false, true)) {
            lastHeartbeatSentAt = now;
            hb = heartbeat();
        }
        // No votes are fetched while the store reports a failed load, so nothing is acknowledged
        // into a store that could not read its data.
        if (settings.votesEnabled && !store.loadFailed()
                && now >= nextPollAt && pollBusy.compareAndSet(false, true)) {
            lastPollSentAt = now;
            poll = poll();
        }
        // Completes once both handlers have run; each handler ends by returning null, including on
        // a failed request.
        return CompletableFuture.allOf(hb, poll);
    }

    /**
     * Przejmuje terminy i stan po poprzedniej instancji (np. po /reload).
     * Stan klucza przechodzi tylko przy tym samym, nieodrzuconym kluczu.
     */
    void inheritFrom(ApiLoop prev) {
        // Null means a first start, so the constructor's deadlines stay as they are.
        if (prev == null) return;
        // Nie wysyłaj wcześniej niż 21 s (heartbeat) / 11 s (głosy) po ostatnim
        // żądaniu poprzedniej instancji.
        if (prev.lastHeartbeatSentAt > 0) {
            // For example, if the old instance sent at 100000 and this one was built at 110000,
            // the heartbeat becomes due at max(113000, 121000) = 121000.
            nextHeartbeatAt = Math.max(nextHeartbeatAt, prev.lastHeartbeatSentAt + 21_000L);
        }
        if (prev.lastPollSentAt > 0) {
            nextPollAt = Math.max(nextPollAt, prev.lastPollSentAt + 11_000L);
        }
        // Copied so that a further reload still respects the spacing.
        lastHeartbeatSentAt = prev.lastHeartbeatSentAt;
        lastPollSentAt = prev.lastPollSentAt;
        // With a new key, or one that was rejected, the state stays UNKNOWN with fresh timestamps.
        // keyPausedUntil is never inherited, so a reload retries a rejected key at once.
        if (!prev.settings.apiKey.equals(settings.apiKey) || prev.keyState == KeyState.REJECTED) return;

        keyState = prev.keyState;
        lastHeartbeatOkAt = prev.lastHeartbeatOkAt;
        lastPollOkAt = prev.lastPollOkAt;
        serverSlug = prev.serverSlug;
        verifyCode = prev.verifyCode;
        verifyCodeSince = prev.verifyCodeSince;
        verifyWindowLogged = prev.verifyWindowLogged;
    }

    /** Zatrzymuje pętlę i zamyka klienta API. */
    void close() {
        // Set before closing the client, so handlers completing after close skip their work; their
        // finally blocks still clear the busy flags.
        stopped = true;
        api.close();
    }

    // ---- Heartbeat -------------------------------------------------------

    private CompletableFuture<Void> heartbeat() {
        ApiClient.Heartbeat data;
        try {
            data = host.heartbeatData();
        } catch (RuntimeException e) {
            // The flag must be cleared here because no handler will run. The retry waits one
            // normal interval and leaves the backoff untouched.
            heartbeatBusy.set(false);
            nextHeartbeatAt = clock.getAsLong() + heartbeatIntervalMs;
            log.log(Level.WARNING, "Nie udało się zebrać danych heartbeatu", e);
            return CompletableFuture.completedFuture(null);
        }
        if (settings.debug) log.info("[debug] heartbeat → " + data.toJson());
        return api.heartbeat(data).handle((reply, err) -> {
            try {
                // Returning inside try still runs the finally block that frees the channel.
                if (stopped) return null;
                long now = clock.getAsLong();
                if (err != null) {
                    onFailure("heartbeat", err, now, true);
                    return null;
                }
                onHeartbeatOk(reply, now);
            } catch (RuntimeException e) {
                log.log(Level.WARNING, "Błąd obsługi odpowiedzi heartbeatu", e);
                // A failure in reply handling delays the next heartbeat by one interval without
                // counting a backoff failure.
                nextHeartbeatAt = clock.getAsLong() + heartbeatIntervalMs;
            } finally {
                heartbeatBusy.set(false);
            }
            return null;
        });
    }

    private void onHeartbeatOk(ApiClient.HeartbeatReply reply, long now) {
        heartbeatBackoff.reset();
        KeyState before = keyState;
        // Computed before lastHeartbeatOkAt is overwritten. It is true only when neither this
        // instance nor an inherited one has had a success.
        boolean first = lastHeartbeatOkAt == 0;
        keyState = KeyState.OK;
        lastHeartbeatOkAt = now;
        String slug = reply.serverSlug() == null ? "" : reply.serverSlug();
        // A null slug becomes empty, and slugs longer than 120 characters are truncated.
        serverSlug = slug.length() > 120 ? slug.substring(0, 120) : slug;
        // Link do głosowania przyjmowany tylko, gdy przejdzie Settings.safeLink.
        String url = reply.voteUrl();
        if (url != null && !url.isEmpty()) {
            if (Settings.safeLink(url)) {
                // A save is requested only when setVoteUrl returns true.
                if (store.setVoteUrl(url)) host.saveSoon();
            } else if (limiter.allow("vote-url", now)) {
                log.warning("Lista podała niepoprawny link głosowania — /glosuj użyje poprzedniego.");
            }
        }
        // The result is the largest of the local setting, the floor and the list's value. With a
        // setting of 30 and a reply of 60 it is 60; a reply of 5 gives 30; a setting of 10 with a
        // reply of 0 gives 20.
        int hbSec = Math.max(settings.heartbeatSec, Math.max(SERVER_MIN_HEARTBEAT_SEC, reply.heartbeatInterval()));
        int pollSec = Math.max(settings.pollSec, Math.max(SERVER_MIN_VOTES_SEC, reply.votesInterval()));
        heartbeatIntervalMs = hbSec * 1000L;
        pollIntervalMs = pollSec * 1000L;
        // Only the heartbeat is rescheduled here. The new poll interval takes effect at the poll's
        // next reschedule.
        nextHeartbeatAt = now + heartbeatIntervalMs;

        if (reply.verified()) {
            verifyCode = null;
            log.info("Lista potwierdziła, że serwer należy do Ciebie (heartbeat z adresu IP"
                    + " serwera i kod w MOTD). Serwer dostał odznakę „Zweryfikowany”, kod"
                    + " zniknął z MOTD.");
        } else {
            onVerifyCode(reply.verifyCode(), now);
        }

        if (first) {
            log.info("Połączono z toplist-portal.example"
                    + (serverSlug.isEmpty() ? "" : " — serwer „" + serverSlug + "”")
                    + ". Heartbeat co " + hbSec + " s"
                    + (settings.votesEnabled ? ", głosy co " + pollSec + " s."
                            : ", głosy wyłączone."));
        } else if (before == KeyState.REJECTED) {
            log.info("Lista ponownie przyjmuje klucz API.");
        }
        if (settings.debug) log.info("[debug] heartbeat OK, slug=" + serverSlug
                + ", voteUrl=" + store.voteUrl());
    }

    /**
     * A null code clears the stored one. The first code records verifyCodeSince and logs once;
     * after 30 minutes a second message is logged once. verifyCodeSince is not reset when the code
     * changes or ownership is confirmed.
     */
    private void onVerifyCode(String code, long now) {
        verifyCode = code;
        if (code == null) return;
        if (verifyCodeSince == 0) {
            verifyCodeSince = now;
            log.info("Lista prosi o potwierdzenie, że serwer należy do Ciebie: przez"
                    + " najbliższe minuty plugin dopisuje kod " + code + " na końcu MOTD"
                    + " (lista odczyta go, pingując adres serwera). Kod zniknie po potwierdzeniu.");
        } else if (!verifyWindowLogged && now - verifyCodeSince > MOTD_CODE_WINDOW_MS) {
            verifyWindowLogged = true;
            log.info("Lista nie potwierdziła własności serwera w ciągu 30 min (np. plugin łączy"
                    + " się z innego adresu IP niż adres serwera albo serwer stoi za proxy)"
                    + " — kod zniknął z MOTD. Potwierdź własność w panelu toplist-portal.example"
                    + " kodem w MOTD albo rekordem DNS TXT.");
        }
    }

    /** Kod do doklejenia do MOTD; po 30 min od pierwszego otrzymania zwraca null. */
    String motdVerifyCode() {
        // The volatile fields are read once into locals so the checks use consistent values. For
        // example, with since at 1000 and the clock at 1801001 the window has passed, so null is
        // returned.
        String c = verifyCode;
        if (c == null) return null;
        long since = verifyCodeSince;
        if (since > 0 && clock.getAsLong() - since > MOTD_CODE_WINDOW_MS) return null;
        return c;
    }

    // ---- Głosy -----------------------------------------------------------

    private record PollOutcome(VoteIngest.Result result, int batch,
                               boolean saved, boolean acked, boolean released) {}

    private CompletableFuture<Void> poll() {
        // An exception from votes or from storeAndAck reaches the handler as err and goes through
        // onFailure.
        return api.votes(VOTES_LIMIT).thenCompose(this::storeAndAck).handle((out, err) -> {
            try {
                if (stopped) return null;
                long now = clock.getAsLong();
                if (err != null) {
                    onFailure("votes", err, now, false);
                    return null;
                }
                // A failed ack still arrives here as a normal outcome, so the poll backoff is
                // reset.
                pollBackoff.reset();
                lastPollOkAt = now;
                if (out.result().added() > 0) votesReceived.addAndGet(out.result().added());
                // The Host is told only when the outcome says rewards were released.
                if (out.released()) host.rewardsReady();
                nextPollAt = now + nextPollDelay(out);
            } catch (RuntimeException e) {
                log.log(Level.WARNING, "Błąd obsługi pobranych głosów", e);
                // A handler error schedules the next poll one interval later without backoff.
                nextPollAt = clock.getAsLong() + pollIntervalMs;
            } finally {
                pollBusy.set(false);
            }
            return null;
        });
    }

    /**
     * With pollIntervalMs at 15000: deferred votes give 60000, a full acknowledged batch gives
     * 11000, and anything else gives 15000. DRAIN_MS can be shorter than the configured interval.
     */
    private long nextPollDelay(PollOutcome out) {
        if (out.result().deferred() > 0) return Math.max(pollIntervalMs, FULL_QUEUE_POLL_MS);
        if (out.batch() >= VOTES_LIMIT && out.acked()) return DRAIN_MS;
        return pollIntervalMs;
    }

    /**
     * Zapisuje pobrane głosy w store, a potwierdza je na liście dopiero po
     * udanym zapisie na dysk (albo gdy zapis nie był potrzebny).
     */
    private CompletableFuture<PollOutcome> storeAndAck(List<ApiClient.RemoteVote> votes) {
        long now = clock.getAsLong();
        // Ingest sorts the votes into added, duplicate, rejected and deferred, and gives the ids
        // to acknowledge.
        VoteIngest.Result res = VoteIngest.ingest(votes, store, now);

        for (VoteIngest.Rejected r : res.rejected()) {
            if (limiter.allow("rejected", now)) {
                log.warning("Odrzucono głos " + Text.oneLine(r.id(), 70) + ": " + r.reason()
                        + " (nagroda nie zostanie wydana).");
            }
        }
        if (res.deferred() > 0 && limiter.allow("full", now)) {
            log.warning("Kolejka nagród jest pełna (5000) — "
                    + res.deferred() + " głosów zostaje na liście do czasu jej opróżnienia.");
        }
        if (settings.debug && !votes.isEmpty()) {
            log.info("[debug] głosy: " + votes.size() + " (nowe " + res.added()
                    + ", duplikaty " + res.duplicates() + ", odrzucone "
                    + res.rejected().size() + ")");
        }
        // Read before any save in this call; it decides the released flag.
        boolean unsaved = store.hasUnsaved();
        if (res.ackIds().isEmpty()) {
            // With nothing to acknowledge, a save runs only if data is unsaved. Released is true
            // only when that save succeeded.
            boolean released = unsaved && store.saveQuietly();
            return CompletableFuture.completedFuture(
                    new PollOutcome(res, votes.size(), !unsaved || released, false, released));
        }
        // Bez udanego zapisu nie potwierdzamy — głosy wrócą przy następnym pobraniu.
        if (res.changed() || store.dirty()) {
            if (!store.saveQuietly()) {
                return CompletableFuture.completedFuture(
                        new PollOutcome(res, votes.size(), false, false, false));
            }
        }
        // Reflects whether the store held unsaved data before this pass, whatever the ack result.
        final boolean released = unsaved;
        // A failed ack becomes a normal outcome with acked false, which rules out the short
        // DRAIN_MS delay.
        return api.ack(res.ackIds()).handle((n, err) -> {
            if (err == null) {
                if (settings.debug) log.info("[debug] ACK: " + n + " z " + res.ackIds().size());
                return new PollOutcome(res, votes.size(), true, true, released);
            }
            // Niepotwierdzone id przyjdą znów przy następnym pobraniu; store rozpozna duplikaty.
            ApiException ae = ApiClient.unwrap(err);
            if (limiter.allow("ack", clock.getAsLong())) {
                log.warning("Nie udało się potwierdzić głosów (" + ae.getMessage()
                        + "). Są zapisane lokalnie — potwierdzenie pójdzie przy następnym pobraniu,"
                        + " bez podwójnej nagrody.");
            }
            // A 401 on ack pauses both channels just like a 401 on fetch.
            if (ae.kind() == ApiException.Kind.INVALID_KEY) onKeyRejected(clock.getAsLong(), ae);
            return new PollOutcome(res, votes.size(), true, false, released);
        });
    }

    // ---- Błędy i klucz ---------------------------------------------------

    private void onFailure(String channel, Throwable err, long now, boolean heartbeat) {
        // Records the error, takes the delay from the channel's own backoff and reschedules that
        // channel before the kind-specific handling.
        ApiException e = ApiClient.unwrap(err);
        lastError = channel + ": " + Text.oneLine(e.getMessage(), 200);
        lastErrorAt = now;
        long delay = (heartbeat ? heartbeatBackoff : pollBackoff).onFailure(e);
        if (heartbeat) nextHeartbeatAt = now + delay;
        else nextPollAt = now + delay;

        if (e.kind() == ApiException.Kind.INVALID_KEY) {
            // For INVALID_KEY, Backoff already returned the ten-minute pause, and onKeyRejected
            // extends both channels to it.
            onKeyRejected(now, e);
            return;
        }
        if (e.kind() == ApiException.Kind.RATE_LIMITED) {
            // Rate limiting is logged only in debug mode; the delay already follows Retry-After.
            if (settings.debug) log.info("[debug] " + channel + ": 429, czekam " + (delay / 1000L) + " s");
            return;
        }
        // The key includes the error kind, so each kind has its own log limit.
        if (limiter.allow(channel + ":" + e.kind(), now)) {
            log.warning("Lista (" + channel + "): " + e.getMessage()
                    + " — ponowna próba za " + Math.max(1, delay / 1000L) + " s.");
        }
        if (settings.debug && e.getCause() != null) {
            log.log(Level.INFO, "[debug] szczegóły błędu " + channel, e.getCause());
        }
    }

    /**
     * For example, a rejection at time 0 pauses everything until 600000. Math.max keeps any
     * deadline that is already later.
     */
    private void onKeyRejected(long now, ApiException e) {
        boolean wasRejected = keyState == KeyState.REJECTED;
        keyState = KeyState.REJECTED;
        keyPausedUntil = now + Backoff.KEY_PAUSE_MS;
        nextHeartbeatAt = Math.max(nextHeartbeatAt, keyPausedUntil);
        nextPollAt = Math.max(nextPollAt, keyPausedUntil);
        // The first rejection is always logged; repeats while rejected go through the limiter.
        if (!wasRejected || limiter.allow("key", now)) {
            log.warning("Lista odrzuciła klucz API " + Text.maskKey(settings.apiKey)
                    + " (401). Sprawdź api-key w config.yml albo wygeneruj nowy klucz:"
                    + " toplist-portal.example/panel → Twój serwer → Klucz pluginu."
                    + " Ponowna próba za 10 min (albo po /telrobex reload).");
        }
    }

    // ---- Podgląd stanu ---------------------------------------------------

    KeyState keyState() { return keyState; }
    long lastHeartbeatOkAt() { return lastHeartbeatOkAt; }
    long lastPollOkAt() { return lastPollOkAt; }
    long lastErrorAt() { return lastErrorAt; }
    String lastError() { return lastError; }
    String serverSlug() { return serverSlug; }
    long votesReceived() { return votesReceived.get(); }
    long heartbeatIntervalMs() { return heartbeatIntervalMs; }
    long pollIntervalMs() { return pollIntervalMs; }
    long keyPausedUntil() { return keyPausedUntil; }
    long nextHeartbeatAt() { return nextHeartbeatAt; }
    long nextPollAt() { return nextPollAt; }
    /**
     * Only the host part of the client's base address, for status output.
     */
    String apiHost() { return api.base().getHost(); }
}
