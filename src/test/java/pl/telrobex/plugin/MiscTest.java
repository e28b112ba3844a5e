/*
 * Unit checks for three helpers: MotdCode appending a verification code, TickMonitor turning tick
 * timestamps into TPS over a sliding window, and BukkitSched mapping its calls onto the server
 * scheduler with the right threads and cancellation.
 */
package pl.telrobex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MiscTest {

    @TempDir
    Path dir;

    @Test
    void motdGetsCodeOnce() {
        // A null MOTD becomes just the grey-coded code; a code already present in any letter case
        // is not added twice, and an empty code leaves the MOTD alone.
        assertEquals("§7lob-ab12", MotdCode.append(null, "lob-ab12"));
        assertEquals("Serwer §7lob-ab12", MotdCode.append("Serwer", "lob-ab12"));
        assertEquals("Serwer LOB-AB12", MotdCode.append("Serwer LOB-AB12", "lob-ab12"));
        assertEquals("Serwer", MotdCode.append("Serwer", ""));
    }

    @Test
    void tickMonitorMeasuresOverItsWindow() {
        TickMonitor t = new TickMonitor();
        for (int i = 0; i < 39; i++) {
            t.sample(i * 50_000_000L);
        }
        // 39 samples do not fill the window, so TPS is NaN; the 40th gives 39 gaps of 50 ms, which
        // is 20 TPS.
        assertTrue(Double.isNaN(t.tps()));
        t.sample(39 * 50_000_000L);
        assertEquals(20.0, t.tps(), 1e-9);
        TickMonitor slow = new TickMonitor();
        for (int i = 0; i < TickMonitor.WINDOW * 2; i++) {
            // The fast first half must not count: once the window holds only the 100 ms gaps of
            // the second half, TPS is 10.
            slow.sample(i * (i < TickMonitor.WINDOW ? 25_000_000L : 100_000_000L));
        }
        assertEquals(10.0, slow.tps(), 0.01);
    }

    @Test
    void bukkitSchedRunsOnTheBukkitScheduler() throws Exception {
        try (Harness h = new Harness(dir).start()) {
            BukkitSched sched = new BukkitSched(h.plugin);
            AtomicInteger repeats = new AtomicInteger();
            Map<String, String> threads = new ConcurrentHashMap<>();
            long start = System.nanoTime();
            // The async repeat delays are read as milliseconds; three runs have to fit within 2 s,
            // which 100-tick intervals could not.
            Sched.Handle handle = sched.asyncRepeating(repeats::incrementAndGet, 100L, 100L);
            sched.globalLater(() -> threads.put("later", Thread.currentThread().getName()), 2L);
            sched.async(() -> threads.put("async", Thread.currentThread().getName()));
            sched.global(() -> threads.put("global", Thread.currentThread().getName()));
            Harness.until(() -> repeats.get() >= 3 && threads.size() == 3, () -> "tasks did not run");
            assertTrue(System.nanoTime() - start < 2_000_000_000L, "100 ms is not 2 ticks");
            handle.cancel();
            int stopped = repeats.get();
            Sched.Handle timer = sched.globalRepeating(repeats::incrementAndGet, 1L, 1L);
            // cancelAll must stop the 1-tick timer too, so the count stays frozen through the
            // pause.
            sched.cancelAll();
            Thread.sleep(300);
            assertEquals(stopped, repeats.get());
            assertEquals(Map.of("later", "Server thread", "async", "Async worker", "global", "Server thread"), threads);
            timer.cancel();
        }
    }
}
