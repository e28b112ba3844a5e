/*
 * Checks RewardService's queue processing: votes past the expiry age are dropped with a notice,
 * one run delivers at most MAX_PER_RUN and the rest follow on a later run without another call,
 * and an offline player's vote waits in the queue until the offline queue is turned off.
 */
package pl.telrobex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RewardServiceTest {

    @TempDir
    Path dir;

    static final String CONFIG = "rewards:\n  commands: [\"give %player% diamond 1\"]\n";

    @Test
    void expiresOldVotesLimitsEachRunAndKeepsOfflineVotesUntilQueueIsOff() throws Exception {
        try (Harness h = new Harness(dir).config(CONFIG).start()) {
            h.run("join Steve");
            VoteStore store = h.plugin.store();
            long now = System.currentTimeMillis();
            // Eight days old, beyond the seven-day limit, so it expires instead of paying out.
            store.add(new VoteStore.PendingVote("old", "Steve", now, now - 8 * 86_400_000L, "s"));
            for (int i = 0; i < 25; i++) {
                store.add(new VoteStore.PendingVote("s" + i, "Steve", now, now, "s"));
            }
            store.add(new VoteStore.PendingVote("bob", "Bob", now, now, "s"));
            store.saveQuietly();
            RewardService rewards = h.plugin.rewards();
            // One run delivers only MAX_PER_RUN of Steve's 25 fresh votes; the until below shows
            // the rest arrive on their own.
            rewards.processAll();
            assertEquals(RewardService.MAX_PER_RUN, rewards.deliveredCount());
            h.waitFor("Nagroda za głos old dla Steve wygasła — gracz nie wszedł przez 7 dni.");
            Harness.until(() -> rewards.deliveredCount() == 25, () -> "rerun did not deliver the rest");
            // Only Bob's vote is left, because he never joined.
            assertEquals(1, store.pendingCount());

            // With the offline queue turned off, Bob's vote is paid at once although he is
            // offline.
            h.config(CONFIG + "  offline-queue:\n    enabled: false\n");
            h.run("telrobex reload");
            rewards.processAll();
            h.waitFor("[give] Gave 1 [diamond] to Bob");
            h.waitFor("Nagroda za głos bob wydana: Bob (offline)");
            assertEquals(0, store.pendingCount());
            // The expired id stays known, so the same vote cannot be queued again.
            assertTrue(store.known("old"));
        }
    }
}
