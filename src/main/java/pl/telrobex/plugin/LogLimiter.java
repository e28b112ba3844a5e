package pl.telrobex.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Throttle powtarzalnych logów. Klucz loguje się co najwyżej raz na okno;
 * wystąpienia w oknie są pomijane (nie kumulowane).
 */
final class LogLimiter {

    private final long windowMs;
    private final Map<String, Long> last = new HashMap<>();

    LogLimiter(long windowMs) {
        this.windowMs = windowMs;
    }

    /** @return true gdy z tym kluczem jeszcze nie logowaliśmy w ostatnim oknie */
    synchronized boolean allow(String key, long nowMs) {
        Long prev = last.get(key);
        // Example: window 60000 and last log at 1000 means the key is blocked until 61000.
        if (prev != null && nowMs - prev < windowMs) {
            return false;
        }
        last.put(key, nowMs);
        return true;
    }

    /** Następne wystąpienie klucza zostanie zalogowane od razu. */
    synchronized void reset(String key) {
        last.remove(key);
    }
}
