/*
 * Checks the delays Backoff returns per failure kind. One failure count doubles a base delay up to
 * a cap, a retry-after in seconds is clamped, and reset() starts the count over.
 */
package pl.telrobex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BackoffTest {

    static ApiException err(ApiException.Kind kind, long retryAfter) {
        return new ApiException(kind, 0, retryAfter, "x", null);
    }

    @Test
    void delaysGrowPerKindAndResetOnSuccess() {
        Backoff b = new Backoff(false);
        // Network failures start at 10 s and double on each call, until the 300 s cap repeats.
        long[] expected = {10_000, 20_000, 40_000, 80_000, 160_000, 300_000, 300_000};
        for (long e : expected) {
            assertEquals(e, b.onFailure(err(ApiException.Kind.NETWORK, 0)));
        }
        b.reset();
        assertEquals(30_000, b.onFailure(err(ApiException.Kind.RATE_LIMITED, 0)));
        assertEquals(1_000, b.onFailure(err(ApiException.Kind.RATE_LIMITED, 1)));
        // 99,999 s of retry-after is clamped to one hour.
        assertEquals(3_600_000, b.onFailure(err(ApiException.Kind.RATE_LIMITED, 99_999)));
        assertEquals(Backoff.KEY_PAUSE_MS, b.onFailure(err(ApiException.Kind.INVALID_KEY, 0)));
        assertEquals(160_000, b.onFailure(err(ApiException.Kind.HTTP, 0))); // 429s and the 401 counted too
        b.reset();
        // After reset, an HTTP failure carrying a 120 s retry-after uses it exactly, in
        // milliseconds.
        assertEquals(120_000, b.onFailure(err(ApiException.Kind.HTTP, 120)));
        // With jitter on, the first 10 s delay may move by up to 10% either way.
        long jittered = new Backoff(true).onFailure(err(ApiException.Kind.HTTP, 0));
        assertTrue(jittered >= 9_000 && jittered <= 11_000, "" + jittered);
    }
}
