package pl.telrobex.plugin;

/**
 * Mierzy TPS z odstępów między kolejnymi wywołaniami, uruchamianymi co tick.
 */
final class TickMonitor implements Runnable {

    /** Liczba zapamiętanych próbek: 1200 ticków (60 s przy 20 TPS). */
    static final int WINDOW = 1200;

    private final long[] ring = new long[WINDOW];
    private int idx;
    private int filled;

    private volatile double tps = Double.NaN;

    @Override
    public void run() {
        sample(System.nanoTime());
    }

    /** Czas podawany z zewnątrz, więc algorytm da się sprawdzić bez zegara systemowego. */
    void sample(long nowNanos) {
        ring[idx] = nowNanos;
        idx = (idx + 1) % WINDOW;
        if (filled < WINDOW) {
            filled++;
        }
        // Needs at least 21 samples, so at least 20 intervals. It then recomputes only every 20th
        // sample.
        if (filled <= 20 || idx % 20 != 0) {
            return;
        }
        // Before the ring fills this is slot 0. After that it is the slot about to be overwritten,
        // i.e. the oldest.
        long oldest = ring[(idx - filled + WINDOW) % WINDOW];
        double seconds = (nowNanos - oldest) / 1e9;
        // Guards against a zero or backwards clock step dividing by zero.
        if (seconds <= 0) {
            return;
        }
        // filled próbek to filled-1 odstępów; wynik ograniczony do 20.
        tps = Math.min(20.0, (filled - 1) / seconds);
    }

    /** NaN, dopóki nie zebrano ponad 20 próbek; przeliczane co 20 próbek. */
    double tps() {
        return tps;
    }
}
