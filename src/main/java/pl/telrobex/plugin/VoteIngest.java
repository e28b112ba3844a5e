package pl.telrobex.plugin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Ingestion policy in one place: pure function over data, no Bukkit.
 * IDs are returned for acknowledging only the ones we persisted, already knew,
 * or rejected for good and remembered — a bug here leads to losing a vote.
 */
final class VoteIngest {

    /** An ID the API sent but we rejected, with the reason. */
    record Rejected(String id, String reason) {
    }

    record Result(
        List<String> ackIds,
        int added,
        int duplicates,
        List<Rejected> rejected,
        /** Votes the store did not accept and that are not acknowledged — the API will resend them. */
        int deferred,
        /** Czy stan store'a się zmienił i wymaga zapisu. */
        boolean changed) {
    }

    private VoteIngest() {
    }

    /**
     * @param nowMs time of receipt, stamped on persisted votes; also used as the vote time
     *              when the API gave none.
     */
    static Result ingest(List<ApiClient.RemoteVote> votes, VoteStore store, long nowMs) {
        // A set, because an id repeated within one batch is acknowledged only once while keeping
        // order.
        Set<String> ack = new LinkedHashSet<>();
        List<Rejected> rejected = new ArrayList<>();
        int added = 0;
        int duplicates = 0;
        int deferred = 0;
        boolean changed = false;

        for (ApiClient.RemoteVote v : votes) {
            String id = v.id();
            // Not remembered and not acknowledged, so the API keeps sending such entries and each
            // batch reports them again.
            if (id == null || id.isEmpty() || id.length() > 128) {
                // Without an ID we can't acknowledge anything — a warning for the admin, not a vote.
                rejected.add(new Rejected(String.valueOf(id), "brak albo zbyt długie id — nie da się potwierdzić"));
                continue;
            }
            // Checked before format validation. Ids rejected and remembered earlier are then
            // acknowledged as duplicates, not rejected again.
            if (store.known(id)) {
                ack.add(id);
                duplicates++;
                continue;
            }
            if (!Names.validVoteId(id)) {
                // Remembered and acknowledged: the API will stop sending it.
                store.markSeen(id);
                changed = true;
                ack.add(id);
                rejected.add(new Rejected(id, "niepoprawny format id"));
                continue;
            }
            if (!Names.validNick(v.nick())) {
                store.markSeen(id);
                changed = true;
                ack.add(id);
                rejected.add(new Rejected(id, "niepoprawny nick"));
                continue;
            }
            // A time of zero or less counts as missing, and the receipt time is used instead.
            long votedAt = v.createdAtMs() > 0 ? v.createdAtMs() : nowMs;
            VoteStore.PendingVote pv = new VoteStore.PendingVote(
                id, v.nick(), votedAt, nowMs, Names.serviceOrDefault(v.serviceName()));
            if (store.add(pv)) {
                ack.add(id);
                added++;
                changed = true;
            } else if (store.known(id)) {
                ack.add(id); // not added, but already known to the store
                duplicates++;
            } else {
                // Not acknowledged and not marked as changed. The API resends the vote and it is
                // tried again on a later poll.
                deferred++;
            }
        }
        return new Result(new ArrayList<>(ack), added, duplicates, rejected, deferred, changed);
    }
}
