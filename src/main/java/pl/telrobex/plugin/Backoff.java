package pl.telrobex.plugin;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Backoff z jitterem; każdy kanał (heartbeat, głosy) ma własną instancję.
 * Zwykła awaria zaczyna od 10 s i rośnie wykładniczo do 5 minut.
 * 429 honoruje Retry-After, 401 zawiesza klucz na 10 min.
 */
final class Backoff {
    static final long BASE_MS = 10_000L;
    static final long MAX_MS = 300_000L;
    static final long KEY_PAUSE_MS = 600_000L;
    static final long RATE_LIMIT_DEFAULT_MS = 30_000L;
    static final long RATE_LIMIT_MIN_MS = 1_000L;    // dolna granica dla Retry-After
    static final long RATE_LIMIT_MAX_MS = 3_600_000L;

    private final boolean jitter;
    private int failures;

    Backoff(boolean jitter) {
        this.jitter = jitter;
    }

    /** Liczy porażkę i zwraca opóźnienie następnej próby w ms. */
    synchronized long onFailure(ApiException e) {
        // 401 and 429 also raise the count, so an ordinary failure after them starts higher in the
        // sequence until reset().
        failures++;
        long delay;
        switch (e.kind()) {
            case INVALID_KEY -> delay = KEY_PAUSE_MS;
            case RATE_LIMITED -> {
                // A Retry-After of zero or less falls back to 30 s; otherwise it is kept within 1
                // s to 1 h. 429 and 401 delays get no jitter.
                delay = e.retryAfterSec() > 0
                        ? clamp(e.retryAfterSec() * 1000L, RATE_LIMIT_MIN_MS, RATE_LIMIT_MAX_MS)
                        : RATE_LIMIT_DEFAULT_MS;
            }
            default -> {
                // The exponent cap keeps the shift bounded. Delays run 10, 20, 40, 80, 160 s, then
                // stay at 300 s from the sixth consecutive failure.
                int exp = Math.min(failures - 1, 10);
                delay = withJitter(Math.min(MAX_MS, BASE_MS << exp));
                if (e.retryAfterSec() > 0) {
                    // Retry-After can only lengthen an ordinary failure's delay.
                    delay = Math.max(delay, clamp(e.retryAfterSec() * 1000L, 0, RATE_LIMIT_MAX_MS));
                }
            }
        }
        return delay;
    }

    /** Sukces zeruje licznik. */
    synchronized void reset() {
        failures = 0;
    }

    synchronized int failures() {
        return failures;
    }

    private long withJitter(long delay) {
        if (!jitter) return delay;
        long spread = delay / 10; // ±10%
        // Example: a delay of 100000 gives a spread of 10000, so the result is 90000 to 110000
        // inclusive.
        return delay - spread + ThreadLocalRandom.current().nextLong(2 * spread + 1);
    }

    private static long clamp(long v, long min, long max) {
        return Math.max(min, Math.min(max, v));
    }
}
