package pl.telrobex.plugin;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Wykonuje komendy nagród. Gracz online -> od razu; offline -> przy włączonym
 * {@code offline-queue} głos czeka na wejście gracza albo do wygaśnięcia.
 */
final class RewardService {

    /** Limit nagród w jednej rundzie; reszta trafia do kolejnej rundy. */
    static final int MAX_PER_RUN = 20;

    private final Sched sched;
    private final VoteStore store;
    private final Supplier<Settings> settings;
    private final Runnable saveAsync;
    private final Logger log;
    private final ClassLoader loader;
    private final AtomicLong delivered = new AtomicLong();

    private volatile VotifierBridge bridge;
    /** Co najwyżej jedna zaplanowana runda dodatkowa naraz. */
    private boolean rerunScheduled;

    RewardService(Sched sched, VoteStore store,
                  Supplier<Settings> settings,
                  Runnable saveAsync, Logger log, ClassLoader loader) {
        this.sched = sched;
        this.store = store;
        this.settings = settings;
        this.saveAsync = saveAsync;
        this.log = log;
        this.loader = loader;
    }

    /** Wywoływane przy starcie i po reloadzie konfiguracji. */
    void configure(Settings s) {
        // Rebuilt on every reload; null means deliver skips firing the event.
        bridge = s.bridgeEnabled ? VotifierBridge.tryCreate(loader, log) : null;
    }

    boolean bridgeActive() {
        return bridge != null;
    }

    long deliveredCount() {
        return delivered.get();
    }

    /**
     * Przegląd całej kolejki: wygasza zbyt stare głosy i wydaje nagrody,
     * najwyżej {@link #MAX_PER_RUN} na rundę.
     */
    void processAll() {
        Settings s = settings.get();
        long now = System.currentTimeMillis();
        // A long multiply keeps this from int overflow; 7 days gives 604,800,000 ms.
        long expireMs = s.offlineExpireDays * 86_400_000L;
        boolean changed = false;
        boolean more = false;
        int n = 0;
        for (VoteStore.PendingVote v : store.pendingSnapshot()) {
            // Expiry is checked before the online check, so expired votes are dropped even for
            // players who are online.
            if (now - v.receivedAtMs() > expireMs) {
                if (store.complete(v.id())) {
                    changed = true;
                    log.info("Nagroda za głos " + v.id() + " dla " + v.nick()
                            + " wygasła — gracz nie wszedł przez " + s.offlineExpireDays + " dni.");
                }
                continue;
            }
            Player online = Bukkit.getPlayerExact(v.nick());
            // With the offline queue off, offline votes are delivered right away with online ==
            // null (commands run, no player message).
            if (online == null && s.offlineQueue) {
                continue; // poczeka na wejście gracza (lub do wygaśnięcia)
            }
            // Only deliverable votes count toward the limit; votes left waiting for an offline
            // player are skipped without counting.
            if (n >= MAX_PER_RUN) {
                more = true;
                break;
            }
            if (deliver(v, online, s)) {
                n++;
                changed = true;
            }
        }
        // One save per run, not one per vote.
        if (changed) {
            saveAsync.run();
        }
        if (more) { // limit osiągnięty — resztę bierze następna runda
            scheduleRerun();
        }
    }

    /** Wejście gracza -> jego zaległe nagrody. */
    void processFor(final String nick) {
        Player online = Bukkit.getPlayerExact(nick);
        if (online == null) {
            return;
        }
        Settings s = settings.get();
        int n = 0;
        boolean changed = false;
        for (VoteStore.PendingVote v : store.pendingFor(nick)) {
            if (n >= MAX_PER_RUN) {
                // The rerun is processAll, which also covers other players' queued votes.
                scheduleRerun(); // resztę wyda kolejny przegląd kolejki
                break;
            }
            if (deliver(v, online, s)) {
                n++;
                changed = true;
            }
        }
        if (changed) {
            saveAsync.run();
        }
    }

    private void scheduleRerun() {
        if (rerunScheduled) {
            return;
        }
        rerunScheduled = true;
        sched.globalLater(() -> { // 2 ticki przerwy
            rerunScheduled = false;
            processAll();
        }, 2L);
    }

    /**
     * Pojedyncze wydanie nagrody: complete -> komendy -> wiadomości ->
     * bridge Votifiera. Zwraca true gdy nagroda przeszła (complete trafił).
     */
    private boolean deliver(VoteStore.PendingVote v, Player online, Settings s) {
        // The vote is completed before any command runs: a vote completed elsewhere gives nothing,
        // and a crash mid-delivery loses the reward instead of granting it twice.
        if (!store.complete(v.id())) {
            return false;
        }
        // nick gracza online ma pierwszeństwo, jeśli jest poprawny
        String nick = online != null && Names.validNick(online.getName())
                ? online.getName() : v.nick();
        String service = Names.serviceOrDefault(v.service());
        for (String raw : s.rewardCommands) {
            String cmd = Text.rewardPlaceholders(raw, nick, service, v.id(), v.votedAtMs());
            try {
                // false means the command was not recognized; the remaining commands still run.
                if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd)) {
                    log.warning("Nieznana komenda nagrody: " + cmd);
                }
            } catch (RuntimeException e) {
                log.log(Level.WARNING, "Błąd komendy nagrody „" + cmd + "”", e);
            }
        }
        // A failed message does not undo a delivery already completed.
        try {
            if (online != null && !s.playerMessage.isEmpty()) {
                online.sendMessage(Text.rewardPlaceholders(
                        Text.color(s.playerMessage), nick, service, v.id(), v.votedAtMs()));
            }
            if (!s.broadcast.isEmpty()) {
                Bukkit.broadcastMessage(Text.rewardPlaceholders(
                        Text.color(s.broadcast), nick, service, v.id(), v.votedAtMs()));
            }
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "Nie udało się wysłać wiadomości o nagrodzie", e);
        }
        VotifierBridge b = bridge; // jeden odczyt pola volatile
        if (b != null) {
            // The bridge event uses the configured service name, not the vote's own service.
            b.fire(s.bridgeServiceName, nick, v.votedAtMs());
        }
        delivered.incrementAndGet();
        log.info("Nagroda za głos " + v.id() + " wydana: " + nick
                + (online == null ? " (offline)" : ""));
        return true;
    }
}
