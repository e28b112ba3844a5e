/*
 * Checks VoteStore's lifecycle: added votes are held back until a save succeeds, lookups ignore
 * nick case, completed and seen ids stay known after a reload, and an unreadable file is moved
 * aside, or, if that cannot be done, makes the store refuse to overwrite it.
 */
package pl.telrobex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VoteStoreTest {

    @TempDir
    Path dir;

    static final Logger LOG = Logger.getAnonymousLogger();
    static final VoteStore.PendingVote STEVE = new VoteStore.PendingVote("a", "Steve", 1000, 2000, "s");

    @Test
    void votesAreReleasedOnlyOnceSavedAndSurviveReload() {
        Path file = dir.resolve("votes.json");
        VoteStore store = new VoteStore(file, LOG);
        assertTrue(store.add(STEVE));
        // A second add with the same id returns false.
        assertFalse(store.add(STEVE));
        assertTrue(store.hasUnsaved() && store.dirty());
        // Added but not yet saved, so the vote is not handed out.
        assertEquals(List.of(), store.pendingSnapshot());
        assertFalse(store.hasPendingFor("steve"));
        assertTrue(store.setVoteUrl("https://v.example"));
        // setVoteUrl reports whether the value changed.
        assertFalse(store.setVoteUrl("https://v.example"));
        store.markSeen("zly");
        assertTrue(store.saveQuietly());
        assertFalse(store.hasUnsaved() || store.dirty());
        // Lookups ignore case: "STEVE" finds the vote for "Steve".
        assertEquals(List.of(STEVE), store.pendingFor("STEVE"));
        store.add(new VoteStore.PendingVote("b", "steve", 1, 1, "s"));
        store.add(new VoteStore.PendingVote("c", "Alex", 1, 1, "s"));
        assertEquals(3, store.pendingCount());
        // "Steve" and "steve" count as one player; the unsaved b and c are not yet in the
        // snapshot.
        assertEquals(2, store.pendingPlayers());
        assertEquals(List.of(STEVE), store.pendingSnapshot());
        store.saveQuietly();

        VoteStore again = new VoteStore(file, LOG);
        again.load();
        assertEquals(3, again.pendingSnapshot().size());
        assertEquals(STEVE, again.pendingSnapshot().get(0));
        assertEquals("https://v.example", again.voteUrl());
        assertTrue(again.known("zly"));
        // complete succeeds only once, and the completed id stays known so the same vote cannot
        // return.
        assertTrue(again.complete("a"));
        assertFalse(again.complete("a"));
        assertTrue(again.known("a"));
        assertFalse(again.add(STEVE));
        assertTrue(again.dirty());
    }

    @Test
    void unreadableFileIsMovedAsideOrElseNothingIsWritten() throws Exception {
        Path file = dir.resolve("votes.json");
        Files.writeString(file, "{\"pending\":[");
        VoteStore store = new VoteStore(file, LOG);
        store.load();
        // The truncated file is moved aside, so loading counts as done, the original name is free
        // and saving works.
        assertFalse(store.loadFailed());
        assertFalse(Files.exists(file));
        assertEquals(1, Files.list(dir).count());
        assertTrue(store.saveQuietly());

        // a name so long that no ".broken-..." name can stand beside it
        Path stuck = dir.resolve("v".repeat(250));
        Files.writeString(stuck, "nie json");
        VoteStore failed = new VoteStore(stuck, LOG);
        failed.load();
        // When the file cannot be moved aside, the load fails and every save is refused, leaving
        // the file as it was.
        assertTrue(failed.loadFailed());
        failed.add(STEVE);
        assertFalse(failed.saveQuietly());
        assertEquals("nie json", Files.readString(stuck));
    }
}
