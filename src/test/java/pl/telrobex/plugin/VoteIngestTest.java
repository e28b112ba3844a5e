/*
 * Checks how VoteIngest sorts each polled vote into added, duplicate, rejected or deferred, and
 * which ids it asks the list to acknowledge. Rejected votes with an id are still acknowledged and
 * remembered so they are not sent again, while deferred ones are left unacknowledged for a later
 * poll.
 */
package pl.telrobex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VoteIngestTest {

    @TempDir
    Path dir;

    static ApiClient.RemoteVote vote(String id, String nick) {
        // The service name is invalid, so stored votes get Names.DEFAULT_SERVICE instead.
        return new ApiClient.RemoteVote(id, nick, 0, "bad service!");
    }

    @Test
    void eachVoteEndsAddedDuplicateRejectedOrDeferred() {
        VoteStore store = new VoteStore(dir.resolve("votes.json"), Logger.getAnonymousLogger());
        store.add(new VoteStore.PendingVote("old", "Steve", 1, 1, "s"));
        VoteIngest.Result r = VoteIngest.ingest(List.of(vote("new", "Alex"), vote("new", "Alex"), vote("old", "Steve"),
                vote(null, "Steve"), vote("zły id", "Steve"), vote("badnick", "a b")), store, 500);
        // The second "new" and the stored "old" are duplicates, "new" being acked only once; the
        // null id is rejected but cannot be acked.
        assertEquals(List.of("new", "old", "zły id", "badnick"), r.ackIds());
        assertEquals(1, r.added());
        assertEquals(2, r.duplicates());
        assertEquals(List.of("null", "zły id", "badnick"), r.rejected().stream().map(VoteIngest.Rejected::id).toList());
        assertTrue(r.changed());
        assertTrue(store.known("zły id") && store.known("badnick"));
        assertFalse(store.known("null"));
        VoteStore.PendingVote added = new VoteStore.PendingVote("new", "Alex", 500, 500, Names.DEFAULT_SERVICE);
        // Saved first, since the store releases votes only after a save.
        store.saveQuietly();
        assertEquals(added, store.pendingFor("alex").get(0));

        // Filling the queue to MAX_PENDING leaves no room for the next vote.
        for (int i = store.pendingCount(); i < VoteStore.MAX_PENDING; i++) {
            store.add(new VoteStore.PendingVote("f" + i, "Steve", 1, 1, "s"));
        }
        r = VoteIngest.ingest(List.of(vote("more", "Steve"), vote("new", "Alex")), store, 600);
        assertEquals(1, r.deferred());
        // "more" is deferred and left unacked so the list sends it again; the duplicate "new" is
        // still acked, and nothing changed.
        assertEquals(List.of("new"), r.ackIds());
        assertFalse(r.changed());
    }
}
